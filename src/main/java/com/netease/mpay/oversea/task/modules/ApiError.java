/*
 * Describes a failed call: a code, a readable reason, an FAQ link field and, for some replies, the
 * bound login types. Local failures use the general-error code.
 */
package com.netease.mpay.oversea.task.modules;

import com.netease.mpay.oversea.login.LoginType;
import com.netease.mpay.oversea.task.SessionException;

import java.util.ArrayList;

public class ApiError {
    public int code;
    public String reason;
    public String faqUrl;
    // the login types the account is bound to, when a user-logout reply names them
    public ArrayList<LoginType> boundTypes;

    public ApiError(int code, String reason) {
        this.code = code;
        this.reason = reason;
    }

    /**
     * A local failure with no server code counts as a general error.
     */
    public ApiError(String reason) {
        this(SessionException.GENERAL_ERROR, reason);
    }

    /**
     * Network failures carry the FetchUrl error code (1..9) as their code.
     */
    public boolean isNetError() {
        // For example, code 3 counts as a network error, and codes 0 and 10 do not.
        return code >= 1 && code <= 9;
    }
}
