/*
 * POSTs the session plus the login type's numeric code to the unbind path, and parses the reply
 * into the list of types still bound.
 */
package com.netease.mpay.oversea.task.modules.request;

import com.netease.mpay.oversea.login.LoginType;
import com.netease.mpay.oversea.task.modules.response.UnbindResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class UnbindRequest extends Request<UnbindResponse> {

    public UnbindRequest(String deviceId, String uid, String token, LoginType type) {
        super(1, "/api/unbind");
        putSession(deviceId, uid, token);
        // type must be non-null, since getCode is called on it directly.
        put("login_type", String.valueOf(type.getCode()));
    }

    @Override
    public UnbindResponse parse(JSONObject data) throws JSONException {
        return UnbindResponse.fromJson(data);
    }
}
