/*
 * Keeps one shared indeterminate progress dialog. show always dismisses the current dialog first
 * and then opens a new one on a live activity, while dismiss closes it and forgets it. Both are
 * synchronized on the single instance, so they cannot interleave.
 */
package com.netease.mpay.oversea.widget;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;

/**
 * The one progress dialog the SDK shows at a time.
 */
public class ProgressHelper {
    private static final ProgressHelper instance = new ProgressHelper();

    /**
     * Null when nothing is shown and after dismiss.
     */
    private ProgressDialog dialog;

    public static ProgressHelper getInstance() {
        return instance;
    }

    public void show(Activity activity) {
        show(activity, null);
    }

    /**
     * Replaces any dialog still showing. With a cancel listener the dialog can be cancelled (back
     * key) and the listener runs; without one it can't.
     */
    public synchronized void show(Activity activity, DialogInterface.OnCancelListener listener) {
        dismiss();
        // A null or finishing activity leaves no dialog at all, since the old one was already
        // dismissed.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        dialog = new ProgressDialog(activity);
        dialog.setIndeterminate(true);
        // Touching outside never cancels the dialog, whether or not a listener was given.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(listener != null);
        dialog.setOnCancelListener(listener);
        dialog.show();
    }

    public synchronized void dismiss() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        // Cleared even when the dialog was no longer showing, so a later show starts fresh.
        dialog = null;
    }
}
