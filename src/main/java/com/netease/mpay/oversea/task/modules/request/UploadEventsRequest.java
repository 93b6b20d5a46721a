/*
 * POSTs the session and the events JSON text to the events path; the reply's "result" entry is
 * read with getString into a StringResponse.
 */
package com.netease.mpay.oversea.task.modules.request;

import com.netease.mpay.oversea.task.modules.response.StringResponse;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uploads report events given as a JSON array; the result is the number the server took.
 */
public class UploadEventsRequest extends Request<StringResponse> {

    public UploadEventsRequest(String deviceId, String uid, String token, String eventsJson) {
        super(1, "/api/events");
        putSession(deviceId, uid, token);
        // A null eventsJson is left out of the params by put, not sent empty.
        put("events", eventsJson);
    }

    @Override
    public StringResponse parse(JSONObject data) throws JSONException {
        return new StringResponse(data.getString("result"));
    }
}
