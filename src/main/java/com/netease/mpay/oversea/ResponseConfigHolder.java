/*
 * Holds the server configuration (SdkResponse) and answers per-channel questions from
 * config.channels keyed by LoginType. Missing channels, buttons or types yield null or false. It
 * starts empty with configLoaded false, and setConfig swaps in a response and publishes its
 * baseUrl to SdkConstants. startSpeedTest checks the local network cache, and when the entry is
 * absent, stale or keyed differently, it starts SpeedTestThread. That thread times echo requests
 * to the configured hosts, caches the winner with an expiry and sets SdkConstants.bestHost.
 */
package com.netease.mpay.oversea;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.netease.mpay.oversea.common.SdkConstants;
import com.netease.mpay.oversea.data.LocalCache;
import com.netease.mpay.oversea.data.image.ImageLoader;
import com.netease.mpay.oversea.login.CacheEntry;
import com.netease.mpay.oversea.login.LoginType;
import com.netease.mpay.oversea.task.modules.response.SdkResponse;
import com.netease.mpay.oversea.task.net.FetchUrl;
import com.netease.mpay.oversea.tools.Logging;
import com.netease.mpay.oversea.widget.DrawableFactory;

import java.util.ArrayList;
import java.util.HashMap;

public class ResponseConfigHolder {
    private SdkResponse config;
    /**
     * Read directly by MpaySdkManager.checkAndRequest to decide whether a config request is
     * needed; it becomes true only in setConfig.
     */
    public boolean configLoaded;

    public ResponseConfigHolder() {
        config = new SdkResponse();
        configLoaded = false;
    }

    /**
     * Reports false for a channel with no entry.
     */
    public boolean isChannelEnabled(LoginType channel) {

        if (config.channels.get(channel) == null)
            return false;

        return config.channels.get(channel).enabled;
    }

    public String getChannelLabel(LoginType type) {
        SdkResponse.ChannelInfo channelInfo = config.channels.get(type);
        if (channelInfo == null)
            return null;

        return channelInfo.label;

    }

    /**
     * Returns null unless buttons are enabled globally, context and channelName are present, and
     * the channel has a button with iconEnabled. The image is requested at the 30-size icon
     * dimension for both width and height.
     */
    public Drawable getIconDrawable(Context context, String channelName, LoginType type) {
        if (!config.buttonsEnabled || context == null || TextUtils.isEmpty(channelName)) {
            return null;
        }

        if (type == null)
            return null;
        SdkResponse.ChannelInfo channel = config.channels.get(type);
        if (channel == null)
            return null;
        SdkResponse.ChannelButton button = channel.button;
        if (button == null) {
            return null;
        }
        if (!button.iconEnabled) {
            return null;
        }
        return DrawableFactory.create(context, ImageLoader.loader.load(context, channelName, button.iconUrl,
                context.getResources().getDimensionPixelOffset(R.dimen.netease_mpay_oversea__icon_30),
                context.getResources().getDimensionPixelOffset(R.dimen.netease_mpay_oversea__icon_30)));
    }

    /**
     * Same gating as getIconDrawable, but checks buttonEnabled, loads at the 254×44 button
     * dimensions, and returns null when no bitmap is loaded.
     */
    public Drawable getButtonDrawable(Context context, String channelName, LoginType type) {
        if (!config.buttonsEnabled || context == null || TextUtils.isEmpty(channelName)) {
            return null;
        }

        if (type == null)
            return null;

        SdkResponse.ChannelInfo channel = config.channels.get(type);
        if (channel == null)
            return null;

        SdkResponse.ChannelButton button = channel.button;
        if (button == null) {
            return null;
        }

        if (!button.buttonEnabled) {
            return null;
        }

        Bitmap bitmap = ImageLoader.loader.load(context, channelName, button.buttonUrl,
                context.getResources().getDimensionPixelOffset(R.dimen.netease_mpay_oversea__button_width_254),
                context.getResources().getDimensionPixelOffset(R.dimen.netease_mpay_oversea__button_height_44));
        if (bitmap == null) {
            return null;
        }
        return DrawableFactory.create(context, bitmap);
    }

    public boolean isDebugEnabled() {
        return config.debugEnabled;
    }

    public boolean isFeatureOn() {
        return config.featureOn;
    }

    public boolean isFlagEnabled() {
        return config.flagEnabled;
    }

    /**
     * Measures again when there is no cached entry, when its key differs from hostTestConfig.key,
     * or when the wall-clock time has passed expireAt (for example, expireAt 1 000 and now 1 500).
     * It is called after setConfig, so the key comes from the fresh response; speedTestDisabled
     * skips the whole step.
     */
    public void startSpeedTest(@NonNull Activity activity, @NonNull String channel) {
        if (SdkConstants.speedTestDisabled)
            return;

        CacheEntry entry = new LocalCache(activity, channel).getNetworkCache().read();
        if (entry == null || !entry.key.equals(config.hostTestConfig.key) || System.currentTimeMillis() > entry.expireAt) {
            // speed test
            new SpeedTestThread(activity, channel, config.hostTestConfig).start();
        }
    }

    /**
     * The response object is stored as given, and the holder keeps using it afterwards.
     */
    public void setConfig(SdkResponse res) {
        this.config = res;
        configLoaded = true;
        SdkConstants.baseUrl = res.baseUrl;
    }

    public ArrayList<String> getAllowedList() {
        return config.allowedList;
    }

    public ArrayList<String> getBlockedList() {
        return config.blockedList;
    }

    public boolean isAutoEnabled() {
        return config.autoEnabled;
    }

    public ArrayList<SdkResponse.ChannelInfo> getChannelInfoList() {
        return config.channelInfoList;
    }

    public ArrayList<String> getChannelList(LoginType type) {
        return config.channels.get(type).urls;
    }

    /**
     * True only when the GOOGLE channel exists, its group is exactly "games", and it is enabled.
     */
    public boolean isGamesChannelEnabled() {

        SdkResponse.ChannelInfo channel = config.channels.get(LoginType.GOOGLE);
        if (channel != null) {
            if (!TextUtils.isEmpty(channel.group)) {
                if (channel.group.equals("games")) {
                    return channel.enabled;
                }
            }
        }
        return false;
    }

    /**
     * Returns the button's iconLabel; null when the type, channel or button is missing.
     */
    public String getChannelUrl(LoginType type) {

        if (type == null)
            return null;

        SdkResponse.ChannelInfo channel = config.channels.get(type);
        if (channel == null)
            return null;

        if (channel.button == null)
            return null;

        return channel.button.iconLabel;

    }

    /**
     * Returns the button's buttonLabel under the same null rules as getChannelUrl.
     */
    public String getChannelColorName(LoginType type) {

        if (type == null)
            return null;

        SdkResponse.ChannelInfo channel = config.channels.get(type);
        if (channel == null)
            return null;

        if (channel.button == null)
            return null;

        return channel.button.buttonLabel;
    }

    /**
     * Color.parseColor turns strings such as "#FF0000" into 0xFFFF0000 and throws
     * IllegalArgumentException on unparsable text, which is caught here and returned as null.
     */
    public Integer getChannelColor(LoginType type) {
        if (type == null)
            return null;

        SdkResponse.ChannelInfo channel = config.channels.get(type);
        if (channel == null)
            return null;

        if (channel.button == null)
            return null;

        if (TextUtils.isEmpty(channel.button.color))
            return null;

        try {
            return Color.parseColor(channel.button.color);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 扩展参数配置
     **/
    public SdkResponse.ExtraConfig getExtraConfig() {
        return config.extraConfig;
    }


    public String getInheritLabel() {
        return getChannelLabel(LoginType.INHERIT);
    }

    public String getSteamLabel() {
        return getChannelLabel(LoginType.STEAM);
    }


    /**
     * True only when the configured mode equals exactly 2.
     */
    public boolean isModeTwo() {
        return config.mode == 2;
    }


    /**
     * Holds the application context when one is available, so the thread does not keep the
     * Activity. The 5 000 ms timeout is both the connect and read limit and the cost charged for a
     * failed request.
     */
    static class SpeedTestThread extends Thread {
        private final long timeout = 5 * 1000l;

        private Context appContext;
        private String channelName;
        private SdkResponse.HostTestConfig hostTestConfig;

        SpeedTestThread(@NonNull Activity activity, String channel, SdkResponse.HostTestConfig config) {
            appContext = activity.getApplicationContext();
            if (appContext == null) {
                appContext = activity;
            }

            this.channelName = channel;
            this.hostTestConfig = config;
        }

        /**
         * Runs at least two requests; a timestamp is appended to each URL so every request
         * differs. Example with three runs of 120 ms, a failure and 180 ms: (120 + 5 000 + 180) /
         * 3 = 1 766 by integer division.
         */
        private long averageRequestTime(String urlString, int times) {
            times = times < 2 ? 2 : times;
            long durations = 0l;
            String baseUrlString = urlString + "/test/echo/" + channelName + "/speed";

            for (int i = 0; i < times; i++) {
                urlString = baseUrlString + System.currentTimeMillis();
                long time = System.currentTimeMillis();
                HashMap<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/json");

                try {
                    FetchUrl.fetchUrl(0, urlString, headers, null, null, (int) timeout, (int) timeout);
                } catch (FetchUrl.FetchUrlException ex) {
                    durations += timeout;
                    continue;
                }

                durations += System.currentTimeMillis() - time;
            }

            return durations / times;
        }

        /**
         * An empty host list picks defaultHost. A single host is used without timing if it
         * contains an http or https scheme, otherwise defaultHost. With several hosts, each one
         * with a scheme is timed three times, and a host wins when its average is at or below the
         * best so far, starting from 5 000, so ties go to the later host. Example: A at 300 and B
         * at 250 picks B.
         */
        void pickBestHost() {
            Logging.log("========TestSpeed=========");


            String winnerUrl = null;
            long shortestDuration = timeout;

            if (!hostTestConfig.hosts.isEmpty()) {
                if (hostTestConfig.hosts.size() != 1) {
                    for (String url : hostTestConfig.hosts) {
                        if (!url.contains("https://") && !url.contains("http://")) {
                            continue;
                        }

                        long duration = averageRequestTime(url, 3);
                        if (duration <= shortestDuration) {
                            // An average of exactly 5 000 means every request failed, so
                            // defaultHost is recorded instead of that host.
                            winnerUrl = duration == timeout ? SdkConstants.defaultHost : url;
                            shortestDuration = duration;
                        }
                    }
                } else {
                    winnerUrl = hostTestConfig.hosts.get(0);
                    if (!winnerUrl.contains("https://") && !winnerUrl.contains("http://")) {
                        winnerUrl = SdkConstants.defaultHost;
                    }
                }

            } else {
                winnerUrl = SdkConstants.defaultHost;
            }

            // winnerUrl stays null only when no host in a multi-host list had a scheme; then the
            // cache is cleared and defaultHost is used.
            if (!TextUtils.isEmpty(winnerUrl)) {
                CacheEntry entry = new CacheEntry();
                // The long literal makes the multiplication long; for example, cacheSeconds 3 600
                // sets expireAt 3 600 000 ms ahead.
                entry.expireAt = System.currentTimeMillis() + hostTestConfig.cacheSeconds * 1000l;
                entry.key = hostTestConfig.key;
                entry.host = winnerUrl;
                entry.sdkKey = SdkConstants.sdkKey;
                new LocalCache(appContext, channelName).getNetworkCache().write(entry);
            } else {
                new LocalCache(appContext, channelName).getNetworkCache().clear();
                winnerUrl = SdkConstants.defaultHost;
            }

            // Set from this background thread on every path; the same static field is also written
            // by MpaySdkManager.initialize and by the config-failure path.
            SdkConstants.bestHost = winnerUrl;
            Logging.log("QA", "TestSpeed:\n" + "best Host:" + winnerUrl);

        }

        @Override
        public void run() {
            pickBestHost();
        }
    }
}
