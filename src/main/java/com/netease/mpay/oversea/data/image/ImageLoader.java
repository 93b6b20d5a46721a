/*
 * Process-wide singleton that fetches images over HTTP, decodes them, optionally scales them and
 * keeps them in an in-memory map with no size limit. The lock covers only map access, so the
 * network fetch runs outside it.
 */
package com.netease.mpay.oversea.data.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.netease.mpay.oversea.task.net.NetConsts;
import com.netease.mpay.oversea.tools.Logging;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

/**
 * Loads the channel button images the config names. Each image is fetched once per channel, url
 * and size, then served from memory.
 */
public class ImageLoader {
    public static final ImageLoader loader = new ImageLoader();

    private final HashMap<String, Bitmap> cache = new HashMap<>();

    /**
     * Returns the image at url scaled to w x h (unscaled when either is not positive), or null
     * when it can't be fetched or decoded.
     */
    public Bitmap load(Context context, String channel, String url, int w, int h) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        // One entry per channel, url and size: channel "a", url "u", 64 by 64 gives the key
        // "a|u|64x64", and the same url at another size is fetched again.
        String key = channel + "|" + url + "|" + w + "x" + h;
        // Two callers that miss the same key at once both fetch; the later put replaces the
        // earlier bitmap.
        synchronized (cache) {
            Bitmap cached = cache.get(key);
            if (cached != null) {
                return cached;
            }
        }
        Bitmap bitmap = fetch(url);
        // Failures are not cached, so the next call tries the fetch again.
        if (bitmap == null) {
            return null;
        }
        if (w > 0 && h > 0) {
            // Scaling uses filtering; the unscaled decode is not kept when a scaled copy is made.
            bitmap = Bitmap.createScaledBitmap(bitmap, w, h, true);
        }
        synchronized (cache) {
            cache.put(key, bitmap);
        }
        return bitmap;
    }

    private Bitmap fetch(String url) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(NetConsts.NETWORK_CONNECTION_TIMEOUT);
            conn.setReadTimeout(NetConsts.NETWORK_SOCKET_TIMEOUT);
            // Any status other than 200 gives null.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            InputStream in = conn.getInputStream();
            try {
                return BitmapFactory.decodeStream(in);
            } finally {
                // Closing the stream and disconnecting run even when decoding throws; a null
                // decode result passes through as null.
                in.close();
            }
        } catch (Exception e) {
            Logging.logStackTrace(e);
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
