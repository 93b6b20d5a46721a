/*
 * Requests permission to write external storage from inside a hosted MpayActivity and reports the
 * answer to a one-shot callback. request stores the callback in a static field and launches
 * MpayActivity with CODE_PERMISSION. onCreate asks the system, and onRequestPermissionsResult
 * takes the callback out, closes the screen and reports whether the first permission was granted.
 */
package com.netease.mpay.oversea.task.handlers;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.netease.mpay.oversea.common.SdkConstants;

/**
 * Asks the user once for the storage permission. The answer arrives in the hosting MpayActivity,
 * so the callback waits here meanwhile.
 */
public class PermissionHandler extends BaseLoginHandler {

    public interface ResultCallback {
        void onResult(boolean ok);
    }

    /**
     * Only one callback can wait at a time: a second request made before the answer replaces the
     * first.
     */
    private static ResultCallback resultCallback;

    public static void request(Activity activity, String channel, ResultCallback callback) {
        resultCallback = callback;
        MpayActivity.launchLogin(activity, MpayActivity.CODE_PERMISSION, new Intent());
    }

    public PermissionHandler(Activity activity) {
        super(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        activity.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, MpayActivity.CODE_PERMISSION);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Asked once: later logins go on without asking.
        SdkConstants.permissionSkipped = true;
        ResultCallback callback = resultCallback;
        // The field is cleared before the callback runs, so a callback that calls request again
        // keeps its new callback instead of having it wiped.
        resultCallback = null;
        finish();
        if (callback != null) {
            // An empty grantResults, as for an interrupted request, counts as refused.
            callback.onResult(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
        }
    }
}
