/*
 * Stores a best-host record as a serialized HashMap of strings under the keys "1" to "4", written
 * by toBytes and read back by fromBytes through SerializeUtil. expireAt travels as its decimal
 * string.
 */
package com.netease.mpay.oversea.login;

import com.netease.mpay.oversea.data.SerializeUtil;

import java.util.HashMap;

/**
 * A cached best host: the host, the host-test key it was picked under, the SDK key then in use
 * and when it expires (ms). Stored as a string map like LoginInfo.
 */
public class CacheEntry {
    private static final String SUBKEY_HOST = "1";
    private static final String SUBKEY_KEY = "2";
    private static final String SUBKEY_SDK_KEY = "3";
    private static final String SUBKEY_EXPIRE_AT = "4";

    public String host;
    public String key;
    public String sdkKey;
    public long expireAt;

    /**
     * Returns null when the map can't be read or the expiry is not a decimal number.
     */
    public static CacheEntry fromBytes(byte[] data) {
        HashMap<String, String> raw;
        try {
            // A deserialized object that is not a HashMap, or that holds non-String entries,
            // throws ClassCastException here and gives null.
            raw = SerializeUtil.checkedMap((HashMap<?, ?>) SerializeUtil.deserialize(data), String.class, String.class);
        } catch (ClassCastException e) {
            return null;
        }
        if (raw == null) {
            return null;
        }
        CacheEntry entry = new CacheEntry();
        entry.host = raw.get(SUBKEY_HOST);
        entry.key = raw.get(SUBKEY_KEY);
        entry.sdkKey = raw.get(SUBKEY_SDK_KEY);
        try {
            // A missing expiry reaches parseLong as null and throws NumberFormatException, so
            // "1000" reads back but an absent or "abc" expiry makes the whole entry null.
            entry.expireAt = Long.parseLong(raw.get(SUBKEY_EXPIRE_AT));
        } catch (NumberFormatException e) {
            return null;
        }
        return entry;
    }

    public byte[] toBytes() {
        HashMap<String, String> raw = new HashMap<String, String>();
        // Null fields are stored as null values; checkedMap lets them pass, so they read back as
        // null.
        raw.put(SUBKEY_HOST, host);
        raw.put(SUBKEY_KEY, key);
        raw.put(SUBKEY_SDK_KEY, sdkKey);
        raw.put(SUBKEY_EXPIRE_AT, String.valueOf(expireAt));
        return SerializeUtil.serialize(raw);
    }
}
