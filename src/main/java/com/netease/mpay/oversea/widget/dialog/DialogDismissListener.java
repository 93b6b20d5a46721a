/*
 * A callback with no arguments, run once a dialog has gone.
 */
package com.netease.mpay.oversea.widget.dialog;

public interface DialogDismissListener {
    void onDismiss();
}
