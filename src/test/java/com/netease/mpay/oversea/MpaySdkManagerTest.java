/*
 * Exercises MpaySdkManager's process-wide state: per-scene launch throttling, the response map,
 * language switching and the custom flag. The static load helper is how other tests get a config
 * loaded: it runs a full login with speed tests and the permission step turned off, fails on any
 * error callback and waits for onDone.
 */
package com.netease.mpay.oversea;

import static com.netease.mpay.oversea.MpaySdkManager.LoginScene.LOGIN;
import static com.netease.mpay.oversea.MpaySdkManager.LoginScene.PAY;
import static org.junit.Assert.*;

import com.netease.mpay.oversea.common.SdkConstants;
import com.netease.mpay.oversea.login.LoginType;
import com.netease.mpay.oversea.task.modules.response.SdkResponse;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.ShadowSystemClock;

public class MpaySdkManagerTest extends SdkTestCase {

    public static void load(SdkTestCase t) throws Exception {
        SdkConstants.speedTestDisabled = true;
        MpaySdkManager m = t.initialize(t.activity, null);
        m.setCheckPermission(false);
        // A one-element array lets the lambda set a flag that await can poll.
        boolean[] done = {false};
        m.login(t.activity, GAME, (code, msg) -> fail(msg), () -> done[0] = true);
        t.await(() -> done[0]);
    }

    @Test
    public void launchesOfOneSceneAreTwoSecondsApart() {
        MpaySdkManager m = MpaySdkManager.getInstance();
        // The first call records the scene's time; at 1500 ms it is still refused and at 2000 ms
        // allowed again, so refused calls do not restart the two-second window, while PAY and null
        // are tracked apart from LOGIN.
        assertTrue(m.isLaunchAllowed(LOGIN));
        assertFalse(m.isLaunchAllowed(LOGIN));
        assertTrue(m.isLaunchAllowed(PAY));
        assertTrue(m.isLaunchAllowed(null));
        ShadowSystemClock.advanceBy(Duration.ofMillis(1500));
        assertFalse(m.isLaunchAllowed(LOGIN));
        ShadowSystemClock.advanceBy(Duration.ofMillis(500));
        assertTrue(m.isLaunchAllowed(LOGIN));
        assertFalse(m.isLaunchAllowed(LOGIN));
    }

    @Test
    public void languageChangeClearsConfigTimesAndResponses() throws Exception {
        load(this);
        MpaySdkManager m = MpaySdkManager.getInstance();
        SdkResponse first = new SdkResponse(), second = new SdkResponse();
        m.putResponse("k", first);
        m.putResponse("k", second);
        assertSame(second, m.getResponse("k"));
        m.isLaunchAllowed(LOGIN);
        // A null language keeps the loaded config, but JA drops config, responses and launch
        // times; re-initializing with the same JA keeps the reloaded config and EN drops it again.
        m.setLanguage(null);
        assertTrue(m.isChannelEnabled(LoginType.GUEST));
        m.setLanguage(MpayConfig.GameLanguage.JA);
        assertSame(MpayConfig.GameLanguage.JA, SdkConstants.language);
        assertFalse(m.isChannelEnabled(LoginType.GUEST));
        assertNull(m.getResponse("k"));
        assertTrue(m.isLaunchAllowed(LOGIN));
        load(this);
        initialize(activity, MpayConfig.GameLanguage.JA);
        assertTrue(m.isChannelEnabled(LoginType.GUEST));
        initialize(activity, MpayConfig.GameLanguage.EN);
        assertFalse(m.isChannelEnabled(LoginType.GUEST));
    }

    @Test
    public void customFlagIsOnlyForNonEmptyValues() {
        MpaySdkManager m = MpaySdkManager.getInstance();
        m.setCustomFlag("vip");
        assertTrue(m.isCustomFlag());
        // An empty value clears the flag yet is still stored.
        m.setCustomFlag("");
        assertFalse(m.isCustomFlag());
        assertEquals("", SdkConstants.customFlagValue);
    }
}
