/*
 * Parses the SDK config reply into one object. It holds the login channels (both by type and in
 * server order), feature switches, the host speed-test settings, a base URL, allowed and blocked
 * string lists, free-form extra strings and a mode number. Every part except each channel's type
 * is optional. Anything absent keeps the empty default the fields start with, so collections and
 * nested configs are never null after fromJson; only baseUrl and a channel's label, group and
 * button texts can be null.
 */
package com.netease.mpay.oversea.task.modules.response;

import com.netease.mpay.oversea.login.LoginType;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * The SDK config. A new SdkResponse is an empty config: no channels, no hosts, every switch off.
 */
public class SdkResponse extends ResponseWrapper {
    /**
     * Keyed by login type, so a type listed twice keeps its last entry here while channelInfoList
     * holds both.
     */
    public HashMap<LoginType, ChannelInfo> channels = new HashMap<>();
    // the channels in the server's order
    public ArrayList<ChannelInfo> channelInfoList = new ArrayList<>();
    public boolean buttonsEnabled;
    public boolean debugEnabled;
    public boolean featureOn;
    public boolean flagEnabled;
    public boolean autoEnabled;
    /**
     * Created up front so that a reply without host_test leaves an empty key, no hosts and a zero
     * cache time.
     */
    public HostTestConfig hostTestConfig = new HostTestConfig();
    public String baseUrl;
    public ArrayList<String> allowedList = new ArrayList<>();
    public ArrayList<String> blockedList = new ArrayList<>();
    public ExtraConfig extraConfig = new ExtraConfig();
    public int mode;

    public static class ChannelInfo {
        public LoginType type;
        public boolean enabled;
        public String label;
        public String group;
        public ArrayList<String> urls = new ArrayList<>();
        /**
         * Null when the channel entry has no button object.
         */
        public ChannelButton button;
    }

    public static class ChannelButton {
        public boolean iconEnabled;
        public boolean buttonEnabled;
        public String iconUrl;
        public String buttonUrl;
        public String iconLabel;
        public String buttonLabel;
        public String color;
    }

    /**
     * The hosts the speed test tries; its winner is cached under key for cacheSeconds.
     */
    public static class HostTestConfig {
        /**
         * Empty rather than null, matching what optString gives for a missing key.
         */
        public String key = "";
        public ArrayList<String> hosts = new ArrayList<>();
        /**
         * Zero when absent.
         */
        public long cacheSeconds;
    }

    /**
     * Extra string settings the config carries under "extra".
     */
    public static class ExtraConfig {
        public HashMap<String, String> params = new HashMap<>();
    }

    public static SdkResponse fromJson(JSONObject data) throws JSONException {
        SdkResponse config = new SdkResponse();
        // A missing channels array leaves both channel collections empty.
        JSONArray list = data.optJSONArray("channels");
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject item = list.getJSONObject(i);
            ChannelInfo channel = new ChannelInfo();
            // A channel without an integer type fails the whole config parse with JSONException.
            channel.type = LoginType.fromCode(item.getInt("type"));
            // Channel switches default to false and channel texts to null when their keys are
            // absent.
            channel.enabled = item.optBoolean("enabled");
            channel.label = item.optString("label", null);
            channel.group = item.optString("group", null);
            channel.urls = strings(item.optJSONArray("urls"));
            JSONObject button = item.optJSONObject("button");
            if (button != null) {
                channel.button = new ChannelButton();
                channel.button.iconEnabled = button.optBoolean("icon_enabled");
                channel.button.buttonEnabled = button.optBoolean("button_enabled");
                channel.button.iconUrl = button.optString("icon_url", null);
                channel.button.buttonUrl = button.optString("button_url", null);
                channel.button.iconLabel = button.optString("url", null);
                channel.button.buttonLabel = button.optString("color_name", null);
                channel.button.color = button.optString("color", null);
            }
            // The same ChannelInfo object goes into both collections, so a change made through one
            // is seen through the other.
            config.channels.put(channel.type, channel);
            config.channelInfoList.add(channel);
        }
        // Each top-level switch is false unless the reply sets it.
        config.buttonsEnabled = data.optBoolean("buttons_enabled");
        config.debugEnabled = data.optBoolean("debug_enabled");
        config.featureOn = data.optBoolean("feature_on");
        config.flagEnabled = data.optBoolean("flag_enabled");
        config.autoEnabled = data.optBoolean("auto_enabled");
        JSONObject hostTest = data.optJSONObject("host_test");
        if (hostTest != null) {
            // Without a fallback, optString gives an empty string for a missing key, unlike the
            // null fallback used for the texts above.
            config.hostTestConfig.key = hostTest.optString("key");
            config.hostTestConfig.hosts = strings(hostTest.optJSONArray("hosts"));
            // Missing or non-numeric cache_seconds reads as 0.
            config.hostTestConfig.cacheSeconds = hostTest.optLong("cache_seconds");
        }
        // baseUrl is the only top-level text that stays null when absent.
        config.baseUrl = data.optString("base_url", null);
        // Missing lists become new empty lists, replacing the initial ones.
        config.allowedList = strings(data.optJSONArray("allowed_list"));
        config.blockedList = strings(data.optJSONArray("blocked_list"));
        JSONObject extra = data.optJSONObject("extra");
        if (extra != null) {
            // Copies every key of the extra object; the resulting HashMap does not keep the
            // reply's key order.
            for (Iterator<String> keys = extra.keys(); keys.hasNext(); ) {
                String key = keys.next();
                config.extraConfig.params.put(key, extra.getString(key));
            }
        }
        // A missing mode reads as 0.
        config.mode = data.optInt("mode");
        return config;
    }

    /**
     * Converts a JSON array to a list of strings; a null array gives an empty list, so the fields
     * it fills are never null.
     */
    private static ArrayList<String> strings(JSONArray array) throws JSONException {
        ArrayList<String> list = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            list.add(array.getString(i));
        }
        return list;
    }
}
