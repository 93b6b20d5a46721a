/*
 * Holds the time-check URL and the connect and read timeouts, both of which start at fifteen
 * seconds, given in milliseconds.
 */
package com.netease.mpay.oversea.task.net;

/**
 * Network settings shared by every request; MpaySdkManager sets them again on each initialize.
 */
public class NetConsts {
    public static String GET_NETWORK_TIME_URL;
    public static int NETWORK_CONNECTION_TIMEOUT = 15 * 1000;
    public static int NETWORK_SOCKET_TIMEOUT = 15 * 1000;
}
