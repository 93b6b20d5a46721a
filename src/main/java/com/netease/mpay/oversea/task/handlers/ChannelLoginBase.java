/*
 * Construction loads the stored login, decides hasUid from the task type, and registers callback
 * under a new sessionId. onCreate sets the title and starts signIn. signIn takes the third-party
 * path when createLoginTask returns one, and the channel API path otherwise. Both paths end in
 * startChannelTask with a name and token, in a cancel report, or in a retry dialog. Subclasses
 * override the factories and startChannelTask.
 */
package com.netease.mpay.oversea.task.handlers;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.netease.mpay.oversea.R;
import com.netease.mpay.oversea.User;
import com.netease.mpay.oversea.channel.ChannelApi;
import com.netease.mpay.oversea.channel.ChannelError;
import com.netease.mpay.oversea.common.SdkConstants;
import com.netease.mpay.oversea.data.LocalCache;
import com.netease.mpay.oversea.login.LoginInfo;
import com.netease.mpay.oversea.login.LoginType;
import com.netease.mpay.oversea.task.SessionException;
import com.netease.mpay.oversea.task.TaskType;
import com.netease.mpay.oversea.task.handlers.callback.ResultListener;
import com.netease.mpay.oversea.task.handlers.callback.TaskCallback;
import com.netease.mpay.oversea.task.modules.ApiError;
import com.netease.mpay.oversea.task.modules.request.faq.FaqUrlBuilder;
import com.netease.mpay.oversea.task.modules.response.LoginResponse;
import com.netease.mpay.oversea.thirdparty.ThirdPartyLogin;
import com.netease.mpay.oversea.thirdparty.ThirdPartyLoginResult;
import com.netease.mpay.oversea.tools.Utils;
import com.netease.mpay.oversea.widget.ProgressHelper;
import com.netease.mpay.oversea.widget.dialog.DialogDismissListener;
import com.netease.mpay.oversea.widget.dialog.ErrorDialogBuilder;

import java.util.HashMap;

/**
 * Signs in with a channel, either through a third-party sign-in (createLoginTask) or the
 * channel's own API (createChannelApi), then hands the channel's token to a login task. A failed
 * sign-in is shown; closing it signs in again as a retry (a bind still binds) and cancelling it
 * (back) cancels the login. The login tasks report to callback, which is also registered under
 * sessionId for tasks that look it up.
 */
public abstract class ChannelLoginBase extends BaseLoginHandler {
    protected final String title;
    protected TransmissionData.LoginData loginData;
    // the stored login; hasUid attaches the channel login to it
    protected LoginInfo loginInfo;
    protected boolean hasUid;
    /**
     * Set to true by the failure dialog and by the task's onRetry. It starts false for every new
     * handler.
     */
    protected boolean retry = false;
    // extra parameters sent with the channel token; none unless a subclass sets them
    protected HashMap<String, String> loginParams;
    /**
     * The key under which callback is registered. Tasks built from this key find both the listener
     * and the task type.
     */
    protected final String sessionId;
    /**
     * The current third-party sign-in, replaced on every signIn. It is null on the channel API
     * path, so cancelLogin has nothing to cancel there.
     */
    private ThirdPartyLogin login;

    // a TaskCallback, so that the tasks which look it up by sessionId run as loginData.taskType
    protected ResultListener callback = new TaskCallback() {
        @Override
        public TaskType getTaskType() {
            return loginData.taskType;
        }

        @Override
        public void onRetry() {
            retry = true;
        }

        @Override
        public void onSuccessWith(String account, LoginResponse response, boolean isFirstLogin) {
            // Every result is ignored once the activity is finishing, so a late result for a
            // closing screen is not reported.
            if (activity.isFinishing()) {
                return;
            }
            loginData.getCallback().onLoginSuccess(new User(response.uid, response.ticket, response.type.getCode(),
                    account, LoginResultHelper.joinTypes(response.boundTypes)));
            finish();
        }

        @Override
        public void onCodeError(int code, ApiError error) {
            if (activity.isFinishing()) {
                return;
            }
            // A USER_LOGOUT closes the screen with onUserLogout. Any other code fails the login
            // without offering a retry.
            if (SessionException.isUserLogout(code)) {
                loginData.getCallback().onUserLogout();
                finish();
            } else {
                fail(code, error.reason);
            }
        }

        @Override
        public void onNetError(final ApiError error) {
            if (activity.isFinishing()) {
                return;
            }
            // A network error is shown first, and only dismissing that dialog reports the failure
            // and closes the screen.
            ErrorDialogBuilder.createErrorDialog(activity, error, new DialogDismissListener() {
                @Override
                public void onDismiss() {
                    fail(SessionException.NETWORK_ERROR, error.reason);
                }
            }).show();
        }

        @Override
        public void onError(ApiError error) {
            if (activity.isFinishing()) {
                return;
            }
            fail(error.code, error.reason);
        }
    };

    protected ChannelLoginBase(Activity activity, LoginType loginType, String title, TransmissionData.LoginData loginData) {
        super(activity);
        this.title = title;
        this.loginData = loginData;
        this.loginInfo = new LocalCache(activity, loginData.gameId).getUserStore().loadUser();
        // Binding attaches the channel to the stored user, and so does a channel login of a
        // stored guest.
        TaskType taskType = loginData.taskType;
        // For example, a stored guest with LOGIN_BIND gives true, a stored non-guest with
        // LOGIN_BIND gives false, and any task type with no stored login gives false.
        this.hasUid = loginInfo != null && (TaskType.API_BIND == taskType || TaskType.BIND_USER == taskType
                || (TaskType.LOGIN_BIND == taskType && LoginType.GUEST == loginInfo.type));
        // Registering in the constructor means the key exists before any login task is created.
        this.sessionId = TransmissionData.putListener(callback);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        activity.setTitle(title);
        signIn();
    }

    @Override
    public boolean onBackPressed() {
        // Back always cancels the whole login and returns true, so the press counts as consumed.
        cancelLogin();
        return true;
    }

    private void signIn() {
        // The factory is asked again on each attempt, so a retry gets a fresh sign-in object.
        login = createLoginTask();
        if (login == null) {
            // The channel API path shows no progress of its own. Its cancel is reported directly,
            // and its errors go to the retry dialog.
            createChannelApi().login(new ChannelApi.Callback() {
                @Override
                public void onLogin(String name, String token) {
                    startChannelTask(name, token);
                }

                @Override
                public void onCancel() {
                    reportCancel();
                }

                @Override
                public void onError(ChannelError error) {
                    showRetry(buildDmmError(error));
                }
            });
            return;
        }
        // Progress shows before the third-party sign-in starts and stays up on success, since only
        // the cancel and error paths dismiss it here.
        showCancelableProgress();
        login.login(new ThirdPartyLogin.Callback() {
            @Override
            public void onResult(ThirdPartyLoginResult result) {
                if (result.status == ThirdPartyLoginResult.SUCCESS) {
                    onLoginResult(result.sdkName, result.userData);
                    return;
                }
                ProgressHelper.getInstance().dismiss();
                if (result.status == ThirdPartyLoginResult.CANCEL) {
                    reportCancel();
                } else {
                    // Any status other than SUCCESS and CANCEL counts as an error and offers a
                    // retry.
                    showRetry(buildConnectError(result));
                }
            }
        });
    }

    private void showRetry(ApiError error) {
        Dialog dialog = ErrorDialogBuilder.createErrorDialog(activity, error, new DialogDismissListener() {
            @Override
            public void onDismiss() {
                // Skipped when the screen is already closing.
                if (!activity.isFinishing()) {
                    // After a failed sign-in, the next attempt is marked as a retry unless hasUid
                    // is set, in which case it stays a bind. For example, a plain login with
                    // hasUid false sets retry to true.
                    retry = !hasUid;
                    signIn();
                }
            }
        });
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface d) {
                // Cancelling the dialog goes to cancelLogin, which stops any sign-in and reports
                // the cancel.
                cancelLogin();
            }
        });
        dialog.show();
    }

    private void fail(int code, String reason) {
        // The failure is reported before the activity finishes. Every failure path of the tasks
        // except a user logout ends here.
        loginData.getCallback().onFailure(code, reason);
        finish();
    }

    private void reportCancel() {
        // The cancel is reported as a default-constructed Result, passed to the result helper with
        // the login data's callback.
        resultHandler.setResult(new LoginResultHelper.Result(), loginData.getCallback());
    }

    /** Stops the sign-in and reports the cancel; a login task still running is no longer reported. */
    protected void cancelLogin() {
        if (login != null) {
            // Cancelling affects only the third-party path, because the channel API sign-in has no
            // cancel call here.
            login.cancel();
        }
        ProgressHelper.getInstance().dismiss();
        reportCancel();
    }

    protected String getFaqUrl(String account, int code) {
        return FaqUrlBuilder.build(activity, loginData.gameId, account, loginInfo == null ? null : loginInfo.uid, code);
    }

    /** A third-party sign-in; null when the channel's own API signs in. */
    protected ThirdPartyLogin createLoginTask() {
        return null;
    }

    protected ChannelApi createChannelApi() {
        return null;
    }

    protected void showCancelableProgress() {
        ProgressHelper.getInstance().show(activity);
    }

    protected ApiError buildConnectError(ThirdPartyLoginResult response) {
        return new ApiError(response.detail);
    }

    protected ApiError buildDmmError(ChannelError channelError) {
        return new ApiError(channelError.message);
    }

    /** A third-party sign-in's token logs in like a channel token. */
    protected void onLoginResult(String sdkName, String userData) {
        startChannelTask(sdkName, userData);
    }

    /** Logs in with the channel's token; a channel without a login task of its own is not supported. */
    protected void startChannelTask(String name, String token) {
        // By default the login fails at once with code 1002 and the not-supported message, and
        // then the screen closes.
        fail(1002, Utils.getString(activity, SdkConstants.language, R.string.netease_mpay_oversea__login_channel_not_support));
    }
}
