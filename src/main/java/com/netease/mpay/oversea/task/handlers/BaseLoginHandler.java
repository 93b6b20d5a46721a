/*
 * Subclasses override only the hooks they need and report results through resultHandler, a
 * LoginResultHelper made for this handler. finish closes the hosting activity.
 */
package com.netease.mpay.oversea.task.handlers;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

/**
 * The logic of one SDK screen. The hosting activity hands it every lifecycle call; the hooks do
 * nothing unless a screen needs them.
 */
public abstract class BaseLoginHandler {
    protected Activity activity;
    protected LoginResultHelper resultHandler;

    public BaseLoginHandler(Activity activity) {
        this.activity = activity;
        // The helper receives this handler while it is still being constructed, before any
        // subclass constructor has run.
        this.resultHandler = new LoginResultHelper(this);
    }

    public void finish() {
        activity.finish();
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onRestart() {
    }

    public void onDestroy() {
    }

    /** Returns true when the screen consumed the back press. */
    public boolean onBackPressed() {
        // The default false leaves the back press to the activity.
        return false;
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onConfigurationChanged(Configuration newConfig) {
    }
}
