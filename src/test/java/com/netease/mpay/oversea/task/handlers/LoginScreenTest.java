/*
 * Drives the channel login picker (ChannelLoginStub) and the per-channel MpayActivity screen under
 * Robolectric, checking what the game's MpayLoginCallback receives. Every callback is appended to
 * got: a User, an Integer failure code, "closed" for a finish without a user, or "logout". Tests
 * wait until got is non-empty and then compare it. open() loads config once, restarts the login
 * task with LOGIN_BIND and returns the picker; pick() clicks a channel button and returns the
 * screen it starts. loggedIn() then checks the result against the server's account and the saved
 * login. SdkConstants.AUTO_LOGIN_FLAG decides whether a stored login skips the picker.
 */
package com.netease.mpay.oversea.task.handlers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.netease.mpay.oversea.MpayLoginCallback;
import com.netease.mpay.oversea.MpaySdkManager;
import com.netease.mpay.oversea.R;
import com.netease.mpay.oversea.SdkTestCase;
import com.netease.mpay.oversea.User;
import com.netease.mpay.oversea.common.SdkConstants;
import com.netease.mpay.oversea.data.LocalCache;
import com.netease.mpay.oversea.login.LoginInfo;
import com.netease.mpay.oversea.task.AccountTask;
import com.netease.mpay.oversea.task.TaskLauncher;
import com.netease.mpay.oversea.task.TaskType;
import com.netease.mpay.oversea.task.handlers.fragment.MoreLoginFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import standin.amazon.AmazonSignIn;
import standin.dmm.DmmSignIn;
import standin.server.SdkServer;

public class LoginScreenTest extends SdkTestCase {
    /**
     * DMM and AMAZON here are string resource ids of the button labels, not login-type codes; the
     * type codes come from SdkServer instead.
     */
    private static final int DMM = R.string.netease_mpay_oversea__dmm, AMAZON = R.string.netease_mpay_oversea__amazon,
            ITEMS = R.id.netease_mpay_oversea__channel_login_items;
    private final List<Object> got = new ArrayList<>();
    private final MpayLoginCallback game = new MpayLoginCallback() {
        public void onLoginSuccess(User user) {
            got.add(user);
        }

        public void onFailure(int code, String msg) {
            got.add(code);
        }

        public void onDialogFinish(User user) {
            got.add(user == null ? "closed" : user);
        }

        public void onUserLogout() {
            got.add("logout");
        }
    };
    /**
     * Set by the config-ready callback; JUnit builds a new test instance per test, so config is
     * fetched once per test even though open() calls config() each time.
     */
    private boolean loaded;
    /**
     * Updated by open() and pick() to the latest picker and channel screen, so assertions about
     * finishing refer to the most recent ones.
     */
    private ChannelLoginStub screen;
    private MpayActivity handler;

    private void config() throws Exception {
        if (loaded) {
            return;
        }
        MpaySdkManager sdk = initialize(activity, null);
        sdk.setCheckPermission(false);
        sdk.login(activity, GAME, (code, msg) -> fail(msg), () -> loaded = true);
        await(() -> loaded);
    }

    private ChannelLoginStub open() throws Exception {
        config();
        TaskLauncher.restartLogin(activity, new TransmissionData.LoginData(GAME, TaskType.LOGIN_BIND, game));
        return screen = next(activity, ChannelLoginStub.class);
    }

    /** The channel buttons, once built in the background. */
    private ViewGroup items(ViewGroup items) {
        // The buttons are added after the screen appears, so this waits until there is at least
        // one.
        await(() -> items.getChildCount() > 0);
        return items;
    }

    private List<String> labels(ViewGroup items) {
        List<String> labels = new ArrayList<>();
        // Assumes every child is a TextView; its text is the visible label.
        for (int i = 0; i < items.getChildCount(); i++) {
            labels.add(((TextView) items.getChildAt(i)).getText().toString());
        }
        return labels;
    }

    private List<String> strings(int... ids) {
        List<String> s = new ArrayList<>();
        for (int id : ids) {
            s.add(activity.getString(id));
        }
        return s;
    }

    private void click(ViewGroup items, int label) {
        // A label that is not shown gives index -1, so getChildAt returns null and the test fails
        // on the click.
        items.getChildAt(labels(items).indexOf(activity.getString(label))).performClick();
    }

    /** Opens the login screen and picks the channel; returns the channel's screen. */
    private MpayActivity pick(int label) throws Exception {
        click(items(open().findViewById(ITEMS)), label);
        return handler = next(screen, MpayActivity.class);
    }

    private LoginInfo store() {
        return new LocalCache(activity, GAME).getUserStore().loadUser();
    }

    /** Checks the game's User and the saved login against the server's user of that channel account. */
    private User loggedIn(int type, String who, String bound) {
        // Only the first callback is used, and it must be a User; a failure code arriving first
        // fails the test with a cast error.
        await(() -> !got.isEmpty());
        User user = (User) got.get(0);
        SdkServer.Account a = server.userByChannel(type, who);
        LoginInfo saved = store();
        // All eight values are compared as one list, so a mismatch prints them together: the
        // user's account must equal the device id from the account store, and the saved type is
        // compared by its code.
        assertEquals(Arrays.asList(a.uid, a.ticket, type, new LocalCache(activity, GAME).getAccountStore().loadAccount().deviceId, bound,
                a.uid, a.token, type), Arrays.asList(user.uid, user.ticket, user.loginType, user.account, user.boundTypes,
                saved.uid, saved.token, saved.type.getCode()));
        assertTrue(handler.isFinishing());
        return user;
    }

    @Test
    public void pickerShowsChannelsAndCloseCancels() throws Exception {
        ViewGroup items = items(open().findViewById(ITEMS));
        // The default picker shows the guest, DMM and AMAZON buttons in that order.
        assertEquals(strings(R.string.netease_mpay_oversea__guest, DMM, AMAZON), labels(items));
        screen.findViewById(R.id.netease_mpay_oversea__close).performClick();
        assertEquals(Arrays.asList("closed"), got);
        assertTrue(screen.isFinishing());
    }

    @Test
    @Config(qualifiers = "w900dp-h400dp-land")
    public void wideCustomFlagPickerHidesLoading() throws Exception {
        // With a custom flag on a wide landscape screen, the third button becomes "more" in place
        // of AMAZON, and the loading view is gone.
        MpaySdkManager.getInstance().setCustomFlag("partner-x9");
        ViewGroup items = items(open().findViewById(ITEMS));
        assertEquals(strings(R.string.netease_mpay_oversea__guest, DMM, R.string.netease_mpay_oversea__login_channel_more), labels(items));
        assertEquals(View.GONE, screen.findViewById(R.id.netease_mpay_oversea__loading).getVisibility());
    }

    @Test
    public void moreOpensDialogWithAllChannelsAndBackCancels() throws Exception {
        // Adding the GOOGLE channel means the "more" dialog lists four channels, while the picker
        // behind it is hidden.
        server.setChannel(SdkServer.GOOGLE, "Google", true, "games");
        click(items(open().findViewById(ITEMS)), R.string.netease_mpay_oversea__login_channel_more);
        shadowOf(Looper.getMainLooper()).idle();
        MoreLoginFragment more = (MoreLoginFragment) screen.getSupportFragmentManager().findFragmentByTag("MoreLoginFragment");
        Fragment picker = screen.getSupportFragmentManager().findFragmentById(R.id.netease_mpay_oversea__channel_login_content);
        assertTrue(more.getDialog().isShowing() && picker.isHidden());
        assertEquals(strings(R.string.netease_mpay_oversea__guest, DMM, AMAZON, R.string.netease_mpay_oversea__google),
                labels(items((ViewGroup) more.getDialog().findViewById(R.id.netease_mpay_oversea__channel_login_more_items))));
        // Cancelling the dialog brings the picker back without any callback; only the back press
        // reports "closed".
        more.getDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(picker.isHidden());
        assertTrue(got.isEmpty());
        screen.onBackPressed();
        assertEquals(Arrays.asList("closed"), got);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void storedLoginLogsInAutomaticallyUnlessFlagClearedAndRefusedOneRelaunches() throws Exception {
        DmmSignIn.service.signInAs("dave");
        pick(DMM);
        String uid = loggedIn(SdkServer.DMM, "dave", "6").uid;
        got.clear();
        // After a stored DMM login, the second open builds no button list: the game receives the
        // same uid, and a background refresh brings the stored token up to the server's.
        assertNull(open().findViewById(ITEMS));
        await(() -> !got.isEmpty());
        assertEquals(uid, ((User) got.get(0)).uid);
        assertTrue(screen.isFinishing());
        await(() -> server.hits("/api/login/refresh") > 0 && server.user(uid).token.equals(store().token));
        got.clear();
        // With the flag cleared, the picker shows all three buttons and reports nothing.
        SdkConstants.AUTO_LOGIN_FLAG.set(false);
        assertEquals(3, items(open().findViewById(ITEMS)).getChildCount());
        assertTrue(got.isEmpty() && !screen.isFinishing());
        SdkConstants.AUTO_LOGIN_FLAG.set(true);
        // With the flag set but the server refusing the stored login with 1301, the screen starts
        // a fresh picker and finishes; the game receives nothing and the saved login is gone.
        server.failNext("/api/login/account", 1301, "ended");
        ChannelLoginStub refused = open();
        await(() -> shadowOf(refused).peekNextStartedActivity() != null);
        assertEquals(3, items(next(refused, ChannelLoginStub.class).findViewById(ITEMS)).getChildCount());
        assertTrue(got.isEmpty() && refused.isFinishing() && store() == null);
    }

    @Test
    public void dmmAndAmazonLoginThroughPicker() throws Exception {
        DmmSignIn.service.signInAs("erin");
        pick(DMM);
        String uid = loggedIn(SdkServer.DMM, "erin", "6").uid;
        assertTrue(screen.isFinishing());
        got.clear();
        // Clearing the flag makes the second open show the picker instead of reusing the DMM
        // login; the same name "erin" on Amazon then yields a different uid.
        SdkConstants.AUTO_LOGIN_FLAG.set(false);
        AmazonSignIn.service.signInAs("erin");
        pick(AMAZON);
        assertFalse(uid.equals(loggedIn(SdkServer.AMAZON, "erin", "8").uid));
        assertEquals(2, server.hits("/api/login/channel"));
    }

    @Test
    public void signInCancelClosesWithEmptyResult() throws Exception {
        // With no account signed in to either service, picking each channel ends with "closed" and
        // finishes both screens, leaving no saved login.
        for (int label : new int[]{DMM, AMAZON}) {
            got.clear();
            pick(label);
            await(() -> !got.isEmpty());
            assertEquals(Arrays.asList("closed"), got);
            assertTrue(handler.isFinishing() && screen.isFinishing());
        }
        assertNull(store());
    }

    @Test
    public void signInFailureShowsErrorAndItsDismissSignsInAgainButCancelCloses() throws Exception {
        SdkConstants.AUTO_LOGIN_FLAG.set(false);
        for (int label : new int[]{DMM, AMAZON}) {
            got.clear();
            DmmSignIn.service.failWith("down");
            AmazonSignIn.service.failWith("down");
            pick(label);
            // Idling the main looper lets the channel screen post its error dialog; the message
            // starts with the channel's connect-error text followed by the failure text "down".
            shadowOf(Looper.getMainLooper()).idle();
            Dialog error = ShadowDialog.getLatestDialog();
            assertTrue(error.isShowing() && got.isEmpty());
            assertTrue(shadowOf((AlertDialog) error).getMessage().toString().startsWith(activity.getString(label == DMM
                    ? R.string.netease_mpay_oversea__login_dmm_connect_err : R.string.netease_mpay_oversea__login_amazon_connect_err) + "down"));
            // The services are switched to a working account before the dialog is dismissed,
            // because dismissing triggers a new sign-in.
            DmmSignIn.service.signInAs("finn");
            AmazonSignIn.service.signInAs("finn");
            error.dismiss();
            loggedIn(label == DMM ? SdkServer.DMM : SdkServer.AMAZON, "finn", label == DMM ? "6" : "8");
        }
        // One token-login request per channel: only the successful retries reach the server.
        assertEquals(2, server.hits("/api/login/token"));
        got.clear();
        DmmSignIn.service.failWith("down");
        pick(DMM);
        Dialog error = ShadowDialog.getLatestDialog();
        // Cancelling, unlike dismissing, closes with "closed" and shows no further dialog.
        error.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("closed"), got);
        assertTrue(handler.isFinishing() && error == ShadowDialog.getLatestDialog());
    }

    /** Confirms the next API auth dialog after the given one. */
    private AlertDialog confirmed(AlertDialog previous) {
        // Waits for a non-progress AlertDialog other than the previous one, clicks its positive
        // button, and idles the looper so the click's work runs before returning.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != previous
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return confirm;
    }

    @Test
    public void loginRefusesUnsupportedTypeAndStoredGuestBindsAfterApiAuthAndRetry() throws Exception {
        config();
        // GOOGLE is requested before any user is saved; the AccountTask then saves a user whose
        // uid the test keeps as guest.
        AccountHandler.login(activity, GAME, SdkServer.GOOGLE, game);
        new AccountTask(activity, GAME, null, TaskType.LOGIN, false, null).execute();
        await(() -> store() != null);
        String guest = store().uid;
        server.user(guest).authAllowed = false;
        // With auth denied, DMM also ends in 1002 and no channel screen starts.
        AccountHandler.login(activity, GAME, SdkServer.DMM, game);
        await(() -> got.size() == 2);
        assertEquals(Arrays.asList(1002, 1002), got);
        assertNull(shadowOf(activity).getNextStartedActivity());
        got.clear();
        server.user(guest).authAllowed = true;
        // Once auth is allowed and confirmed, GOOGLE still ends in 1002.
        AccountHandler.login(activity, GAME, SdkServer.GOOGLE, game);
        AlertDialog confirm = confirmed(null);
        assertEquals(Arrays.asList(1002), got);
        got.clear();
        DmmSignIn.service.failWith("down");
        // DMM, after confirmation, starts the channel screen; its sign-in error is dismissed after
        // gail signs in, and the retry binds to the existing guest uid with boundTypes "1,6".
        AccountHandler.login(activity, GAME, SdkServer.DMM, game);
        confirmed(confirm);
        handler = next(activity, MpayActivity.class);
        DmmSignIn.service.signInAs("gail");
        ShadowDialog.getLatestDialog().dismiss();
        assertEquals(guest, loggedIn(SdkServer.DMM, "gail", "1,6").uid);
    }
}
