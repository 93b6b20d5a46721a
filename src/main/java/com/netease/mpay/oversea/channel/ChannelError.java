/*
 * Carries the message of a failed channel sign-in to ChannelApi.Callback.onError.
 */
package com.netease.mpay.oversea.channel;

public class ChannelError {
    public final String message;

    public ChannelError(String message) {
        this.message = message;
    }
}
