/*
 * Receives the yes-or-no answer of an API permission sync made through ApiAuthHelper.syncAuth.
 */
package com.netease.mpay.oversea;

public interface SyncApiAuthCallback {
    // allowed is false when the server refuses or the sync fails
    void onResult(boolean allowed);
}
