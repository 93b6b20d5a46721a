/*
 * Drives MpaySdkManager's initialize and login as a game does: host selection at start, the asset
 * check, the storage permission step, the clock check, config loading and the error callbacks. The
 * callback and onDone append to one list, so each test asserts the order of results as well as
 * their codes and messages. Helpers plant a cached host, make a URL nothing listens on, or wait
 * for the latest alert dialog.
 */
package com.netease.mpay.oversea;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;

import com.netease.mpay.oversea.common.SdkConstants;
import com.netease.mpay.oversea.data.LocalCache;
import com.netease.mpay.oversea.login.CacheEntry;
import com.netease.mpay.oversea.task.handlers.MpayActivity;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.server.SdkServer;

public class SdkStartTest extends SdkTestCase {
    /**
     * Holds "code message" for each callback and "done" for each onDone, in arrival order.
     */
    private final ArrayList<String> errors = new ArrayList<>();
    private final MpaySdkManager.AppCallback cb = (code, msg) -> errors.add(code + " " + msg);
    private final Runnable onDone = () -> errors.add("done");

    /**
     * Returns the system's assets instead of the app's, so the SDK's own asset is missing when
     * initialized with this activity.
     */
    public static class NoAssets extends FragmentActivity {
        @Override
        public AssetManager getAssets() {
            return Resources.getSystem().getAssets();
        }
    }

    /**
     * Writes a network cache entry as a finished speed test would, for the next initialize to pick
     * up.
     */
    private void cacheHost(String host) {
        CacheEntry entry = new CacheEntry();
        entry.host = host;
        new LocalCache(activity, GAME).getNetworkCache().write(entry);
    }

    /**
     * Starts a server only to stop it, leaving a URL on which nothing listens.
     */
    private static String deadUrl() throws Exception {
        SdkServer dead = new SdkServer().start();
        String url = dead.url();
        dead.stop();
        return url;
    }

    /**
     * Waits until some dialog has been shown, then returns the most recent one.
     */
    private AlertDialog dialog() {
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void initializeTakesCachedHostElseDefaultAndChecksAsset() {
        // With no cached host, initialize replaces an old bestHost with defaultHost; a cached host
        // wins, and an empty one counts as none.
        SdkConstants.bestHost = "http://old";
        initialize(activity, null);
        assertEquals(server.url(), SdkConstants.bestHost);
        cacheHost("http://cached");
        initialize(activity, null);
        assertEquals("http://cached", SdkConstants.bestHost);
        cacheHost("");
        initialize(activity, null);
        assertEquals(server.url(), SdkConstants.bestHost);

        SdkConstants.bestHost = "http://old";
        FragmentActivity bare = Robolectric.buildActivity(NoAssets.class).setup().get();
        // The asset check throws only after bestHost has been reset to the default, as the last
        // assertion shows.
        RuntimeException e = assertThrows(RuntimeException.class,
                () -> MpaySdkManager.getInstance().initialize(bare, GAME, null));
        assertEquals("Project Assests Error", e.getMessage());
        assertEquals(server.url(), SdkConstants.bestHost);
    }

    @Test
    public void loginAsksStoragePermissionOnlyOnce() throws Exception {
        MpaySdkManager sdk = initialize(activity, null);
        // With the permission check on, login first starts MpayActivity, which requests storage
        // permission; the dialog's intent is taken off so the later null check sees only new
        // starts.
        sdk.login(activity, GAME, cb, onDone);
        MpayActivity ask = next(activity, MpayActivity.class);
        shadowOf(activity).getNextStartedActivity(); // the system's permission dialog
        ShadowActivity.PermissionsRequest request = shadowOf(ask).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
        // Nothing is reported while the request is still open.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(errors.isEmpty());

        // Denying finishes MpayActivity and still ends in onDone rather than an error; the second
        // login asks no more and runs onDone at once without starting anything.
        ask.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(ask.isFinishing());
        await(() -> errors.size() == 1);
        sdk.login(activity, GAME, cb, onDone);
        assertEquals(Arrays.asList("done", "done"), errors);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void wrongClockShowsErrorThenStillLoadsConfig() throws Exception {
        MpaySdkManager sdk = initialize(activity, null);
        // An hour of server clock offset fails the clock check, which shows the time-error dialog
        // before any config request; the config is fetched only after dismissal, and the flow ends
        // in onDone.
        server.setClockOffset(3600000);
        sdk.setCheckPermission(false);
        sdk.login(activity, GAME, cb, onDone);
        AlertDialog dialog = dialog();
        assertEquals(activity.getString(R.string.netease_mpay_oversea__login_validate_time_error),
                shadowOf(dialog).getMessage());
        assertEquals(0, server.hits("/api/config"));
        dialog.dismiss();
        await(() -> errors.size() == 1);
        assertEquals(Arrays.asList("done"), errors);
        assertEquals(1, server.hits("/api/config"));
    }

    @Test
    public void loadedConfigRunsOnDoneAndSpeedTestCachesBestHost() throws Exception {
        SdkServer fast = new SdkServer().start();
        try {
            // With speed tests enabled, the config's dead and live hosts are tested in the
            // background and the live one is made bestHost and cached.
            server.setHosts(deadUrl(), fast.url());
            MpaySdkManager sdk = initialize(activity, null);
            sdk.setCheckPermission(false);
            sdk.login(activity, GAME, cb, onDone);
            await(() -> errors.size() == 1);
            // The clock check hits /version once, as pointed there by SdkTestCase.initialize, and
            // shows no dialog when clocks agree.
            assertEquals(1, server.hits("/version"));
            assertNull(ShadowAlertDialog.getLatestAlertDialog());
            await(() -> fast.url().equals(SdkConstants.bestHost));
            assertEquals(fast.url(), new LocalCache(activity, GAME).getNetworkCache().read().host);

            // Once the config is loaded, login runs onDone at once without refetching, and a null
            // onDone gets code -1.
            sdk.login(activity, GAME, cb, onDone);
            sdk.login(activity, GAME, cb, null);
            assertEquals(Arrays.asList("done", "done", "-1 Doing Nothing!!!"), errors);
            assertEquals(1, server.hits("/api/config"));
        } finally {
            fast.stop();
        }
    }

    @Test
    public void failedConfigShowsErrorThen1001AndRestoresDefaultHost() throws Exception {
        // initialize takes the dead cached host, so the config request fails and a dialog shows;
        // the 1001 callback with the dialog's message comes only after dismissal, and bestHost is
        // back to the default so the next login loads.
        cacheHost(deadUrl());
        MpaySdkManager sdk = initialize(activity, null);
        sdk.setCheckPermission(false);
        sdk.login(activity, GAME, cb, onDone);
        AlertDialog dialog = dialog();
        assertTrue(errors.isEmpty());
        dialog.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("1001 " + shadowOf(dialog).getMessage()), errors);
        assertEquals(server.url(), SdkConstants.bestHost);

        sdk.login(activity, GAME, cb, onDone);
        await(() -> errors.size() == 2);
        assertEquals("done", errors.get(1));
    }

    @Test
    public void loginWithoutLiveActivityGivesMinusOne() throws Exception {
        MpaySdkManager sdk = initialize(activity, null);
        // A null or finishing activity is refused with code -1 before anything starts; a null
        // callback makes login throw.
        sdk.login(null, GAME, cb, onDone);
        activity.finish();
        sdk.login(activity, GAME, cb, onDone);
        String error = "-1 Activity is null or Activity is finishing";
        assertEquals(Arrays.asList(error, error), errors);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertThrows(Exception.class, () -> sdk.login(activity, GAME, null, onDone));
    }
}
