package com.netease.mpay.oversea.task.modules.response;

/**
 * Base of the server responses, so that MpaySdkManager can keep any of them by key.
 */
public class ResponseWrapper {
}
