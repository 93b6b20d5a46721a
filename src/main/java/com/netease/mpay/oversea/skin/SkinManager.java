/*
 * A shared instance that gives the no-skin answer to every skin query, so callers always draw from
 * their context's own resources.
 */
package com.netease.mpay.oversea.skin;

import android.content.Context;
import android.content.res.Resources;

/**
 * Skins would replace the SDK's drawables with those of another package. This SDK loads no skin,
 * so none is enabled, no drawable has a replacement and there are no skin resources.
 */
public class SkinManager {
    private static final SkinManager instance = new SkinManager();

    public static SkinManager getInstance() {
        return instance;
    }

    public boolean isEnabled() {
        return false;
    }

    /** The skin's id for a local drawable id; 0 when the skin has no replacement. */
    public int getSkinResId(int localId) {
        return 0;
    }

    public Resources getLocalResources(Context context) {
        // With no skin loaded, the local resources are those of whatever context is passed in.
        return context.getResources();
    }

    public Resources getSkinResources() {
        return null;
    }
}
