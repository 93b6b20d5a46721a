// Stand-in for the community widget SDK (Glink): it keeps the ids, keys, user id, screenshot
// setting and listeners it is given and whether its home or its widget is showing, and fires
// the listeners as the widget does.
package com.naver.glink.android.sdk;

import android.content.Context;

public class Glink {
    public interface OnSdkStartedListener {
        void onSdkStarted();
    }

    public interface OnSdkStoppedListener {
        void onSdkStopped();
    }

    public interface OnClickAppSchemeBannerListener {
        void onClickAppSchemeBanner(String deepLinkUrl);
    }

    public interface OnJoinedListener {
        void onJoined();
    }

    public interface OnPostedArticleListener {
        void onPostedArticle(int articleId, int menuId, int writerId);
    }

    public interface OnPostedCommentListener {
        void onPostedComment(int articleId);
    }

    public interface OnVotedListener {
        void onVoted(int articleId);
    }

    public interface OnWidgetScreenshotClickListener {
        void onScreenshotClick();
    }

    public interface OnRecordFinishListener {
        void onRecordFinished(String recordFileUri);
    }

    private static String sClientId, sClientSecret, sConsumerKey, sConsumerSecretKey, sGameUserId;
    private static int sCafeId, sCommunityNo, sLoungeNo;
    private static boolean sUseScreenshot, sHomeShowing, sWidgetShowing;
    private static OnSdkStartedListener sStartedListener;
    private static OnSdkStoppedListener sStoppedListener;
    private static OnClickAppSchemeBannerListener sBannerListener;
    private static OnJoinedListener sJoinedListener;
    private static OnPostedArticleListener sArticleListener;
    private static OnPostedCommentListener sCommentListener;
    private static OnVotedListener sVotedListener;
    private static OnWidgetScreenshotClickListener sScreenshotListener;
    private static OnRecordFinishListener sRecordListener;

    public static void init(Context context, String clientId, String clientSecret, int cafeId) {
        sClientId = clientId;
        sClientSecret = clientSecret;
        sCafeId = cafeId;
    }

    public static void initGlobal(Context context, String consumerKey, String consumerSecretKey,
            int communityNo, int loungeNo) {
        sConsumerKey = consumerKey;
        sConsumerSecretKey = consumerSecretKey;
        sCommunityNo = communityNo;
        sLoungeNo = loungeNo;
    }

    public static void syncGameUserId(Context context, String gameUserId) {
        sGameUserId = gameUserId;
    }

    public static void setUseScreenshot(Context context, boolean useScreenshot) {
        sUseScreenshot = useScreenshot;
    }

    public static void setOnSdkStartedListener(OnSdkStartedListener listener) {
        sStartedListener = listener;
    }

    public static void setOnSdkStoppedListener(OnSdkStoppedListener listener) {
        sStoppedListener = listener;
    }

    public static void setOnClickAppSchemeBannerListener(OnClickAppSchemeBannerListener listener) {
        sBannerListener = listener;
    }

    public static void setOnJoinedListener(OnJoinedListener listener) {
        sJoinedListener = listener;
    }

    public static void setOnPostedArticleListener(OnPostedArticleListener listener) {
        sArticleListener = listener;
    }

    public static void setOnPostedCommentListener(OnPostedCommentListener listener) {
        sCommentListener = listener;
    }

    public static void setOnVotedListener(OnVotedListener listener) {
        sVotedListener = listener;
    }

    public static void setOnWidgetScreenshotClickListener(OnWidgetScreenshotClickListener listener) {
        sScreenshotListener = listener;
    }

    public static void setOnRecordFinishListener(OnRecordFinishListener listener) {
        sRecordListener = listener;
    }

    /**
     * No screen opens here, unlike the real Glink SDK, which shows its community home; this stub
     * only marks the home as showing and calls the started listener before returning.
     */
    public static void startHome(Context context) {
        sHomeShowing = true;
        if (null != sStartedListener) {
            sStartedListener.onSdkStarted();
        }
    }

    public static void stop(Context context) {
        sHomeShowing = false;
        if (null != sStoppedListener) {
            sStoppedListener.onSdkStopped();
        }
    }

    /**
     * Nothing appears on screen here, unlike the real SDK, which shows its widget; this stub only
     * marks the widget as showing, which isShowGlink and clickWidgetScreenshot then read.
     */
    public static void startWidget(Context context) {
        sWidgetShowing = true;
    }

    public static void stopWidget(Context context) {
        sWidgetShowing = false;
    }

    public static boolean isShowGlink(Context context) {
        return sHomeShowing || sWidgetShowing;
    }

    /** The user taps the widget's screenshot button, which it shows only when screenshots are on. */
    public static void clickWidgetScreenshot() {
        if (sWidgetShowing && sUseScreenshot && null != sScreenshotListener) {
            sScreenshotListener.onScreenshotClick();
        }
    }

    /** A recording made from the widget is saved at recordFileUri. */
    public static void finishRecord(String recordFileUri) {
        if (null != sRecordListener) {
            sRecordListener.onRecordFinished(recordFileUri);
        }
    }

    public static String getClientId() {
        return sClientId;
    }

    public static String getClientSecret() {
        return sClientSecret;
    }

    public static int getCafeId() {
        return sCafeId;
    }

    public static String getConsumerKey() {
        return sConsumerKey;
    }

    public static String getConsumerSecretKey() {
        return sConsumerSecretKey;
    }

    public static int getCommunityNo() {
        return sCommunityNo;
    }

    public static int getLoungeNo() {
        return sLoungeNo;
    }

    public static String getGameUserId() {
        return sGameUserId;
    }
}
