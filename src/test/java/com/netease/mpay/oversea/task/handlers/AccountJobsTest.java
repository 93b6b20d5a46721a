/*
 * Tests AccountHandler's bind, unbind, auto-login, API-auth and login-info refresh calls, and
 * ReportTask's event upload, against the server object inherited from SdkTestCase. Before each
 * test, loadConfig clears the SDK caches and fetches config. Most tests then log in through the
 * DMM channel as "alice" before acting. Calls go through call(): it hands a fresh Rec recorder to
 * the handler, builds any MpayActivity the call launched, and waits until a callback fills Rec.r.
 * Each result is then checked against both the server's account record and the LoginInfo saved in
 * LocalCache.
 */
package com.netease.mpay.oversea.task.handlers;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;

import com.netease.mpay.oversea.*;
import com.netease.mpay.oversea.data.LocalCache;
import com.netease.mpay.oversea.login.LoginInfo;
import com.netease.mpay.oversea.login.LoginType;
import com.netease.mpay.oversea.task.ReportTask;

import java.util.Arrays;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.function.Consumer;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import standin.amazon.AmazonSignIn;
import standin.dmm.DmmSignIn;

public class AccountJobsTest extends SdkTestCase {
    /**
     * Numeric login-type codes passed to AccountHandler; they are also the keys of the server's
     * bound map, and the "6,8" boundTypes string in bindChannel is built from them.
     */
    private static final int DMM = 6, AMAZON = 8;

    /**
     * Records whichever callback fired: r holds a User, an Integer failure code, a Boolean auth
     * result, or the markers "finish" and "logout", and msg keeps only the failure message. All
     * success methods write the same field, so tests tell outcomes apart by the type of r. Use one
     * instance per call, because a reused one would still show the old r.
     */
    static class Rec implements MpayLoginCallback, MpayBindCallback, UnBindCallback, CheckApiAuthCallback, SyncApiAuthCallback {
        Object r;
        String msg;

        public void onLoginSuccess(User u) { r = u; }
        public void onBindSuccess(User u) { r = u; }
        public void onSuccess(User u) { r = u; }
        /**
         * A null user is turned into "finish" so that r becomes non-null and res() stops waiting.
         */
        public void onDialogFinish(User u) { r = u == null ? "finish" : u; }
        public void onFailure(int c, String m) { r = c; msg = m; }
        public void onUserLogout() { r = "logout"; }
        public void onLogout() { r = "logout"; }
        public void onResult(boolean a) { r = a; }
    }

    @Before
    public void loadConfig() throws Exception {
        MpaySdkManager m = MpaySdkManager.getInstance();
        m.clearCaches();
        initialize(activity, null);
        m.setCheckPermission(false);
        boolean[] done = {false};
        m.login(activity, GAME, (c, s) -> fail(s), () -> done[0] = true);
        await(() -> done[0]);
    }

    /** Awaits the result, first building the SDK screen the call started, if any. */
    private Object res(Rec r) {
        // Only drives the SDK screen when nothing has answered yet and the host started an
        // activity; calls that answer synchronously, such as unbinding type 1, skip this step.
        if (r.r == null && shadowOf(activity).peekNextStartedActivity() != null) {
            next(activity, MpayActivity.class);
        }
        await(() -> r.r != null);
        return r.r;
    }

    private Object call(Consumer<Rec> op) {
        Rec r = new Rec();
        op.accept(r);
        return res(r);
    }

    private Object bind(int type) {
        return call(r -> AccountHandler.bindChannel(activity, GAME, type, r));
    }

    private Object auto() {
        return call(r -> AccountHandler.autoLogin(activity, GAME, r));
    }

    private User login(int type) {
        return (User) call(r -> AccountHandler.login(activity, GAME, type, r));
    }

    /**
     * Leaves a saved user whose type is DMM and whose bound channels are only DMM, until a bind
     * adds more.
     */
    private User alice() {
        DmmSignIn.service.signInAs("alice");
        return login(DMM);
    }

    private LocalCache.UserStore store() {
        return new LocalCache(activity, GAME).getUserStore();
    }

    /**
     * Saves the user back without a token; autoLogin shows that the next auto-login still succeeds
     * and stores the server's token again.
     */
    private void dropToken() {
        LoginInfo info = store().loadUser();
        info.token = null;
        store().saveUser(info);
    }

    private AlertDialog dialog() {
        await(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            // ProgressDialog subclasses AlertDialog, so it is excluded; otherwise a spinner shown
            // during a request would match first.
            return d instanceof AlertDialog && !(d instanceof ProgressDialog) && d.isShowing();
        });
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void bindChannel() {
        // No channel login has happened yet, so binding ends with code 1006.
        assertEquals(1006, bind(AMAZON));
        AmazonSignIn.service.signInAs("carol");
        // Creates a second server user that owns the "carol" Amazon identity, which the refused
        // bind below runs into.
        String carol = login(AMAZON).uid;
        User a = alice();
        // Types 1 and 0 both give 1007, and GOOGLE gives 1003, before the Amazon sign-in is even
        // reached.
        assertEquals(1007, bind(1));
        assertEquals(1007, bind(0));
        assertEquals(1003, bind(LoginType.GOOGLE.getCode()));
        // Amazon is still signed in as carol, whose identity already belongs to the other user, so
        // binding it to alice gives 1005.
        assertEquals(1005, bind(AMAZON));
        AmazonSignIn.service.cancel();
        assertEquals(1004, bind(AMAZON));
        AmazonSignIn.service.signInAs("bob");
        User u = (User) bind(AMAZON);
        // A successful bind keeps alice's uid and lists the server's bound channels in insertion
        // order, DMM then AMAZON; carol's record is left untouched.
        assertEquals(a.uid, u.uid);
        assertEquals("6,8", u.boundTypes);
        assertEquals(Arrays.asList(DMM, AMAZON), new ArrayList<>(server.user(a.uid).bound.keySet()));
        assertEquals(Arrays.asList(LoginType.DMM, LoginType.AMAZON), store().loadUser().boundTypes);
        assertEquals("carol", server.user(carol).bound.get(AMAZON));
    }

    @Test
    public void unbindChannel() {
        // With no login yet, unbinding gives 3003.
        assertEquals(3003, call(r -> AccountHandler.unbindChannel(activity, GAME, DMM, r)));
        User a = alice();
        AmazonSignIn.service.signInAs("bob");
        bind(AMAZON);
        Rec r = new Rec();
        // Type 1 is refused synchronously with 3004 and the not-supported message, so r is read
        // directly without waiting.
        AccountHandler.unbindChannel(activity, GAME, 1, r);
        assertEquals(3004, r.r);
        assertEquals(activity.getString(R.string.netease_mpay_oversea__unbind_not_support), r.msg);
        // Binding switched the stored login type to the newly bound channel.
        assertSame(LoginType.AMAZON, store().loadUser().type);
        server.failNext("/api/unbind", 1001, "net");
        assertEquals(3005, call(q -> AccountHandler.unbindChannel(activity, GAME, AMAZON, q)));
        // After a successful unbind, the returned User still says "6,8", while the store and
        // server already hold only DMM and the stored type falls back to DMM.
        User u = (User) call(q -> AccountHandler.unbindChannel(activity, GAME, AMAZON, q));
        assertEquals(a.uid, u.uid);
        assertEquals("6,8", u.boundTypes);
        assertEquals(Arrays.asList(LoginType.DMM), store().loadUser().boundTypes);
        assertSame(LoginType.DMM, store().loadUser().type);
        assertEquals(Arrays.asList(DMM), new ArrayList<>(server.user(a.uid).bound.keySet()));
        // Unbinding the last remaining channel asks for confirmation first; even after the
        // positive button is clicked, it ends in 3001 and DMM stays bound on the server.
        AccountHandler.unbindChannel(activity, GAME, DMM, r = new Rec());
        AlertDialog d = dialog();
        assertNull(r.r);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(3001, res(r));
        assertEquals(Arrays.asList(DMM), new ArrayList<>(server.user(a.uid).bound.keySet()));
    }

    @Test
    public void autoLogin() throws Exception {
        assertFalse(AccountHandler.isAutoLoginEnabled(activity, GAME));
        assertEquals(1006, auto());
        User a = alice();
        assertTrue(AccountHandler.isAutoLoginEnabled(activity, GAME));
        // Auto-login with a stored user makes exactly one account-login request and returns a
        // fresh ticket; a background refresh then brings the stored token and ticket in line with
        // the server.
        int n = server.hits("/api/login/account");
        User u = (User) auto();
        assertEquals(a.uid, u.uid);
        assertNotEquals(a.ticket, u.ticket);
        assertEquals(n + 1, server.hits("/api/login/account"));
        await(() -> server.hits("/api/login/refresh") == 1);
        await(() -> server.user(a.uid).token.equals(store().loadUser().token));
        assertEquals(server.user(a.uid).ticket, store().loadUser().ticket);
        dropToken();
        assertEquals(a.uid, ((User) auto()).uid);
        assertEquals(server.user(a.uid).token, store().loadUser().token);
        // A 1301 refusal ends in onUserLogout and removes the saved user.
        server.failNext("/api/login/account", 1301, "ended");
        assertEquals("logout", auto());
        assertNull(store().loadUser());
        loadConfig();
        alice();
        // After the DMM channel is reconfigured with false and the token dropped, auto-login shows
        // a dialog; dismissing it gives 1006 with the login-expired message and disables
        // auto-login.
        server.setChannel(DMM, "DMM", false, "");
        loadConfig();
        dropToken();
        Rec r = new Rec();
        AccountHandler.autoLogin(activity, GAME, r);
        dialog().dismiss();
        assertEquals(1006, res(r));
        assertEquals(activity.getString(R.string.netease_mpay_oversea__login_expired), r.msg);
        assertFalse(AccountHandler.isAutoLoginEnabled(activity, GAME));
    }

    @Test
    public void apiAuth() {
        // With no saved user, both calls return false.
        assertFalse(AccountHandler.checkApiAuth(activity, GAME, 1, new Rec()));
        assertFalse(AccountHandler.syncApiAuth(activity, GAME, 1, new Rec()));
        User a = alice();
        Rec r = new Rec();
        assertTrue(AccountHandler.checkApiAuth(activity, GAME, 1, r));
        assertEquals(true, res(r));
        server.user(a.uid).authAllowed = false;
        assertTrue(AccountHandler.syncApiAuth(activity, GAME, 1, r = new Rec()));
        assertEquals(false, res(r));
        // Only the two calls made after login reached the auth endpoint.
        assertEquals(2, server.hits("/api/auth"));
    }

    @Test
    public void refreshLoginInfoOnlyInDebug() throws Exception {
        alice();
        AmazonSignIn.service.signInAs("bob");
        bind(AMAZON);
        assertEquals(LoginType.AMAZON, store().loadUser().type);
        // After the Amazon channel is reconfigured, refreshing leaves the stored type unchanged.
        // Only once the debug_enabled flag is set does the refresh move it to DMM, the other bound
        // channel.
        server.setChannel(AMAZON, "Amazon", false, "");
        loadConfig();
        AccountHandler.refreshLoginInfo(activity, GAME);
        assertEquals(LoginType.AMAZON, store().loadUser().type);
        server.setFlag("debug_enabled", true);
        loadConfig();
        AccountHandler.refreshLoginInfo(activity, GAME);
        assertEquals(LoginType.DMM, store().loadUser().type);
    }

    @Test
    public void reportUpload() throws Exception {
        alice();
        LoginInfo info = store().loadUser();
        // A 1000 refusal still lets submit return true; e1 stays queued and is delivered ahead of
        // e2 once the queue drains.
        server.failNext("/api/events", 1000, "refused");
        assertTrue(report(info, "e1"));
        await(() -> server.hits("/api/events") == 1);
        long t = System.currentTimeMillis() + 300;
        await(() -> System.currentTimeMillis() > t);
        assertTrue(report(info, "e2"));
        await(() -> queued() == 0);
        assertEquals(2, server.events().size());
        assertEquals("e1", server.events().get(0).getString("event"));
        // Each event carries the uid string passed to ReportTask, here "p1".
        assertEquals("p1", server.events().get(1).getString("uid"));
        // With a 1001 failure, e3 is sent but leaves the queue without ever being delivered: three
        // hits, but still two events.
        server.failNext("/api/events", 1001, "net");
        assertTrue(report(info, "e3"));
        await(() -> queued() == 0);
        assertEquals(3, server.hits("/api/events"));
        assertEquals(2, server.events().size());
        // A null LoginInfo is still accepted and its event is delivered.
        assertTrue(report(null, "e4"));
        await(() -> queued() == 0);
        assertEquals("e4", server.events().get(2).getString("event"));
    }

    private boolean report(LoginInfo info, String event) {
        HashMap<String, String> p = new HashMap<>();
        p.put("event", event);
        return new ReportTask(activity, GAME, info, "p1", p).submit();
    }

    /**
     * Counts events still held in the local event store; 0 means each one was either delivered or
     * dropped.
     */
    private int queued() {
        return new LocalCache(activity, GAME).getEventStore().loadEvents().size();
    }
}
