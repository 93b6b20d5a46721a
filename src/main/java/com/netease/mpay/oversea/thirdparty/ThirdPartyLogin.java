/*
 * login queues a runnable on the main looper that calls signIn and hands its result to the
 * callback; cancel removes that runnable if it has not started yet.
 */
package com.netease.mpay.oversea.thirdparty;

import android.os.Handler;
import android.os.Looper;

/**
 * A sign-in with a third-party account. The sign-in runs from the main looper and its result is
 * delivered there, unless cancel() comes first.
 */
public abstract class ThirdPartyLogin {

    public interface Callback {
        void onResult(ThirdPartyLoginResult result);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * The queued runnable. It is cleared when it starts or is cancelled, so calling cancel after
     * it has started does nothing.
     */
    private Runnable pending;

    protected abstract ThirdPartyLoginResult signIn();

    public void login(final Callback callback) {
        // A second login before the first has run replaces pending, so cancel then removes only
        // the newer runnable and the older one still runs.
        pending = new Runnable() {
            @Override
            public void run() {
                pending = null;
                callback.onResult(signIn());
            }
        };
        handler.post(pending);
    }

    public void cancel() {
        if (pending != null) {
            handler.removeCallbacks(pending);
            pending = null;
        }
    }
}
