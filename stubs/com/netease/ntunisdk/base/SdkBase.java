// Stand-in for the game framework's base class of a channel plug-in: it keeps the plug-in's
// context and features and hands the plug-in's replies on to the game.
package com.netease.ntunisdk.base;

import android.content.Context;

import java.util.HashMap;

public abstract class SdkBase {
    /** The game's side of extendFunc: it receives every reply a plug-in sends back. */
    public interface OnExtendFuncListener {
        void onExtendFuncCall(String reply);
    }

    protected Context myCtx;
    private final HashMap<String, Boolean> mFeatures = new HashMap<String, Boolean>();
    private OnExtendFuncListener mExtendFuncListener;

    public SdkBase(Context context) {
        myCtx = context;
    }

    public void setFeature(String name, boolean on) {
        mFeatures.put(name, on);
    }

    public boolean hasFeature(String name) {
        return Boolean.TRUE.equals(mFeatures.get(name));
    }

    public void setExtendFuncListener(OnExtendFuncListener listener) {
        mExtendFuncListener = listener;
    }

    protected void extendFuncCall(String reply) {
        UniSdkUtils.i("SdkBase", "extendFuncCall:" + reply);
        if (null != mExtendFuncListener) {
            mExtendFuncListener.onExtendFuncCall(reply);
        }
    }

    public abstract void init(OnFinishInitListener listener);

    protected abstract String getUniSDKVersion();

    public abstract void extendFunc(String message);

    public abstract String getSDKVersion();

    public abstract void login();

    public abstract String getChannel();

    public abstract void checkOrder(OrderInfo orderInfo);

    public abstract String getLoginUid();

    public abstract String getLoginSession();

    public abstract void logout();

    public abstract void openManager();

    public abstract void upLoadUserInfo();
}
