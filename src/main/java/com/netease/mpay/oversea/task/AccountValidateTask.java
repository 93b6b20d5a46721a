/*
 * An ApiTask whose request is a plain ConfigRequest, and which passes the quiet flag on through
 * setQuiet.
 */
package com.netease.mpay.oversea.task;

import android.app.Activity;

import com.netease.mpay.oversea.task.modules.ApiCallException;
import com.netease.mpay.oversea.task.modules.ServerApi;
import com.netease.mpay.oversea.task.modules.request.ConfigRequest;
import com.netease.mpay.oversea.task.modules.response.SdkResponse;

/**
 * Makes sure the device account exists, then loads the SDK config.
 */
public class AccountValidateTask extends ApiTask<SdkResponse> {

    public AccountValidateTask(Activity activity, String gameId, boolean isQuiet, ServerApiCallback<SdkResponse> callback) {
        // The user id is null, so this task is tied to no user.
        super(activity, gameId, null, callback);
        if (isQuiet) {
            setQuiet();
        }
    }

    @Override
    protected SdkResponse requestData(AccountHolder accountHolder) throws ApiCallException {
        // The account holder is not read, and the fetch uses only the activity and the game id.
        return new ServerApi<SdkResponse>(mActivity, mGameId).fetch(new ConfigRequest());
    }
}
