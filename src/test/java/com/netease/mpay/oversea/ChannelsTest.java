/*
 * Checks how login channel buttons and the channel list are built, first from bundled resources
 * and then from the config the test server serves. Each test edits the server's channel table with
 * setChannel, loads it through MpaySdkManagerTest.load, and reads back what LoginChannelHolder or
 * ChannelLoginHandler produce. A changed config only shows after clearCaches, so later reloads
 * clear first.
 */
package com.netease.mpay.oversea;

import static com.netease.mpay.oversea.login.LoginType.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;

import com.netease.mpay.oversea.login.LoginType;
import com.netease.mpay.oversea.task.handlers.ChannelLoginHandler;
import com.netease.mpay.oversea.task.handlers.LoginChannelHolder;
import com.netease.mpay.oversea.task.handlers.LoginChannelHolder.ChannelButton;
import com.netease.mpay.oversea.task.handlers.LoginChannelHolder.ChannelItemWithSubtitle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import standin.server.SdkServer;

public class ChannelsTest extends SdkTestCase {

    /**
     * Asks the Robolectric shadow which resource id the icon drawable was created from, so
     * resource icons can be compared by id.
     */
    private int resId(ChannelButton b) {
        return shadowOf(b.getIcon()).getCreatedFromResId();
    }

    @Test
    public void buttonsTakeResourcesUnlessTheConfigGivesThem() throws Exception {
        // Before any config is loaded every button kind falls back to bundled strings, drawables
        // and colors, and a plain button reports -1 as its color.
        ChannelButton b = LoginChannelHolder.createButton(activity, FACEBOOK);
        assertEquals(activity.getString(R.string.netease_mpay_oversea__facebook), b.getLabel());
        assertEquals(R.drawable.netease_mpay_oversea__ic_facebook_small, resId(b));
        assertEquals(-1, b.getColor());
        b = LoginChannelHolder.createButtonWithColor(activity, AMAZON);
        assertEquals(R.drawable.netease_mpay_oversea__btn_amazon, resId(b));
        assertEquals(activity.getResources().getColor(R.color.netease_mpay_oversea__button_font_01), b.getColor());
        b = LoginChannelHolder.createCompactButton(activity, GOOGLE);
        assertEquals(R.drawable.netease_mpay_oversea__btn_login_google, resId(b));

        // After loading, the DMM label and icon come from the config; the icon is fetched exactly
        // once and scaled to the icon_30 width, and GOOGLE with "games" switches the compact
        // button to the googleplay drawable.
        server.setChannel(SdkServer.GOOGLE, "Google", true, "games");
        MpaySdkManagerTest.load(this);
        b = LoginChannelHolder.createButton(activity, DMM);
        assertEquals("DMM", b.getLabel());
        assertEquals(1, server.hits("/images/dmm_icon.png"));
        assertEquals(activity.getResources().getDimensionPixelOffset(R.dimen.netease_mpay_oversea__icon_30),
                ((BitmapDrawable) b.getIcon()).getBitmap().getWidth());
        b = LoginChannelHolder.createButtonWithColor(activity, AMAZON);
        assertEquals((int) MpaySdkManager.getInstance().getChannelColor(AMAZON), b.getColor());
        b = LoginChannelHolder.createCompactButton(activity, GOOGLE);
        assertEquals(R.drawable.netease_mpay_oversea__btn_login_googleplay, resId(b));
        assertEquals("Google", b.getLabel());
    }

    /**
     * Collects channel types and subtitles, turning a trailing digits-plus-capital suffix into "#"
     * so "Inherit code 42X" compares as "Inherit code #"; subtitles are asserted only when some
     * are passed.
     */
    private List<LoginType> build(boolean more, boolean vertical, String... subtitles) {
        List<LoginType> types = new ArrayList<>();
        List<String> subs = new ArrayList<>();
        for (LoginChannelHolder<ChannelItemWithSubtitle> h : ChannelLoginHandler.buildLoginChannels(activity, GAME,
                MpaySdkManager.getInstance().getChannelInfoList(), more, vertical)) {
            types.add(h.channel);
            if (h.data.subtitle != null) {
                subs.add(h.data.subtitle.replaceAll("\\d+[A-Z]$", "#"));
            }
        }
        if (subtitles.length > 0) {
            assertEquals(Arrays.asList(subtitles), subs);
        }
        return types;
    }

    @Test
    public void moreReplacesAllButTwoOfALongList() throws Exception {
        MpaySdkManagerTest.load(this);
        // The default list has three channels: the vertical layout shows all of them, the
        // horizontal one keeps two and puts MORE in place of the rest.
        assertEquals(Arrays.asList(GUEST, DMM, AMAZON), build(true, true));
        assertEquals(Arrays.asList(GUEST, DMM, MORE), build(true, false));
        // Four channels are too many even for the vertical layout.
        server.setChannel(SdkServer.FACEBOOK, "Facebook", true, "");
        MpaySdkManager.getInstance().clearCaches();
        MpaySdkManagerTest.load(this);
        assertEquals(Arrays.asList(GUEST, DMM, MORE), build(true, true));
        assertEquals(Arrays.asList(GUEST, DMM, AMAZON, FACEBOOK), build(false, true));
    }

    @Test
    public void disabledUnknownAndUntitledChannelsAreDropped() throws Exception {
        // A disabled channel, an empty title and code 55 are left out, while code 11 with a title
        // shows up as PSN.
        server.setChannel(SdkServer.DMM, "DMM", false, "");
        server.setChannel(SdkServer.STEAM, "", true, "");
        server.setChannel(SdkServer.INHERIT, "Inherit code", true, "");
        server.setChannel(55, "Other", true, "");
        server.setChannel(11, "Play", true, "");
        MpaySdkManagerTest.load(this);
        assertEquals(Arrays.asList(GUEST, AMAZON, INHERIT, PSN), build(false, true, "Inherit code #", "Play"));
        // When the inherit code request fails, INHERIT is dropped rather than listed without its
        // subtitle.
        server.failNext("/api/inherit_code", 1000, "down");
        assertEquals(Arrays.asList(GUEST, AMAZON, PSN), build(false, true, "Play"));
        LoginType.fromCode(0);
    }
}
