/*
 * Performs one request synchronously. It copies the request's own parameters and adds the game id
 * and whichever of language, SDK key and custom flag are set. It fetches the best host plus the
 * request's path and lets the request parse the data object of a code-0 reply. Transport failures
 * and replies that cannot be read become SessionExceptions, and server errors keep the message and
 * any bound login types.
 */
package com.netease.mpay.oversea.task.modules;

import android.content.Context;
import android.text.TextUtils;

import com.netease.mpay.oversea.R;
import com.netease.mpay.oversea.common.SdkConstants;
import com.netease.mpay.oversea.task.SessionException;
import com.netease.mpay.oversea.task.modules.request.Request;
import com.netease.mpay.oversea.task.modules.response.LoginResponse;
import com.netease.mpay.oversea.task.net.FetchUrl;
import com.netease.mpay.oversea.task.net.NetConsts;
import com.netease.mpay.oversea.tools.Utils;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Locale;

/**
 * Sends a request to SdkConstants.bestHost and reads the reply {"code":0,"message":"..","data":{..}}.
 * A non-zero code becomes a SessionException when it is a session code, else an ApiCallException.
 */
public class ServerApi<T> {
    private Context context;
    private String gameId;

    public ServerApi(Context context, String gameId) {
        this.context = context;
        this.gameId = gameId;
    }

    public T fetch(Request<T> request) throws ApiCallException {
        // The map is copied so the common parameters never change the request's own map. A request
        // parameter with one of these names is overwritten.
        HashMap<String, String> params = new HashMap<>(request.params);
        params.put("game_id", gameId);
        if (SdkConstants.language != null) {
            // The enum constant's name is sent in lower case; Locale.US keeps the device locale
            // from changing the letters.
            params.put("lang", SdkConstants.language.name().toLowerCase(Locale.US));
        }
        if (!TextUtils.isEmpty(SdkConstants.sdkKey)) {
            params.put("sdk_key", SdkConstants.sdkKey);
        }
        if (!TextUtils.isEmpty(SdkConstants.customFlagValue)) {
            params.put("custom_flag", SdkConstants.customFlagValue);
        }
        String body;
        try {
            body = FetchUrl.fetchUrl(request.method, SdkConstants.bestHost + request.path, null, params, null,
                    NetConsts.NETWORK_CONNECTION_TIMEOUT, NetConsts.NETWORK_SOCKET_TIMEOUT);
        } catch (FetchUrl.FetchUrlException e) {
            // The FetchUrl error code becomes the ApiError code, which lets isNetError recognise
            // it.
            throw new SessionException(SessionException.NETWORK_ERROR, new ApiError(e.errorCode, e.getMessage()));
        }
        try {
            JSONObject reply = new JSONObject(body);
            // A reply without a numeric code throws JSONException and is reported as a parsing
            // error.
            int code = reply.getInt("code");
            if (code == 0) {
                // A missing or non-object data field is parsed as an empty object, so parse always
                // runs on a success.
                return request.parse(reply.optJSONObject("data") == null ? new JSONObject() : reply.getJSONObject("data"));
            }
            ApiError error = new ApiError(code, reply.optString("message"));
            if (reply.has("bound_types")) {
                error.boundTypes = LoginResponse.parseTypes(reply.getJSONArray("bound_types"));
            }
            // Exactly one exception is thrown here: codes that SessionException.isSessionCode
            // accepts take the SessionException path.
            throw SessionException.isSessionCode(code) ? new SessionException(code, error) : new ApiCallException(code, error);
        } catch (JSONException e) {
            throw new SessionException(SessionException.GENERAL_ERROR, new ApiError(SessionException.GENERAL_ERROR,
                    Utils.getString(context, SdkConstants.language, R.string.netease_mpay_oversea__network_err_data_parsing)));
        }
    }
}
