/*
 * Wraps one queued event's JSON text. EventStore matches done events by this exact text, and
 * toJson parses it anew on each call.
 */
package com.netease.mpay.oversea.data.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One queued report event, kept as the JSON text it was stored as.
 */
public class ReportEvent {
    public final String json;

    public ReportEvent(String json) {
        this.json = json;
    }

    public JSONObject toJson() throws JSONException {
        return new JSONObject(json);
    }
}
