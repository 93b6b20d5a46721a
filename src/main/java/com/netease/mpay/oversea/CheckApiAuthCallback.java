/*
 * Receives the yes-or-no answer of an API permission check made through ApiAuthHelper.checkAuth.
 */
package com.netease.mpay.oversea;

public interface CheckApiAuthCallback {
    // allowed is false when the server refuses or the check fails
    void onResult(boolean allowed);
}
