/*
 * Base for login-style requests that return a LoginResponse and report to a ResultListener.
 * runRequest builds a RequestContext from the account holder, records the account's device id as
 * the user name, and hands the context to the subclass's doRequest. onPostPerform routes the
 * result through a CallbackTask, so dialog-type failures are retried through an AccountTask, and
 * each outcome reaches the listener only when one was given.
 */
package com.netease.mpay.oversea.task;

import android.app.Activity;
import android.support.annotation.Nullable;

import com.netease.mpay.oversea.data.LocalCache;
import com.netease.mpay.oversea.data.model.LoginAccount;
import com.netease.mpay.oversea.login.LoginType;
import com.netease.mpay.oversea.task.handlers.callback.ResultListener;
import com.netease.mpay.oversea.task.modules.ApiCallException;
import com.netease.mpay.oversea.task.modules.ApiError;
import com.netease.mpay.oversea.task.modules.ServerApi;
import com.netease.mpay.oversea.task.modules.response.LoginResponse;

public abstract class UserTask extends ApiTask {
    private String accountName;
    protected boolean bindMode;
    protected TaskType taskType;
    protected ResultListener listener;

    /**
     * Bundles what doRequest needs: the task's LocalCache, a new ServerApi for LoginResponse, and
     * the account from getAccount, so an account without a device id leads to
     * SessionException.ensureLogin before any request.
     */
    public class RequestContext {

        protected LocalCache session;
        protected ServerApi<LoginResponse> api;
        protected LoginAccount account;

        RequestContext(AccountHolder accountHolder) throws ApiCallException {
            session = accountHolder.storage;
            api = new ServerApi<>(mActivity, mGameId);
            account = accountHolder.getAccount();
        }
    }

    protected abstract LoginResponse doRequest(RequestContext ctx) throws ApiCallException;

    protected final LoginResponse runRequest(AccountHolder accountHolder)
            throws ApiCallException {
        RequestContext ctx = new RequestContext(accountHolder);
        // Stored before doRequest so a direct success can report this device id as the user name.
        accountName = ctx.account.deviceId;
        return doRequest(ctx);
    }

    @Override
    protected Object requestData(AccountHolder accountHolder) throws ApiCallException {
        return runRequest(accountHolder);
    }

    @Override
    protected final void onPostPerform(DataStructure.StInfo stInfo, ServerApiCallback serverApiCallback) {
        super.onPostPerform(stInfo, new CallbackTask<LoginResponse>(mActivity, mGameId, taskType) {
            @Override
            public void onCodeError(int code, ApiError error) {
                if (listener != null) {
                    listener.onCodeError(code, error);
                }
            }

            @Override
            public void onNetError(ApiError error) {
                if (listener != null) {
                    listener.onNetError(error);
                }
            }

            public void onLoginSuccess(LoginResponse response) {
                if (null != listener) {
                    listener.onSuccessWith(accountName, response, isFirstLogin(response));
                }
            }

            @Override
            public void onSuccessWith(String username, LoginResponse response) {
                if (null != listener) {
                    // Results that come back through the retry path get the flag the same way.
                    listener.onSuccessWith(username, response, isFirstLogin(response));
                }
            }

            @Override
            public void onError(ApiError error) {
                if (listener != null) {
                    listener.onError(error);
                }
            }

            @Override
            public void onSuccess(LoginResponse response) {
                onLoginSuccess(response);
            }
        });
    }

    /**
     * True only when boundTypes holds exactly one entry and it is GUEST. A null or larger list gives
     * false.
     */
    private static boolean isFirstLogin(LoginResponse response) {
        return response.boundTypes != null && response.boundTypes.size() == 1
                && response.boundTypes.contains(LoginType.GUEST);
    }

    /**
     * checkUser is kept as bindMode for subclasses; no callback is passed up, so results reach
     * only the listener.
     */
    protected UserTask(Activity activity, String gameId, @Nullable String userId,
                       boolean checkUser, TaskType taskType, boolean isQuiet, ResultListener listener) {
        super(activity, gameId, userId, null);
        this.bindMode = checkUser;
        this.taskType = taskType;
        this.listener = listener;
        if (isQuiet) {
            setQuiet();
        }
    }
}
