/*
 * Uploads queued report events to the server. submit stores optional extra params, loads the
 * queued events from the EventStore and runs the task only when there are events; the background
 * request sends them as one JSON array with the device id and, when given, the user's uid and
 * token. The result callback writes the loaded events back through the store depending on the
 * outcome.
 */
package com.netease.mpay.oversea.task;

import android.app.Activity;
import android.text.TextUtils;

import com.netease.mpay.oversea.data.LocalCache;
import com.netease.mpay.oversea.data.dao.EventStore;
import com.netease.mpay.oversea.login.LoginInfo;
import com.netease.mpay.oversea.data.model.ReportEvent;
import com.netease.mpay.oversea.task.modules.ApiCallException;
import com.netease.mpay.oversea.task.modules.ApiError;
import com.netease.mpay.oversea.task.modules.ServerApi;
import com.netease.mpay.oversea.task.modules.request.UploadEventsRequest;
import com.netease.mpay.oversea.task.modules.response.StringResponse;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;

public class ReportTask extends ApiTask {

    private EventStore store;
    private ArrayList<ReportEvent> events;
    private HashMap<String, String> params;
    private LoginInfo loginInfo;

    /**
     * Returns whether the params were saved, so it is false whenever no params were kept, even if
     * events are uploaded.
     */
    public Boolean submit() {
        boolean saved = false;
        if (params != null) {
            saved = store.saveParams(params);
        }
        this.events = store.loadEvents();
        if (!this.events.isEmpty()) {
            execute();
        }
        return saved;
    }

    protected StringResponse uploadEvents(AccountHolder accountHolder) throws ApiCallException {
        JSONArray array = new JSONArray();
        // Each event goes to its own index; if toJson throws, that event is skipped, and org.json
        // pads the gap with null when a later index is written, so positions still match the event
        // list.
        for (int i = 0; i < events.size(); i++) {
            ReportEvent e = events.get(i);
            try {
                array.put(i, e.toJson());
            } catch (JSONException ignore) {
            }
        }
        ServerApi<StringResponse> serverApi = new ServerApi<>(mActivity, mGameId);
        // Without a loginInfo from the constructor, the events go with the device id alone.
        return serverApi.fetch(new UploadEventsRequest(accountHolder.getAccount().deviceId,
                loginInfo == null ? null : loginInfo.uid, loginInfo == null ? null : loginInfo.token, array.toString()));
    }

    @Override
    protected void onPostPerform(DataStructure.StInfo stInfo, ServerApiCallback serverApiCallback) {
        // The callback passed in is not used; the replacement only updates the event store.
        super.onPostPerform(stInfo, new ServerApiCallback<StringResponse>() {
            public void onResponse(StringResponse resp) {
                // The loaded events leave the queue through store.saveEvents on success and on
                // failure code 1001. Other failures keep them queued.
                if (events != null) {
                    store.saveEvents(events);
                }
            }

            @Override
            public void onFailure(int code, ApiError error) {
                if (code == 1001) {
                    store.saveEvents(events);
                }
            }

            @Override
            public void onSuccess(StringResponse resp) {
                onResponse(resp);
            }
        });
    }

    @Override
    protected Object requestData(AccountHolder accountHolder) throws ApiCallException {
        return uploadEvents(accountHolder);
    }

    /**
     * With relogin and retry both on, a session-logout failure from the upload gets error code
     * 10001 instead of clearing the stored user or account. The task is also quiet and passes no
     * callback of its own.
     */
    public ReportTask(Activity activity, String gameId, LoginInfo loginInfo,
                      String paramsUid, HashMap<String, String> params) {
        super(activity, gameId, loginInfo == null ? null : loginInfo.uid, null);
        // params are kept only when both the map and paramsUid are present. The caller's own map
        // gets the "uid" entry.
        this.params = params == null || TextUtils.isEmpty(paramsUid) ? null : params;
        if (this.params != null) {
            this.params.put("uid", paramsUid);
        }
        this.store = new LocalCache(mActivity, mGameId).getEventStore();
        this.loginInfo = loginInfo;
        super.setQuiet();
        super.enableRelogin();
        super.enableRetry();
    }
}
