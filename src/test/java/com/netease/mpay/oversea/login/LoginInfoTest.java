/*
 * Checks LoginInfo's byte form, its Builder merge rules, how its active type is chosen and
 * revalidated, the AccountList round trip, and the code and string lookups of LoginType and
 * TaskType. map and read convert between a LoginInfo and the raw string map SerializeUtil
 * serializes, so tests can edit stored keys directly and see how fromBytes copes. Only the
 * revalidation test loads a config, since revalidation depends on which channels are enabled.
 */
package com.netease.mpay.oversea.login;

import static com.netease.mpay.oversea.login.LoginType.*;
import static org.junit.Assert.*;

import com.netease.mpay.oversea.MpaySdkManager;
import com.netease.mpay.oversea.MpaySdkManagerTest;
import com.netease.mpay.oversea.SdkTestCase;
import com.netease.mpay.oversea.data.SerializeUtil;
import com.netease.mpay.oversea.task.TaskType;
import com.netease.mpay.oversea.util.StringCodec;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.junit.Test;

public class LoginInfoTest extends SdkTestCase {

    private static LoginInfo.Builder builder(String uid, LoginType type, LoginType... bound) {
        // Token, ticket, account and bindIds are fixed; bound types go in a modifiable ArrayList.
        return new LoginInfo.Builder(uid, "tk", "tc", "acc", type, "{}", new ArrayList<>(Arrays.asList(bound)));
    }

    private static LoginInfo info(String uid, LoginType type, LoginType... bound) {
        return builder(uid, type, bound).build();
    }

    private static HashMap<String, String> map(LoginInfo info) {
        return (HashMap<String, String>) SerializeUtil.deserialize(info.toBytes());
    }

    private static LoginInfo read(HashMap<String, String> map) {
        return LoginInfo.fromBytes(SerializeUtil.serialize(map));
    }

    @Test
    public void bytesKeepFieldsExtrasAndTheOldTypeKey() {
        LoginInfo a = builder("u1", DMM, GUEST, DMM, FACEBOOK).withExtras(new LoginInfo.FacebookCredentials("fb", "at")).build();
        a.needRefresh = false;
        a.bindEnabled = true;
        a.nickname = "nick";
        HashMap<String, String> m = map(a);
        // Key "4" stores "4" here, while a DMM-only login stores "1" and a GOOGLE login "3".
        assertEquals("4", m.get("4"));
        // An unknown key survives reading and re-serializing, as do the FACEBOOK credentials
        // extras.
        m.put("zz", "kept");
        LoginInfo b = read(m);
        assertEquals(Arrays.asList("u1", "tk", "tc", "acc", "{}", "nick"), Arrays.asList(b.uid, b.token, b.ticket, b.account, b.bindIds, b.nickname));
        assertSame(DMM, b.activeType);
        assertEquals(Arrays.asList(GUEST, DMM, FACEBOOK), b.boundTypes);
        assertFalse(b.needRefresh);
        assertTrue(b.bindEnabled);
        // A fresh build sets bindFlags to 0x08.
        assertEquals(0x08, b.bindFlags);
        assertEquals("kept", map(b).get("zz"));
        assertEquals("at", map(b).get(LoginInfo.FacebookCredentials.SUBKEY_FB_ACCESS_TOKEN));
        // Without key "7" the type is chosen again, here FACEBOOK.
        m.remove("7");
        assertSame(FACEBOOK, read(m).type);
        assertEquals("1", map(info("u", DMM, DMM)).get("4"));
        assertEquals("3", map(info("u", GOOGLE)).get("4"));
        // Key "6" holds the encoded, serialized list of bound type codes; the entry "x" is skipped
        // and "1" reads as GUEST, while a missing key "8" leaves needRefresh true.
        m.put("6", StringCodec.encode(SerializeUtil.serialize(new ArrayList<>(Arrays.asList("1".getBytes(), "x".getBytes())))));
        m.remove("8");
        assertEquals(Arrays.asList(GUEST), read(m).boundTypes);
        assertTrue(read(m).needRefresh);
        // An unparseable key "7", a "0x8" hex string under key "10", or removing keys "7" and "4"
        // together make fromBytes return null, as do bytes that are not a serialized map.
        m.put("7", "x");
        assertNull(read(m));
        m.put("7", "6");
        m.put("10", "0x8");
        assertNull(read(m));
        m.remove("10");
        m.remove("7");
        m.remove("4");
        assertNull(read(m));
        assertNull(LoginInfo.fromBytes(new byte[]{1, 2}));
    }

    @Test
    public void builderMergesAPreviousLoginOfTheSameUid() {
        LoginInfo prev = builder("u1", GOOGLE, GOOGLE, FACEBOOK).withExtras(new LoginInfo.FacebookCredentials("fb", "at")).build();
        // prev has uid u1, bindFlags 0x03, needRefresh false and FACEBOOK credentials.
        prev.bindFlags = 0x03;
        prev.needRefresh = false;
        // A previous login of another uid is ignored, leaving the fresh 0x08.
        assertEquals(0x08, builder("u2", DMM, DMM).withPrevious(prev).build().bindFlags);
        // For the same uid the flags combine to 0x0b, prev's 0x03 together with 0x08, and the
        // credentials carry over.
        LoginInfo same = builder("u1", DMM, DMM, GOOGLE).withPrevious(prev).build();
        assertEquals(0x0b, same.bindFlags);
        assertEquals("at", map(same).get(LoginInfo.FacebookCredentials.SUBKEY_FB_ACCESS_TOKEN));
        // A GOOGLE login on top of prev's 0x02 keeps 0x02 as it is.
        prev.bindFlags = 0x02;
        assertEquals(0x02, builder("u1", GOOGLE, GOOGLE).withPrevious(prev).build().bindFlags);
        prev.bindFlags = 0x03;
        // Preferring FACEBOOK narrows the flags to 0x01, keeps needRefresh false and drops the
        // credentials; preferring GOOGLE sets needRefresh.
        LoginInfo preferred = builder("u1", GOOGLE, GOOGLE).withPrevious(prev).withPreferredType(FACEBOOK).build();
        assertEquals(0x01, preferred.bindFlags);
        assertFalse(preferred.needRefresh);
        assertNull(map(preferred).get(LoginInfo.FacebookCredentials.SUBKEY_FB_ACCESS_TOKEN));
        assertTrue(builder("u1", GOOGLE, GOOGLE).withPrevious(prev).withPreferredType(GOOGLE).build().needRefresh);
    }

    @Test
    public void activeTypeIsPickedFromBoundTypes() {
        // From GUEST, DMM and FACEBOOK the type is FACEBOOK; a same-uid previous DMM login stores
        // "6" under key "7"; BIND_USER makes FACEBOOK active; INHERIT_LOGIN with nothing bound
        // gives UNKNOWN.
        assertSame(FACEBOOK, info("u", GUEST, DMM, FACEBOOK).type);
        LoginInfo picked = builder("u", GUEST, DMM, FACEBOOK).withPrevious(info("u", DMM, DMM)).build();
        assertEquals("6", map(picked).get("7"));
        assertSame(FACEBOOK, builder("u", GUEST, GUEST, FACEBOOK).withTask(TaskType.BIND_USER).build().activeType);
        assertSame(UNKNOWN, builder("u", GUEST).withTask(TaskType.INHERIT_LOGIN).build().type);
    }

    @Test
    public void revalidateTypeKeepsToEnabledChannels() throws Exception {
        // With auto_enabled on FACEBOOK is kept; after reloading with it off the type moves to
        // AMAZON.
        server.setFlag("auto_enabled", true);
        MpaySdkManagerTest.load(this);
        LoginInfo a = info("u", FACEBOOK, FACEBOOK, DMM, AMAZON);
        a.revalidateType();
        assertSame(FACEBOOK, a.type);
        server.setFlag("auto_enabled", false);
        MpaySdkManager.getInstance().clearCaches();
        MpaySdkManagerTest.load(this);
        a.revalidateType();
        assertSame(AMAZON, a.type);
        a.type = FACEBOOK;
        // With bindFlags 0x0a and type FACEBOOK, revalidation sets activeType to DMM.
        a.bindFlags = 0x0a;
        a.revalidateType();
        assertSame(DMM, a.activeType);
        LoginInfo g = info("u", GOOGLE);
        g.revalidateType();
        assertSame(GOOGLE, g.type);
        // A GOOGLE-only login keeps its type while it has a token and becomes UNKNOWN once the
        // token is null.
        g.token = null;
        g.revalidateType();
        assertSame(UNKNOWN, g.type);
    }

    @Test
    public void accountListRoundTrip() {
        AccountList list = new AccountList();
        CacheEntry e = new CacheEntry();
        e.host = "h";
        e.expireAt = 5;
        list.accounts.add(e);
        AccountList back = AccountList.fromBytes(list.toBytes());
        assertEquals("h", back.accounts.get(0).host);
        assertEquals(5, back.accounts.get(0).expireAt);
        // A map whose entry cannot be read yields an empty list, while bytes that are not a map
        // give null.
        HashMap<String, String> bad = new HashMap<>();
        bad.put("0", "?");
        assertTrue(AccountList.fromBytes(SerializeUtil.serialize(bad)).accounts.isEmpty());
        assertNull(AccountList.fromBytes(new byte[]{1, 2}));
    }

    @Test
    public void typeCodesAndTaskTypeStrings() {
        // Every type round-trips through its original code; after fromCode(55) gives UNKNOWN, its
        // getCode reports 55 while getOriginalCode stays 0.
        for (LoginType t : LoginType.values()) {
            assertSame(t, LoginType.fromCode(t.getOriginalCode()));
        }
        assertSame(UNKNOWN, LoginType.fromCode(55));
        assertEquals(55, UNKNOWN.getCode());
        assertEquals(0, UNKNOWN.getOriginalCode());
        LoginType.fromCode(0);
        int nulls = 0;
        // Four task types have no string and null reads as DYNAMIC_WEB; START_NEW_GAME's string
        // reads back as SWITCH_ACCOUNT, and upper-cased strings are accepted.
        for (TaskType t : TaskType.values()) {
            String v = t.getValue();
            nulls += v == null ? 1 : 0;
            TaskType back = v == null ? TaskType.DYNAMIC_WEB : t == TaskType.START_NEW_GAME ? TaskType.SWITCH_ACCOUNT : t;
            assertSame(back, TaskType.fromString(v == null ? null : v.toUpperCase()));
        }
        assertEquals(4, nulls);
        // "pay" reads as DYNAMIC_WEB as well.
        assertSame(TaskType.DYNAMIC_WEB, TaskType.fromString("pay"));
    }
}
