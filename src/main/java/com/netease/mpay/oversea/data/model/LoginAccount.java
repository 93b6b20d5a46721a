/*
 * Holds the device id that AccountStore saves and loads under its own preferences key.
 */
package com.netease.mpay.oversea.data.model;

/**
 * The device's account: the device id the server issued to this installation.
 */
public class LoginAccount {
    public String deviceId;
}
