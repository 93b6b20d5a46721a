/*
 * Gates SDK use behind a loaded server configuration through one shared manager. initialize
 * records the language, channel and network timeouts and restores the preferred host from the
 * local network cache. login may first ask for storage permission, then ensures configuration is
 * loaded before running the caller's onDone. A background clock check runs first, then the
 * account-validate request. Failures reach the AppCallback only after an error dialog closes.
 * Loaded settings live in a ResponseConfigHolder that most getters delegate to. clearCaches
 * replaces that holder and empties the launch-time and response maps whenever the language
 * changes.
 */
package com.netease.mpay.oversea;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import com.netease.mpay.oversea.common.SdkConstants;
import com.netease.mpay.oversea.data.LocalCache;
import com.netease.mpay.oversea.login.CacheEntry;
import com.netease.mpay.oversea.login.LoginType;
import com.netease.mpay.oversea.task.AccountValidateTask;
import com.netease.mpay.oversea.task.AsyncTask;
import com.netease.mpay.oversea.task.ServerApiCallback;
import com.netease.mpay.oversea.task.handlers.PermissionHandler;
import com.netease.mpay.oversea.task.modules.ApiError;
import com.netease.mpay.oversea.task.modules.response.ResponseWrapper;
import com.netease.mpay.oversea.task.modules.response.SdkResponse;
import com.netease.mpay.oversea.task.net.NetConsts;
import com.netease.mpay.oversea.task.net.NetUtils;
import com.netease.mpay.oversea.tools.Logging;
import com.netease.mpay.oversea.tools.Utils;
import com.netease.mpay.oversea.web.InjectedBridgeApi;
import com.netease.mpay.oversea.widget.dialog.DialogDismissListener;
import com.netease.mpay.oversea.widget.dialog.ErrorDialogBuilder;

import java.util.ArrayList;
import java.util.HashMap;

public class MpaySdkManager {
    /**
     * Created lazily by getInstance under the class lock; initialize locks the same class object,
     * while putResponse and getResponse lock the instance instead.
     */
    private static MpaySdkManager instance;

    /**
     * 启动界面的时间记录，用于防止频繁启动界面。
     * key:场景，value：上一次启动的时间
     */
    private HashMap<String, Long> lastCallTimes;
    /**
     * Filled through putResponse and emptied by clearCaches, so changing the language drops every
     * stored response.
     */
    private HashMap<String, ResponseWrapper> responseMap;

    /**
     * Replaced by a fresh holder on every clearCaches call, which makes configLoaded false and
     * forces the next login to fetch configuration again.
     */
    private ResponseConfigHolder configHolder;
    /**
     * Set true when the first clock-check task starts and never reset here, so later unloaded
     * logins skip the clock check and call requestConfig directly.
     */
    private boolean validating = false;
    private String currentChannel;
    /**
     * When false, login never requests the storage permission.
     */
    private boolean checkPermission = true;

    /**
     * True only when the last value passed to setCustomFlag was non-null and non-empty.
     */
    private boolean customFlag = false;

    /**
     * The null check and construction sit inside the lock so two threads cannot build two
     * instances; the final read happens after the lock is released.
     */
    public static MpaySdkManager getInstance() {
        synchronized (MpaySdkManager.class) {
            if (instance == null) {
                instance = new MpaySdkManager();
            }
        }
        return instance;
    }

    private MpaySdkManager() {
        // Fields start null, so clearCaches here creates both maps and the first empty config
        // holder.
        clearCaches();
    }


    /**
     * doInBackground checks the device clock off the UI thread, and onPostExecute then acts on the
     * UI thread. A correct clock goes straight to requestConfig. A wrong one shows error 11 and
     * calls requestConfig when the dialog is dismissed, so a bad clock warns but does not stop the
     * config request.
     */
    class TimeValidateTask extends AsyncTask<Void, Void, Boolean> {
        private Activity activity;
        private Runnable onDone;
        private AppCallback callback;
        private String channelKey;

        public TimeValidateTask(@NonNull Activity activity, @NonNull String channelKey, Runnable onDone, @NonNull AppCallback callback) {
            this.activity = activity;
            this.channelKey = channelKey;
            this.onDone = onDone;
            this.callback = callback;
        }

        protected Boolean checkTime(Void... voids) {
            return NetUtils.isLocalDateCorrectAtRequest();
        }

        protected void onTimeChecked(Boolean correct) {
            if (correct) {
                requestConfig(activity, channelKey, onDone, callback);
            } else {
                ApiError apiError = new ApiError(11, Utils.getString(activity, SdkConstants.language, R.string.netease_mpay_oversea__login_validate_time_error));
                ErrorDialogBuilder.createErrorDialog(activity, apiError, new DialogDismissListener() {
                    @Override
                    public void onDismiss() {
                        Log.d("onDialogDismiss", "onDialogDismiss");
                        requestConfig(activity, channelKey, onDone, callback);
                    }
                }).show();
            }

        }

        @Override
        protected Boolean doInBackground(Void... params) {
            return checkTime(params);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            onTimeChecked(result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }

    /**
     * On success the config is stored before onDone runs, so configLoaded is already true inside
     * onDone, and the host speed test starts afterwards. On failure with a live connection, the
     * cached host entry is removed and bestHost returns to defaultHost; offline, the cache is
     * kept. In both failure cases callback.onError(1001, reason) fires only after the error dialog
     * is dismissed.
     */
    private void requestConfig(@NonNull Activity activity, @NonNull String channel, Runnable onDone, @NonNull AppCallback callback) {
        new AccountValidateTask(activity, channel, true, new ServerApiCallback<SdkResponse>() {
            public void handleResponse(SdkResponse content) {
                configHolder.setConfig(content);
                if (onDone != null) {
                    onDone.run();
                }

                configHolder.startSpeedTest(activity, channel);
            }

            @Override
            public void onFailure(int code, final ApiError apiError) {
                if (Utils.Network.isNetworkConnected(activity)) {
                    new LocalCache(activity, channel).getNetworkCache().clear();
                    SdkConstants.bestHost = SdkConstants.defaultHost;
                }

                ErrorDialogBuilder.createErrorDialog(activity, apiError, new DialogDismissListener() {
                    @Override
                    public void onDismiss() {
                        callback.onError(1001, apiError.reason);
                    }
                }).show();
            }

            @Override
            public void onSuccess(SdkResponse result) {
                handleResponse(result);
            }
        }).execute();
    }

    /**
     * A null language keeps the current language and caches, and a changed one clears caches
     * before it is stored. bestHost comes from the cached entry for this channel. The
     * RuntimeException is thrown after all of that state has already been set.
     */
    public void initialize(Activity activity, String channel, MpayConfig.GameLanguage language) {
        synchronized (MpaySdkManager.class) {
            if (language != null && language != SdkConstants.language) {
                clearCaches();
            }
            configureNetwork();
            if (language != null) {
                SdkConstants.language = language;
            }

            this.currentChannel = channel;
            // read local cache
            CacheEntry entry = new LocalCache(activity, channel).getNetworkCache().read();
            // Example: no entry, or an entry whose host is "", gives defaultHost; an entry with a
            // host gives that host.
            SdkConstants.bestHost = (entry == null || TextUtils.isEmpty(entry.host)) ? SdkConstants.defaultHost : entry.host;

            if (!InjectedBridgeApi.available(activity)) {
                throw new RuntimeException("Project Assests Error");
            }
        }
    }

    /**
     * While configuration is unloaded, the first call starts the clock check and later calls go
     * straight to requestConfig; onDone then runs from the request's success path, not here. Once
     * loaded, onDone runs immediately, or onError(-1) is reported when onDone is null.
     */
    private void checkAndRequest(Activity activity, String channel, AppCallback callback, Runnable onDone) {
        if (!configHolder.configLoaded) {
            if (validating) {
                requestConfig(activity, channel, onDone, callback);
                return;
            } else {
                validating = true;
                new TimeValidateTask(activity, channel, onDone, callback).execute(new Void[0]);
                return;
            }
        }

        if (onDone != null) {
            onDone.run();
        } else {
            callback.onError(-1, "Doing Nothing!!!");
        }
    }

    /**
     * A null callback throws a checked Exception because no error could be delivered otherwise; a
     * null or finishing activity is reported as -1 without any further work.
     */
    public void login(Activity activity, String channel, AppCallback callback, Runnable onDone) throws Exception {

        if (callback == null) {
            throw new Exception("AppCallback is null");
        }

        if (activity == null || activity.isFinishing()) {
            callback.onError(-1, "Activity is null or Activity is finishing");
            return;
        }

        // The permission prompt is skipped when checking is disabled,
        // SdkConstants.permissionSkipped is set, or the permission is already granted. The result
        // passed to onResult is ignored, so the flow continues whether or not the user grants it.
        if (checkPermission && !SdkConstants.permissionSkipped
                && !Utils.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            PermissionHandler.request(activity, channel, new PermissionHandler.ResultCallback() {
                @Override
                public void onResult(boolean ok) {
                    checkAndRequest(activity, channel, callback, onDone);
                }
            });
        } else {
            checkAndRequest(activity, channel, callback, onDone);
        }
    }

    /**
     * Overwrites static NetConsts values on every initialize; both timeouts are 15 000 ms.
     */
    private void configureNetwork() {
        // general network settings
        NetConsts.GET_NETWORK_TIME_URL = "http://sdk-config.example/version";
        NetConsts.NETWORK_CONNECTION_TIMEOUT = 15 * 1000;
        NetConsts.NETWORK_SOCKET_TIMEOUT = 15 * 1000;
    }


    /**
     * Existing maps are cleared in place rather than replaced, so any reference to them also sees
     * them empty. The holder is replaced, so getters fall back to the values of an empty
     * SdkResponse until configuration loads again.
     */
    public void clearCaches() {
        if (this.lastCallTimes != null) {
            this.lastCallTimes.clear();
        } else {
            this.lastCallTimes = new HashMap<>();
        }

        if (this.responseMap != null) {
            this.responseMap.clear();
        } else {
            this.responseMap = new HashMap<>();
        }

        this.configHolder = new ResponseConfigHolder();
    }

    /**
     * Same language rule as initialize: a null language is ignored, and caches are cleared only
     * when the language actually differs.
     */
    public void setLanguage(MpayConfig.GameLanguage language) {
        if (language != null && language != SdkConstants.language) {
            clearCaches();
        }

        if (language != null) {
            SdkConstants.language = language;
        }
    }

    public void setCheckPermission(boolean enabled) {
        this.checkPermission = enabled;
    }

    /**
     * The raw flag goes to SdkConstants even when it is null or empty; customFlag records whether
     * it had content.
     */
    public void setCustomFlag(String flag) {
        SdkConstants.customFlagValue = flag;
        this.customFlag = !TextUtils.isEmpty(flag);
    }

    public boolean isCheckPermission() {
        return this.checkPermission;
    }

    /**
     * 判断启动页是否过于频繁
     *
     * @return true: 当前页面启动间隔不小于两秒；false：当前页面启动间隔小于2秒
     */
    public boolean isLaunchAllowed(LoginScene scene) {
        // A null scene yields a null key and is always allowed, without recording a time.
        String key = scene == null ? null : scene.getKey();
        if (TextUtils.isEmpty(key)) {
            return true;
        }

        Long lastTime = this.lastCallTimes.get(key);
        // Uses elapsedRealtime, so wall-clock changes do not affect it. Example: last allowed
        // launch at 10 000 ms, now 11 500 ms; the gap of 1 500 is under 2 000, so the launch is
        // refused. A refused call does not update the stored time, so the window counts from the
        // last allowed launch.
        if (lastTime != null && SystemClock.elapsedRealtime() - lastTime < 2000) {
            Logging.log("Enter " + key + " too frequent");
            return false;
        }


        this.lastCallTimes.put(key, SystemClock.elapsedRealtime());
        return true;
    }

    public String getCurrentChannel() {
        return currentChannel;
    }

    /**
     * Synchronized on the instance; a later put for the same key replaces the earlier wrapper, and
     * the map is recreated if it is null.
     */
    public synchronized void putResponse(String key, ResponseWrapper wrapper) {
        if (responseMap == null) {
            responseMap = new HashMap<>();
        } else {
            responseMap.remove(key);
        }

        responseMap.put(key, wrapper);
    }

    /**
     * Returns null for an unknown key or a missing map.
     */
    public synchronized ResponseWrapper getResponse(String key) {
        if (responseMap == null)
            return null;

        return responseMap.get(key);
    }

    /**
     * This and the following getters read whichever holder is current, so right after clearCaches
     * they return empty-config results.
     */
    public Drawable getIconDrawable(Context context, String channelName, LoginType type) {
        return configHolder.getIconDrawable(context, channelName, type);
    }

    public Drawable getButtonDrawable(Context context, String channelName, LoginType type) {
        return configHolder.getButtonDrawable(context, channelName, type);
    }

    public boolean isChannelEnabled(LoginType type) {
        return configHolder.isChannelEnabled(type);
    }

    public boolean isFlagEnabled() {
        return configHolder.isFlagEnabled();
    }

    public boolean isDebugEnabled() {
        return configHolder.isDebugEnabled();
    }

    public boolean isFeatureOn() {
        return configHolder.isFeatureOn();
    }

    public boolean isCustomFlag() {
        return this.customFlag;
    }

    public ArrayList<String> getAllowedList() {
        return configHolder.getAllowedList();
    }

    public ArrayList<String> getBlockedList() {
        return configHolder.getBlockedList();
    }


    public boolean isGamesChannelEnabled() {
        return configHolder.isGamesChannelEnabled();
    }

    public boolean isAutoEnabled() {
        return configHolder.isAutoEnabled();
    }


    public String getChannelUrl(LoginType type) {
        return configHolder.getChannelUrl(type);
    }

    public ArrayList<SdkResponse.ChannelInfo> getChannelInfoList() {
        return configHolder.getChannelInfoList();
    }


    public ArrayList<String> getChannelList(LoginType type) {
        return configHolder.getChannelList(type);
    }

    public String getChannelLabel(LoginType type) {
        return configHolder.getChannelLabel(type);
    }


    public String getChannelColorName(LoginType type) {
        return configHolder.getChannelColorName(type);
    }

    public Integer getChannelColor(LoginType type) {
        return configHolder.getChannelColor(type);
    }

    public String getInheritLabel() {
        return configHolder.getInheritLabel();
    }

    public String getSteamLabel() {
        return configHolder.getSteamLabel();
    }

    /**
     * Both labels go through getChannelLabel and are null when the config has no entry for that
     * channel.
     */
    public String getPsnLabel() {
        return getChannelLabel(LoginType.PSN);
    }

    public String getDmmLabel() {
        return getChannelLabel(LoginType.DMM);
    }


    /**
     * 扩展参数配置
     **/
    public SdkResponse.ExtraConfig getExtraConfig() {
        return configHolder.getExtraConfig();
    }

    public boolean isModeTwo() {
        return configHolder.isModeTwo();
    }


    /**
     * Codes produced in this class are -1 for an unusable activity or nothing to run, and 1001 for
     * a failed configuration request.
     */
    public interface AppCallback {
        void onError(int errCode, String errStr);
    }

    public enum LoginScene {
        // 手动登录
        LOGIN,
        // 手动打开用户中心
        OPEN_USER_CENTER,
        // 支付
        PAY,
        OPEN_BIND_CENTER,
        OPEN_SWITCH_CENTER,
        BIND_GOOGLE,
        UNBIND,
        // 关联查询
        API_BIND,
        //　登录状态查询
        AUTO_LOGIN,
        // 直接通过第三方渠道（google，facebook等）登录
        CHANNEL_LOGIN,
        // logout
        LOGOUT,
        GENERATE_MIGRATE_CODE,
        INHERIT_LOGIN;

        /**
         * The key is the constant's name, so each scene keeps its own launch timer in
         * lastCallTimes.
         */
        String getKey() {
            return name();
        }
    }
}
