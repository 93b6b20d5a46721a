/*
 * Compares the local clock with a server time fetched over GET, allowing ten minutes on either
 * side.
 */
package com.netease.mpay.oversea.task.net;

import org.json.JSONObject;

public class NetUtils {
    /**
     * How far the local clock may be from the server's before it counts as wrong.
     */
    private static final long CLOCK_TOLERANCE = 10 * 60 * 1000L;

    /**
     * Asks GET_NETWORK_TIME_URL for the server time ({"time": ms}) and checks that the local
     * clock, read before and after the request, is within ten minutes of it. A server that
     * can't be reached or read leaves the local clock trusted.
     */
    public static boolean isLocalDateCorrectAtRequest() {
        try {
            long before = System.currentTimeMillis();
            // Blocks for up to both timeouts, so it must not run on the main thread.
            String body = FetchUrl.fetchUrl(0, NetConsts.GET_NETWORK_TIME_URL, null, null, null,
                    NetConsts.NETWORK_CONNECTION_TIMEOUT, NetConsts.NETWORK_SOCKET_TIMEOUT);
            long after = System.currentTimeMillis();
            long serverTime = new JSONObject(body).getLong("time");
            // Example: with before = 1,000,000 ms and after = 1,002,000 ms, any server time from
            // 400,000 to 1,602,000 passes.
            return serverTime >= before - CLOCK_TOLERANCE && serverTime <= after + CLOCK_TOLERANCE;
        } catch (Exception e) {
            return true;
        }
    }
}
