/*
 * Runs an AccountTask that logs the stored login in again and turns its callbacks into
 * MpayLoginCallback calls. After a success it reloads the saved login, and if that login is marked
 * needRefresh and the callback is a Listener, it passes the login to onRefresh. A network error
 * reports NETWORK_ERROR, and other errors report their own code and reason.
 */
package com.netease.mpay.oversea.task.handlers;

import android.app.Activity;

import com.netease.mpay.oversea.MpayLoginCallback;
import com.netease.mpay.oversea.User;
import com.netease.mpay.oversea.data.LocalCache;
import com.netease.mpay.oversea.login.LoginInfo;
import com.netease.mpay.oversea.task.AccountTask;
import com.netease.mpay.oversea.task.SessionException;
import com.netease.mpay.oversea.task.TaskType;
import com.netease.mpay.oversea.task.handlers.callback.TaskCallback;
import com.netease.mpay.oversea.task.modules.ApiError;
import com.netease.mpay.oversea.task.modules.response.LoginResponse;

/**
 * Logs the stored login in again on the server, then has the new login refreshed when it needs a
 * refresh. A session the server ends is reported as a user logout.
 */
public class AccountRefresher {

    public interface Listener extends MpayLoginCallback {
        void onRefresh(LoginInfo loginInfo);
    }

    public static void refresh(final Activity activity, final TransmissionData.LoginData loginData) {
        // The stored login is read only for its uid, which becomes the task's user id.
        LoginInfo loginInfo = new LocalCache(activity, loginData.gameId).getUserStore().loadUser();
        final MpayLoginCallback callback = loginData.getCallback();
        // The task is not quiet, and onRetry does nothing because this flow keeps no retry state.
        new AccountTask(activity, loginData.gameId, loginInfo.uid, loginData.taskType, false, new TaskCallback() {
            @Override
            public void onRetry() {
            }

            @Override
            public TaskType getTaskType() {
                return loginData.taskType;
            }

            @Override
            public void onSuccessWith(String account, LoginResponse response, boolean isFirstLogin) {
                // The User is reported before the refresh check, so onRefresh, when it is called,
                // always follows onLoginSuccess.
                callback.onLoginSuccess(new User(response.uid, response.ticket, response.type.getCode(), account,
                        LoginResultHelper.joinTypes(response.boundTypes)));
                // the login the task saved, with the token the server has just issued
                LoginInfo stored = new LocalCache(activity, loginData.gameId).getUserStore().loadUser();
                if (stored.needRefresh && callback instanceof Listener) {
                    ((Listener) callback).onRefresh(stored);
                }
            }

            @Override
            public void onCodeError(int code, ApiError error) {
                if (SessionException.isUserLogout(code)) {
                    // Only USER_LOGOUT ends the session here. Every other code, DEVICE_LOGOUT and
                    // TOKEN_EXPIRED included, goes to onFailure.
                    callback.onUserLogout();
                } else {
                    callback.onFailure(code, error.reason);
                }
            }

            @Override
            public void onNetError(ApiError error) {
                callback.onFailure(SessionException.NETWORK_ERROR, error.reason);
            }

            @Override
            public void onError(ApiError error) {
                callback.onFailure(error.code, error.reason);
            }
        }).execute();
    }
}
