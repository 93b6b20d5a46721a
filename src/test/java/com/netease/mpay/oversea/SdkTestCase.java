/*
 * Base for the SDK tests: startServer runs before each test and stopServer after, and subclasses
 * use initialize, await and next to drive the SDK through Robolectric's main looper and its record
 * of started activities.
 */
package com.netease.mpay.oversea;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;

import com.netease.mpay.oversea.common.SdkConstants;
import com.netease.mpay.oversea.task.net.NetConsts;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.amazon.AmazonSignIn;
import standin.dmm.DmmSignIn;
import standin.server.SdkServer;

/**
 * Starts the server stand-in for each test, points the SDK at it and resets the SDK's
 * process-wide state; the game's activity is a plain support FragmentActivity.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestCase {
    /**
     * The game id every test passes to the SDK, also part of the server's echo paths.
     */
    protected static final String GAME = "game1";
    protected SdkServer server;
    protected FragmentActivity activity;

    @Before
    public void startServer() throws Exception {
        server = new SdkServer().start();
        SdkConstants.defaultHost = server.url();
        SdkConstants.bestHost = server.url();
        // SdkConstants fields are static and outlive a test, so each one the tests change is put
        // back here, with the auto-login flag set to true.
        SdkConstants.language = null;
        SdkConstants.sdkKey = null;
        SdkConstants.customFlagValue = null;
        SdkConstants.permissionSkipped = false;
        SdkConstants.speedTestDisabled = false;
        SdkConstants.AUTO_LOGIN_FLAG.set(true);
        // Clearing the private static instance field keeps config and launch times of the previous
        // test from reaching this one through the old manager.
        Field instance = MpaySdkManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // The sign-in services are static and shared across tests, so both are cancelled.
        DmmSignIn.service.cancel();
        AmazonSignIn.service.cancel();
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Initializes the SDK as a game does, then points its clock check at the server stand-in. */
    protected MpaySdkManager initialize(Activity from, MpayConfig.GameLanguage language) {
        MpaySdkManager sdk = MpaySdkManager.getInstance();
        sdk.initialize(from, GAME, language);
        // Set after sdk.initialize so the clock-check URL left in place points at the test server.
        NetConsts.GET_NETWORK_TIME_URL = server.url() + "/version";
        return sdk;
    }

    /** Runs the main looper's work until done holds; background tasks post their results there. */
    protected void await(BooleanSupplier done) {
        // Fails the test after ten seconds.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                // The short sleep lets background threads progress between idles.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Builds the activity that from last started, as the system would. */
    protected <T extends Activity> T next(Activity from, Class<T> type) {
        // Takes the recorded intent off, so a second call sees the next start or null.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no activity started", intent);
        return Robolectric.buildActivity(type, intent).setup().get();
    }
}
