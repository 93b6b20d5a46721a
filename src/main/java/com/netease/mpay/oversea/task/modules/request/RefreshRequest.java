/*
 * Builds a POST to the refresh path that carries the session's device id, uid and token, and reads
 * the reply's data into a LoginResponse whose token and ticket replace the old ones.
 */
package com.netease.mpay.oversea.task.modules.request;

import com.netease.mpay.oversea.task.modules.response.LoginResponse;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Trades the user's token for a new token and ticket.
 */
public class RefreshRequest extends Request<LoginResponse> {

    public RefreshRequest(String deviceId, String uid, String token) {
        super(1, "/api/login/refresh");
        putSession(deviceId, uid, token);
    }

    @Override
    public LoginResponse parse(JSONObject data) throws JSONException {
        return LoginResponse.fromJson(data);
    }
}
