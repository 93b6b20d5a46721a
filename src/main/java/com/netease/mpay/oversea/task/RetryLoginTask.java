/*
 * Builds a TokenLoginRequest of type LoginType.AMAZON from the device id, the user data, the task
 * type and the extra login parameters, with no uid or token. The base class sends it and saves the
 * returned login.
 */
package com.netease.mpay.oversea.task;

import android.app.Activity;

import com.netease.mpay.oversea.login.LoginType;
import com.netease.mpay.oversea.task.handlers.TransmissionData;
import com.netease.mpay.oversea.task.modules.request.Request;
import com.netease.mpay.oversea.task.modules.request.TokenLoginRequest;
import com.netease.mpay.oversea.task.modules.response.LoginResponse;

import java.util.HashMap;

/**
 * The Amazon retry: only the sign-in's user data is exchanged for a login. The listener is the one
 * registered under sessionId.
 */
public class RetryLoginTask extends BaseLoginTask {

    private String userData;
    private HashMap<String, String> loginParams;

    public RetryLoginTask(Activity activity, String gameId, String userData, HashMap<String, String> loginParams,
                          String userId, String sessionId) {
        // checkUser is false because no uid is sent. The listener and task type are looked up
        // while the superclass is constructed, so the registration must come first.
        super(activity, gameId, userId, false, taskTypeOf(sessionId), false, TransmissionData.getListener(sessionId));
        this.userData = userData;
        this.loginParams = loginParams;
    }

    @Override
    protected Request<LoginResponse> buildRequest(RequestContext ctx) {
        return new TokenLoginRequest(ctx.account.deviceId, LoginType.AMAZON, userData, taskType, loginParams);
    }
}
