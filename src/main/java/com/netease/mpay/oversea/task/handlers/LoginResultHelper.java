/*
 * Helpers for a login screen's outcome. joinTypes turns login types into a comma-separated string
 * of their codes. setResult passes the chosen user to a login callback and then closes the screen
 * through the handler the helper was built with.
 */
package com.netease.mpay.oversea.task.handlers;

import android.text.TextUtils;

import com.netease.mpay.oversea.MpayLoginCallback;
import com.netease.mpay.oversea.User;
import com.netease.mpay.oversea.login.LoginType;

import java.util.ArrayList;
import java.util.List;

public class LoginResultHelper {

    public static class Result {
        public User user;
    }

    private final BaseLoginHandler handler;

    public LoginResultHelper(BaseLoginHandler handler) {
        this.handler = handler;
    }

    /** The types' codes joined by ","; "" for no types. */
    public static String joinTypes(List<LoginType> types) {
        ArrayList<String> codes = new ArrayList<>();
        if (types != null) {
            for (LoginType type : types) {
                codes.add(String.valueOf(type.getCode()));
            }
        }
        return TextUtils.join(",", codes);
    }

    /** Hands the screen's result (no user when it was cancelled) to the callback and closes the screen. */
    public void setResult(Result result, MpayLoginCallback callback) {
        if (callback != null) {
            callback.onDialogFinish(result.user);
        }
        // The screen closes even when no callback was given, so it never stays open waiting for
        // one.
        handler.finish();
    }
}
