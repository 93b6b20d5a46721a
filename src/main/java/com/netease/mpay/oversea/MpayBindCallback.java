/*
 * Receives the outcome of binding another login channel to the stored account.
 */
package com.netease.mpay.oversea;

public interface MpayBindCallback {
    void onBindSuccess(User user);

    void onFailure(int code, String msg);

    void onUserLogout();
}
