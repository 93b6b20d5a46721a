/*
 * The shared body of the login tasks. doRequest fetches the subclass's request and builds a
 * LoginInfo from the response and the device id. It merges that with the previously stored login
 * and the task type, and saves it before returning the response. Subclasses only choose the
 * request. taskTypeOf lets tasks created from a session id recover the task type of the listener
 * registered there.
 */
package com.netease.mpay.oversea.task;

import android.app.Activity;

import com.netease.mpay.oversea.login.LoginInfo;
import com.netease.mpay.oversea.task.handlers.TransmissionData;
import com.netease.mpay.oversea.task.handlers.callback.ResultListener;
import com.netease.mpay.oversea.task.handlers.callback.TaskCallback;
import com.netease.mpay.oversea.task.modules.ApiCallException;
import com.netease.mpay.oversea.task.modules.request.Request;
import com.netease.mpay.oversea.task.modules.response.LoginResponse;

/**
 * A login task: sends the subclass's request and saves the returned login over the stored one
 * before the result is reported.
 */
abstract class BaseLoginTask extends UserTask {

    protected BaseLoginTask(Activity activity, String gameId, String userId, boolean checkUser,
                            TaskType taskType, boolean isQuiet, ResultListener listener) {
        super(activity, gameId, userId, checkUser, taskType, isQuiet, listener);
    }

    /**
     * The Amazon tasks take the task type from the listener registered under sessionId when it is
     * a TaskCallback, else LOGIN.
     */
    static TaskType taskTypeOf(String sessionId) {
        ResultListener listener = TransmissionData.getListener(sessionId);
        return listener instanceof TaskCallback ? ((TaskCallback) listener).getTaskType() : TaskType.LOGIN;
    }

    protected abstract Request<LoginResponse> buildRequest(RequestContext ctx);

    @Override
    protected LoginResponse doRequest(RequestContext ctx) throws ApiCallException {
        // A failed fetch throws before anything is saved, so the stored login stays as it was.
        LoginResponse r = ctx.api.fetch(buildRequest(ctx));
        LoginInfo info = new LoginInfo.Builder(r.uid, r.token, r.ticket, ctx.account.deviceId, r.type, r.bindIds, r.boundTypes)
                .withPrevious(ctx.session.getUserStore().loadUser())
                .withTask(taskType)
                .build();
        info.nickname = r.nickname;
        info.bindEnabled = r.bindEnabled;
        // nickname and bindEnabled are set after build and before the save, so they are stored
        // with the rest.
        ctx.session.getUserStore().saveUser(info);
        return r;
    }
}
