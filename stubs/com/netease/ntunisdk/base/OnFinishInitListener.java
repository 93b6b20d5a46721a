// Stand-in for the game framework's callback that a plug-in calls when its init is done.
package com.netease.ntunisdk.base;

public interface OnFinishInitListener {
    void finishInit(int code);
}
