/*
 * Builds the channel picker screen. The Builder sets the listener and game id directly on a new
 * fragment. onCreateView inflates the home layout, starts addChannels on the item container and
 * connects the close button to the listener's cancel. addChannels, which MoreLoginFragment also
 * uses, builds the channel list in a background AsyncTask from the orientation and the SDK's
 * channel info list. addButtons then makes one centred TextView per channel, and a click passes
 * that channel to the listener.
 */
package com.netease.mpay.oversea.task.handlers.fragment;

import android.app.Activity;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.netease.mpay.oversea.MpaySdkManager;
import com.netease.mpay.oversea.R;
import com.netease.mpay.oversea.task.AsyncTask;
import com.netease.mpay.oversea.task.handlers.ChannelLoginHandler;
import com.netease.mpay.oversea.task.handlers.LoginChannelHolder;

import java.util.List;

/**
 * The channel picker: a button per channel (the last one opens the more page when there are too
 * many) and a close button that cancels the login.
 */
public class ChannelLoginFragment extends Fragment {
    private ChannelLoginHandler.ChannelLoginListener listener;
    private String gameId;

    public static class Builder {
        private final ChannelLoginFragment fragment = new ChannelLoginFragment();

        public Builder setListener(ChannelLoginHandler.ChannelLoginListener listener) {
            fragment.listener = listener;
            return this;
        }

        public Builder setGameId(String gameId) {
            fragment.gameId = gameId;
            return this;
        }

        public ChannelLoginFragment build() {
            return fragment;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.netease_mpay_overease__channel_login_home, container, false);
        // Passing true lets buildLoginChannels end the list with the more entry described above;
        // MoreLoginFragment passes false.
        addChannels(this, view.findViewById(R.id.netease_mpay_oversea__channel_login_items), gameId, true, listener);
        view.findViewById(R.id.netease_mpay_oversea__close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onCancel();
            }
        });
        return view;
    }

    /**
     * Adds a button per channel to items (label, subtitle below it, the channel's drawable and
     * text colour); a click selects its channel. The channels are built off the main thread (they
     * may fetch over the network) and added unless the fragment is gone by then.
     */
    static void addChannels(final Fragment fragment, final ViewGroup items, final String gameId, final boolean showMore,
                            final ChannelLoginHandler.ChannelLoginListener listener) {
        // Called from onCreateView, so the fragment is attached here. The activity, resources and
        // orientation are captured as finals before the task starts.
        final Activity activity = fragment.getActivity();
        final Resources res = activity.getResources();
        // Any orientation other than portrait, including undefined, counts as not vertical.
        final boolean vertical = res.getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        new AsyncTask<Void, Void, List<LoginChannelHolder<LoginChannelHolder.ChannelItemWithSubtitle>>>() {
            @Override
            protected List<LoginChannelHolder<LoginChannelHolder.ChannelItemWithSubtitle>> doInBackground(Void... params) {
                return ChannelLoginHandler.buildLoginChannels(activity, gameId, MpaySdkManager.getInstance().getChannelInfoList(), showMore, vertical);
            }

            @Override
            protected void onPostExecute(List<LoginChannelHolder<LoginChannelHolder.ChannelItemWithSubtitle>> holders) {
                // Runs on the main thread. If the fragment has been detached or the activity is
                // finishing, the list is dropped and no buttons appear.
                if (fragment.isAdded() && !activity.isFinishing()) {
                    addButtons(activity, res, items, holders, listener);
                }
            }
        }.execute();
    }

    private static void addButtons(Activity activity, Resources res, ViewGroup items,
                                   List<LoginChannelHolder<LoginChannelHolder.ChannelItemWithSubtitle>> holders,
                                   final ChannelLoginHandler.ChannelLoginListener listener) {
        for (final LoginChannelHolder<LoginChannelHolder.ChannelItemWithSubtitle> holder : holders) {
            LoginChannelHolder.ChannelButton button = holder.data.button;
            TextView view = new TextView(activity);
            // With a null subtitle only the label shows; otherwise the label and the subtitle
            // appear on two lines.
            view.setText(holder.data.subtitle == null ? button.getLabel() : button.getLabel() + "\n" + holder.data.subtitle);
            view.setTextColor(button.getColor());
            // The channel's drawable becomes the whole background, so it takes the view's full
            // bounds rather than sitting beside the text.
            view.setBackgroundDrawable(button.getIcon());
            view.setGravity(Gravity.CENTER);
            // Short labels still reach the button-height dimen, and longer text can make the
            // button taller.
            view.setMinHeight(res.getDimensionPixelSize(R.dimen.netease_mpay_oversea__button_height_44));
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // holder is a fresh final on each loop iteration, so each click listener
                    // captures its own channel.
                    listener.onChannelSelected(holder.channel);
                }
            });
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            // Each button spans the container's width, and the margin dimen separates it from the
            // one above.
            params.topMargin = res.getDimensionPixelSize(R.dimen.netease_mpay_oversea__margin_10);
            items.addView(view, params);
        }
    }
}
