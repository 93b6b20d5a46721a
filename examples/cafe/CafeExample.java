/*
 * Drives the cafe plug-in from the host side under Robolectric. It builds SdkCafe on the test
 * application and registers a listener that counts and prints every reply. It then initializes the
 * plug-in, sets a UIN property on SdkMgr and sends a fixed sequence of JSON messages through
 * extendFunc. Last, it fires two widget events directly on Glink and sends one more message. send
 * prints each message and notes when no reply arrived while its extendFunc call ran.
 */
package com.netease.ntunisdk.example;

import android.content.Context;

import com.naver.glink.android.sdk.Glink;
import com.netease.ntunisdk.SdkCafe;
import com.netease.ntunisdk.base.OnFinishInitListener;
import com.netease.ntunisdk.base.SdkBase;
import com.netease.ntunisdk.base.SdkMgr;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The host's part: the game loads the cafe plug-in, sends it messages through extendFunc and
 * prints every reply the plug-in hands back. Run with
 * mvn -B -q test -Dtest=CafeExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class CafeExample {
    /**
     * Shared between the listener, which raises it, and send, which compares it before and after
     * each call.
     */
    private int mReplies;

    @Test
    public void run() {
        Context context = RuntimeEnvironment.getApplication();
        SdkCafe cafe = new SdkCafe(context);
        cafe.setExtendFuncListener(new SdkBase.OnExtendFuncListener() {
            @Override
            public void onExtendFuncCall(String reply) {
                mReplies++;
                System.out.println("  reply: " + reply);
            }
        });
        cafe.init(new OnFinishInitListener() {
            @Override
            public void finishInit(int code) {
                System.out.println("plug-in " + cafe.getChannel() + " " + cafe.getSDKVersion()
                        + " finished init: " + code);
            }
        });
        SdkMgr.getInst().setPropStr("UIN", "player-1001");

        // The two init messages differ only in cafeId and in whether useScreenshot is present, so
        // their replies can be compared side by side.
        send(cafe, "{\"tag\":\"cafe\",\"methodId\":\"init\",\"cafeId\":0,\"clientId\":\"cid\",\"clientSecret\":\"secret\"}");
        send(cafe, "{\"tag\":\"cafe\",\"methodId\":\"init\",\"cafeId\":28290,\"clientId\":\"cid\",\"clientSecret\":\"secret\",\"useScreenshot\":true}");
        send(cafe, "{\"tag\":\"cafe\",\"methodId\":\"startHome\"}");
        send(cafe, "{\"tag\":\"cafe\",\"methodId\":\"isShowGlink\"}");
        send(cafe, "{\"tag\":\"cafe\",\"methodId\":\"syncGameUserId\"}");
        send(cafe, "{\"tag\":\"cafe\",\"methodId\":\"stopHome\"}");
        send(cafe, "{\"tag\":\"cafe\",\"methodId\":\"isShowGlink\"}");
        send(cafe, "{\"tag\":\"cafe\",\"methodId\":\"openBoard\"}");
        // Same methodId as before but a different tag; its reply, or the lack of one, is printed
        // like the others.
        send(cafe, "{\"tag\":\"other\",\"methodId\":\"startHome\"}");
        send(cafe, "{\"tag\":\"cafe\",\"methodId\":\"startWidget\"}");

        System.out.println("widget: the user taps the screenshot button");
        // These Glink calls bypass extendFunc, so any reply they cause is printed by the listener
        // with no "game sends" line before it.
        Glink.clickWidgetScreenshot();
        System.out.println("widget: a recording is saved");
        Glink.finishRecord("file:///sdcard/glink/record-1.mp4");
        send(cafe, "{\"tag\":\"cafe\",\"methodId\":\"stopWidget\"}");
    }

    private void send(SdkCafe cafe, String message) {
        System.out.println("game sends: " + message);
        int before = mReplies;
        cafe.extendFunc(message);
        // Only replies delivered during the extendFunc call count here; a reply that arrives later
        // is still printed but does not clear the "(no reply)" note.
        if (before == mReplies) {
            System.out.println("  (no reply)");
        }
    }
}
