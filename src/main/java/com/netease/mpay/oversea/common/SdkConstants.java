/*
 * Static fields shared by the whole SDK. A value set anywhere, such as defaultHost in the example
 * before initialize, stays for the rest of the process.
 */
package com.netease.mpay.oversea.common;

import com.netease.mpay.oversea.MpayConfig;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Process-wide SDK settings and state.
 */
public class SdkConstants {
    // The game's language; null means the device's own.
    public static MpayConfig.GameLanguage language;

    // The server every request goes to until a cached or speed-tested host replaces it.
    public static String defaultHost = "https://sdk-config.example";
    /**
     * Copied from defaultHost once, when the class loads; assigning defaultHost later leaves
     * bestHost unchanged.
     */
    public static String bestHost = defaultHost;
    // Set from the loaded config.
    public static String baseUrl;
    // The game's key when it sets one; sent with each request and kept with the cached host.
    public static String sdkKey;
    public static String customFlagValue;

    public static boolean permissionSkipped = false;
    public static boolean speedTestDisabled = false;

    public static int networkOkState = 0;
    /**
     * Starts equal to networkOkState, so both read 0 until one of them is assigned.
     */
    public static int networkErrorState = networkOkState;

    // Cleared when an auto login fails for good, so later launches show the picker instead.
    public static final AtomicBoolean AUTO_LOGIN_FLAG = new AtomicBoolean(true);
}
