/*
 * Builds the label, icon and color that login screens show for a login channel, plus small value
 * holders that carry them. Each builder first looks up the channel's ChannelStyle resource ids,
 * then takes the icon from an SDK-supplied drawable if one exists, else from skin resources when a
 * skin is enabled, else from the activity's resources. A non-empty label or color configured in
 * MpaySdkManager overrides the style's default. The three builders differ in which style slot, SDK
 * drawable getter and label source they use, and in how a missing skin replacement is handled.
 */
package com.netease.mpay.oversea.task.handlers;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.netease.mpay.oversea.MpaySdkManager;
import com.netease.mpay.oversea.R;
import com.netease.mpay.oversea.login.LoginType;
import com.netease.mpay.oversea.skin.SkinManager;
import com.netease.mpay.oversea.widget.DrawableFactory;

/**
 * Pairs a login channel with caller-defined data; channel is fixed at construction while data may
 * be reassigned.
 */
public class LoginChannelHolder<Data> {

    public Data data;
    public final LoginType channel;

    public LoginChannelHolder(LoginType channel, Data data) {
        this.data = data;
        this.channel = channel;
    }

    /**
     * Value object for one channel button; the two-argument constructor stores -1 as the color, so
     * buttons from createButton carry -1 rather than a looked-up color.
     */
    public static class ChannelButton {
        private Drawable icon;
        private String label;

        private int color;

        public ChannelButton(String label, Drawable icon) {
            this(label, icon, -1);
        }

        public ChannelButton(String label, Drawable icon, int color) {
            this.icon = icon;
            this.label = label;
            this.color = color;
        }

        public Drawable getIcon() {
            return icon;
        }

        public String getLabel() {
            return label;
        }

        public int getColor() {
            return color;
        }
    }

    /**
     * Small-icon variant: the MpaySdkManager drawable for the current channel wins outright,
     * otherwise style.smallIcon is loaded, and the label is the configured channel URL string when
     * non-empty, else the style's title.
     */
    public static ChannelButton createButton(Activity activity, LoginType channel) {
        Drawable iconDrawable = MpaySdkManager.getInstance().getIconDrawable(activity, MpaySdkManager.getInstance().getCurrentChannel(), channel);
        ChannelStyle style = ChannelStyle.forChannel(channel);
        int iconId = style.smallIcon;
        Resources drawableResources = null;
        Resources stringResources = null;
        // Under a skin, drawables come from the skin's resource table but strings always come from
        // local resources, so the two Resources can differ.
        if (SkinManager.getInstance().isEnabled()) {
            iconId = SkinManager.getInstance().getSkinResId(iconId);
            // a skin id of 0 means the skin has no replacement for this drawable
            if (iconId == 0) {
                // With no skin replacement, the unskinned id is only valid in local resources, so
                // the skin table must not be used for it.
                iconId = style.smallIcon;
                drawableResources = SkinManager.getInstance().getLocalResources(activity);
            } else {
                drawableResources = SkinManager.getInstance().getSkinResources();
            }

            stringResources = SkinManager.getInstance().getLocalResources(activity);
        } else {
            drawableResources = activity.getResources();
            stringResources = drawableResources;
        }

        // If whichever Resources was chosen is null, icon id, drawables and strings all revert to
        // the activity's own resources and the unskinned id, since a skin id would not match that
        // table.
        if (drawableResources == null) {
            iconId = style.smallIcon;
            drawableResources = activity.getResources();
            stringResources = drawableResources;
        }
        // Example: skin enabled, skin id 0, no SDK drawable, so style.smallIcon is loaded from
        // local resources; if the SDK returns a drawable, the resolution above only affects the
        // label.
        Drawable icon = iconDrawable == null ? drawableResources.getDrawable(iconId) : iconDrawable;
        String configLabel = MpaySdkManager.getInstance().getChannelUrl(channel);
        String label = TextUtils.isEmpty(configLabel) ? stringResources.getString(style.titleRes) : configLabel;
        return new ChannelButton(label, icon);
    }

    /**
     * Same resolution as createButton, but with style.buttonIcon and getButtonDrawable, a label
     * from getChannelColorName, and a color added to the result.
     */
    public static ChannelButton createButtonWithColor(Activity activity, LoginType channel) {
        Drawable iconDrawable = MpaySdkManager.getInstance().getButtonDrawable(activity, MpaySdkManager.getInstance().getCurrentChannel(), channel);
        ChannelStyle style = ChannelStyle.forChannel(channel);
        int iconId = style.buttonIcon;
        Resources drawableResources = null;
        Resources stringResources = null;
        if (SkinManager.getInstance().isEnabled()) {
            iconId = SkinManager.getInstance().getSkinResId(iconId);
            if (iconId == 0) {
                iconId = style.buttonIcon;
                drawableResources = SkinManager.getInstance().getLocalResources(activity);
            } else {
                drawableResources = SkinManager.getInstance().getSkinResources();
            }

            stringResources = SkinManager.getInstance().getLocalResources(activity);
        } else {
            drawableResources = activity.getResources();
            stringResources = drawableResources;
        }

        if (drawableResources == null) {
            iconId = style.buttonIcon;
            drawableResources = activity.getResources();
            stringResources = drawableResources;
        }
        Drawable icon = iconDrawable == null ? drawableResources.getDrawable(iconId) : iconDrawable;
        String configLabel = MpaySdkManager.getInstance().getChannelColorName(channel);
        String label = TextUtils.isEmpty(configLabel) ? stringResources.getString(style.titleRes) : configLabel;
        // A configured color overrides style.textColor; the fallback is resolved through
        // stringResources, so under a skin it comes from local resources, not the skin.
        Integer color = MpaySdkManager.getInstance().getChannelColor(channel);
        if (color == null) {
            color = DrawableFactory.getColor(stringResources, style.textColor);
        }
        return new ChannelButton(label, icon, color);
    }

    /**
     * No SDK drawable is consulted here. When a skin is enabled, the skin id and skin resources
     * are used, unless the skin has no replacement (id 0).
     */
    public static ChannelButton createCompactButton(Activity activity, LoginType channel) {
        ChannelStyle style = ChannelStyle.forChannel(channel);
        int iconId = style.loginButton;
        Resources drawableResources = null;
        Resources stringResources = null;
        // Unlike the other builders, the skin resources are taken here before knowing whether the
        // skin has this drawable.
        if (SkinManager.getInstance().isEnabled()) {
            iconId = SkinManager.getInstance().getSkinResId(iconId);
            drawableResources = SkinManager.getInstance().getSkinResources();
            stringResources = SkinManager.getInstance().getLocalResources(activity);
        } else {
            drawableResources = activity.getResources();
            stringResources = drawableResources;
        }

        // Both a null skin table and a missing skin replacement (id 0) send drawables and strings
        // back to the activity's resources; the other builders keep local skin strings in the id-0
        // case.
        if (drawableResources == null || iconId == 0) {
            iconId = style.loginButton;
            drawableResources = activity.getResources();
            stringResources = drawableResources;
        }
        // The icon is always style.loginButton or its skin replacement, loaded from whichever
        // Resources won above.
        Drawable icon = drawableResources.getDrawable(iconId);
        String configLabel = MpaySdkManager.getInstance().getChannelColorName(channel);
        String label = TextUtils.isEmpty(configLabel) ? stringResources.getString(style.titleRes) : configLabel;
        Integer color = MpaySdkManager.getInstance().getChannelColor(channel);
        if (color == null) {
            color = DrawableFactory.getColor(stringResources, style.textColor);
        }

        return new ChannelButton(label, icon, color);
    }

    /**
     * Pairs a button with optional secondary text; the one-argument constructor leaves subtitle
     * null.
     */
    public static class ChannelItemWithSubtitle {
        public final ChannelButton button;
        public final String subtitle;

        public ChannelItemWithSubtitle(ChannelButton button) {
            this(button, null);
        }

        public ChannelItemWithSubtitle(ChannelButton button, String subtitle) {
            this.button = button;
            this.subtitle = subtitle;
        }
    }

    /**
     * Immutable row state; label is stored apart from button.getLabel(), so the two may differ,
     * and enabled and highlighted are carried as given.
     */
    public static class ChannelInfo {
        public final ChannelButton button;
        public final String label;
        public final boolean enabled;
        public final boolean highlighted;

        public ChannelInfo(ChannelButton button, String label, boolean enabled, boolean highlighted) {
            this.button = button;
            this.label = label;
            this.enabled = enabled;
            this.highlighted = highlighted;
        }
    }

    /**
     * Resource ids per channel: smallIcon feeds createButton, buttonIcon feeds
     * createButtonWithColor, loginButton feeds createCompactButton, titleRes is the fallback label
     * and textColor the fallback color.
     */
    public static class ChannelStyle {
        public final int smallIcon;
        public final int buttonIcon;
        public final int loginButton;
        public final int titleRes;
        public final int textColor;

        // -1 marks a resource the channel does not have
        ChannelStyle(int smallIcon, int buttonIcon, int loginButton, int titleRes, int textColor) {
            this.smallIcon = smallIcon;
            this.loginButton = loginButton;
            this.titleRes = titleRes;
            this.buttonIcon = buttonIcon;
            this.textColor = textColor;
        }

        /**
         * Builds a new style on each call, reading isGamesChannelEnabled at that moment for
         * GOOGLE; any channel not listed yields null, which each builder dereferences right away.
         */
        public static ChannelStyle forChannel(LoginType channel) {
            switch (channel) {
                case GOOGLE:
                    // Games mode swaps every Google resource, including title and text color, not
                    // just the icons.
                    if (MpaySdkManager.getInstance().isGamesChannelEnabled()) {
                        return new ChannelStyle(R.drawable.netease_mpay_oversea__ic_googleplay_small, R.drawable.netease_mpay_oversea__btn_googleplay, R.drawable.netease_mpay_oversea__btn_login_googleplay, R.string.netease_mpay_oversea__google_play_games, R.color.netease_mpay_oversea__button_font_03);
                    }
                    return new ChannelStyle(R.drawable.netease_mpay_oversea__ic_google_small, R.drawable.netease_mpay_oversea__btn_google, R.drawable.netease_mpay_oversea__btn_login_google, R.string.netease_mpay_oversea__google, R.color.netease_mpay_oversea__button_font_02);

                case FACEBOOK:
                    return new ChannelStyle(R.drawable.netease_mpay_oversea__ic_facebook_small, R.drawable.netease_mpay_oversea__btn_facebook, R.drawable.netease_mpay_oversea__btn_login_facebook, R.string.netease_mpay_oversea__facebook, R.color.netease_mpay_oversea__button_font_03);

                case TWITTER:
                    return new ChannelStyle(R.drawable.netease_mpay_oversea__ic_twitter_small, R.drawable.netease_mpay_oversea__btn_twitter, R.drawable.netease_mpay_oversea__btn_login_twitter, R.string.netease_mpay_oversea__twitter, R.color.netease_mpay_oversea__button_font_03);

                case LINE:
                // LINE and LINE_GAME share a single style, so both render identically.
                case LINE_GAME:
                    return new ChannelStyle(R.drawable.netease_mpay_oversea__ic_line_small, R.drawable.netease_mpay_oversea__btn_line, R.drawable.netease_mpay_oversea__btn_login_line, R.string.netease_mpay_oversea__line, R.color.netease_mpay_oversea__button_font_03);

                case STEAM:
                    return new ChannelStyle(R.drawable.netease_mpay_oversea__ic_steam_small, R.drawable.netease_mpay_oversea__btn_steam, R.drawable.netease_mpay_oversea__btn_login_steam, R.string.netease_mpay_oversea__steam, R.color.netease_mpay_oversea__button_font_03);

                case GUEST:
                    // GUEST has no buttonIcon (-1), so only createButton and createCompactButton
                    // have a real drawable for it.
                    return new ChannelStyle(R.drawable.netease_mpay_oversea__ic_guest_small, -1, R.drawable.netease_mpay_oversea__btn_login_guest, R.string.netease_mpay_oversea__guest, R.color.netease_mpay_oversea__button_font_03);

                case PSN:
                    return new ChannelStyle(R.drawable.netease_mpay_oversea__ic_psn_small, R.drawable.netease_mpay_oversea__btn_psn, R.drawable.netease_mpay_oversea__btn_login_psn, R.string.netease_mpay_oversea__psn, R.color.netease_mpay_oversea__button_font_03);

                case DMM:
                    return new ChannelStyle(R.drawable.netease_mpay_oversea__ic_dmm_small, R.drawable.netease_mpay_oversea__btn_dmm, R.drawable.netease_mpay_oversea__btn_login_dmm, R.string.netease_mpay_oversea__dmm, R.color.netease_mpay_oversea__button_font_03);

                case AMAZON:
                    return new ChannelStyle(R.drawable.netease_mpay_oversea__ic_amazon_small, R.drawable.netease_mpay_oversea__btn_amazon, R.drawable.netease_mpay_oversea__btn_login_amazon, R.string.netease_mpay_oversea__amazon, R.color.netease_mpay_oversea__button_font_01);

                case INHERIT:
                    // INHERIT has no small icon (-1), so it is meant for the color and compact
                    // builders.
                    return new ChannelStyle(-1, R.drawable.netease_mpay_oversea__btn_transfer, R.drawable.netease_mpay_oversea__btn_login_transfer, R.string.netease_mpay_oversea__inherit, R.color.netease_mpay_oversea__button_font_03);
                case MORE:
                    // MORE fills the slots by orientation: the portrait drawable sits in smallIcon
                    // and the landscape one in loginButton, with no buttonIcon.
                    return new ChannelStyle(R.drawable.netease_mpay_oversea__btn_login_more_portrait, -1,
                            R.drawable.netease_mpay_oversea__btn_login_more_landscape, R.string.netease_mpay_oversea__login_channel_more, R.color.netease_mpay_oversea__button_font_03);
                default:
                    return null;
            }
        }
    }
}
