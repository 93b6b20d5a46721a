/*
 * Names the kinds of tasks and converts them to and from lowercase string values, falling back to
 * DYNAMIC_WEB.
 */
package com.netease.mpay.oversea.task;

import android.text.TextUtils;

public enum TaskType {
    BIND_USER, API_BIND, LOGIN, AUTO_LOGIN, QUERY,
    SWITCH_ACCOUNT, START_NEW_GAME,
    PAYMENT, DYNAMIC_WEB, INHERIT_LOGIN, REFRESH, LOGIN_BIND,
    USER_CENTER;

    /**
     * Matching ignores case; empty input, unknown text and names such as "payment" or
     * "start_new_game" all give DYNAMIC_WEB.
     */
    public static TaskType fromString(String type) {
        if (TextUtils.isEmpty(type)) {
            return DYNAMIC_WEB;
        } else if (type.equalsIgnoreCase("bind_user")) {
            return BIND_USER;
        } else if (type.equalsIgnoreCase("api_bind")) {
            return API_BIND;
        } else if (type.equalsIgnoreCase("login")) {
            return LOGIN;
        } else if (type.equalsIgnoreCase("auto_login")) {
            return AUTO_LOGIN;
        } else if (type.equalsIgnoreCase("login_bind")) {
            return LOGIN_BIND;
        } else if (type.equalsIgnoreCase("switch_account")) {
            return SWITCH_ACCOUNT;
        } else if (type.equalsIgnoreCase("refresh")) {
            return REFRESH;
        } else if (type.equalsIgnoreCase("query")) {
            return QUERY;
        } else {
            return DYNAMIC_WEB;
        }
    }

    /**
     * Not a full inverse of fromString: START_NEW_GAME gives "switch_account", which reads back as
     * SWITCH_ACCOUNT, and PAYMENT, DYNAMIC_WEB, INHERIT_LOGIN and USER_CENTER give null.
     */
    public String getValue() {
        String value = null;
        switch (this) {
            case BIND_USER:
                value = "bind_user";
                break;
            case API_BIND:
                value = "api_bind";
                break;
            case LOGIN:
                value = "login";
                break;
            case AUTO_LOGIN:
                value = "auto_login";
                break;
            case QUERY:
                value = "query";
                break;
            case SWITCH_ACCOUNT:
            case START_NEW_GAME:
                value = "switch_account";
                break;
            case LOGIN_BIND:
                value = "login_bind";
                break;
            case REFRESH:
                value = "refresh";
                break;
            default:
                break;
        }
        return value;
    }
}
