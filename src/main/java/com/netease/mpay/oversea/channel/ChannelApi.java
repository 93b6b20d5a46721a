/*
 * Base for each channel's own sign-in. Subclasses implement login and report its end through the
 * Callback; DmmChannelApi calls exactly one Callback method per login.
 */
package com.netease.mpay.oversea.channel;

/**
 * A channel's own sign-in: it ends with the channel's name and token, a cancel, or an error.
 */
public abstract class ChannelApi {

    public interface Callback {
        void onLogin(String name, String token);

        void onCancel();

        void onError(ChannelError error);
    }

    public abstract void login(Callback callback);
}
