/*
 * Entry points for binding, unbinding, logging in and auto-logging in for a game, each starting
 * from the user cached in LocalCache for the activity and game id. Bind and login both go through
 * loginWithChannel, which hands a LoginData to TaskLauncher and turns a refused launch into an
 * IllegalArgumentException; each caller catches it and reports a failure code instead. Unbinding
 * runs an UnbindTask whose callback turns server codes into 3xxx codes. Auto-login either
 * relaunches the channel login when no token is cached or passes the session to AccountRefresher.
 * isAutoLoginEnabled, which reads the shared SdkConstants.AUTO_LOGIN_FLAG, decides whether
 * auto-login is offered at all.
 */
package com.netease.mpay.oversea.task.handlers;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.TextUtils;

import com.netease.mpay.oversea.CheckApiAuthCallback;
import com.netease.mpay.oversea.MpayBindCallback;
import com.netease.mpay.oversea.MpayLoginCallback;
import com.netease.mpay.oversea.MpaySdkManager;
import com.netease.mpay.oversea.R;
import com.netease.mpay.oversea.SyncApiAuthCallback;
import com.netease.mpay.oversea.UnBindCallback;
import com.netease.mpay.oversea.User;
import com.netease.mpay.oversea.data.LocalCache;
import com.netease.mpay.oversea.data.model.LoginAccount;
import com.netease.mpay.oversea.login.LoginInfo;
import com.netease.mpay.oversea.login.LoginType;
import com.netease.mpay.oversea.channel.ApiAuthHelper;
import com.netease.mpay.oversea.common.SdkConstants;
import com.netease.mpay.oversea.task.CallbackTask;
import com.netease.mpay.oversea.task.TaskLauncher;
import com.netease.mpay.oversea.task.TaskType;
import com.netease.mpay.oversea.task.UnbindTask;
import com.netease.mpay.oversea.task.modules.ApiError;
import com.netease.mpay.oversea.task.modules.response.LoginResponse;
import com.netease.mpay.oversea.task.modules.response.UnbindResponse;
import com.netease.mpay.oversea.task.refresh.LoginRefreshTask;
import com.netease.mpay.oversea.tools.Logging;
import com.netease.mpay.oversea.tools.Utils;
import com.netease.mpay.oversea.widget.dialog.DialogDismissListener;
import com.netease.mpay.oversea.widget.dialog.ErrorDialogBuilder;

public class AccountHandler {

    /**
     * Binds another channel to the signed-in account by running the normal channel login with
     * TaskType.API_BIND and translating its results into bind results.
     */
    public static void bindChannel(final Activity activity, final String gameId, int typeCode, final MpayBindCallback callback) {
        LocalCache localCache =
                new LocalCache(activity, gameId);

        LoginInfo loginInfo = localCache.getUserStore().loadUser();

        // A bind needs a valid stored session that already has a login type and at least one bound
        // type; otherwise the caller gets 1006 before anything is launched.
        if (loginInfo == null ||
                !loginInfo.isValid() ||
                loginInfo.type == null ||
                loginInfo.boundTypes == null || loginInfo.boundTypes.isEmpty()) {
            callback.onFailure(1006, null);
            return;
        }

        LoginType loginType = LoginType.fromCode(typeCode);
        // Guest and unrecognised types cannot be bound, so they fail with 1007.
        if (LoginType.GUEST == loginType
                || LoginType.UNKNOWN == loginType) {
            callback.onFailure(1007, null);
            return;
        }

        // Adapts the caller's bind callback to the login callback the launched flow expects; login
        // success becomes onBindSuccess, and each callback checks for a null caller callback
        // before forwarding.
        final MpayLoginCallback bindCallback = new MpayLoginCallback() {
            @Override
            public void onDialogFinish(User user) {
                if(callback == null) {
                    return;
                }

                // A dialog that finishes without a user counts as a failed bind, reported as 1004.
                if (user != null) {
                    callback.onBindSuccess(user);
                } else {
                    callback.onFailure(1004, null);
                }
            }

            @Override
            public void onFailure(int errorCode, String msg) {
                int err;
                // Codes 1001, 1004 and 1006 pass through, 1002 and 1003 both become 1003, and
                // every other code becomes 1005; for example login code 1002 reaches the caller as
                // 1003, and 2000 as 1005.
                switch (errorCode) {
                    case 1001:
                        err = 1001;
                        break;
                    case 1002:
                    case 1003:
                        err = 1003;
                        break;
                    case 1004:
                        err = 1004;
                        break;
                    case 1006:
                        err = 1006;
                        break;
                    default:
                        err = 1005;
                        break;
                }

                if(callback != null) {
                    callback.onFailure(err, msg);
                }
            }

            @Override
            public void onLoginSuccess(User user) {
                if(callback != null) {
                    callback.onBindSuccess(user);
                }
            }

            @Override
            public void onUserLogout() {
                if(callback != null) {
                    callback.onUserLogout();
                }
            }

        };
        try {
            loginWithChannel(activity, gameId, loginType, TaskType.API_BIND, bindCallback);
        } catch (IllegalArgumentException e) {
            // A login type the launcher refuses fails as login error 1002, so the bind gets 1003.
            bindCallback.onFailure(1002, Utils.getString(activity, SdkConstants.language, R.string.netease_mpay_oversea__login_channel_not_support));
        }
    }

    /**
     * Unbinds one channel from the stored session on the server, using the same session checks as
     * binding but with 3xxx failure codes.
     */
    public static void unbindChannel(final Activity activity, final String gameId, int typeCode, final UnBindCallback callback) {
        LocalCache localCache =
                new LocalCache(activity, gameId);

        final LoginInfo loginInfo = localCache.getUserStore().loadUser();

        // Without a valid stored session that has a type and bound types, the call stops at once
        // with 3003.
        if (loginInfo == null ||
                !loginInfo.isValid() ||
                loginInfo.type == null ||
                loginInfo.boundTypes == null || loginInfo.boundTypes.isEmpty()) {
            callback.onFailure(3003, null);
            return;
        }

        LoginType loginType = LoginType.fromCode(typeCode);
        // Guest and unrecognised types cannot be unbound; the caller gets 3004 with a localised
        // message.
        if (LoginType.GUEST == loginType
                || LoginType.UNKNOWN == loginType) {
            callback.onFailure(3004, Utils.getString(activity, SdkConstants.language, R.string.netease_mpay_oversea__unbind_not_support));
            return;
        }

        // The request is sent with the stored uid and token. Its outcome comes back through the
        // CallbackTask below, where network, code and generic errors each fail differently.
        UnbindTask task = new UnbindTask(activity,
                gameId,
                loginInfo.uid, loginInfo.token, loginType,
                new CallbackTask<UnbindResponse>(activity, gameId, TaskType.BIND_USER) {

                    // Turns a server error code into an unbind failure code: 10002, 10003 and
                    // 10005 become 3002, 10004 becomes 3001, and any other code, such as 10006,
                    // becomes 3005.
                    private int mapUnbindCode(int code) {
                        switch (code) {
                            case 10002:
                            case 10003:
                            case 10005:
                                return 3002;
                            case 10004:
                                return 3001;
                            default:
                                return 3005;
                        }
                    }

                    @Override
                    public void onNetError(final ApiError error) {
                        // A network error leaves the session as it is and fails the unbind.
                        if(callback != null) {
                            callback.onFailure(3005, error.reason);
                        }
                    }

                    @Override
                    public void onCodeError(final int code, final ApiError error) {
                        // The server message is shown first, and the failure reaches the caller
                        // only when the user taps the confirm button.
                        ErrorDialogBuilder.createMessageDialog(activity,
                                error.reason,
                                Utils.getString(activity, SdkConstants.language, R.string.netease_mpay_oversea__confirm_sure),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (callback != null) {
                                            int err = mapUnbindCode(code);
                                            callback.onFailure(err, error.reason);
                                        }
                                    }
                                }).show();
                    }

                    // Builds the returned user from the session loaded before the task ran. The
                    // account is the cached device id, or an empty string when no account is
                    // stored.
                    public void onUnbindSuccess(UnbindResponse response) {
                        if (callback != null) {

                            LoginAccount cachedAccountInfo = new LocalCache(activity, gameId).getAccountStore().loadAccount();
                            String account = cachedAccountInfo == null ? "" : cachedAccountInfo.deviceId;

                            callback.onSuccess(new User(loginInfo.uid,
                                    loginInfo.ticket,
                                    loginInfo.type.getCode(),
                                    account,
                                    LoginResultHelper.joinTypes(loginInfo.boundTypes)));
                        }
                    }

                    // When the server answers with a login response, the user is built from that
                    // response rather than from the stored session.
                    @Override
                    public void onSuccessWith(final String account, final LoginResponse response) {
                        if (callback != null) {
                            callback.onSuccess(new User(response.uid,
                                    response.ticket,
                                    response.type.getCode(),
                                    account,
                                    LoginResultHelper.joinTypes(response.boundTypes)));
                        }
                    }

                    @Override
                    public void onError(final ApiError error) {
                        if (callback != null) {
                            // Other errors are reported with 10001 as is, without going through
                            // mapUnbindCode.
                            callback.onFailure(10001, error.reason);
                        }
                    }

                    @Override
                    public void onSuccess(UnbindResponse result) {
                        onUnbindSuccess(result);
                    }

                });
        task.execute();
    }

    /**
     * Returns true or throws, never false, so callers learn of an unsupported login type only
     * through the exception.
     */
    private static boolean loginWithChannel(Activity activity, String gameId, LoginType loginType, TaskType taskType, MpayLoginCallback callback) throws IllegalArgumentException {
        TransmissionData.LoginData loginData =
                new TransmissionData.LoginData(gameId, taskType, callback);

        if (!TaskLauncher.launchLogin(activity, loginType, loginData)) {
            throw new IllegalArgumentException();
        }

        return true;
    }

    /**
     * Starts a channel login. If a guest session is stored and a non-guest type is asked for, an
     * API auth check must pass before the channel launches.
     */
    public static void login(final Activity activity, final String gameId, int typeCode, final MpayLoginCallback callback) {
        LoginType loginType = LoginType.fromCode(typeCode);
        // This flag starts true for every non-guest request and stays true only when the stored
        // user is a guest. Asking for a channel type while a guest session is cached goes through
        // the check, while asking for GUEST never does.
        boolean guestMatch = !loginType.equals(LoginType.GUEST);
        if (guestMatch){
            LocalCache localCache = new LocalCache(activity, gameId);

            LoginInfo loginInfo = localCache.getUserStore().loadUser();

            guestMatch = loginInfo != null && LoginType.GUEST == loginInfo.type;
        }
        if (guestMatch) {
            // Each outcome of the check ends in either the channel launch or failure 1002, with a
            // cancel or not-supported message.
            new ApiAuthChecker().check(activity, gameId, TaskType.LOGIN_BIND, new ApiAuthChecker.Callback() {
                @Override
                public void onCancel() {
                    callback.onFailure(1002, Utils.getString(activity, SdkConstants.language,R.string.netease_mpay_oversea__login_error_cancel));
                }

                @Override
                public void onNotSupported(ApiError error) {
                    callback.onFailure(1002, Utils.getString(activity, SdkConstants.language,R.string.netease_mpay_oversea__login_channel_not_support));
                }

                @Override
                public void onAllowed() {
                    try {
                        loginWithChannel(activity, gameId, loginType, TaskType.LOGIN_BIND, callback);
                    } catch (IllegalArgumentException e) {
                        callback.onFailure(1002, Utils.getString(activity, SdkConstants.language,R.string.netease_mpay_oversea__login_channel_not_support));
                    }
                }
            });
        } else {
            try {
                loginWithChannel(activity, gameId, loginType, TaskType.LOGIN_BIND, callback);
            } catch (IllegalArgumentException e) {
                callback.onFailure(1002, Utils.getString(activity, SdkConstants.language,R.string.netease_mpay_oversea__login_channel_not_support));
            }
        }
    }

    /**
     * Resumes the stored session without showing the channel page, where possible.
     */
    public static void autoLogin(final Activity activity, final String gameId, final MpayLoginCallback callback) {
        LocalCache localCache = new LocalCache(activity, gameId);
        LoginInfo loginInfo = localCache.getUserStore().loadUser();

        // No stored user, or a session that is open for binding, cannot auto-login; the caller
        // gets 1006 with an empty message.
        if (loginInfo == null || loginInfo.isBindEnabled()) {
            callback.onFailure(1006, "");

            return;
        }

        // With no cached token the session cannot be refreshed, so the type is revalidated and the
        // channel login is launched again as AUTO_LOGIN.
        if(TextUtils.isEmpty(loginInfo.token)) {
            loginInfo.revalidateType();
            Logging.log("new LoginInfo:\nuid:" + loginInfo.uid + "\ntoken:" + loginInfo.token +
                    "\ntype:" + loginInfo.type.name() + "\naccount:" + loginInfo.account);

            try {
                loginWithChannel(activity, gameId, loginInfo.type, TaskType.AUTO_LOGIN, callback);
            } catch (IllegalArgumentException e) {
                final ApiError error =
                        new ApiError(1006, Utils.getString(activity, SdkConstants.language, R.string.netease_mpay_oversea__login_expired));
                // When the channel cannot be launched, the flag is cleared on dismiss before 1006
                // is reported. Later isAutoLoginEnabled calls then return false, and callers fall
                // back to the login page.
                ErrorDialogBuilder.createErrorDialog(activity, error,
                        new DialogDismissListener() {
                            @Override
                            public void onDismiss() {
                                SdkConstants.AUTO_LOGIN_FLAG.set(false);

                                callback.onFailure(1006, error.reason);
                            }
                        }).show();
            }

            // Returning here keeps the refresh below for sessions that still hold a token.
            return;
        }
        // the token is masked so that it does not end up in the log
        Logging.log("LoginInfo:\nuid:" + loginInfo.uid + "\ntoken:" + (TextUtils.isEmpty(loginInfo.token) ? "" : "******") +
                "\ntype:" + loginInfo.type.name() + "\naccount:" + loginInfo.account);

        // The refresher handles the tokened session. Its listener forwards each result to the
        // caller, and onRefresh starts a LoginRefreshTask with the login info it is given.
        AccountRefresher.refresh(activity,
                new TransmissionData.LoginData(gameId, TaskType.AUTO_LOGIN, new AccountRefresher.Listener() {
                    @Override
                    public void onDialogFinish(User user) {
                        callback.onDialogFinish(user);
                    }

                    @Override
                    public void onRefresh(LoginInfo loginInfo) {
                        new LoginRefreshTask(activity, gameId,
                                loginInfo).start();
                    }

                    @Override
                    public void onFailure(int errorCode, String msg) {
                        callback.onFailure(errorCode, msg);
                    }

                    @Override
                    public void onLoginSuccess(User user) {
                        callback.onLoginSuccess(user);
                    }

                    @Override
                    public void onUserLogout() {
                        callback.onUserLogout();
                    }
                }));
    }

    /**
     * False when no user is stored or the stored session is open for binding; otherwise the shared
     * auto-login flag decides.
     */
    public static boolean isAutoLoginEnabled(Activity activity, String gameId) {
        LocalCache localCache = new LocalCache(activity, gameId);
        LoginInfo loginInfo = localCache.getUserStore().loadUser();

        if (loginInfo == null || loginInfo.isBindEnabled()) {
            return false;
        }

        return SdkConstants.AUTO_LOGIN_FLAG.get();
    }

    public static boolean checkApiAuth(Activity activity, String gameId, int taskType, CheckApiAuthCallback callback) {
        return ApiAuthHelper.checkAuth(activity, gameId, taskType, callback);
    }

    public static boolean syncApiAuth(Activity activity, String gameId, int taskType, SyncApiAuthCallback callback) {
        return ApiAuthHelper.syncAuth(activity, gameId, taskType, callback);
    }

    /**
     * Reloads the stored user only when the SDK runs in debug mode; otherwise it does nothing.
     */
    public static void refreshLoginInfo(Activity activity, String gameId){
        if(MpaySdkManager.getInstance().isDebugEnabled()){
            LocalCache localCache =
                    new LocalCache(activity, gameId);
            localCache.getUserStore().refresh();
        }
    }
}
