/*
 * Encodes bytes to single-line Base64 and decodes it back, accepting text only when re-encoding
 * gives exactly the same string.
 */
package com.netease.mpay.oversea.util;

import android.util.Base64;

/**
 * Base64 text for stored bytes. Null or unreadable input gives null.
 */
public class StringCodec {

    public static String encode(byte[] data) {
        if (data == null) {
            return null;
        }
        // NO_WRAP keeps the output on one line, and the exact comparison in decode relies on that.
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    public static byte[] decode(String text) {
        if (text == null) {
            return null;
        }
        try {
            // The decoder skips characters outside the alphabet, so only text that encodes back
            // to itself is taken as readable.
            byte[] data = Base64.decode(text, Base64.NO_WRAP);
            return text.equals(encode(data)) ? data : null;
        } catch (IllegalArgumentException e) {
            // Input the decoder rejects outright also gives null, so callers only ever see bytes
            // or null.
            return null;
        }
    }
}
