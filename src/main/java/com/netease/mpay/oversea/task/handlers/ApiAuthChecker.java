/*
 * Checks through ApiAuthHelper whether the task type is allowed, then asks the user to confirm in
 * a dialog. The check ends in onNotSupported when it cannot start or is refused. Otherwise it ends
 * in onAllowed on the confirm button, or in onCancel on the cancel button or when the dialog is
 * cancelled.
 */
package com.netease.mpay.oversea.task.handlers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.netease.mpay.oversea.CheckApiAuthCallback;
import com.netease.mpay.oversea.R;
import com.netease.mpay.oversea.channel.ApiAuthHelper;
import com.netease.mpay.oversea.common.SdkConstants;
import com.netease.mpay.oversea.task.TaskType;
import com.netease.mpay.oversea.task.modules.ApiError;
import com.netease.mpay.oversea.tools.Utils;

/**
 * Asks the server whether the stored login may run the task and, when it may, asks the user to
 * confirm. No valid stored login or a refusal counts as not supported.
 */
public class ApiAuthChecker {

    public interface Callback {
        void onCancel();

        void onNotSupported(ApiError error);

        void onAllowed();
    }

    public void check(final Activity activity, String gameId, TaskType taskType, final Callback callback) {
        // The not-supported error is built once, in the SDK's language, and shared by both refusal
        // paths.
        final ApiError notSupported = new ApiError(getString(activity, R.string.netease_mpay_oversea__login_channel_not_support));
        // The task type is sent as its ordinal, so reordering the TaskType constants changes what
        // is asked.
        boolean started = ApiAuthHelper.checkAuth(activity, gameId, taskType.ordinal(), new CheckApiAuthCallback() {
            @Override
            public void onResult(boolean allowed) {
                if (allowed) {
                    confirm(activity, callback);
                } else {
                    callback.onNotSupported(notSupported);
                }
            }
        });
        // A false return counts as a refusal at once.
        if (!started) {
            callback.onNotSupported(notSupported);
        }
    }

    private void confirm(Activity activity, final Callback callback) {
        // The dialog is built on the activity passed to check, so that activity must still be
        // showing when the result arrives.
        new AlertDialog.Builder(activity)
                .setMessage(getString(activity, R.string.netease_mpay_oversea__login_guest_bind_tips))
                .setPositiveButton(getString(activity, R.string.netease_mpay_oversea__confirm_continue), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callback.onAllowed();
                    }
                })
                .setNegativeButton(getString(activity, R.string.netease_mpay_oversea__confirm_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callback.onCancel();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        callback.onCancel();
                    }
                })
                .show();
    }

    private static String getString(Activity activity, int resId) {
        return Utils.getString(activity, SdkConstants.language, resId);
    }
}
