/*
 * Bridges the game's JSON extension messages to the Glink community SDK. The class registers as a
 * secondary channel with payment turned off, so its login, order and account methods are empty.
 * init only fills the set of accepted method ids and reports success. extendFunc filters each
 * message by tag and method id, then runs it against Glink and echoes the message back with a
 * result or error added. A successful init or initGlobal message must come first, because it sets
 * isInit and registers the Glink listeners through initCafe. Two of those listeners send events
 * back to the game through extendFuncCallDone.
 */
package com.netease.ntunisdk;

import android.content.Context;
import android.text.TextUtils;

import com.naver.glink.android.sdk.Glink;
import com.netease.ntunisdk.base.OnFinishInitListener;
import com.netease.ntunisdk.base.OrderInfo;
import com.netease.ntunisdk.base.SdkBase;
import com.netease.ntunisdk.base.SdkMgr;
import com.netease.ntunisdk.base.UniSdkUtils;

import java.util.HashSet;

import org.json.JSONException;
import org.json.JSONObject;

public class SdkCafe extends SdkBase {
    private static final String TAG = "SdkCafe";
    private static final String CHANNEL = "cafe";
    private static final String METHOD_TAG              = "cafe";
    private static final String METHOD_INIT             = "init";
    private static final String METHOD_INIT_GLOBAL      = "initGlobal";
    private static final String METHOD_START_HOME       = "startHome";
    private static final String METHOD_START_WIDGET     = "startWidget";
    private static final String METHOD_STOP_HOME        = "stopHome";
    private static final String METHOD_STOP             = "stop";
    private static final String METHOD_STOP_WIDGET      = "stopWidget";
    private static final String METHOD_SYNC_GAME_USER_ID = "syncGameUserId";
    private static final String METHOD_IS_SHOW_GLINK    = "isShowGlink";
    /**
     * Filled by init. extendFunc drops any methodId not in this set, so every message is rejected
     * until init runs. The contains check is case-sensitive, so "StartHome" is rejected even
     * though the later dispatch uses equalsIgnoreCase.
     */
    private HashSet<String> mMethodSet = new HashSet<String>();
    /**
     * Becomes true only after a successful init or initGlobal message, and the stop methods leave
     * it true. Every method other than those two is refused while it is false.
     */
    private boolean isInit = false;

    public SdkCafe(Context context) {
        super(context);
        // Both feature flags are set in the constructor, so they already hold before init runs.
        setFeature("INNER_MODE_SECOND_CHANNEL", true);
        setFeature("INNER_MODE_NO_PAY", true);
    }

    @Override
    public void init(OnFinishInitListener listener) {
        UniSdkUtils.i(TAG, "init");
        // Because this is a HashSet, calling init again adds no duplicates.
        mMethodSet.add(METHOD_INIT);
        mMethodSet.add(METHOD_INIT_GLOBAL);
        mMethodSet.add(METHOD_START_HOME);
        mMethodSet.add(METHOD_START_WIDGET);
        mMethodSet.add(METHOD_STOP_HOME);
        mMethodSet.add(METHOD_STOP);
        mMethodSet.add(METHOD_STOP_WIDGET);
        mMethodSet.add(METHOD_SYNC_GAME_USER_ID);
        mMethodSet.add(METHOD_IS_SHOW_GLINK);

        // Reports code 0 at once. No Glink call happens here; Glink itself starts only when an
        // init or initGlobal message arrives.
        if (null != listener) {
            listener.finishInit(0);
        }
    }

    @Override
    protected String getUniSDKVersion() {
        // Returns the same "4.0.0" string as getSDKVersion.
        return getSDKVersion();
    }

    /**
     * Runs only after Glink.init or Glink.initGlobal has been called. It pushes the current UIN,
     * applies the screenshot flag and registers fresh listeners on every call. Most listeners only
     * log.
     */
    private void initCafe(boolean useScreenshot) {
        String uin = SdkMgr.getInst().getPropStr("UIN");
        // A null or empty UIN is skipped here; the game can push it later with a syncGameUserId
        // message.
        if (!TextUtils.isEmpty(uin)) {
            Glink.syncGameUserId(myCtx, uin);
        }

        Glink.setUseScreenshot(myCtx, useScreenshot);
        Glink.setOnSdkStartedListener(new Glink.OnSdkStartedListener() {
            @Override
            public void onSdkStarted() {
                UniSdkUtils.i(TAG, "onSdkStarted");
            }
        });
        Glink.setOnSdkStoppedListener(new Glink.OnSdkStoppedListener() {
            @Override
            public void onSdkStopped() {
                UniSdkUtils.i(TAG, "onSdkStopped");
            }
        });
        Glink.setOnClickAppSchemeBannerListener(new Glink.OnClickAppSchemeBannerListener() {
            @Override
            public void onClickAppSchemeBanner(String deepLinkUrl) {
                UniSdkUtils.i(TAG, "onClickAppSchemeBanner:" + deepLinkUrl);
            }
        });
        Glink.setOnJoinedListener(new Glink.OnJoinedListener() {
            @Override
            public void onJoined() {
                UniSdkUtils.i(TAG, "onJoined");
            }
        });
        Glink.setOnPostedArticleListener(new Glink.OnPostedArticleListener() {
            @Override
            public void onPostedArticle(int articleId, int menuId, int writerId) {
                UniSdkUtils.i(TAG, "onPostedArticle:" + articleId + "/" + menuId + "/" + writerId);
            }
        });
        Glink.setOnPostedCommentListener(new Glink.OnPostedCommentListener() {
            @Override
            public void onPostedComment(int articleId) {
                UniSdkUtils.i(TAG, "onPostedComment:" + articleId);
            }
        });
        Glink.setOnVotedListener(new Glink.OnVotedListener() {
            @Override
            public void onVoted(int articleId) {
                UniSdkUtils.i(TAG, "onVoted:" + articleId);
            }
        });
        Glink.setOnWidgetScreenshotClickListener(new Glink.OnWidgetScreenshotClickListener() {
            @Override
            public void onScreenshotClick() {
                UniSdkUtils.i(TAG, "onScreenshotClick");
                UniSdkUtils.d(TAG, "用户点击了截屏，游戏需要对这个作出响应");

                // Sends {"tag":"cafe","methodId":"onScreenshotClick"} to the game.
                extendFuncCallDone("methodId", "onScreenshotClick");
            }
        });
        Glink.setOnRecordFinishListener(new Glink.OnRecordFinishListener() {
            @Override
            public void onRecordFinished(String recordFileUri) {
                UniSdkUtils.i(TAG, "onRecordFinished:" + recordFileUri);

                // putOpt skips null values, so a null recordFileUri leaves the "uri" key out.
                extendFuncCallDone("methodId", "onRecordFinished", "uri", recordFileUri);
            }
        });
    }

    // Sends key/value pairs (given alternately) back to the game, tagged for this channel
    private void extendFuncCallDone(Object... objs) {
        // Needs an even count of at least two, since keys and values alternate. With three
        // arguments, (objs.length & 1) is 1 and nothing is sent.
        if (null != objs && 1 < objs.length && 0 == (objs.length & 1)) {
            try {
                JSONObject result = new JSONObject();
                result.putOpt("tag", METHOD_TAG);
                for (int i = 0; i < objs.length; i += 2) {
                    // Keys are turned into strings with String.valueOf.
                    result.putOpt(String.valueOf(objs[i]), objs[i+1]);
                }
                extendFuncCall(result.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void extendFunc(String message) {
        UniSdkUtils.i(TAG, "extendFunc");

        try {
            // Malformed JSON throws, and the outer catch swallows it, so no reply is sent.
            JSONObject jsonObj = new JSONObject(message);
            String tag = jsonObj.optString("tag");
            String methodId = jsonObj.optString("methodId");
            // A missing tag becomes "" through optString, so the message is ignored.
            if (!CHANNEL.equalsIgnoreCase(tag)) {
                UniSdkUtils.i(TAG, "not for this");
                return;
            }

            if (!mMethodSet.contains(methodId)) {
                UniSdkUtils.w(TAG, "no such method: " + methodId);
                return;
            }

            // Read for every method but used only by init and initGlobal; a missing value defaults
            // to false.
            boolean useScreenshot = jsonObj.optBoolean("useScreenshot");

            if (METHOD_INIT.equalsIgnoreCase(methodId)) {
                // A missing cafeId reads as 0 and fails the check below. For example,
                // {"tag":"cafe","methodId":"init"} is echoed with error "invalid cafeId" and
                // result false.
                int cafeId = jsonObj.optInt("cafeId");
                String clientId = jsonObj.optString("clientId");
                String clientSecret = jsonObj.optString("clientSecret");
                if (0 >= cafeId) {
                    UniSdkUtils.e(TAG, "invalid cafeId");
                    jsonObj.putOpt("error", "invalid cafeId");
                    jsonObj.putOpt("result", false);
                } else if (TextUtils.isEmpty(clientId) || TextUtils.isEmpty(clientSecret)) {
                    UniSdkUtils.e(TAG, "clientId / clientSecret must not be null or empty");
                    jsonObj.putOpt("error", "clientId / clientSecret must not be null or empty");
                    jsonObj.putOpt("result", false);
                } else {
                    // Glink.init must come before initCafe, because initCafe calls Glink setters.
                    // isInit is set only once both have run.
                    Glink.init(myCtx, clientId, clientSecret, cafeId);
                    initCafe(useScreenshot);
                    isInit = true;
                    jsonObj.putOpt("result", true);
                }
            } else if (METHOD_INIT_GLOBAL.equalsIgnoreCase(methodId)) {
                int communityNo = jsonObj.optInt("communityNo");
                int loungeNo = jsonObj.optInt("loungeNo");
                String consumerKey = jsonObj.optString("consumerKey");
                String consumerSecretKey = jsonObj.optString("consumerSecretKey");
                if (0 >= communityNo || 0 >= loungeNo) {
                    UniSdkUtils.e(TAG, "invalid communityNo / loungeNo");
                    jsonObj.putOpt("error", "invalid communityNo / loungeNo");
                    jsonObj.putOpt("result", false);
                } else if (TextUtils.isEmpty(consumerKey) || TextUtils.isEmpty(consumerSecretKey)) {
                    UniSdkUtils.e(TAG, "consumerKey / consumerSecretKey must not be null or empty");
                    jsonObj.putOpt("error", "consumerKey / consumerSecretKey must not be null or empty");
                    jsonObj.putOpt("result", false);
                } else {
                    // Keys are passed before the numbers, in the order consumerKey,
                    // consumerSecretKey, communityNo, loungeNo.
                    Glink.initGlobal(myCtx, consumerKey, consumerSecretKey, communityNo, loungeNo);
                    initCafe(useScreenshot);
                    isInit = true;
                    jsonObj.putOpt("result", true);
                }
            } else if (!isInit) {
                UniSdkUtils.e(TAG, "not init");
                jsonObj.putOpt("error", "not init");
                jsonObj.putOpt("result", false);
            } else if (METHOD_START_HOME.equalsIgnoreCase(methodId)) {
                // The start and stop branches add no result key; the echo carries only the
                // incoming fields.
                Glink.startHome(myCtx);
            } else if (METHOD_START_WIDGET.equalsIgnoreCase(methodId)) {
                Glink.startWidget(myCtx);
            } else if (METHOD_STOP_HOME.equalsIgnoreCase(methodId)
                    || METHOD_STOP.equalsIgnoreCase(methodId)) {
                Glink.stop(myCtx);
            } else if (METHOD_STOP_WIDGET.equalsIgnoreCase(methodId)) {
                Glink.stopWidget(myCtx);
            } else if (METHOD_SYNC_GAME_USER_ID.equalsIgnoreCase(methodId)) {
                // Ignores any id in the message and reads UIN from SdkMgr instead; an empty value
                // does nothing.
                String syncId = SdkMgr.getInst().getPropStr("UIN");
                if (!TextUtils.isEmpty(syncId)) {
                    Glink.syncGameUserId(myCtx, syncId);
                }
            } else if (METHOD_IS_SHOW_GLINK.equalsIgnoreCase(methodId)) {
                // Result is the boolean from Glink.isShowGlink.
                jsonObj.putOpt("result", Glink.isShowGlink(myCtx));
            }

            // Every message that passes the tag and method checks is echoed whole, with "result"
            // and "error" added where a branch set them.
            extendFuncCall(jsonObj.toString());
        } catch (Exception e) {
            // Catches JSON errors and any exception thrown by Glink, and in that case sends no
            // reply.
            e.printStackTrace();
        }
    }

    @Override
    public String getSDKVersion() {
        return SDK_VERSION;
    }

    /**
     * The version string both getSDKVersion and getUniSDKVersion return.
     */
    private static final String SDK_VERSION = "4.0.0";

    @Override
    public void login() {

    }

    @Override
    public String getChannel() {
        // Also the tag value that extendFunc accepts, compared without case.
        return CHANNEL;
    }

    @Override
    public void checkOrder(OrderInfo orderInfo) {

    }

    @Override
    public String getLoginUid() {
        // No login flow exists in this channel, so there is no uid or session to report.
        return null;
    }

    @Override
    public String getLoginSession() {
        return null;
    }

    @Override
    public void logout() {

    }

    @Override
    public void openManager() {

    }

    @Override
    public void upLoadUserInfo() {

    }
}
