/*
 * Holds one call's method, path and string params. Subclasses fill the params in their
 * constructors through put and putSession. The caller hands the request to the server layer, which
 * later passes the reply's data object to parse to build the typed result.
 */
package com.netease.mpay.oversea.task.modules.request;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;

/**
 * One server call: method (0 GET, 1 POST as FetchUrl takes it), path under the host, its params,
 * and how the reply's "data" object becomes the result.
 */
public abstract class Request<T> {
    public final int method;
    public final String path;
    public final HashMap<String, String> params = new HashMap<>();

    protected Request(int method, String path) {
        this.method = method;
        this.path = path;
    }

    /**
     * Null values are left out.
     */
    protected void put(String key, String value) {
        // A null value leaves any earlier value for the same key in place rather than removing it.
        if (value != null) {
            params.put(key, value);
        }
    }

    protected void putSession(String deviceId, String uid, String token) {
        put("device_id", deviceId);
        put("uid", uid);
        put("token", token);
    }

    public abstract T parse(JSONObject data) throws JSONException;
}
