/*
 * Reports whether the named asset file can be opened from the app's assets. Only its presence is
 * checked, and the stream is closed at once.
 */
package com.netease.mpay.oversea.web;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;

/**
 * Checks that the SDK's own assets were packed into the app: a build that lost them can't run
 * the SDK.
 */
public class InjectedBridgeApi {
    private static final String SDK_ASSET = "netease_mpay_oversea__sdk.txt";

    public static boolean available(Context context) {
        try {
            InputStream in = context.getAssets().open(SDK_ASSET);
            in.close();
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
