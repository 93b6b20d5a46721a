/*
 * Keeps the upload queue as one JSON array string under "events". saveParams appends one event,
 * loadEvents returns each entry's JSON text, and saveEvents removes the uploaded entries by
 * matching that text. Every step holds the lock on EventStore.class, so all instances in the
 * process take turns, even over different preferences files.
 */
package com.netease.mpay.oversea.data.dao;

import android.content.SharedPreferences;

import com.netease.mpay.oversea.data.model.ReportEvent;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The queue of report events waiting for upload, stored as a JSON array in the game's
 * preferences.
 */
public class EventStore {
    private static final String KEY_EVENTS = "events";

    private final SharedPreferences prefs;

    public EventStore(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    private JSONArray read() {
        try {
            // Text that is not a JSON array reads as an empty queue, and the next save overwrites
            // it.
            return new JSONArray(prefs.getString(KEY_EVENTS, "[]"));
        } catch (JSONException e) {
            return new JSONArray();
        }
    }

    /**
     * Queues the params as one event. Returns whether it was written.
     */
    public boolean saveParams(HashMap<String, String> params) {
        synchronized (EventStore.class) {
            JSONArray events = read();
            events.put(new JSONObject(params));
            return prefs.edit().putString(KEY_EVENTS, events.toString()).commit();
        }
    }

    public ArrayList<ReportEvent> loadEvents() {
        ArrayList<ReportEvent> ret = new ArrayList<ReportEvent>();
        synchronized (EventStore.class) {
            JSONArray events = read();
            for (int i = 0; i < events.length(); i++) {
                // optString gives each stored object's JSON text, which saveEvents later compares
                // against.
                ret.add(new ReportEvent(events.optString(i)));
            }
        }
        return ret;
    }

    /**
     * The given events are done: each leaves the queue once. Events queued after they were loaded
     * stay.
     */
    public void saveEvents(ArrayList<ReportEvent> done) {
        synchronized (EventStore.class) {
            ArrayList<String> left = new ArrayList<String>();
            for (ReportEvent e : done) {
                left.add(e.json);
            }
            JSONArray events = read();
            JSONArray kept = new JSONArray();
            for (int i = 0; i < events.length(); i++) {
                String event = events.optString(i);
                // Each done entry removes one equal entry: with two identical events queued and
                // one done, one copy stays.
                if (!left.remove(event)) {
                    kept.put(events.opt(i));
                }
            }
            // The rewrite happens under the same lock as the read, so an event saved between
            // loadEvents and this call survives.
            prefs.edit().putString(KEY_EVENTS, kept.toString()).commit();
        }
    }
}
