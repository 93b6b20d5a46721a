/*
 * Robolectric tests that drive real tasks against a scripted server. Each helper arranges one
 * failing reply with failNext, runs a task and waits for it to finish. One test checks how session
 * error codes affect the stored user and account. The other checks which callback method each
 * login failure code reaches, and that code 1304 first shows the server's message and then ends in
 * a guest login.
 */
package com.netease.mpay.oversea;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import com.netease.mpay.oversea.data.LocalCache;
import com.netease.mpay.oversea.login.LoginInfo;
import com.netease.mpay.oversea.login.LoginType;
import com.netease.mpay.oversea.task.AccountTask;
import com.netease.mpay.oversea.task.AccountValidateTask;
import com.netease.mpay.oversea.task.DataStructure;
import com.netease.mpay.oversea.task.ReportTask;
import com.netease.mpay.oversea.task.ServerApiCallback;
import com.netease.mpay.oversea.task.TaskType;
import com.netease.mpay.oversea.task.UnbindTask;
import com.netease.mpay.oversea.task.handlers.callback.TaskCallback;
import com.netease.mpay.oversea.task.modules.ApiError;
import com.netease.mpay.oversea.task.modules.response.LoginResponse;

import java.util.Arrays;
import java.util.HashMap;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.server.SdkServer;

public class ApiTaskTest extends SdkTestCase {

    /**
     * Records the failure's code and error; done is set on either outcome, so await also returns
     * after a success.
     */
    static class Got implements ServerApiCallback<Object> {
        int code;
        ApiError error;
        boolean done;

        public void onSuccess(Object data) {
            done = true;
        }

        public void onFailure(int code, ApiError error) {
            this.code = code;
            this.error = error;
            done = true;
        }
    }

    private LocalCache store() {
        return new LocalCache(activity, GAME);
    }

    private LoginInfo user() {
        return store().getUserStore().loadUser();
    }

    /**
     * Stores user u1 with token t1, scripts the unbind to fail with code and message "m"+code,
     * listing bound as the types still bound, then unbinds uid.
     */
    private Got unbind(String uid, int code, int... bound) {
        store().getUserStore().saveUser(new LoginInfo.Builder("u1", "t1", null, "a", LoginType.DMM, null, null).build());
        server.failNext("/api/unbind", code, "m" + code, bound);
        Got got = new Got();
        // The raw ServerApiCallback cast lets the Object-typed recorder take the place of the
        // task's own callback type.
        new UnbindTask(activity, GAME, uid, "t1", LoginType.DMM, (ServerApiCallback) got).execute();
        await(() -> got.done);
        return got;
    }

    private Got report(int code) {
        server.failNext("/api/events", code, "m");
        Got got = new Got();
        HashMap<String, String> params = new HashMap<>();
        params.put("event", "e");
        // Overrides onPostPerform to copy the task's final code and error into got after the base
        // handling has run.
        new ReportTask(activity, GAME, user(), "u1", params) {
            @Override
            protected void onPostPerform(DataStructure.StInfo info, ServerApiCallback callback) {
                super.onPostPerform(info, callback);
                got.onFailure(info.code, info.error);
            }
        }.submit();
        await(() -> got.done);
        return got;
    }

    @Test
    public void sessionErrorsMapToLocalLogouts() {
        // A 1301 on unbinding the current user while DMM is still bound returns the bound types in
        // the error, and the user stays stored.
        Got got = unbind("u1", 1301, SdkServer.DMM);
        assertEquals(1301, got.error.code);
        assertEquals(Arrays.asList(LoginType.DMM), got.error.boundTypes);
        assertNotNull(user());
        String device = store().getAccountStore().loadAccount().deviceId;
        // On report, both 1301 and 1302 reach the callback with the server code but an error code
        // of 10001, and the user is kept.
        for (int code : new int[]{1301, 1302}) {
            got = report(code);
            assertEquals(code, got.code);
            assertEquals(10001, got.error.code);
            assertNotNull(user());
        }
        // An error for a different uid leaves the stored user untouched.
        unbind("other", 1301);
        assertNotNull(user());
        // After a 1303, the stored user's needRefresh is false.
        unbind("u1", 1303);
        assertFalse(user().needRefresh);
        // A 1301 with no bound types removes the user but keeps the account and its device id.
        got = unbind("u1", 1301);
        assertEquals(1301, got.error.code);
        assertNull(user());
        assertEquals(device, store().getAccountStore().loadAccount().deviceId);
        store().getUserStore().saveUser(new LoginInfo.Builder("u1", "t1", null, "a", LoginType.DMM, null, null).build());
        // A 1302 from the config call during validation removes both the user and the account.
        server.failNext("/api/config", 1302, "gone");
        Got validate = new Got();
        new AccountValidateTask(activity, GAME, true, (ServerApiCallback) validate).execute();
        await(() -> validate.done);
        assertNull(user());
        assertNull(store().getAccountStore().loadAccount());
    }

    /**
     * Turns each callback into a string, so a test can compare which path was taken.
     */
    static class Listener implements TaskCallback {
        String got;

        public void onRetry() {
        }

        public TaskType getTaskType() {
            return TaskType.LOGIN;
        }

        public void onCodeError(int code, ApiError error) {
            got = "code " + code;
        }

        public void onNetError(ApiError error) {
            got = "net " + error.reason;
        }

        public void onSuccessWith(String account, LoginResponse response, boolean isFirstLogin) {
            got = "ok " + response.type;
        }

        public void onError(ApiError error) {
            got = "error " + error.reason;
        }
    }

    /**
     * Scripts the next account login to fail with code and message "m"+code, then starts an
     * AccountTask; the outcome arrives later in listener.got.
     */
    private Listener login(int code) {
        server.failNext("/api/login/account", code, "m" + code);
        Listener listener = new Listener();
        new AccountTask(activity, GAME, null, TaskType.LOGIN, true, listener).execute();
        return listener;
    }

    @Test
    public void callbackTaskRoutesFailuresByCode() {
        // The digits of each expected string are the scripted code: 1001 reaches onNetError, 1000
        // reaches onError and 1005 reaches onCodeError.
        for (String expect : new String[]{"net m1001", "error m1000", "code 1005"}) {
            Listener listener = login(Integer.parseInt(expect.replaceAll("\\D", "")));
            await(() -> listener.got != null);
            assertEquals(expect, listener.got);
        }
        // A 1304 shows an alert with the server message and reports nothing until that alert is
        // dismissed.
        Listener listener = login(1304);
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "m1304".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        assertNull(listener.got);
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        await(() -> listener.got != null);
        // Once the dialog is closed, the task ends in a successful guest login.
        assertEquals("ok GUEST", listener.got);
        // Three failing logins, the 1304 login and one more call after the dialog closes make five
        // hits on the login path.
        assertEquals(5, server.hits("/api/login/account"));
    }
}
