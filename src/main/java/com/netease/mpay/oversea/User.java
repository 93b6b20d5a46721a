/*
 * Plain holder passed to the game's callbacks. All fields are public and mutable, and the
 * constructor only copies its arguments into them.
 */
package com.netease.mpay.oversea;

/**
 * A logged-in user as reported to the game. boundTypes holds the bound login type codes joined
 * by ",".
 */
public class User {
    public String uid;
    public String ticket;
    public int loginType;
    public String account;
    public String boundTypes;

    public User(String uid, String ticket, int loginType, String account, String boundTypes) {
        this.uid = uid;
        this.ticket = ticket;
        this.loginType = loginType;
        this.account = account;
        this.boundTypes = boundTypes;
    }
}
