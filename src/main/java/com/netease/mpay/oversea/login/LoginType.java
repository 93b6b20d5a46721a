/*
 * Login channels with numeric codes. LoginInfo ranks them by declaration order, so GOOGLE outranks
 * FACEBOOK.
 */
package com.netease.mpay.oversea.login;

public enum LoginType {

    UNKNOWN(0),
    INHERIT(100),
    GUEST(1),
    PSN(11),
    DMM(6),
    AMAZON(8),
    STEAM(7),
    LINE(9),
    LINE_GAME(10),
    TWITTER(5),
    FACEBOOK(4),
    GOOGLE(3),
    MORE(999);

    LoginType(int code) {
        this.code = code;
        this.originalCode = code;
    }

    public int getCode() {
        return code;
    }

    int code;

    public int getOriginalCode() {
        return originalCode;
    }

    int originalCode;

    public void setCode(int code) {
        this.code = code;
    }

    /**
     * Searches the current codes in order. A code with no match returns UNKNOWN with its shared
     * code set to that number: fromCode(42) leaves UNKNOWN.getCode() at 42, while getOriginalCode
     * stays 0.
     */
    public static LoginType fromCode(int code) {
        LoginType type = UNKNOWN;
        for (LoginType t : LoginType.values()) {
            if (t.getCode() == code) {
                type = t;
                break;
            }
        }
        type.setCode(code);
        return type;
    }
}
