/*
 * Tests SdkCafe's JSON bridge to the Glink class. The game sends JSON with a tag and a methodId
 * through extendFunc, and SdkCafe answers at most once through the extend-func listener, whose
 * replies the test collects. setUp resets the UIN property and stops Glink so no state carries
 * over between tests. hostInit runs SdkCafe.init, which must happen before any method is answered.
 * Tests then read Glink's getters to see what was forwarded, and which events SdkCafe pushes back
 * without a request.
 */
package com.netease.ntunisdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.naver.glink.android.sdk.Glink;
import com.netease.ntunisdk.base.OnFinishInitListener;
import com.netease.ntunisdk.base.SdkBase;
import com.netease.ntunisdk.base.SdkMgr;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SdkCafeTest {
    private final List<String> replies = new ArrayList<String>();
    /**
     * Starts at -1 so a test can tell that init really reported 0.
     */
    private final int[] initCode = {-1};
    private SdkCafe cafe;

    @Before
    public void setUp() {
        cafe = new SdkCafe(RuntimeEnvironment.getApplication());
        cafe.setExtendFuncListener(new SdkBase.OnExtendFuncListener() {
            @Override
            public void onExtendFuncCall(String reply) {
                replies.add(reply);
            }
        });
        // Clears UIN and stops both the home and the widget, so every test begins with nothing
        // shown.
        SdkMgr.getInst().setPropStr("UIN", "");
        Glink.stop(null);
        Glink.stopWidget(null);
    }

    private void hostInit() {
        cafe.init(new OnFinishInitListener() {
            @Override
            public void finishInit(int code) {
                initCode[0] = code;
            }
        });
    }

    /** Sends {"tag":tag,"methodId":method, k1:v1, ...}; returns the reply or null if none. */
    private JSONObject sendTagged(String tag, String method, Object... kv) throws Exception {
        JSONObject msg = new JSONObject().put("tag", tag).put("methodId", method);
        // Keys and values alternate, so kv must have an even length with String keys; otherwise
        // this throws.
        for (int i = 0; i < kv.length; i += 2) {
            msg.put((String) kv[i], kv[i + 1]);
        }
        replies.clear();
        cafe.extendFunc(msg.toString());
        // A single message must never produce more than one reply.
        assertTrue(replies.size() <= 1);
        return replies.isEmpty() ? null : new JSONObject(replies.get(0));
    }

    private JSONObject send(String method, Object... kv) throws Exception {
        return sendTagged("cafe", method, kv);
    }

    private void assertRefused(JSONObject reply, String error) throws Exception {
        // A refusal has result false and an error string.
        assertFalse(reply.getBoolean("result"));
        assertEquals(error, reply.getString("error"));
    }

    @Test
    public void gameOpensAndClosesCafeHome() throws Exception {
        hostInit();
        assertEquals(0, initCode[0]);
        // UIN is set before init, so init passes it on as the game user id; the reply echoes
        // cafeId.
        SdkMgr.getInst().setPropStr("UIN", "1001");
        JSONObject reply = send("init", "cafeId", 7, "clientId", "cid", "clientSecret", "cs");
        assertTrue(reply.getBoolean("result"));
        assertEquals(7, reply.getInt("cafeId"));
        assertEquals(7, Glink.getCafeId());
        assertEquals("cid", Glink.getClientId());
        assertEquals("cs", Glink.getClientSecret());
        assertEquals("1001", Glink.getGameUserId());

        reply = send("startHome");
        // startHome answers with its methodId but no result field.
        assertEquals("startHome", reply.getString("methodId"));
        assertFalse(reply.has("result"));
        assertTrue(send("isShowGlink").getBoolean("result"));
        send("stopHome");
        assertFalse(send("isShowGlink").getBoolean("result"));
        send("startHome");
        // stop closes whatever was started and replies without an error field.
        assertFalse(send("stop").has("error"));
        assertFalse(Glink.isShowGlink(null));
    }

    @Test
    public void gameOpensAndClosesGlobalWidget() throws Exception {
        hostInit();
        // initGlobal forwards communityNo, loungeNo and both keys to Glink.
        JSONObject reply = send("initGlobal", "communityNo", 3, "loungeNo", 9,
                "consumerKey", "ck", "consumerSecretKey", "cks");
        assertTrue(reply.getBoolean("result"));
        assertEquals(3, Glink.getCommunityNo());
        assertEquals(9, Glink.getLoungeNo());
        assertEquals("ck", Glink.getConsumerKey());
        assertEquals("cks", Glink.getConsumerSecretKey());

        send("startWidget");
        assertTrue(send("isShowGlink").getBoolean("result"));
        send("stopWidget");
        assertFalse(send("isShowGlink").getBoolean("result"));
    }

    @Test
    public void syncGameUserIdReadsUinAtCallTime() throws Exception {
        hostInit();
        String before = Glink.getGameUserId();
        // init with an empty UIN leaves the game user id unchanged.
        send("init", "cafeId", 1, "clientId", "cid", "clientSecret", "cs");
        assertEquals(before, Glink.getGameUserId());
        SdkMgr.getInst().setPropStr("UIN", "2002");
        // syncGameUserId ignores its uid argument and copies UIN at call time; an empty UIN keeps
        // the previous value.
        JSONObject reply = send("syncGameUserId", "uid", "ignored");
        assertFalse(reply.has("result"));
        assertEquals("2002", Glink.getGameUserId());
        SdkMgr.getInst().setPropStr("UIN", "");
        send("syncGameUserId");
        assertEquals("2002", Glink.getGameUserId());
    }

    @Test
    public void widgetEventsReachTheGame() throws Exception {
        hostInit();
        // useScreenshot is turned on and the widget started, so that screenshot clicks and
        // finished recordings are pushed to the game unasked.
        send("init", "cafeId", 1, "clientId", "cid", "clientSecret", "cs", "useScreenshot", true);
        send("startWidget");
        replies.clear();
        Glink.clickWidgetScreenshot();
        Glink.finishRecord("file:///r.mp4");
        // A null uri gives the same event without a uri field.
        Glink.finishRecord(null);
        assertEquals(3, replies.size());
        assertEquals("{\"tag\":\"cafe\",\"methodId\":\"onScreenshotClick\"}", replies.get(0));
        JSONObject record = new JSONObject(replies.get(1));
        assertEquals("cafe", record.getString("tag"));
        assertEquals("onRecordFinished", record.getString("methodId"));
        assertEquals("file:///r.mp4", record.getString("uri"));
        assertEquals("{\"tag\":\"cafe\",\"methodId\":\"onRecordFinished\"}", replies.get(2));
    }

    @Test
    public void methodsAreUnknownBeforeInitAndRefusedBeforeGlinkStarts() throws Exception {
        // Before hostInit, even init gets no reply.
        assertNull(send("init", "cafeId", 1, "clientId", "cid", "clientSecret", "cs"));
        assertNull(send("isShowGlink"));
        hostInit();
        // After hostInit, every method other than init and initGlobal is refused with "not init"
        // while Glink has not been set up through init.
        for (String method : new String[] {"startHome", "startWidget", "stopHome", "stop",
                "stopWidget", "syncGameUserId", "isShowGlink"}) {
            JSONObject reply = send(method);
            assertEquals(method, reply.getString("methodId"));
            assertRefused(reply, "not init");
        }
    }

    @Test
    public void initAndInitGlobalRefuseBadIdsAndKeys() throws Exception {
        hostInit();
        // Glink is preset to cafe id 55 to show that refused inits leave it untouched.
        Glink.init(null, "old", "old", 55);
        String ids = "invalid cafeId";
        String keys = "clientId / clientSecret must not be null or empty";
        // The cafeId check runs first: a missing or -1 id reports the id error even when clientId
        // is empty.
        assertRefused(send("init", "clientId", "cid", "clientSecret", "cs"), ids);
        assertRefused(send("init", "cafeId", -1, "clientId", "", "clientSecret", "cs"), ids);
        assertRefused(send("init", "cafeId", 1, "clientId", "cid", "clientSecret", ""), keys);
        assertRefused(send("init", "cafeId", 1, "clientSecret", "cs"), keys);
        assertEquals(55, Glink.getCafeId());

        ids = "invalid communityNo / loungeNo";
        keys = "consumerKey / consumerSecretKey must not be null or empty";
        // A communityNo of 0 or a missing loungeNo gives the id error, checked before the keys.
        assertRefused(send("initGlobal", "communityNo", 0, "loungeNo", 1,
                "consumerKey", "ck", "consumerSecretKey", "cks"), ids);
        assertRefused(send("initGlobal", "communityNo", 1, "consumerKey", "ck",
                "consumerSecretKey", "cks"), ids);
        assertRefused(send("initGlobal", "communityNo", 1, "loungeNo", 1,
                "consumerKey", "", "consumerSecretKey", "cks"), keys);
        assertRefused(send("initGlobal", "communityNo", 1, "loungeNo", 1, "consumerKey", "ck"), keys);
        // Refused inits leave later methods refused.
        assertRefused(send("startHome"), "not init");
    }

    @Test
    public void otherTagsCasesAndMethodsAreIgnored() throws Exception {
        hostInit();
        send("init", "cafeId", 1, "clientId", "cid", "clientSecret", "cs");
        // Other or empty tags get no reply, and methodId is case-sensitive, but the tag is matched
        // case-insensitively, so "CAFE" is answered.
        assertNull(sendTagged("other", "startHome"));
        assertNull(sendTagged("", "isShowGlink"));
        assertNull(send("StartHome"));
        assertNull(send("openBoard"));
        assertFalse(Glink.isShowGlink(null));
        replies.clear();
        // Text that is not JSON produces no reply at all.
        cafe.extendFunc("not json");
        assertTrue(replies.isEmpty());
        assertFalse(sendTagged("CAFE", "isShowGlink").getBoolean("result"));
    }

    @Test
    public void channelVersionsAndFeatures() {
        assertEquals("cafe", cafe.getChannel());
        assertEquals("4.0.0", cafe.getSDKVersion());
        assertEquals("4.0.0", cafe.getUniSDKVersion());
        // The channel name, both version strings and these features are fixed; no login uid or
        // session is exposed.
        assertTrue(cafe.hasFeature("INNER_MODE_SECOND_CHANNEL"));
        assertTrue(cafe.hasFeature("INNER_MODE_NO_PAY"));
        assertNull(cafe.getLoginUid());
        assertNull(cafe.getLoginSession());
    }
}
