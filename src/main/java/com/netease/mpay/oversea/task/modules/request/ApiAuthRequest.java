/*
 * Builds the auth request from the session fields, the numeric task type and a sync flag, and
 * returns the reply's result string.
 */
package com.netease.mpay.oversea.task.modules.request;

import com.netease.mpay.oversea.task.modules.response.StringResponse;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks whether the user may run the given task; the result is "allowed" or "refused".
 */
public class ApiAuthRequest extends Request<StringResponse> {

    public ApiAuthRequest(String deviceId, String uid, String token, int taskType, boolean sync) {
        super(1, "/api/auth");
        putSession(deviceId, uid, token);
        put("task_type", String.valueOf(taskType));
        put("sync", sync ? "1" : "0");
    }

    @Override
    public StringResponse parse(JSONObject data) throws JSONException {
        // getString throws JSONException when result is absent, and ServerApi reports that as a
        // parsing error.
        return new StringResponse(data.getString("result"));
    }
}
