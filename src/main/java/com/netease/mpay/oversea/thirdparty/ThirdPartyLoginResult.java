/*
 * An immutable record of one sign-in outcome: a status from the three constants, the name of the
 * SDK that produced it, the token on success and the error text on failure.
 */
package com.netease.mpay.oversea.thirdparty;

/**
 * What a third-party sign-in ended with: a token for the SDK's server (userData), a cancel, or a
 * failure with its detail text.
 */
public class ThirdPartyLoginResult {
    public static final int SUCCESS = 0;
    public static final int CANCEL = 1;
    public static final int FAILED = 2;

    public final int status;
    public final String sdkName;
    public final String userData;
    public final String detail;

    public ThirdPartyLoginResult(int status, String sdkName, String userData, String detail) {
        this.status = status;
        this.sdkName = sdkName;
        this.userData = userData;
        this.detail = detail;
    }
}
