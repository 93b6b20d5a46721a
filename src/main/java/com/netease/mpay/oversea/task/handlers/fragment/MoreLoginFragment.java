/*
 * Shows every channel in a dialog without a title. Its Builder works like ChannelLoginFragment's,
 * and the same addChannels fills it with showMore set to false, so the list does not end in
 * another more entry. Cancelling the dialog tells the listener to show the login picker again.
 */
package com.netease.mpay.oversea.task.handlers.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.netease.mpay.oversea.R;
import com.netease.mpay.oversea.task.handlers.ChannelLoginHandler;

/**
 * A dialog listing every channel; cancelling it goes back to the channel picker.
 */
public class MoreLoginFragment extends DialogFragment {
    private ChannelLoginHandler.ChannelLoginListener listener;
    private String gameId;

    public static class Builder {
        private final MoreLoginFragment fragment = new MoreLoginFragment();

        public Builder setListener(ChannelLoginHandler.ChannelLoginListener listener) {
            fragment.listener = listener;
            return this;
        }

        public Builder setGameId(String gameId) {
            fragment.gameId = gameId;
            return this;
        }

        public MoreLoginFragment build() {
            return fragment;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Theme 0 keeps the default dialog theme and only drops the title area. setStyle is called
        // in onCreate because it has no effect once the dialog has been created.
        setStyle(STYLE_NO_TITLE, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.netease_mpay_overease__channel_login_more, container, false);
        ChannelLoginFragment.addChannels(this, view.findViewById(R.id.netease_mpay_oversea__channel_login_more_items),
                gameId, false, listener);
        return view;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // Runs after the dialog's own cancel handling, so the listener must have been set through
        // the Builder.
        listener.onShowLogin();
    }
}
