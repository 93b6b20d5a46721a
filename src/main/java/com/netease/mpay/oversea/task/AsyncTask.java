/*
 * A minimal task runner with no cancellation or progress reporting. Each execute call starts its
 * own thread and returns at once, and the result comes back through a handler bound to the main
 * looper.
 */
package com.netease.mpay.oversea.task;

import android.os.Handler;
import android.os.Looper;

/**
 * onPreExecute runs on the calling thread, doInBackground on a new thread, and onPostExecute is
 * posted to the main looper with the background result.
 */
public abstract class AsyncTask<Params, Progress, Result> {

    protected void onPreExecute() {
    }

    protected abstract Result doInBackground(Params... params);

    protected void onPostExecute(Result result) {
    }

    @SafeVarargs
    public final AsyncTask<Params, Progress, Result> execute(final Params... params) {
        // Runs on the caller's thread and finishes before the background thread exists.
        onPreExecute();
        // The handler is bound to the main looper here, so onPostExecute runs on the main thread
        // whichever thread called execute.
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Result result = doInBackground(params);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        onPostExecute(result);
                    }
                });
            }
        }).start();
        return this;
    }
}
