/*
 * Builds one ChannelLoginRequest from the device id, the channel token, the optional uid and
 * token, and the task type, with no extra login parameters. The base class sends it and saves the
 * returned login.
 */
package com.netease.mpay.oversea.task;

import android.app.Activity;

import com.netease.mpay.oversea.login.LoginType;
import com.netease.mpay.oversea.task.handlers.callback.ResultListener;
import com.netease.mpay.oversea.task.modules.request.ChannelLoginRequest;
import com.netease.mpay.oversea.task.modules.request.Request;
import com.netease.mpay.oversea.task.modules.response.LoginResponse;

/**
 * DMM login with a channel token; with uid and token the channel is bound to that user.
 */
public class ChannelLoginTask extends BaseLoginTask {

    private String channelToken;
    private String uid;
    private String token;

    public ChannelLoginTask(Activity activity, String gameId, String channelToken, String uid, String token,
                            TaskType taskType, String userId, ResultListener listener) {
        // checkUser follows whether a uid is given, so a plain channel login with a null uid runs
        // without the user check. The task is never quiet.
        super(activity, gameId, userId, uid != null, taskType, false, listener);
        this.channelToken = channelToken;
        this.uid = uid;
        this.token = token;
    }

    @Override
    protected Request<LoginResponse> buildRequest(RequestContext ctx) {
        return new ChannelLoginRequest(ctx.account.deviceId, LoginType.DMM, channelToken, uid, token, taskType, null);
    }
}
