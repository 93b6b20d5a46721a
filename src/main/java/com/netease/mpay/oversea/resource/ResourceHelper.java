/*
 * Looks up the SDK's compiled resource ids again in the host app's package, by entry name and
 * type, and measures the screen's proportions. One shared instance keeps an application context,
 * and every other method reads that context, so attach must run first.
 */
package com.netease.mpay.oversea.resource;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;

import com.netease.mpay.oversea.R;

/**
 * Finds the SDK's resources by name in the package of the app that hosts the SDK's screens (a
 * game may build them into its own resources under other ids).
 */
public class ResourceHelper {
    private static final ResourceHelper instance = new ResourceHelper();
    private Context context;

    public static ResourceHelper getInstance() {
        return instance;
    }

    public void attach(Context context) {
        // The application context is kept instead of the one passed in, so the shared instance
        // holds no reference to an activity.
        this.context = context.getApplicationContext();
    }

    /** The host's id of the resource named like the SDK's id; 0 when the host has none. */
    public int getId(int id) {
        Resources res = context.getResources();
        // The entry name and type come from the SDK's own id and are looked up in the host
        // package, so the result is a different number whenever the host compiled the resource
        // under another id.
        return res.getIdentifier(res.getResourceEntryName(id), res.getResourceTypeName(id), context.getPackageName());
    }

    /** A wide screen: its long side is at least twice its short side. */
    public boolean isWide() {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // For example, 1080 by 2160 pixels is wide (2160 >= 2160), but 1080 by 1920 is not.
        return Math.max(metrics.widthPixels, metrics.heightPixels) >= 2 * Math.min(metrics.widthPixels, metrics.heightPixels);
    }

    public View inflate(Activity activity, int layout, ViewGroup root, boolean attachToRoot) {
        return activity.getLayoutInflater().inflate(getId(layout), root, attachToRoot);
    }

    /** Whether the host carries the SDK's channel login layout. */
    public boolean hasAltLayout() {
        return getId(R.layout.netease_mpay_overease__channel_login) != 0;
    }
}
