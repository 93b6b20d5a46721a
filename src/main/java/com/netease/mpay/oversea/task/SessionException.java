/*
 * An ApiCallException for the codes that decide what becomes of the session, with a static test
 * for each code. isSessionCode groups the general and network errors with the range from
 * USER_LOGOUT to DIALOG_ERROR. ensureLogin always throws a DEVICE_LOGOUT with the localized
 * login-expired message.
 */
package com.netease.mpay.oversea.task;

import android.app.Activity;

import com.netease.mpay.oversea.R;
import com.netease.mpay.oversea.common.SdkConstants;
import com.netease.mpay.oversea.task.modules.ApiCallException;
import com.netease.mpay.oversea.task.modules.ApiError;
import com.netease.mpay.oversea.tools.Utils;

/**
 * A failure whose server code (or local cause) says what became of the session.
 */
public class SessionException extends ApiCallException {
    public static final int GENERAL_ERROR = 1000;
    public static final int NETWORK_ERROR = 1001;
    public static final int USER_LOGOUT = 1301;
    public static final int DEVICE_LOGOUT = 1302;
    public static final int TOKEN_EXPIRED = 1303;
    public static final int DIALOG_ERROR = 1304;

    public SessionException(int errorCode, ApiError error) {
        super(errorCode, error);
    }

    /**
     * The codes that make a SessionException rather than a plain ApiCallException.
     */
    public static boolean isSessionCode(int code) {
        // The range covers 1301 through 1304, so TOKEN_EXPIRED (1303) passes and 1305 does not.
        // 1000 and 1001 pass through their own tests.
        return isGeneralError(code) || isNetError(code) || (code >= USER_LOGOUT && code <= DIALOG_ERROR);
    }

    public static boolean isUserLogout(int code) {
        return code == USER_LOGOUT;
    }

    public static boolean isDeviceLogout(int code) {
        return code == DEVICE_LOGOUT;
    }

    public static boolean isTokenExpired(int code) {
        return code == TOKEN_EXPIRED;
    }

    public static boolean isDialogError(int code) {
        return code == DIALOG_ERROR;
    }

    public static boolean isNetError(int code) {
        return code == NETWORK_ERROR;
    }

    public static boolean isGeneralError(int code) {
        return code == GENERAL_ERROR;
    }

    /**
     * Called when the device has no account: the device counts as logged out.
     */
    public static void ensureLogin(Activity activity) throws SessionException {
        // This never returns normally. DEVICE_LOGOUT is both the exception's errorCode and the
        // ApiError's code, and the message uses the SDK's current language.
        throw new SessionException(DEVICE_LOGOUT, new ApiError(DEVICE_LOGOUT,
                Utils.getString(activity, SdkConstants.language, R.string.netease_mpay_oversea__login_expired)));
    }
}
