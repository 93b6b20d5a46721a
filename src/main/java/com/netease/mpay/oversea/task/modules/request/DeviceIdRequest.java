/*
 * Carries no parameters of its own, so ServerApi sends only the common ones, and the reply's
 * device_id string is returned.
 */
package com.netease.mpay.oversea.task.modules.request;

import com.netease.mpay.oversea.task.modules.response.StringResponse;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the server to issue a device id.
 */
public class DeviceIdRequest extends Request<StringResponse> {

    public DeviceIdRequest() {
        super(1, "/api/device");
    }

    @Override
    public StringResponse parse(JSONObject data) throws JSONException {
        // A reply without device_id throws JSONException, which ServerApi reports as a parsing
        // error.
        return new StringResponse(data.getString("device_id"));
    }
}
