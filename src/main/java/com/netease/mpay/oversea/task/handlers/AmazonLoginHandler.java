/*
 * Amazon channel of the shared channel-login flow: the base class drives the third-party sign-in
 * through the AmazonLogin task this class supplies, and the resulting user data is then sent to
 * the server as a RetryLoginTask or a LoginTask, depending on the inherited retry flag.
 * launchLogin is the entry point: it packs the login data into an Intent and starts MpayActivity
 * with the Amazon request code.
 */
package com.netease.mpay.oversea.task.handlers;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import com.netease.mpay.oversea.R;
import com.netease.mpay.oversea.common.text.MessageBuilder;
import com.netease.mpay.oversea.login.LoginType;
import com.netease.mpay.oversea.task.LoginTask;
import com.netease.mpay.oversea.task.RetryLoginTask;
import com.netease.mpay.oversea.task.modules.ApiError;
import com.netease.mpay.oversea.thirdparty.AmazonLogin;
import com.netease.mpay.oversea.thirdparty.ThirdPartyLogin;
import com.netease.mpay.oversea.thirdparty.ThirdPartyLoginResult;
import com.netease.mpay.oversea.widget.ProgressHelper;

public class AmazonLoginHandler extends ChannelLoginBase {

    public AmazonLoginHandler(Activity activity, TransmissionData.LoginData loginData) {
        // The LoginType and the localized display name fix this handler to the Amazon channel for
        // everything the base class does.
        super(activity, LoginType.AMAZON, activity.getString(R.string.netease_mpay_oversea__amazon), loginData);
    }

    public static void launchLogin(Activity activity, TransmissionData.LoginData loginData) {
        Intent intent = new Intent();
        // The login data rides in the Intent under the key "data"; CODE_AMAZON tells MpayActivity
        // which channel to start.
        intent.putExtra("data", loginData);

        MpayActivity.launchLogin(activity, MpayActivity.CODE_AMAZON, intent);
    }

    @Override
    protected ThirdPartyLogin createLoginTask() {
        return new AmazonLogin();
    }

    @Override
    protected ApiError buildConnectError(ThirdPartyLoginResult response) {
        // The message joins the generic connect-error text with the SDK's detail string.
        ApiError error = new ApiError(new MessageBuilder(loginData.gameId).append(activity,
                R.string.netease_mpay_oversea__login_amazon_connect_err).append(activity, response.detail).build().getText());
        error.faqUrl = getFaqUrl(null, 8);

        // On a retry, reason gets a retry-specific wording of the same detail, while the message
        // keeps the connect-error text.
        if (retry) {
            error.reason = new MessageBuilder(loginData.gameId)
                    .append(activity, R.string.netease_mpay_oversea__login_amazon_connect_retry).append(activity, response.detail).build().getText();
        }
        return error;
    }

    @Override
    protected void onLoginResult(String sdkName, String userData) {
        // A retry never forwards the stored token. Only loginInfo's uid is passed, and only
        // if loginInfo is non-null.
        if (retry) {
            new RetryLoginTask(activity, loginData.gameId, userData,
                    loginParams, loginInfo == null ? null : loginInfo.uid,
                    sessionId).execute();
        } else {
            // hasUid being true requires loginInfo to be non-null, because uid and token
            // are read from it without a check.
            new LoginTask(activity, loginData.gameId, userData,
                    hasUid ? loginInfo.uid : null, hasUid ? loginInfo.token : null, loginParams,
                    loginInfo == null ? null : loginInfo.uid,
                    sessionId).execute();
        }
    }

    @Override
    protected void showCancelableProgress() {
        // Cancelling the progress dialog aborts the pending login through cancelLogin instead of
        // just hiding the spinner.
        ProgressHelper.getInstance().show(activity, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                cancelLogin();
            }
        });
    }
}
