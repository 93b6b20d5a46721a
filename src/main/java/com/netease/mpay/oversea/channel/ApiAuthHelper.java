/*
 * Sends one permission request to the server for the stored login and reports the answer through
 * whichever callback the public entry point supplied. checkAuth and syncAuth both call request,
 * passing their own callback and null for the other. request loads the login from the game's
 * LocalCache and starts an ApiTask; its requestData builds an ApiAuthRequest, and its result
 * callback maps the response to a boolean.
 */
package com.netease.mpay.oversea.channel;

import android.app.Activity;

import com.netease.mpay.oversea.CheckApiAuthCallback;
import com.netease.mpay.oversea.SyncApiAuthCallback;
import com.netease.mpay.oversea.data.LocalCache;
import com.netease.mpay.oversea.login.LoginInfo;
import com.netease.mpay.oversea.task.ApiTask;
import com.netease.mpay.oversea.task.ServerApiCallback;
import com.netease.mpay.oversea.task.modules.ApiCallException;
import com.netease.mpay.oversea.task.modules.ApiError;
import com.netease.mpay.oversea.task.modules.ServerApi;
import com.netease.mpay.oversea.task.modules.request.ApiAuthRequest;
import com.netease.mpay.oversea.task.modules.response.StringResponse;

/**
 * Asks the server whether the stored login may use an API for the task type. Both calls return
 * false without sending anything when there is no valid stored login; a failed request reports
 * "not allowed".
 */
public class ApiAuthHelper {

    private static final String ALLOWED = "allowed";

    public static boolean checkAuth(Activity activity, String gameId, int taskType, CheckApiAuthCallback callback) {
        return request(activity, gameId, taskType, callback, null);
    }

    public static boolean syncAuth(Activity activity, String gameId, int taskType, SyncApiAuthCallback callback) {
        return request(activity, gameId, taskType, null, callback);
    }

    private static boolean request(Activity activity, String gameId, final int taskType,
                                   final CheckApiAuthCallback check, final SyncApiAuthCallback sync) {
        // Nothing is sent when the store holds no login or LoginInfo.isValid says no; the caller
        // then gets false and no callback ever runs.
        final LoginInfo loginInfo = new LocalCache(activity, gameId).getUserStore().loadUser();
        if (loginInfo == null || !loginInfo.isValid()) {
            return false;
        }
        new ApiTask<StringResponse>(activity, gameId, loginInfo.uid, new ServerApiCallback<StringResponse>() {
            @Override
            public void onSuccess(StringResponse response) {
                // Only a result exactly equal to "allowed" counts; any other text, including null,
                // gives false.
                report(ALLOWED.equals(response.result));
            }

            @Override
            public void onFailure(int code, ApiError error) {
                report(false);
            }

            // Exactly one of check and sync is non-null when called through checkAuth or syncAuth,
            // so each answer reaches exactly one callback.
            private void report(boolean allowed) {
                if (check != null) {
                    check.onResult(allowed);
                } else if (sync != null) {
                    sync.onResult(allowed);
                }
            }
        }) {
            @Override
            protected StringResponse requestData(AccountHolder accountHolder) throws ApiCallException {
                // The last argument tells the server whether this is a sync (true) or a check
                // (false); the device id comes from the account the task supplies.
                return new ServerApi<StringResponse>(mActivity, mGameId).fetch(new ApiAuthRequest(
                        accountHolder.getAccount().deviceId, loginInfo.uid, loginInfo.token, taskType, sync != null));
            }
        }.execute();
        // True only means the request was started; the answer arrives later through the callback.
        return true;
    }
}
