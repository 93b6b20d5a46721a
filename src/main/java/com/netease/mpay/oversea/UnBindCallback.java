/*
 * Receives the outcome of removing a bound login channel from the stored account.
 */
package com.netease.mpay.oversea;

public interface UnBindCallback {
    void onSuccess(User user);

    void onFailure(int code, String msg);

    void onLogout();
}
