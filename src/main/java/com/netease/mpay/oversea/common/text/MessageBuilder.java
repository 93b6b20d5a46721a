/*
 * Builds a Message by appending resource strings and plain strings in call order. Each append
 * returns the builder, so calls chain before build.
 */
package com.netease.mpay.oversea.common.text;

import android.content.Context;

import com.netease.mpay.oversea.common.SdkConstants;
import com.netease.mpay.oversea.tools.Utils;

/**
 * Joins strings in the SDK's language and plain text into one message.
 */
public class MessageBuilder {
    private final StringBuilder text;

    // Messages read the same for every game; the id only names the caller's game.
    public MessageBuilder(String gameId) {
        // The game id is not kept; every builder starts empty.
        text = new StringBuilder();
    }

    public MessageBuilder append(Context context, int resId) {
        // The language is read on every append, so a change to SdkConstants.language between
        // appends mixes languages in one message.
        text.append(Utils.getString(context, SdkConstants.language, resId));
        return this;
    }

    // A null text adds nothing.
    public MessageBuilder append(Context context, String s) {
        if (s != null) {
            text.append(s);
        }
        return this;
    }

    public Message build() {
        // Copies the text so far; build can be called again after more appends, and earlier
        // Messages keep their old text.
        return new Message(text.toString());
    }

    public static class Message {
        private final String text;

        Message(String text) {
            this.text = text;
        }

        public String getText() {
            return text;
        }
    }
}
