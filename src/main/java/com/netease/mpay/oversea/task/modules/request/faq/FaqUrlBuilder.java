/*
 * Builds the FAQ page address from the game, account, optional uid, error code and the SDK's
 * current language, joined onto the best host as a URL-encoded query. Nothing is requested; only a
 * string is formed.
 */
package com.netease.mpay.oversea.task.modules.request.faq;

import android.content.Context;

import com.netease.mpay.oversea.common.SdkConstants;
import com.netease.mpay.oversea.task.net.FetchUrl;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Locale;

public class FaqUrlBuilder {

    /**
     * The FAQ page for an error code on the current host; nothing is requested here.
     */
    public static String build(Context context, String gameId, String account, String uid, int code) {
        HashMap<String, String> params = new HashMap<>();
        params.put("game_id", gameId);
        params.put("account", account);
        // Only uid is skipped when null; a null gameId or account still goes in, and query writes
        // it as an empty value such as "account=".
        if (uid != null) {
            params.put("uid", uid);
        }
        params.put("code", String.valueOf(code));
        if (SdkConstants.language != null) {
            // The language enum's name, lower-cased with a fixed locale so that device locales
            // with other casing rules cannot change it.
            params.put("lang", SdkConstants.language.name().toLowerCase(Locale.US));
        }
        try {
            return SdkConstants.bestHost + "/faq?" + FetchUrl.query(params);
        } catch (UnsupportedEncodingException e) {
            return SdkConstants.bestHost + "/faq";
        }
    }
}
