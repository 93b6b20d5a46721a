/*
 * Small Android helpers for checking a permission for this process, reading a string resource in a
 * chosen game language, and checking whether a network is connected.
 */
package com.netease.mpay.oversea.tools;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Process;

import com.netease.mpay.oversea.MpayConfig;

public class Utils {

    public static boolean checkSelfPermission(Context context, String permission) {
        // Checks against this process's own pid and uid, so the answer is about the app itself.
        return context.checkPermission(permission, Process.myPid(), Process.myUid()) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Reads the string in the language's locale; a null language reads it in the context's own.
     */
    public static String getString(Context context, MpayConfig.GameLanguage language, int resId) {
        if (language == null) {
            return context.getString(resId);
        }
        // Works on a copy of the current configuration, so the context's own locale is left
        // unchanged.
        Configuration config = new Configuration(context.getResources().getConfiguration());
        config.setLocale(language.getLocale());
        // A configuration context is built on every call, so the text follows the chosen language
        // even when the app's locale differs.
        return context.createConfigurationContext(config).getString(resId);
    }

    public static class Network {
        public static boolean isNetworkConnected(Context context) {
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // A missing connectivity service is treated as offline.
            if (manager == null) {
                return false;
            }
            NetworkInfo info = manager.getActiveNetworkInfo();
            // No active network, or one that is not yet connected, also counts as offline.
            return info != null && info.isConnected();
        }
    }
}
