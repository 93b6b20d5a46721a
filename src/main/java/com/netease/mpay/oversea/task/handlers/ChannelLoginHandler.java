/*
 * Runs the channel login screen inside a FragmentActivity. onCreate reads the LoginData and a
 * login_type stage from the intent, then either auto-logs in through AccountHandler or shows the
 * channel page. loginState records the stage (auto-login, channel page or more-channels page) and
 * decides what a failure or logout does. Fragments report choices through fragmentListener, and
 * every login result passes through loginCallback, which forwards it to the LoginData callback and
 * finishes the handler. buildLoginChannels is a static helper that turns the server's channel list
 * into the buttons the pages show.
 */
package com.netease.mpay.oversea.task.handlers;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;

import com.netease.mpay.oversea.MpayLoginCallback;
import com.netease.mpay.oversea.MpaySdkManager;
import com.netease.mpay.oversea.R;
import com.netease.mpay.oversea.User;
import com.netease.mpay.oversea.data.LocalCache;
import com.netease.mpay.oversea.login.LoginInfo;
import com.netease.mpay.oversea.login.LoginType;
import com.netease.mpay.oversea.resource.ResourceHelper;
import com.netease.mpay.oversea.task.TaskLauncher;
import com.netease.mpay.oversea.task.handlers.fragment.ChannelLoginFragment;
import com.netease.mpay.oversea.task.handlers.fragment.MoreLoginFragment;
import com.netease.mpay.oversea.task.modules.request.RequestHelper;
import com.netease.mpay.oversea.task.modules.response.SdkResponse.ChannelInfo;
import com.netease.mpay.oversea.tools.Logging;
import com.netease.mpay.oversea.widget.ProgressHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * 渠道登录页
 */
public class ChannelLoginHandler extends BaseLoginHandler {

    public ChannelLoginHandler(FragmentActivity activity) {
        super(activity);
    }

    public static interface ChannelLoginListener {
        public void onShowLogin();
        public void onChannelSelected(LoginType loginType);
        public void onCancel();
    }

    /**
     * Builds the channel buttons in server order. A null or finishing activity gets an empty list,
     * and disabled or UNKNOWN channels are skipped.
     */
    public static ArrayList<LoginChannelHolder<LoginChannelHolder.ChannelItemWithSubtitle>> buildLoginChannels(Activity context, String gameId, List<ChannelInfo> channels, boolean shouldShowMore, boolean isVertical) {
        ArrayList<LoginChannelHolder<LoginChannelHolder.ChannelItemWithSubtitle>> channelHolders = new ArrayList<>();
        if (context == null || context.isFinishing()) {
            return channelHolders;
        }

        for (ChannelInfo channelInfo : channels) {
            LoginType loginType = channelInfo.type;
            LoginChannelHolder.ChannelItemWithSubtitle channelItemWithSubtitle;
            if (channelInfo.enabled && LoginType.UNKNOWN != loginType) {
                // Steam, PSN and inherit channels are shown only when a non-empty label or
                // subtitle is available; otherwise they are left out entirely.
                if (loginType == LoginType.STEAM) {
                    String steamLabel = MpaySdkManager.getInstance().getSteamLabel();
                    if (TextUtils.isEmpty(steamLabel)) {
                        continue;
                    }
                    channelItemWithSubtitle = new LoginChannelHolder.ChannelItemWithSubtitle(LoginChannelHolder.createCompactButton(context, LoginType.STEAM), steamLabel);

                } else if (loginType == LoginType.PSN) {
                    String psnLabel = MpaySdkManager.getInstance().getPsnLabel();
                    if (TextUtils.isEmpty(psnLabel)) {
                        continue;
                    }
                    channelItemWithSubtitle = new LoginChannelHolder.ChannelItemWithSubtitle(LoginChannelHolder.createCompactButton(context, LoginType.PSN), psnLabel);

                } else if (loginType == LoginType.INHERIT) {
                    // The inherit subtitle is fetched using the cached account's device id and the
                    // SDK's inherit label.
                    String subTitle = RequestHelper.fetchInheritCode(context, gameId, new LocalCache(context, gameId).getAccountStore().loadAccount().deviceId, MpaySdkManager.getInstance().getInheritLabel());
                    if (TextUtils.isEmpty(subTitle)) {
                        continue;
                    }
                    channelItemWithSubtitle = new LoginChannelHolder.ChannelItemWithSubtitle(LoginChannelHolder.createCompactButton(context, LoginType.INHERIT), subTitle);

                } else {
                    channelItemWithSubtitle = new LoginChannelHolder.ChannelItemWithSubtitle(LoginChannelHolder.createCompactButton(context, loginType));
                }
                channelHolders.add(new LoginChannelHolder<>(loginType, channelItemWithSubtitle));
            }
        }

        // Only one "more" button is needed, after the first two channels. It appears when
        // shouldShowMore is set and there are more than 3 channels on a vertical page or more than
        // 2 on a horizontal one. For example, 4 channels on a vertical page become the first 2
        // plus MORE, while exactly 3 are all kept.
        boolean showMore = (isVertical ? channelHolders.size() > 3 : channelHolders.size() > 2) && shouldShowMore;

        if (showMore) {
            channelHolders = new ArrayList<>(channelHolders.subList(0, 2));
        }

        if (showMore) {
            // A vertical page uses the compact button style for MORE, a horizontal page the full
            // button.
            LoginChannelHolder.ChannelItemWithSubtitle channelItemWithSubtitle = isVertical ? new LoginChannelHolder.ChannelItemWithSubtitle(LoginChannelHolder.createCompactButton(context, LoginType.MORE)) : new LoginChannelHolder.ChannelItemWithSubtitle(LoginChannelHolder.createButton(context, LoginType.MORE));
            channelHolders.add(new LoginChannelHolder<>(LoginType.MORE, channelItemWithSubtitle));
        }

        return channelHolders;
    }

    /**
     * Read from the intent's "data" extra in onCreate; it holds the game id and the caller's
     * callback that every result is sent to.
     */
    protected TransmissionData.LoginData loginData;

    private LoginInfo loginInfo;

    /**
     * Created on first display and reused, so returning from the more page shows the same instance
     * again.
     */
    private ChannelLoginFragment loginFragment;

    // 0: auto login, 1: channel login page, 2: more channels page
    private int loginState = 0;

    /**
     * Success and a finished dialog go to the caller, and then the handler finishes. Failures are
     * passed to handleLoginFailure, which decides by loginState.
     */
    private MpayLoginCallback loginCallback = new MpayLoginCallback() {
        @Override
        public void onFailure(int errorCode, String msg) {
            handleLoginFailure(errorCode, msg);
        }

        @Override
        public void onDialogFinish(User user) {
            if (loginData != null && loginData.getCallback() != null) {
                loginData.getCallback().onDialogFinish(user);
            }

            finish();
        }

        @Override
        public void onLoginSuccess(User user) {
            if (loginData != null && loginData.getCallback() != null) {
                loginData.getCallback().onLoginSuccess(user);
            }

            finish();
        }

        @Override
        public void onUserLogout() {
            // A logout during auto-login restarts the login with the same data instead of telling
            // the caller; on a page the caller is told.
            if (loginState == 0) {
                TaskLauncher.restartLogin(activity, loginData);
            } else if(loginData != null && loginData.getCallback() != null){
                loginData.getCallback().onUserLogout();
            }

            finish();
        }
    };

    /**
     * MORE opens the more-channels page, and any other type starts AccountHandler.login with
     * loginCallback. Cancel returns an empty result.
     */
    private ChannelLoginListener fragmentListener = new ChannelLoginListener() {
        @Override
        public void onShowLogin() {
            showChannelLoginFragment();
        }

        @Override
        public void onChannelSelected(LoginType loginType) {
            if (loginType == LoginType.MORE) {
                showMoreLoginFragment();
            } else {
                AccountHandler.login(activity, loginData.gameId, loginType.getCode(), loginCallback);
            }
        }

        @Override
        public void onCancel() {
            resultHandler.setResult(new LoginResultHelper.Result(), loginData.getCallback());
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A bad extra is only logged; loginData then stays null and is caught by the check below,
        // while loginState falls back to 0 (auto-login).
        Intent intent = activity.getIntent();
        try {
            loginData = intent.getParcelableExtra("data");
            loginState = intent.getIntExtra("login_type", 0);
        } catch (Exception e) {
            Logging.logStackTrace(e);
        }

        // Without data or a callback there is no one to report to, so an empty result is set and
        // nothing else runs.
        if(loginData == null || loginData.getCallback() == null) {
            resultHandler.setResult(new LoginResultHelper.Result(), null);
            return;
        }
        this.loginInfo = new LocalCache(activity, loginData.gameId).getUserStore().loadUser();

        checkAutoLogin();
    }

    @Override
    public void onStart() {

    }

    @Override
    public void onResume() {

    }

    @Override
    public void onPause() {

    }

    @Override
    public void onStop() {

    }

    @Override
    public void onRestart() {

    }

    @Override
    public void onDestroy() {

    }

    /**
     * Back always ends the flow with an empty result and reports the press as handled.
     */
    @Override
    public boolean onBackPressed() {
        resultHandler.setResult(new LoginResultHelper.Result(), loginData.getCallback());
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    }

    /**
     * Auto-login is tried only at stage 0, so an instance relaunched by launchLoginStub with stage
     * 1 always shows the page.
     */
    private void checkAutoLogin() {
        boolean autoLogin = AccountHandler.isAutoLoginEnabled(activity, loginData.gameId) && loginState == 0;
        if (autoLogin) {
            loginState = 0;
            AccountHandler.autoLogin(activity, loginData.gameId, loginCallback);
        } else {
            showLoginPage();
        }
    }

    /**
     * Moves the page into ChannelLoginStub with stage 1 and the same data, then finishes this
     * activity, so the new screen skips auto-login.
     */
    private void launchLoginStub() {
        Intent loginStubIntent = new Intent();
        loginStubIntent.setClass(activity, ChannelLoginStub.class);
        loginStubIntent.putExtra("login_type", 1);
        loginStubIntent.putExtra("data", loginData);
        activity.startActivity(loginStubIntent);
        activity.finish();
    }

    /**
     * The fragment is added on the first call and only shown again on later calls, for example
     * after the more page had hidden it.
     */
    private void showChannelLoginFragment() {
        loginState = 1;

        FragmentTransaction transaction = ((FragmentActivity)activity).getSupportFragmentManager().beginTransaction();

        if (loginFragment == null) {
            loginFragment =
                    new ChannelLoginFragment.Builder().
                            setListener(fragmentListener).setGameId(loginData.gameId).build();
        }

        if (loginFragment.isAdded()) {
            transaction.show(loginFragment);
        } else {
            transaction.add(ResourceHelper.getInstance().
                    getId(R.id.netease_mpay_oversea__channel_login_content), loginFragment);
        }

        transaction.commit();
    }

    /**
     * Hides the loading view and the channel fragment, and removes any earlier MoreLoginFragment
     * with the same tag so only one stays. The transaction goes on the back stack before the new
     * fragment is shown.
     */
    private void showMoreLoginFragment() {
        loginState = 2;

        activity.findViewById(ResourceHelper.getInstance().getId(R.id.netease_mpay_oversea__loading)).setVisibility(View.GONE);

        FragmentManager fragmentManager = ((FragmentActivity)activity).getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        if (loginFragment != null) {
            transaction.hide(loginFragment);
        }

        Fragment prev = fragmentManager.findFragmentByTag(MoreLoginFragment.class.getSimpleName());
        if (prev != null) {
            transaction.remove(prev);
        }
        transaction.addToBackStack(null);

        MoreLoginFragment moreLoginFragment =
                new MoreLoginFragment.Builder().
                        setListener(fragmentListener).setGameId(loginData.gameId).build();
        moreLoginFragment.show(transaction, MoreLoginFragment.class.getSimpleName());
    }

    /**
     * At stage 0, a failure is final only while auto-login is still enabled. Otherwise, for
     * example after autoLogin cleared the flag, the login page is shown instead. On either page a
     * failure is ignored so the user can pick another channel, and any other stage reports the
     * failure and finishes.
     */
    public void handleLoginFailure(int errorCode, String msg) {
        switch (loginState) {
            case 0:
                if (AccountHandler.isAutoLoginEnabled(activity, loginData.gameId)) {
                    if(loginData != null && loginData.getCallback() != null) {
                        loginData.getCallback().onFailure(errorCode, msg);
                    }
                    finish();
                } else {
                    showLoginPage();
                }
                break;
            case 1:
            case 2:
                break;
            default:
                if(loginData != null && loginData.getCallback() != null) {
                    loginData.getCallback().onFailure(errorCode, msg);
                }
                finish();
                break;
        }
    }

    /**
     * Picks the layout. With the custom flag, a wide screen inflates it through ResourceHelper
     * after dismissing the progress. A narrow screen uses the alternative layout if one exists, or
     * else relaunches through the stub and returns before any fragment is added.
     */
    protected void showLoginPage() {
        if (MpaySdkManager.getInstance().isCustomFlag()) {
            if (ResourceHelper.getInstance().isWide()) {
                ProgressHelper.getInstance().dismiss();
                View view = ResourceHelper.getInstance().inflate(activity, R.layout.netease_mpay_overease__channel_login, null, false);

                activity.setContentView(view);
            } else {
                if (ResourceHelper.getInstance().hasAltLayout()) {
                    activity.setContentView(R.layout.netease_mpay_overease__channel_login);
                    activity.findViewById(R.id.netease_mpay_oversea__loading).setVisibility(View.GONE);
                } else {
                    launchLoginStub();
                    return;
                }
            }
        } else {
            activity.setContentView(R.layout.netease_mpay_overease__channel_login);
            activity.findViewById(R.id.netease_mpay_oversea__loading).setVisibility(View.GONE);
        }
        showChannelLoginFragment();
    }

}
