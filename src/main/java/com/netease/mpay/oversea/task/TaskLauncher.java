/*
 * Starts the channel logins. launchLogin hands a login type to its handler and says whether one
 * exists. restartLogin opens the channel login screen again with the same login data once the
 * SDK's login step has run.
 */
package com.netease.mpay.oversea.task;

import android.app.Activity;
import android.content.Intent;

import com.netease.mpay.oversea.MpaySdkManager;
import com.netease.mpay.oversea.login.LoginType;
import com.netease.mpay.oversea.task.handlers.AmazonLoginHandler;
import com.netease.mpay.oversea.task.handlers.ChannelLoginStub;
import com.netease.mpay.oversea.task.handlers.DmmLoginHandler;
import com.netease.mpay.oversea.task.handlers.TransmissionData;
import com.netease.mpay.oversea.tools.Logging;

public class TaskLauncher {

    /**
     * Only AMAZON and DMM have a login handler; any other type is refused with false.
     */
    public static boolean launchLogin(Activity activity, LoginType loginType, TransmissionData.LoginData loginData) {
        // The enum constants are compared by identity, so a null type falls through to false.
        if (loginType == LoginType.AMAZON) {
            AmazonLoginHandler.launchLogin(activity, loginData);
            return true;
        } else if (loginType == LoginType.DMM) {
            DmmLoginHandler.launchDmmLogin(activity, loginData);
            return true;
        }
        return false;
    }

    /**
     * Opens the login screen with the login data, through MpaySdkManager.login so that a config
     * dropped by a logout is loaded again first; its errors go to the login data's callback.
     */
    public static void restartLogin(final Activity activity, final TransmissionData.LoginData loginData) {
        try {
            // Errors that the login step reports through AppCallback go straight to the login
            // data's callback, with their code and text unchanged.
            MpaySdkManager.getInstance().login(activity, loginData.gameId, new MpaySdkManager.AppCallback() {
                @Override
                public void onError(int errCode, String errStr) {
                    loginData.getCallback().onFailure(errCode, errStr);
                }
            }, new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent(activity, ChannelLoginStub.class);
                    // putExtra needs LoginData to be Parcelable or Serializable, and the screen
                    // receives a copy of it under the key data.
                    intent.putExtra("data", loginData);
                    activity.startActivity(intent);
                }
            });
        } catch (Exception e) {
            // An exception thrown while starting is only logged, so the login data's callback
            // hears nothing of it.
            Logging.logStackTrace(e);
        }
    }
}
