/*
 * Builds a ChannelLoginRequest of type LoginType.AMAZON. It carries the device id, the sign-in's
 * user data, the optional uid and token, the task type and the extra login parameters. The base
 * class sends it and saves the login.
 */
package com.netease.mpay.oversea.task;

import android.app.Activity;

import com.netease.mpay.oversea.login.LoginType;
import com.netease.mpay.oversea.task.handlers.TransmissionData;
import com.netease.mpay.oversea.task.modules.request.ChannelLoginRequest;
import com.netease.mpay.oversea.task.modules.request.Request;
import com.netease.mpay.oversea.task.modules.response.LoginResponse;

import java.util.HashMap;

/**
 * Amazon login with the sign-in's user data; with uid and token the channel is bound to that user.
 * The listener is the one registered under sessionId.
 */
public class LoginTask extends BaseLoginTask {

    private String userData;
    private String uid;
    private String token;
    private HashMap<String, String> loginParams;

    public LoginTask(Activity activity, String gameId, String userData, String uid, String token,
                     HashMap<String, String> loginParams, String userId, String sessionId) {
        // Both lookups run inside the super call, so the listener must already be registered under
        // sessionId. An unknown id gets a null listener and the task type LOGIN.
        super(activity, gameId, userId, uid != null, taskTypeOf(sessionId), false,
                TransmissionData.getListener(sessionId));
        this.userData = userData;
        this.uid = uid;
        this.token = token;
        this.loginParams = loginParams;
    }

    @Override
    protected Request<LoginResponse> buildRequest(RequestContext ctx) {
        return new ChannelLoginRequest(ctx.account.deviceId, LoginType.AMAZON, userData, uid, token, taskType, loginParams);
    }
}
