/*
 * Stores cached account entries as bytes: each entry is turned into bytes by CacheEntry, the byte
 * arrays go into a serialized list, and that list is encoded with StringCodec and kept under key
 * "0" of a serialized string map. fromBytes undoes these steps and toBytes rebuilds them, keeping
 * list order.
 */
package com.netease.mpay.oversea.login;

import com.netease.mpay.oversea.util.StringCodec;
import com.netease.mpay.oversea.data.SerializeUtil;

import java.util.ArrayList;
import java.util.HashMap;

public class AccountList {

    public ArrayList<CacheEntry> accounts = new ArrayList<CacheEntry>();

    /**
     * Returns null only when the outer map cannot be read. An inner list of the wrong type yields
     * an empty AccountList, and entries that CacheEntry rejects are dropped.
     */
    public static AccountList fromBytes(byte[] data) {
        HashMap<String, String> raw = null;
        ArrayList<byte[]> entries = null;
        try {
            raw = SerializeUtil.checkedMap((HashMap<?, ?>)SerializeUtil.deserialize(data), String.class, String.class);
            if(raw == null) {
                return null;
            }
        } catch (ClassCastException e) {
            return null;
        }
        try {
            entries = SerializeUtil.checkedList((ArrayList<?>)SerializeUtil.deserialize(StringCodec.decode(raw.remove("0"))), byte[].class);
        } catch (ClassCastException e) {
        }
        AccountList list = new AccountList();
        if(entries != null) {
            for(byte[] arr : entries) {
                CacheEntry entry = CacheEntry.fromBytes(arr);
                if(entry != null) {
                    list.accounts.add(entry);
                }
            }
        }
        return list;
    }

    public byte[] toBytes() {
        ArrayList<byte[]> list = new ArrayList<byte[]>();
        // A null accounts field is written as an empty list.
        if(accounts != null) {
            for(CacheEntry entry : accounts) {
                list.add(entry.toBytes());
            }
        }
        HashMap<String, String> raw = new HashMap<String, String>();
        raw.put("0", StringCodec.encode(SerializeUtil.serialize(list)));
        return SerializeUtil.serialize(raw);
    }
}
