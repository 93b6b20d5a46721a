/*
 * Wraps one private SharedPreferences file per key and hands out small views over it. HostCache
 * and UserStore store their objects as bytes encoded to a string by StringCodec; AccountStore
 * keeps the device id as a plain string; EventStore is handed the preferences directly. Every view
 * reads and writes the same file, and every write commits synchronously.
 */
package com.netease.mpay.oversea.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.netease.mpay.oversea.data.dao.EventStore;
import com.netease.mpay.oversea.data.model.LoginAccount;
import com.netease.mpay.oversea.login.CacheEntry;
import com.netease.mpay.oversea.login.LoginInfo;
import com.netease.mpay.oversea.util.StringCodec;

/**
 * Everything the SDK keeps for one game (or channel) key, in one preferences file per key: the
 * cached best host, the stored login, the device account and the queued report events.
 */
public class LocalCache {
    private static final String FILE_PREFIX = "netease_mpay_oversea__";
    private static final String KEY_HOST = "host";
    private static final String KEY_USER = "user";
    private static final String KEY_DEVICE_ID = "device_id";

    private final SharedPreferences prefs;

    public LocalCache(Context context, String key) {
        // The file name is the prefix plus the key: the key "demo-game" gives
        // "netease_mpay_oversea__demo-game".
        prefs = context.getSharedPreferences(FILE_PREFIX + key, Context.MODE_PRIVATE);
    }

    private byte[] readBytes(String key) {
        // A missing entry passes null to StringCodec.decode; the readers below return null
        // whenever the decoded bytes are null.
        return StringCodec.decode(prefs.getString(key, null));
    }

    private void writeBytes(String key, byte[] data) {
        // commit writes to disk before returning; its boolean result is not checked.
        prefs.edit().putString(key, StringCodec.encode(data)).commit();
    }

    private void remove(String key) {
        prefs.edit().remove(key).commit();
    }

    public HostCache getNetworkCache() {
        // Each getter makes a new view with no state of its own, so views from the same LocalCache
        // always see the same data.
        return new HostCache();
    }

    public UserStore getUserStore() {
        return new UserStore();
    }

    public AccountStore getAccountStore() {
        return new AccountStore();
    }

    public EventStore getEventStore() {
        return new EventStore(prefs);
    }

    /**
     * The best host a speed test picked.
     */
    public class HostCache {
        public CacheEntry read() {
            byte[] data = readBytes(KEY_HOST);
            // CacheEntry.fromBytes also returns null for unreadable data, so null here means
            // either nothing stored or a stored entry that can't be read.
            return data == null ? null : CacheEntry.fromBytes(data);
        }

        public void write(CacheEntry entry) {
            writeBytes(KEY_HOST, entry.toBytes());
        }

        public void clear() {
            remove(KEY_HOST);
        }
    }

    /**
     * The last login, in LoginInfo's stored format.
     */
    public class UserStore {
        public LoginInfo loadUser() {
            byte[] data = readBytes(KEY_USER);
            return data == null ? null : LoginInfo.fromBytes(data);
        }

        public void saveUser(LoginInfo info) {
            writeBytes(KEY_USER, info.toBytes());
        }

        public void clearUser() {
            remove(KEY_USER);
        }

        /**
         * Re-reads the stored login, fits its type to the channels now enabled and saves it back.
         */
        public void refresh() {
            LoginInfo info = loadUser();
            // Does nothing when no login is stored; otherwise the revalidated login replaces the
            // stored one.
            if (info != null) {
                info.revalidateType();
                saveUser(info);
            }
        }
    }

    public class AccountStore {
        public LoginAccount loadAccount() {
            // The presence check, not the value, decides whether an account exists; saving a null
            // deviceId removes the key, since SharedPreferences treats a null string as a removal.
            if (!prefs.contains(KEY_DEVICE_ID)) {
                return null;
            }
            LoginAccount account = new LoginAccount();
            account.deviceId = prefs.getString(KEY_DEVICE_ID, null);
            return account;
        }

        public void saveAccount(LoginAccount account) {
            prefs.edit().putString(KEY_DEVICE_ID, account.deviceId).commit();
        }

        public void clearAccount() {
            remove(KEY_DEVICE_ID);
        }
    }
}
