/*
 * Carries one string result read from a reply's data object.
 */
package com.netease.mpay.oversea.task.modules.response;

public class StringResponse extends ResponseWrapper {
    public String result;

    public StringResponse(String result) {
        this.result = result;
    }
}
