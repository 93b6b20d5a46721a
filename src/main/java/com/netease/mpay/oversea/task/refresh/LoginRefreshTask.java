/*
 * Runs the refresh call as a quiet API task. requestData sends the stored uid and token with the
 * account's device id, copies the returned token and ticket into the same LoginInfo object, saves
 * it and returns the response to the ApiTask base class.
 */
package com.netease.mpay.oversea.task.refresh;

import android.app.Activity;

import com.netease.mpay.oversea.login.LoginInfo;
import com.netease.mpay.oversea.task.ApiTask;
import com.netease.mpay.oversea.task.modules.ApiCallException;
import com.netease.mpay.oversea.task.modules.ServerApi;
import com.netease.mpay.oversea.task.modules.request.RefreshRequest;
import com.netease.mpay.oversea.task.modules.response.LoginResponse;

/**
 * Quietly refreshes the login's token and ticket and saves the login with them.
 */
public class LoginRefreshTask extends ApiTask<LoginResponse> {

    private LoginInfo loginInfo;

    public LoginRefreshTask(Activity activity, String gameId, LoginInfo loginInfo) {
        super(activity, gameId, loginInfo.uid, null);
        this.loginInfo = loginInfo;
        // Set in the constructor, so it is in place before start can run the task.
        setQuiet();
    }

    public void start() {
        execute();
    }

    @Override
    protected LoginResponse requestData(AccountHolder accountHolder) throws ApiCallException {
        LoginResponse response = new ServerApi<LoginResponse>(mActivity, mGameId)
                .fetch(new RefreshRequest(accountHolder.getAccount().deviceId, loginInfo.uid, loginInfo.token));
        // The LoginInfo passed in is changed in place, so the caller's object holds the new token
        // as well; if fetch throws, nothing is changed or saved.
        loginInfo.token = response.token;
        loginInfo.ticket = response.ticket;
        // Saving only after both fields are set keeps the stored token and ticket from the same
        // reply.
        accountHolder.storage.getUserStore().saveUser(loginInfo);
        return response;
    }
}
