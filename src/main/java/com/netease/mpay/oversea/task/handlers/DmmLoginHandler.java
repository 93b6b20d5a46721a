/*
 * Handles DMM channel login on top of ChannelLoginBase: it supplies a DmmChannelApi built with the
 * SDK's DMM label, an error builder and the choice of server task. launchDmmLogin starts
 * MpayActivity with the DMM code and the LoginData in the "data" extra. The retry, hasUid,
 * loginInfo and callback fields come from the base class and decide which task runs.
 */
package com.netease.mpay.oversea.task.handlers;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.netease.mpay.oversea.MpaySdkManager;
import com.netease.mpay.oversea.R;
import com.netease.mpay.oversea.data.LocalCache;
import com.netease.mpay.oversea.data.model.LoginAccount;
import com.netease.mpay.oversea.login.LoginType;
import com.netease.mpay.oversea.channel.ChannelApi;
import com.netease.mpay.oversea.channel.ChannelError;
import com.netease.mpay.oversea.channel.DmmChannelApi;
import com.netease.mpay.oversea.task.ChannelLoginTask;
import com.netease.mpay.oversea.task.ChannelTokenTask;
import com.netease.mpay.oversea.task.modules.ApiError;
import com.netease.mpay.oversea.task.modules.request.faq.FaqUrlBuilder;

public class DmmLoginHandler extends ChannelLoginBase {

    public DmmLoginHandler(Activity activity, TransmissionData.LoginData loginData) {
        super(activity, LoginType.DMM, activity.getString(R.string.netease_mpay_oversea__dmm), loginData);
    }

    public static void launchDmmLogin(Activity activity, TransmissionData.LoginData loginData) {
        Intent intent = new Intent();
        intent.putExtra("data", loginData);
        MpayActivity.launchLogin(activity, MpayActivity.CODE_DMM, intent);
    }

    @Override
    protected ChannelApi createChannelApi() {
        return new DmmChannelApi(MpaySdkManager.getInstance().getDmmLabel());
    }

    /**
     * The message starts with the retry or first-connect text, adds the channel's message if any,
     * then adds the cached device id wrapped in localised parentheses. The same parenthesised
     * string, or an empty string, is passed as the account when building the FAQ link, together
     * with the stored uid when known.
     */
    @Override
    protected ApiError buildDmmError(ChannelError channelError) {
        StringBuilder reason = new StringBuilder(retry ? activity.getString(R.string.netease_mpay_oversea__login_dmm_connect_retry) :
                activity.getString(R.string.netease_mpay_oversea__login_dmm_connect_err));

        if (!TextUtils.isEmpty(channelError.message)) {
            reason.append(channelError.message);
        }

        LoginAccount accountInfo = new LocalCache(activity, loginData.gameId).getAccountStore().loadAccount();
        String account = accountInfo == null || TextUtils.isEmpty(accountInfo.deviceId) ? "" : new StringBuilder(activity.getString(R.string.netease_mpay_oversea__open_paren)).append(accountInfo.deviceId).append(activity.getString(R.string.netease_mpay_oversea__close_paren)).toString();

        reason.append(account);

        ApiError apiError = new ApiError(reason.toString());
        apiError.faqUrl = FaqUrlBuilder.build(activity, loginData.gameId, account, loginInfo == null ? null : loginInfo.uid, 6);

        return apiError;
    }

    /**
     * On retry only the channel token and the stored uid are sent. Otherwise the stored uid and
     * token go along as credentials only when hasUid is set and a session is cached.
     */
    @Override
    protected void startChannelTask(String name, String token) {
        if (retry) {
            new ChannelTokenTask(activity,
                    loginData.gameId,
                    token,
                    loginData.taskType,
                    loginInfo != null ? loginInfo.uid : null,
                    callback).execute();
        } else {
            new ChannelLoginTask(activity,
                    loginData.gameId,
                    token,
                    hasUid && loginInfo != null ? loginInfo.uid : null,
                    hasUid && loginInfo != null ? loginInfo.token : null,
                    loginData.taskType,
                    loginInfo != null ? loginInfo.uid : null,
                    callback).execute();
        }
    }
}
