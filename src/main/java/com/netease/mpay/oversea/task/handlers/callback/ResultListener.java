/*
 * Outcome of a login request: success with the account, the reply and a first-login flag, or a
 * server-code, network or other error.
 */
package com.netease.mpay.oversea.task.handlers.callback;

import com.netease.mpay.oversea.task.modules.ApiError;
import com.netease.mpay.oversea.task.modules.response.LoginResponse;

public interface ResultListener {
    void onCodeError(int code, ApiError error);

    void onNetError(ApiError error);

    void onSuccessWith(String account, LoginResponse response, boolean isFirstLogin);

    void onError(ApiError error);
}
