/*
 * Builds a channel login request from any extra login parameters, then the session fields, the
 * login type's code, the channel token and the task type. Subclasses can send the same request to
 * another path through the protected constructor. The reply data is parsed as a LoginResponse.
 */
package com.netease.mpay.oversea.task.modules.request;

import com.netease.mpay.oversea.login.LoginType;
import com.netease.mpay.oversea.task.TaskType;
import com.netease.mpay.oversea.task.modules.response.LoginResponse;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;

/**
 * Logs in with a channel token; with uid and token the channel is bound to that user.
 */
public class ChannelLoginRequest extends Request<LoginResponse> {

    public ChannelLoginRequest(String deviceId, LoginType type, String channelToken, String uid, String token,
                               TaskType taskType, HashMap<String, String> loginParams) {
        this("/api/login/channel", deviceId, type, channelToken, uid, token, taskType, loginParams);
    }

    protected ChannelLoginRequest(String path, String deviceId, LoginType type, String channelToken, String uid,
                                  String token, TaskType taskType, HashMap<String, String> loginParams) {
        super(1, path);
        // The extra parameters go in first, so the session, login type, token and task type
        // written after them win when a key clashes.
        if (loginParams != null) {
            params.putAll(loginParams);
        }
        putSession(deviceId, uid, token);
        put("login_type", String.valueOf(type.getCode()));
        put("channel_token", channelToken);
        put("task_type", taskType == null ? null : taskType.getValue());
    }

    @Override
    public LoginResponse parse(JSONObject data) throws JSONException {
        return LoginResponse.fromJson(data);
    }
}
