/*
 * Runs the game side of the account SDK under Robolectric in landscape. It starts an SdkServer,
 * points the SDK's default host at it, builds a game activity and initializes the SDK. It then
 * walks through a login with a permission prompt, a login whose stored session the server refuses,
 * a bind, an unbind, an event report and an auto login. Every SDK callback goes through answer,
 * which counts it; expect waits for that count to reach the next target. open builds whatever
 * screen the SDK last started and tap clicks a labelled view, so the test plays both the game and
 * the person.
 */
package com.netease.mpay.oversea.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.netease.mpay.oversea.MpayBindCallback;
import com.netease.mpay.oversea.MpayConfig;
import com.netease.mpay.oversea.MpayLoginCallback;
import com.netease.mpay.oversea.MpaySdkManager;
import com.netease.mpay.oversea.UnBindCallback;
import com.netease.mpay.oversea.User;
import com.netease.mpay.oversea.common.SdkConstants;
import com.netease.mpay.oversea.data.LocalCache;
import com.netease.mpay.oversea.login.LoginInfo;
import com.netease.mpay.oversea.login.LoginType;
import com.netease.mpay.oversea.task.ReportTask;
import com.netease.mpay.oversea.task.SessionException;
import com.netease.mpay.oversea.task.TaskLauncher;
import com.netease.mpay.oversea.task.TaskType;
import com.netease.mpay.oversea.task.handlers.AccountHandler;
import com.netease.mpay.oversea.task.handlers.TransmissionData;
import com.netease.mpay.oversea.task.net.NetConsts;

import java.util.HashMap;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import standin.amazon.AmazonSignIn;
import standin.dmm.DmmSignIn;
import standin.server.SdkServer;

/**
 * The game's part: a landscape game activity starts the SDK, opens its login screen and uses its
 * account jobs, printing every callback. The example also plays the person, opening each screen
 * the SDK starts and tapping in it. Run with
 * mvn -B -q test -Dtest=SdkExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class SdkExample {
    /**
     * Game id passed to every SDK call; it also names the LocalCache file the report step reads.
     */
    private static final String GAME = "demo-game";
    private FragmentActivity game;
    /**
     * answers counts callbacks received and expected counts callbacks waited for; expect raises
     * expected by one and waits until answers reaches it.
     */
    private int answers, expected;

    /**
     * One login callback shared by both logins and the final auto login, so all of them report
     * through answer.
     */
    private final MpayLoginCallback callback = new MpayLoginCallback() {
        public void onLoginSuccess(User user) { answer("onLoginSuccess " + show(user)); }
        public void onFailure(int code, String msg) { answer("onFailure " + code + " " + msg); }
        public void onDialogFinish(User user) { answer("onDialogFinish " + show(user)); }
        public void onUserLogout() { answer("onUserLogout"); }
    };

    @Test
    public void run() throws Exception {
        SdkServer server = new SdkServer().start();
        // Assigned before initialize runs; bestHost was copied from the old defaultHost when
        // SdkConstants loaded, so the print below shows what initialize left in it.
        SdkConstants.defaultHost = server.url();
        game = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        MpaySdkManager.getInstance().initialize(game, GAME, MpayConfig.GameLanguage.EN);
        NetConsts.GET_NETWORK_TIME_URL = server.url() + "/version"; // initialize sets the clock check's address; the stand-in answers it
        System.out.println("initialized, host " + SdkConstants.bestHost);

        login();
        Activity ask = open(game);
        // Reads the permission request the first screen made; granting it on the application and
        // then calling onRequestPermissionsResult mirrors what the system does after the person
        // allows it.
        ShadowActivity.PermissionsRequest request = shadowOf(ask).getLastRequestedPermission();
        shadowOf(ask).getNextStartedActivity(); // the system's permission dialog
        System.out.println("  it asks for " + request.requestedPermissions[0] + "; the person allows it");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        ask.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        // After the grant, the next screen is started from the game activity. signInAs is called
        // before the tap, so the account is set when the tap starts the sign-in.
        Activity picker = open(game);
        DmmSignIn.service.signInAs("dmm-alice");
        tap(picker, "DMM");
        open(picker);
        // Waits for the one callback this login flow ends in.
        expect();

        System.out.println("the server ends that session: it will refuse the stored login's next check");
        // Makes the server refuse the next request to the account login path with the USER_LOGOUT
        // code, so the stored login's check fails this time.
        server.failNext("/api/login/account", SessionException.USER_LOGOUT, "session ended");
        login();
        Activity screen = open(game);
        System.out.println("  its auto login is refused: the SDK forgets the login and opens the screen again");
        // The second screen is started from the first screen, not from the game activity, so open
        // is given that screen.
        picker = open(screen);
        tap(picker, "More");
        AmazonSignIn.service.signInAs("amazon-alice");
        tap(picker, "Amazon");
        open(picker);
        expect();

        System.out.println("game binds DMM (the person signs in as dmm-bob)");
        DmmSignIn.service.signInAs("dmm-bob");
        // Binding starts a screen from the game activity, which open builds before expect waits
        // for the bind callback.
        AccountHandler.bindChannel(game, GAME, LoginType.DMM.getCode(), new MpayBindCallback() {
            public void onBindSuccess(User user) { answer("onBindSuccess " + show(user)); }
            public void onFailure(int code, String msg) { answer("onFailure " + code + " " + msg); }
            public void onUserLogout() { answer("onUserLogout"); }
        });
        open(game);
        expect();

        System.out.println("game unbinds Amazon");
        AccountHandler.unbindChannel(game, GAME, LoginType.AMAZON.getCode(), new UnBindCallback() {
            public void onSuccess(User user) { answer("onSuccess " + show(user)); }
            public void onFailure(int code, String msg) { answer("onFailure " + code + " " + msg); }
            public void onLogout() { answer("onLogout"); }
        });
        // Unbinding opens no screen here, so only the callback is awaited.
        expect();

        System.out.println("game reports an event");
        // Reads the login stored in this game's cache, the same store ApiAuthHelper reads, to give
        // ReportTask its uid.
        LoginInfo login = new LocalCache(game, GAME).getUserStore().loadUser();
        HashMap<String, String> event = new HashMap<>();
        event.put("event", "level_up");
        System.out.println("  submit: queued " + new ReportTask(game, GAME, login, login.uid, event).submit());
        // submit's result is printed as queued; the test then polls until the server has received
        // at least one event.
        await(() -> !server.events().isEmpty());
        System.out.println("  the server holds " + server.events());

        System.out.println("game logs the stored user in again");
        // autoLogin reuses the shared callback, so its result is counted by answer like the
        // earlier logins.
        AccountHandler.autoLogin(game, GAME, callback);
        expect();
    }

    /** What the game runs to log in: the SDK loads its config, then onDone opens the login screen. */
    private void login() throws Exception {
        System.out.println("game logs in");
        // onError also goes through answer, so an error satisfies the next expect just as a
        // success would.
        MpaySdkManager.getInstance().login(game, GAME, new MpaySdkManager.AppCallback() {
            public void onError(int code, String msg) { answer("onError " + code + " " + msg); }
        }, () -> TaskLauncher.restartLogin(game, new TransmissionData.LoginData(GAME, TaskType.LOGIN_BIND, callback)));
    }

    private void answer(String line) {
        answers++;
        System.out.println("  " + line);
    }

    private static String show(User u) {
        // A callback that passes no user prints "(no user)" instead of failing.
        return u == null ? "(no user)" : "uid=" + u.uid + " type=" + u.loginType + " bound=" + u.boundTypes + " account=" + u.account;
    }

    /** The person opens the screen from started, as the system would. */
    private Activity open(Activity from) throws Exception {
        // Waits until something has been started from that activity, then pops its intent, so each
        // intent is opened exactly once.
        await(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        // The class named by the intent's component is loaded by reflection and built with the
        // same intent, so the screen sees its extras.
        Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        System.out.println("  screen " + screen.getSimpleName() + " opens");
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Waits for the SDK's next callback. */
    private void expect() throws Exception {
        // Targets are cumulative: the third expect waits for three callbacks in all, so a surplus
        // callback from one step satisfies the next one.
        int count = ++expected;
        await(() -> answers >= count);
    }

    /** The person taps the button labelled label, in the dialog showing or else in the screen. */
    private void tap(Activity screen, String label) {
        // Runs pending main-thread work first, so a dialog the screen posted is showing before the
        // search.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A showing dialog takes precedence over the screen; a latest dialog that is no longer
        // showing falls back to the screen's window.
        Window window = dialog != null && dialog.isShowing() ? dialog.getWindow() : screen.getWindow();
        View button = find(window.getDecorView(), label);
        System.out.println("  the person taps " + label);
        button.performClick();
    }

    private static View find(View view, String label) {
        // Only the text before the first newline is compared, so a view reading "More\nsubtitle"
        // matches the label "More".
        if (view instanceof TextView && ((TextView) view).getText().toString().split("\n")[0].equals(label)) {
            return view;
        }
        // The loop runs only for ViewGroups and searches depth-first, so the first match in child
        // order wins; null means no view in the tree matched.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), label);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Polls every 5 ms for up to 20 seconds; each pass idles the main looper so callbacks
        // posted to it can run and change the condition.
        for (long end = System.currentTimeMillis() + 20000; !done.getAsBoolean(); Thread.sleep(5)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the SDK did not answer");
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
