/*
 * Builds a TokenLoginRequest of type LoginType.DMM from the device id, the channel token and the
 * task type, with no uid, token or extra parameters. The base class sends it and saves the
 * returned login.
 */
package com.netease.mpay.oversea.task;

import android.app.Activity;

import com.netease.mpay.oversea.login.LoginType;
import com.netease.mpay.oversea.task.handlers.callback.ResultListener;
import com.netease.mpay.oversea.task.modules.request.Request;
import com.netease.mpay.oversea.task.modules.request.TokenLoginRequest;
import com.netease.mpay.oversea.task.modules.response.LoginResponse;

/**
 * The DMM retry: only the channel token is exchanged for a login.
 */
public class ChannelTokenTask extends BaseLoginTask {

    private String channelToken;

    public ChannelTokenTask(Activity activity, String gameId, String channelToken, TaskType taskType,
                            String userId, ResultListener listener) {
        // checkUser is false because no uid is sent, and the task is never quiet.
        super(activity, gameId, userId, false, taskType, false, listener);
        this.channelToken = channelToken;
    }

    @Override
    protected Request<LoginResponse> buildRequest(RequestContext ctx) {
        return new TokenLoginRequest(ctx.account.deviceId, LoginType.DMM, channelToken, taskType, null);
    }
}
