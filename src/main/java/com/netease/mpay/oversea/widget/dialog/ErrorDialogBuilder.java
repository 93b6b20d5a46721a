/*
 * Builds, without showing them, two alert dialogs. One is an error dialog with the reason and a
 * confirm button labelled in the SDK's language; the other is a message dialog that only its
 * button can close.
 */
package com.netease.mpay.oversea.widget.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;

import com.netease.mpay.oversea.R;
import com.netease.mpay.oversea.common.SdkConstants;
import com.netease.mpay.oversea.task.modules.ApiError;
import com.netease.mpay.oversea.tools.Utils;

public class ErrorDialogBuilder {

    /**
     * Shows error.reason with a confirm button. The listener runs once the dialog is gone, however
     * it was closed.
     */
    public static Dialog createErrorDialog(Activity activity, ApiError error, final DialogDismissListener listener) {
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setMessage(error.reason)
                .setPositiveButton(Utils.getString(activity, SdkConstants.language, R.string.netease_mpay_oversea__confirm_sure), null)
                .create();
        // Without a listener, nothing runs when the dialog closes.
        if (listener != null) {
            // A dismiss listener, unlike a button listener, also fires for the back key and for
            // direct dismiss() calls, which the test relies on.
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface d) {
                    listener.onDismiss();
                }
            });
        }
        return dialog;
    }

    /**
     * A message with one button. It can't be cancelled, so it closes only through the button.
     */
    public static Dialog createMessageDialog(Activity activity, String message, String button, DialogInterface.OnClickListener listener) {
        return new AlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton(button, listener)
                .setCancelable(false)
                .create();
    }
}
