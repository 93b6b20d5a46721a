/*
 * Turns a login reply's data object into the session fields the SDK keeps. uid, token and type are
 * required and throw JSONException when missing, while ticket, nickname, bind ids, bound types and
 * the bind switch may be absent.
 */
package com.netease.mpay.oversea.task.modules.response;

import com.netease.mpay.oversea.login.LoginType;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

public class LoginResponse extends ResponseWrapper {
    public String uid;
    public String token;
    public String ticket;
    public String nickname;
    // JSON object text: login type code -> array of that channel's user ids (see LoginInfo.extractArray)
    public String bindIds;
    public LoginType type;
    public ArrayList<LoginType> boundTypes;
    public boolean bindEnabled;

    public static LoginResponse fromJson(JSONObject data) throws JSONException {
        LoginResponse response = new LoginResponse();
        response.uid = data.getString("uid");
        response.token = data.getString("token");
        // optString with a null fallback keeps an absent ticket null instead of turning it into an
        // empty string.
        response.ticket = data.optString("ticket", null);
        response.nickname = data.optString("nickname", null);
        JSONObject bindIds = data.optJSONObject("bind_ids");
        // bind_ids is kept as its JSON text, not as a parsed object.
        response.bindIds = bindIds == null ? null : bindIds.toString();
        response.type = LoginType.fromCode(data.getInt("type"));
        response.boundTypes = parseTypes(data.optJSONArray("bound_types"));
        // A missing bind_enabled reads as false.
        response.bindEnabled = data.optBoolean("bind_enabled");
        return response;
    }

    /**
     * A JSON array of login type codes; null gives an empty list.
     */
    public static ArrayList<LoginType> parseTypes(JSONArray codes) throws JSONException {
        ArrayList<LoginType> types = new ArrayList<>();
        // The null check sits in the loop condition, so a missing array ends the loop at once and
        // the list stays empty.
        for (int i = 0; codes != null && i < codes.length(); i++) {
            // A non-integer entry throws and fails the whole parse, not just that entry.
            types.add(LoginType.fromCode(codes.getInt(i)));
        }
        return types;
    }
}
