package com.netease.mpay.oversea.task.modules.request;

import com.netease.mpay.oversea.login.LoginType;
import com.netease.mpay.oversea.task.TaskType;
import com.netease.mpay.oversea.task.modules.response.LoginResponse;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;

/**
 * Exchanges a channel token for a login of the user that channel account belongs to.
 */
public class TokenLoginRequest extends Request<LoginResponse> {

    public TokenLoginRequest(String deviceId, LoginType type, String channelToken, TaskType taskType,
                             HashMap<String, String> loginParams) {
        super(1, "/api/login/token");
        if (loginParams != null) {
            params.putAll(loginParams);
        }
        putSession(deviceId, null, null);
        put("login_type", String.valueOf(type.getCode()));
        put("channel_token", channelToken);
        put("task_type", taskType == null ? null : taskType.getValue());
    }

    @Override
    public LoginResponse parse(JSONObject data) throws JSONException {
        return LoginResponse.fromJson(data);
    }
}
