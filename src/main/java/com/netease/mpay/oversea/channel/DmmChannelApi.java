/*
 * Runs the channel's sign-in call directly on the calling thread and maps its three outcomes onto
 * the callback.
 */
package com.netease.mpay.oversea.channel;

import java.io.IOException;

import standin.dmm.DmmSignIn;

/**
 * Signs in to DMM for the app named by the label the SDK config gives the DMM channel.
 */
public class DmmChannelApi extends ChannelApi {
    private final String label;

    public DmmChannelApi(String label) {
        this.label = label;
    }

    @Override
    public void login(Callback callback) {
        String token;
        try {
            token = DmmSignIn.service.signIn(label);
        } catch (IOException e) {
            // The message comes straight from the IOException and may be null.
            callback.onError(new ChannelError(e.getMessage()));
            return;
        }
        // A null token is taken as the person backing out and reported as a cancel, not as an
        // error.
        if (token == null) {
            callback.onCancel();
        } else {
            callback.onLogin("dmm", token);
        }
    }
}
