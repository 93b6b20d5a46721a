/*
 * Builds a one-off GET request for the device account's inherit code, runs it synchronously
 * through ServerApi and turns the result into a subtitle string.
 */
package com.netease.mpay.oversea.task.modules.request;

import android.content.Context;
import android.text.TextUtils;

import com.netease.mpay.oversea.task.modules.ApiCallException;
import com.netease.mpay.oversea.task.modules.ServerApi;
import com.netease.mpay.oversea.task.modules.response.StringResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class RequestHelper {

    /**
     * Fetches the inherit code of the device account (synchronously) and returns it after the
     * label, as the INHERIT channel's subtitle; "" when it can't be had.
     */
    public static String fetchInheritCode(Context context, String gameId, String account, String label) {
        // This anonymous subclass requires the reply's data to hold "code"; if it is missing,
        // parse throws JSONException.
        Request<StringResponse> request = new Request<StringResponse>(0, "/api/inherit_code") {
            @Override
            public StringResponse parse(JSONObject data) throws JSONException {
                return new StringResponse(data.getString("code"));
            }
        };
        // put drops a null account, so the request then goes out without that param.
        request.put("account", account);
        try {
            String code = new ServerApi<StringResponse>(context, gameId).fetch(request).result;
            // With label "Code:" and code "AB12" this gives "Code: AB12"; an empty or null label
            // gives just "AB12".
            return TextUtils.isEmpty(label) ? code : label + " " + code;
        } catch (ApiCallException e) {
            // Any failed call, whatever its error code, gives the empty subtitle instead of an
            // error reaching the caller.
            return "";
        }
    }
}
