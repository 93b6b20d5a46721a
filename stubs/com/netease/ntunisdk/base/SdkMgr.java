// Stand-in for the game framework's manager: one instance holding the string properties the
// game and its plug-ins share (such as "UIN", the logged-in user).
package com.netease.ntunisdk.base;

import java.util.HashMap;

public class SdkMgr {
    private static final SdkMgr sInst = new SdkMgr();
    private final HashMap<String, String> mProps = new HashMap<String, String>();

    public static SdkMgr getInst() {
        return sInst;
    }

    public String getPropStr(String key) {
        return mProps.get(key);
    }

    public void setPropStr(String key, String value) {
        mProps.put(key, value);
    }
}
