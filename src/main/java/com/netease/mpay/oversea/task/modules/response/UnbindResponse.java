/*
 * Reads the unbind reply's bound_types into login types through LoginResponse.parseTypes, so a
 * missing array yields an empty list, not null.
 */
package com.netease.mpay.oversea.task.modules.response;

import com.netease.mpay.oversea.login.LoginType;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

public class UnbindResponse extends ResponseWrapper {
    // the types still bound after the unbind
    public ArrayList<LoginType> boundTypes;

    public static UnbindResponse fromJson(JSONObject data) throws JSONException {
        UnbindResponse response = new UnbindResponse();
        response.boundTypes = LoginResponse.parseTypes(data.optJSONArray("bound_types"));
        return response;
    }
}
