/*
 * A login task that runs as a retry. Before the request starts, it tells its callback that it is
 * retrying. It then sends the device id with the stored uid and token, or only the device id when
 * no login is stored.
 */
package com.netease.mpay.oversea.task;

import android.app.Activity;

import com.netease.mpay.oversea.login.LoginInfo;
import com.netease.mpay.oversea.task.handlers.callback.TaskCallback;
import com.netease.mpay.oversea.task.modules.request.AccountLoginRequest;
import com.netease.mpay.oversea.task.modules.request.Request;
import com.netease.mpay.oversea.task.modules.response.LoginResponse;

/**
 * Logs the stored login in again (the device's guest login when nothing is stored), as the retry
 * of a failed task.
 */
public class AccountTask extends BaseLoginTask {

    private TaskCallback callback;

    public AccountTask(Activity activity, String gameId, String userId, TaskType taskType, boolean isQuiet, TaskCallback callback) {
        super(activity, gameId, userId, false, taskType, isQuiet, callback);
        this.callback = callback;
    }

    @Override
    protected void onPreExecute() {
        if (callback != null) {
            // onRetry is called before the superclass's pre-execute step, so the callback marks
            // the retry before anything else in the task runs.
            callback.onRetry();
        }
        super.onPreExecute();
    }

    @Override
    protected Request<LoginResponse> buildRequest(RequestContext ctx) {
        // With no stored login, null uid and token are sent and nothing fails here.
        LoginInfo stored = ctx.session.getUserStore().loadUser();
        return new AccountLoginRequest(ctx.account.deviceId, stored == null ? null : stored.uid,
                stored == null ? null : stored.token, taskType);
    }
}
