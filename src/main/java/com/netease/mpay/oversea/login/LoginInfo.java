/*
 * Holds one signed-in account's credentials, login type, bound login types and bind bits for each
 * type, and converts them to and from a string map that SerializeUtil serializes under short
 * numeric keys. Builder creates a new instance, merges state from an earlier login with the same
 * uid, may choose the active type from the bound types, and then adds extra key/value pairs; build
 * runs these steps in that order. Keys the reader does not recognize stay in extras and are
 * written back by toBytes. revalidateType later chooses the type again, based on what
 * MpaySdkManager reports as enabled.
 */
package com.netease.mpay.oversea.login;

import android.text.TextUtils;

import com.netease.mpay.oversea.MpaySdkManager;
import com.netease.mpay.oversea.util.StringCodec;
import com.netease.mpay.oversea.data.SerializeUtil;
import com.netease.mpay.oversea.task.TaskType;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class LoginInfo {

    /**
     * Keys of the serialized string map. toBytes always writes every key except "11", which it
     * writes only when bindIds is non-null.
     */
    private static final String SUBKEY_TYPES = "6";
    private static final String SUBKEY_BOUND_ID = "11";
    private static final String SUBKEY_BOUND_FLAG = "10";
    private static final String SUBKEY_BOUND_ENABLE = "12";
    private static final String SUBKEY_NICKNAME = "13";
    private static final String SUBKEY_TYPE = "7";
    private static final String SUBKEY_REFRESH = "8";
    private static final String SUBKEY_TICKET = "3";
    private static final String SUBKEY_ACCOUNT = "5";
    private static final String SUBKEY_TOKEN = "2";
    private static final String SUBKEY_UID = "1";
    private static final String SUBKEY_TYPE_OLD = "4";

    public String uid;
    public String token;
    public String ticket;
    // Written under "4" as a FACEBOOK, GOOGLE or GUEST fallback (see toBytes).
    public LoginType type;
    // Written under "7"; kept equal to type.
    public LoginType activeType;

    /**
     * Login types linked to this uid, in stored order. pickActiveType and revalidateType choose
     * among them. The list is non-null whenever the instance comes from Builder or fromBytes.
     */
    public ArrayList<LoginType> boundTypes;
    public String account;
    public boolean needRefresh = true;
    public boolean bindEnabled = false;
    // One bit per bound login type, see setBindFlag.
    public int bindFlags = 0;
    public String bindIds;
    public String nickname;
    private HashMap<String, String> extras;

    public boolean isValid() {
        return !TextUtils.isEmpty(uid) && !TextUtils.isEmpty(token);
    }

    public boolean isBindEnabled() {
        return bindEnabled;
    }

    private LoginInfo(String uid, String token, String ticket, String account,
            LoginType type, String bindIds, ArrayList<LoginType> boundTypes) {
        this.uid = uid;
        this.token = token;
        this.ticket = ticket;
        this.type = type;
        this.activeType = this.type;
        this.boundTypes = boundTypes;
        this.account = account;
        this.bindIds = bindIds;
        extras = new HashMap<String, String>();
    }

    /**
     * Rebuilds an instance from toBytes output. Returns null when the map cannot be read, when
     * neither "7" nor "4" holds a type, or when the type or the "10" flags are not integers. An
     * unreadable "6" list only leaves boundTypes empty.
     */
    @SuppressWarnings("unchecked")
    public static LoginInfo fromBytes(byte[] data) {
        HashMap<String, String> raw = null;
        ArrayList<byte[]> types = null;
        try {
            raw = SerializeUtil.checkedMap((HashMap<?, ?>)SerializeUtil.deserialize(data), String.class, String.class);
            if(raw == null) {
                return null;
            }
        } catch (ClassCastException e) {
            return null;
        }
        try {
            String typeData = raw.remove(SUBKEY_TYPES);
            if(typeData != null) {
                types = SerializeUtil.checkedList((ArrayList<?>)SerializeUtil.deserialize(StringCodec.decode(typeData)), byte[].class);
            }
        } catch(ClassCastException e) {
        }
        ArrayList<LoginType> boundTypes = new ArrayList<LoginType>();
        if(types != null) {
            // Each element holds a decimal code as bytes; for example, the bytes of "3" give
            // GOOGLE. Elements that fail to parse are skipped, and numbers that match no type
            // become UNKNOWN.
            for(byte[] arr : types) {
                try {
                    boundTypes.add(LoginType.fromCode(Integer.parseInt(new String(arr))));
                } catch (Exception e) {
                }
            }
        }
        // Each known key is removed here, so raw ends up holding only unrecognized entries, and
        // raw becomes extras below.
        String uid = raw.remove(SUBKEY_UID);
        String token = raw.remove(SUBKEY_TOKEN);
        String ticket = raw.remove(SUBKEY_TICKET);
        String account = raw.remove(SUBKEY_ACCOUNT);
        String refresh = raw.remove(SUBKEY_REFRESH);
        String type = raw.remove(SUBKEY_TYPE);
        String oldType = raw.remove(SUBKEY_TYPE_OLD);
        String bindFlags = raw.remove(SUBKEY_BOUND_FLAG);
        String boundIds = raw.remove(SUBKEY_BOUND_ID);
        String bindEnable = raw.remove(SUBKEY_BOUND_ENABLE);
        String nickname = raw.remove(SUBKEY_NICKNAME);
        // The "7" value takes precedence; "4" is used only when "7" is missing or empty.
        if(TextUtils.isEmpty(type)) {
            type = oldType;
        }
        if(TextUtils.isEmpty(type)) {
            return null;
        }
        try {
            LoginInfo ret = new LoginInfo(uid, token, ticket, account, LoginType.fromCode(Integer.parseInt(type)), boundIds, boundTypes);
            ret.extras = raw;
            // needRefresh stays true when the value is missing or "1"; any other text, such as
            // "0", clears it.
            if(!TextUtils.isEmpty(refresh) && !refresh.equals("1")) {
                ret.needRefresh = false;
            } else {
                ret.needRefresh = true;
            }
            // Only a missing, empty or "0" value disables binding; "1" or any other text enables
            // it.
            if(TextUtils.isEmpty(bindEnable) || bindEnable.equals("0")) {
                ret.bindEnabled = false;
            } else {
                ret.bindEnabled = true;
            }
            // A missing value keeps the default 0, which means no bind bit is set.
            if(!TextUtils.isEmpty(bindFlags)) {
                ret.bindFlags = Integer.parseInt(bindFlags);
            }
            ret.nickname = nickname;
            return ret;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Parses array as a JSON object and returns the JSON text of the array stored under the
     * decimal code. For example, code 4 with {"4":["a"]} gives ["a"]. Null input, a missing key, a
     * value that is not an array, or JSON that cannot be parsed all give null.
     */
    public static String extractArray(int code, String array) {
        if(array == null) {
            return null;
        }
        try {
            JSONArray arr = new JSONObject(array).optJSONArray(Integer.toString(code));
            return arr == null ? null : arr.toString();
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Supplies extra key/value pairs, which Builder merges into extras after the type is resolved;
     * a pair replaces any existing pair with the same key.
     */
    public static abstract class ExtraInfo {

        abstract HashMap<String, String> toMap();
    }

    /**
     * Its two keys are the ones clearFacebookToken removes when the type is FACEBOOK.
     */
    public static class FacebookCredentials extends ExtraInfo {

        public static final String SUBKEY_FB_UID = "fb_uid";
        public static final String SUBKEY_FB_ACCESS_TOKEN = "fb_access_token";
        public String uid;
        public String accessToken;

        public FacebookCredentials(String uid, String accessToken) {
            this.uid = uid;
            this.accessToken = accessToken;
        }

        @Override
        HashMap<String, String> toMap() {
            HashMap<String, String> ret = new HashMap<String, String>();
            ret.put(SUBKEY_FB_UID, this.uid);
            ret.put(SUBKEY_FB_ACCESS_TOKEN, this.accessToken);
            return ret;
        }
    }

    /**
     * Collects the fields of a new login. The constructor and withTask decide whether the active
     * type must be chosen from the bound types. withPrevious and withPreferredType control what
     * carries over from an earlier login with the same uid.
     */
    public static class Builder {
        private LoginInfo previous;
        private String uid;
        private String token;
        private String ticket;
        private String account;
        private LoginType type;
        private ArrayList<LoginType> bindTypes;
        private String bindIds;
        private ExtraInfo extras;
        private boolean needsResolve = false;
        private LoginType preferredType;

        /**
         * Merges state from previous into current. When there is no previous login, or its uid is
         * empty or different, only current's own type bit is set. When the uid matches, extras are
         * copied. With a preferred type, that type's bit is cleared in previous (this changes
         * previous) and the result is copied; for example, flags 0x03 with FACEBOOK preferred give
         * 0x01 for both. Without a preferred type, previous flags are copied, and current's bit is
         * added only if the type changed.
         */
        private void applyPrevious(LoginInfo current) {
            if(current == null) {
                return;
            }
            if(previous != null && !TextUtils.isEmpty(previous.uid)) {
                if(previous.uid.equals(current.uid)) {
                    // Same account: carry over extras and bind flags from the previous login.
                    current.extras.putAll(previous.extras);
                    if(preferredType != null) {
                        // The extras just copied from previous are dropped when Facebook is
                        // preferred; build adds this login's own extras afterwards.
                        if(LoginType.FACEBOOK == preferredType
                                && current.extras != null) {
                            current.extras.clear();
                        }
                        // Refresh state is inherited only when the previous type differs from the
                        // preferred one; otherwise current keeps its default of true.
                        if(previous.type != preferredType) {
                            current.needRefresh = previous.needRefresh;
                        }
                        previous.setBindFlag(preferredType, false);
                        current.bindFlags = previous.bindFlags;
                        return;
                    } else {
                        current.bindFlags = previous.bindFlags;
                        if(previous.type == current.type) {
                            return;
                        }
                    }
                }
            }
            current.setBindFlag(current.type, true);
        }

        /**
         * bindTypes is copied, so later changes to the caller's list do not reach the built
         * instance. The type must be resolved when bound types exist but do not include type; for
         * example, type GUEST with [GOOGLE].
         */
        public Builder(String uid, String token, String ticket, String account, LoginType type, String bindIds, ArrayList<LoginType> bindTypes) {
            this.uid = uid;
            this.token = token;
            this.ticket = ticket;
            this.account = account;
            this.type = type;
            this.bindTypes = new ArrayList<LoginType>();
            if(bindTypes != null) {
                this.bindTypes.addAll(bindTypes);
            }
            this.bindIds = bindIds;
            needsResolve = bindTypes != null && !bindTypes.isEmpty() && !bindTypes.contains(type);
        }

        public Builder withExtras(ExtraInfo extras) {
            this.extras = extras;
            return this;
        }

        public Builder withPrevious(LoginInfo previous) {
            this.previous = previous;
            return this;
        }

        public Builder withPreferredType(LoginType type) {
            preferredType = type;
            return this;
        }

        /**
         * Bind, API bind and inherit-login tasks force the active type to be chosen again; other
         * task types leave needsResolve as it was.
         */
        public Builder withTask(TaskType type) {
            if(TaskType.BIND_USER == type
                    || TaskType.API_BIND == type
                    || TaskType.INHERIT_LOGIN == type) {
                needsResolve = true;
            }
            return this;
        }

        /**
         * The order matters. applyPrevious runs first so that inherited bind flags feed
         * pickActiveType, and putExtras runs last so that this login's extras survive the Facebook
         * clear in applyPrevious.
         */
        public LoginInfo build() {
            LoginInfo info = new LoginInfo(this.uid, this.token, this.ticket, this.account, this.type, this.bindIds, this.bindTypes);

            applyPrevious(info);

            if(needsResolve) {
                info = info.pickActiveType();
            }

            info.putExtras(this.extras);
            return info;
        }
    }

    /**
     * Writes extras first, then the fixed keys, then the bound type codes under "6". The codes are
     * stored as a serialized list of byte arrays encoded with StringCodec. Null string fields are
     * put into the map as null values.
     */
    public byte[] toBytes() {
        HashMap<String, String> raw = new HashMap<String, String>();
        if(extras != null) {
            raw.putAll(extras);
        }
        raw.put(SUBKEY_UID, uid);
        raw.put(SUBKEY_TOKEN, token);
        raw.put(SUBKEY_TICKET, ticket);
        raw.put(SUBKEY_ACCOUNT, account);
        raw.put(SUBKEY_TYPE, String.valueOf(activeType.getCode()));
        raw.put(SUBKEY_REFRESH, needRefresh ? "1" : "0");
        raw.put(SUBKEY_BOUND_ENABLE, bindEnabled ? "1" : "0");
        raw.put(SUBKEY_NICKNAME, nickname);
        // Stored as decimal text; for example, 0x41 (the GOOGLE and LINE bits) becomes "65".
        raw.put(SUBKEY_BOUND_FLAG, "" + bindFlags);
        if(bindIds != null) {
            raw.put(SUBKEY_BOUND_ID, bindIds);
        }
        ArrayList<byte[]> typeList = new ArrayList<byte[]>();
        if(boundTypes != null) {
            for(LoginType t : boundTypes) {
                typeList.add(String.valueOf(t.getCode()).getBytes());
            }
        }
        /*
         * The old type key only holds Facebook, Google or Guest:
         *  1. if type is one of them, save it;
         *  2. else if Facebook or Google is bound, save the first one found;
         *  3. otherwise save Guest.
         */
        if(type == LoginType.FACEBOOK
                || type == LoginType.GOOGLE
                || type == LoginType.GUEST) {
            raw.put(SUBKEY_TYPE_OLD, String.valueOf(type.getCode()));
            raw.put(SUBKEY_TYPES, StringCodec.encode(SerializeUtil.serialize(typeList)));
            return SerializeUtil.serialize(raw);
        }
        // For example, type STEAM with bound [STEAM, GOOGLE] writes GOOGLE's code 3 under "4".
        // With bound [STEAM] only, GUEST's code 1 remains.
        raw.put(SUBKEY_TYPE_OLD, String.valueOf(LoginType.GUEST.getCode()));
        if(boundTypes != null) {
            for(LoginType t : boundTypes) {
                if(t == LoginType.FACEBOOK
                        || t == LoginType.GOOGLE) {
                    raw.put(SUBKEY_TYPE_OLD, String.valueOf(t.getCode()));
                    raw.put(SUBKEY_TYPES, StringCodec.encode(SerializeUtil.serialize(typeList)));
                    return SerializeUtil.serialize(raw);
                }
            }
        }
        raw.put(SUBKEY_TYPES, StringCodec.encode(SerializeUtil.serialize(typeList)));
        return SerializeUtil.serialize(raw);
    }

    /**
     * Keeps, in boundTypes order, the bound types whose bind bit is set, using the same bits as
     * setBindFlag. Types without a bit, such as GUEST, are never returned.
     */
    private ArrayList<LoginType> getEnabledTypes() {
        ArrayList<LoginType> ret = new ArrayList<LoginType>();
        for(LoginType type : boundTypes) {
            if(type == LoginType.GOOGLE) {
                if((bindFlags & 0x01) == 0x01) {
                    ret.add(LoginType.GOOGLE);
                }
            } else if(type == LoginType.FACEBOOK) {
                if((bindFlags & 0x02) == 0x02) {
                    ret.add(LoginType.FACEBOOK);
                }
            } else if(type == LoginType.LINE) {
                if((bindFlags & 0x40) == 0x40) {
                    ret.add(LoginType.LINE);
                }
            } else if(type == LoginType.LINE_GAME) {
                if((bindFlags & 0x80) == 0x80) {
                    ret.add(LoginType.LINE_GAME);
                }
            } else if(type == LoginType.TWITTER) {
                if((bindFlags & 0x04) == 0x04) {
                    ret.add(LoginType.TWITTER);
                }
            } else if(type == LoginType.DMM) {
                if((bindFlags & 0x08) == 0x08) {
                    ret.add(LoginType.DMM);
                }
            } else if(type == LoginType.STEAM) {
                if((bindFlags & 0x10) == 0x10) {
                    ret.add(LoginType.STEAM);
                }
            } else if(type == LoginType.PSN) {
                if((bindFlags & 0x100) == 0x100) {
                    ret.add(LoginType.PSN);
                }
            } else if(type == LoginType.AMAZON) {
                if((bindFlags & 0x20) == 0x20) {
                    ret.add(LoginType.AMAZON);
                }
            }
        }
        return ret;
    }

    /*
     * Picks the bound type with the highest ordinal, preferring those whose bind flag is set.
     */
    private LoginInfo pickActiveType() {
        // Starts from UNKNOWN (ordinal 0), so any bound type beats it. For example, bound
        // [FACEBOOK, STEAM] with flags 0x10 picks STEAM. With flags 0, the fallback picks
        // FACEBOOK, ordinal 10 against STEAM's 6.
        LoginType choice = LoginType.UNKNOWN;
        for(LoginType type : getEnabledTypes()) {
            if(type.ordinal() > choice.ordinal()) {
                choice = type;
            }
        }
        // With empty boundTypes, both loops find nothing and type becomes UNKNOWN.
        if(choice == LoginType.UNKNOWN) {
            for(LoginType type : boundTypes) {
                if(type.ordinal() > choice.ordinal()) {
                    choice = type;
                }
            }
        }
        this.type = choice;
        this.activeType = this.type;
        return this;
    }

    /**
     * Chooses the type again when MpaySdkManager reports its channel disabled and isAutoEnabled is
     * false. It looks first among bound types with their bit set, then among all bound types,
     * taking the highest ordinal with an enabled channel. If none qualifies, the current type is
     * kept only when a token exists; otherwise it becomes UNKNOWN.
     */
    public void revalidateType() {
        if(MpaySdkManager.getInstance().isAutoEnabled()) {
            return;
        }
        if(MpaySdkManager.getInstance().isChannelEnabled(type)) {
            return;
        }
        LoginType choice = LoginType.UNKNOWN;
        for(LoginType type : getEnabledTypes()) {
            if(MpaySdkManager.getInstance().isChannelEnabled(type)) {
                if(type.ordinal() > choice.ordinal()) {
                    choice = type;
                }
            }
        }
        if(choice == LoginType.UNKNOWN) {
            for(LoginType type : boundTypes) {
                if(MpaySdkManager.getInstance().isChannelEnabled(type)) {
                    if(type.ordinal() > choice.ordinal()) {
                        choice = type;
                    }
                }
            }
        }
        if(choice == LoginType.UNKNOWN && !TextUtils.isEmpty(token)) {
            choice = this.type;
        }
        this.type = choice;
        this.activeType = this.type;
    }

    /**
     * Merges the pairs from ExtraInfo.toMap into the existing extras, replacing keys already
     * present; null adds nothing.
     */
    private void putExtras(ExtraInfo extras) {
        if(extras != null) {
            this.extras.putAll(extras.toMap());
        }
    }

    private void setBindFlag(LoginType type, boolean enable) {
        bindFlags = type == LoginType.GOOGLE ? (enable ? bindFlags | 0x01 : bindFlags & ~0x01) : // google
                type == LoginType.FACEBOOK ? (enable ? bindFlags | 0x02 : bindFlags & ~0x02) : // facebook
                        type == LoginType.TWITTER ? (enable ? bindFlags | 0x04 : bindFlags & ~0x04) : // twitter
                                type == LoginType.LINE ? (enable ? bindFlags | 0x40 : bindFlags & ~0x40) : // line
                                        type == LoginType.LINE_GAME ? (enable ? bindFlags | 0x80 : bindFlags & ~0x80) : // lineGame
                                                type == LoginType.DMM ? (enable ? bindFlags | 0x08 : bindFlags & ~0x08) : // dmm
                                                        type == LoginType.STEAM ? (enable ? bindFlags | 0x10 : bindFlags & ~0x10) : // steam
                                                                type == LoginType.PSN ? (enable ? bindFlags | 0x100 : bindFlags & ~0x100) : // psn
                                                                        type == LoginType.AMAZON ? (enable ? bindFlags | 0x20 : bindFlags & ~0x20) : // amazon
                                                                                bindFlags;
    }

    /**
     * The token is cleared for every type, which makes isValid false. The Facebook uid and access
     * token are removed from extras only when type is FACEBOOK.
     */
    public void clearFacebookToken() {
        token = null;
        switch(type) {
            case FACEBOOK:
                if(extras != null) {
                    extras.remove(FacebookCredentials.SUBKEY_FB_ACCESS_TOKEN);
                    extras.remove(FacebookCredentials.SUBKEY_FB_UID);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public String toString() {
        return "LoginInfo:\n" +
                "uid:" + uid +
                "\n" +
                "nikename:" + nickname +
                "\n" +
                "type:" + type.getCode() +
                "\n" +
                "token:" + token +
                "\n" +
                "account:" + account +
                "\n" +
                "bindIDList:" + bindIds +
                "\n" +
                "needReFresh:" + needRefresh +
                "\n";
    }
}
