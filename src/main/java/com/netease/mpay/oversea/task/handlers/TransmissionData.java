/*
 * A process-wide registry hands objects that cannot be parceled to another activity. put stores an
 * object under a fresh numeric-string key, only the key travels in the Intent, and the receiver
 * resolves it with get. LoginData carries a game id, a task type and a callback key through a
 * Parcel and looks its callback up again on demand. put and get are synchronized on the class, so
 * keys stay unique across threads.
 */
package com.netease.mpay.oversea.task.handlers;

import android.os.Parcel;
import android.os.Parcelable;

import com.netease.mpay.oversea.MpayLoginCallback;
import com.netease.mpay.oversea.task.TaskType;
import com.netease.mpay.oversea.task.handlers.callback.ResultListener;

import java.util.HashMap;

/**
 * Callbacks and listeners cannot travel in an Intent, so they stay in this process-wide map and
 * only their keys travel.
 */
public class TransmissionData {
    private static final HashMap<String, Object> objects = new HashMap<>();
    /**
     * Incremented before use, so the first key issued is "1", the next "2", and so on.
     */
    private static int lastKey = 0;

    private static synchronized String put(Object object) {
        String key = String.valueOf(++lastKey);
        objects.put(key, object);
        return key;
    }

    private static synchronized Object get(String key) {
        return objects.get(key);
    }

    public static String putListener(ResultListener listener) {
        return put(listener);
    }

    public static ResultListener getListener(String key) {
        return (ResultListener) get(key);
    }

    public static class LoginData implements Parcelable {
        public String gameId;
        public TaskType taskType;
        private String callbackKey;

        public LoginData(String gameId, TaskType taskType, MpayLoginCallback callback) {
            this.gameId = gameId;
            this.taskType = taskType;
            // The callback is registered at construction, so every LoginData gets its own key,
            // even when two share the same callback.
            this.callbackKey = put(callback);
        }

        private LoginData(Parcel in) {
            gameId = in.readString();
            // The task type travels by enum name and is restored with valueOf, so taskType must be
            // non-null when writeToParcel calls name() on it.
            taskType = TaskType.valueOf(in.readString());
            callbackKey = in.readString();
        }

        public MpayLoginCallback getCallback() {
            // This resolves only inside the same process's map; a key the map does not hold gives
            // null.
            return (MpayLoginCallback) get(callbackKey);
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(gameId);
            dest.writeString(taskType.name());
            dest.writeString(callbackKey);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Creator<LoginData> CREATOR = new Creator<LoginData>() {
            @Override
            public LoginData createFromParcel(Parcel in) {
                return new LoginData(in);
            }

            @Override
            public LoginData[] newArray(int size) {
                return new LoginData[size];
            }
        };
    }
}
