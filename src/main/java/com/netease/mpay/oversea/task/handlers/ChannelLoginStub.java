/*
 * Overrides MpayActivity's handler choice so this activity always hosts a ChannelLoginHandler and
 * never reads the code or data extras.
 */
package com.netease.mpay.oversea.task.handlers;

/**
 * Hosts the channel login screen (ChannelLoginHandler) the way MpayActivity hosts the others.
 */
public class ChannelLoginStub extends MpayActivity {

    @Override
    protected BaseLoginHandler createHandler() {
        return new ChannelLoginHandler(this);
    }
}
