/*
 * Builds the account login request from the device id, the stored uid and token, and the task
 * type, and parses the reply data with LoginResponse.fromJson.
 */
package com.netease.mpay.oversea.task.modules.request;

import com.netease.mpay.oversea.task.TaskType;
import com.netease.mpay.oversea.task.modules.response.LoginResponse;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Logs the stored user in again; without a uid the device's guest account logs in.
 */
public class AccountLoginRequest extends Request<LoginResponse> {

    public AccountLoginRequest(String deviceId, String uid, String token, TaskType taskType) {
        super(1, "/api/login/account");
        putSession(deviceId, uid, token);
        // A null taskType is passed to put as null rather than failing here.
        put("task_type", taskType == null ? null : taskType.getValue());
    }

    @Override
    public LoginResponse parse(JSONObject data) throws JSONException {
        return LoginResponse.fromJson(data);
    }
}
