/*
 * Fetches the SDK configuration with no parameters of its own; ServerApi still adds the common
 * ones. The reply data is parsed with SdkResponse.fromJson.
 */
package com.netease.mpay.oversea.task.modules.request;

import com.netease.mpay.oversea.task.modules.response.SdkResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfigRequest extends Request<SdkResponse> {

    public ConfigRequest() {
        super(0, "/api/config");
    }

    @Override
    public SdkResponse parse(JSONObject data) throws JSONException {
        return SdkResponse.fromJson(data);
    }
}
