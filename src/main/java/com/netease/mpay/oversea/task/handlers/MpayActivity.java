/*
 * A single activity hosts several login screens. launchLogin starts it with an int code extra;
 * onCreate attaches the resource helper and then asks createHandler for the handler. Every later
 * lifecycle, back, permission, activity-result and configuration call is passed to that one
 * handler after the framework's own handling has run. Subclasses override createHandler to pick a
 * fixed handler whatever the extras say.
 */
package com.netease.mpay.oversea.task.handlers;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.netease.mpay.oversea.resource.ResourceHelper;

/**
 * Hosts the handler named by the "code" extra and hands it every lifecycle call.
 */
public class MpayActivity extends FragmentActivity {
    /**
     * These codes are read by createHandler. PermissionHandler also uses CODE_PERMISSION as the
     * request code of its permission request.
     */
    public static final int CODE_PERMISSION = 1;
    public static final int CODE_DMM = 14;
    public static final int CODE_AMAZON = 19;

    /**
     * Assigned in onCreate and used without a null check in every forwarding method, so onCreate
     * must have run first.
     */
    private BaseLoginHandler handler;

    /**
     * The caller supplies the intent with any extras, such as the parcelable "data". This method
     * overwrites the intent's target class and code and starts it from the given activity.
     */
    public static void launchLogin(Activity activity, int code, Intent intent) {
        intent.setClass(activity, MpayActivity.class);
        intent.putExtra("code", code);
        activity.startActivity(intent);
    }

    protected BaseLoginHandler createHandler() {
        // A missing code reads as 0, which matches no case, so onCreate fails with
        // IllegalArgumentException.
        int code = getIntent().getIntExtra("code", 0);
        // This is null when no data extra was sent. PermissionHandler does not take it.
        TransmissionData.LoginData data = getIntent().getParcelableExtra("data");
        switch (code) {
            case CODE_DMM:
                return new DmmLoginHandler(this, data);
            case CODE_AMAZON:
                return new AmazonLoginHandler(this, data);
            case CODE_PERMISSION:
                return new PermissionHandler(this);
            default:
                throw new IllegalArgumentException("unknown handler code " + code);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ResourceHelper.getInstance().attach(this);
        handler = createHandler();
        handler.onCreate(savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        handler.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        handler.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        handler.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        handler.onStop();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        handler.onRestart();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        handler.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Only when the handler returns false is the back press passed to the activity's default
        // handling.
        if (!handler.onBackPressed()) {
            super.onBackPressed();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        handler.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        handler.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        handler.onConfigurationChanged(newConfig);
    }
}
