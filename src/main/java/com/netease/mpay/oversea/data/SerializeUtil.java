/*
 * Converts objects to and from bytes with Java object streams, turning any failure into null.
 * checkedMap and checkedList check the entries of a deserialized HashMap or ArrayList against
 * given classes before returning the same object typed as asked.
 */
package com.netease.mpay.oversea.data;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Java serialization of the stored maps and lists. Null or unreadable input gives null.
 */
public class SerializeUtil {

    public static byte[] serialize(Object obj) {
        // An object that can't be serialized also ends in null, through the catch below.
        if (obj == null) {
            return null;
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(obj);
            out.close();
            return bytes.toByteArray();
        } catch (Exception e) {
            return null;
        }
    }

    public static Object deserialize(byte[] data) {
        if (data == null) {
            return null;
        }
        try {
            ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data));
            try {
                // The finally closes the stream whether readObject returns or throws.
                return in.readObject();
            } finally {
                in.close();
            }
        } catch (Exception e) {
            // Any failure, whether bad data or an unknown class, gives null, the same as null
            // input.
            return null;
        }
    }

    /**
     * Throws ClassCastException when a non-null key or value is not of the given class.
     */
    @SuppressWarnings("unchecked")
    public static <K, V> HashMap<K, V> checkedMap(HashMap<?, ?> map, Class<K> keyClass, Class<V> valueClass) {
        if (map == null) {
            return null;
        }
        for (Map.Entry<?, ?> e : map.entrySet()) {
            // Class.cast returns null for null, so null keys and values pass; a map holding a Long
            // value checked against String throws ClassCastException.
            keyClass.cast(e.getKey());
            valueClass.cast(e.getValue());
        }
        // Returns the same map, not a copy, once every entry has passed.
        return (HashMap<K, V>) map;
    }

    /**
     * Throws ClassCastException when a non-null element is not of the given class.
     */
    @SuppressWarnings("unchecked")
    public static <T> ArrayList<T> checkedList(ArrayList<?> list, Class<T> elementClass) {
        if (list == null) {
            return null;
        }
        for (Object o : list) {
            // Same rule as checkedMap: null elements pass and the first mismatched element throws.
            elementClass.cast(o);
        }
        return (ArrayList<T>) list;
    }
}
