package com.netease.mpay.oversea.task.handlers;

import android.app.Activity;

import com.netease.mpay.oversea.MpayLoginCallback;
import com.netease.mpay.oversea.User;
import com.netease.mpay.oversea.data.LocalCache;
import com.netease.mpay.oversea.login.LoginInfo;

/**
 * Logs the stored login in without a request, then has it refreshed when it needs a refresh.
 */
public class AccountRefresher {

    public interface Listener extends MpayLoginCallback {
        void onRefresh(LoginInfo loginInfo);
    }

    public static void refresh(Activity activity, TransmissionData.LoginData loginData) {
        LoginInfo loginInfo = new LocalCache(activity, loginData.gameId).getUserStore().loadUser();
        MpayLoginCallback callback = loginData.getCallback();
        callback.onLoginSuccess(new User(loginInfo.uid, loginInfo.ticket, loginInfo.type.getCode(), loginInfo.account,
                LoginResultHelper.joinTypes(loginInfo.boundTypes)));
        if (loginInfo.needRefresh && callback instanceof Listener) {
            ((Listener) callback).onRefresh(loginInfo);
        }
    }
}
