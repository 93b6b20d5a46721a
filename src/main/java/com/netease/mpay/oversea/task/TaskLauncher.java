package com.netease.mpay.oversea.task;

import android.app.Activity;
import android.content.Intent;

import com.netease.mpay.oversea.login.LoginType;
import com.netease.mpay.oversea.task.handlers.AmazonLoginHandler;
import com.netease.mpay.oversea.task.handlers.ChannelLoginStub;
import com.netease.mpay.oversea.task.handlers.DmmLoginHandler;
import com.netease.mpay.oversea.task.handlers.TransmissionData;

public class TaskLauncher {

    /**
     * Only AMAZON and DMM have a login handler; any other type is refused with false.
     */
    public static boolean launchLogin(Activity activity, LoginType loginType, TransmissionData.LoginData loginData) {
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
     * Opens the login screen with the login data.
     */
    public static void restartLogin(Activity activity, TransmissionData.LoginData loginData) {
        Intent intent = new Intent(activity, ChannelLoginStub.class);
        intent.putExtra("data", loginData);
        activity.startActivity(intent);
    }
}
