/*
 * Receives login outcomes from the SDK: a success, a failure code, the login dialog closing, or a
 * logout.
 */
package com.netease.mpay.oversea;

public interface MpayLoginCallback {
    void onLoginSuccess(User user);

    void onFailure(int code, String msg);

    void onDialogFinish(User user);

    void onUserLogout();
}
