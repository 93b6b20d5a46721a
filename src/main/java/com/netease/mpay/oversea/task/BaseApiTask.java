/*
 * Subclasses supply the request in performInBackground. An ApiCallException from it becomes a
 * failed StInfo, and a network error first has its reason replaced by a local message. The outcome
 * reaches the callback as onSuccess or onFailure. setQuiet only has an effect if called before
 * execute, because onPreExecute reads the flag.
 */
package com.netease.mpay.oversea.task;

import android.app.Activity;

import com.netease.mpay.oversea.task.modules.ApiCallException;
import com.netease.mpay.oversea.task.modules.ApiError;
import com.netease.mpay.oversea.widget.ProgressHelper;

/**
 * Shows the progress dialog unless quiet, runs the request off the main thread, then dismisses the
 * progress and hands the result to the callback on the main thread.
 */
public abstract class BaseApiTask<Data> extends AsyncTask<Void, Void, DataStructure.StInfo<Data>> {

    protected Activity mActivity;
    protected String mGameId;
    private ServerApiCallback<Data> mCallback;
    private boolean mQuiet = false;

    public BaseApiTask(Activity activity, String gameId, ServerApiCallback<Data> callback) {
        this.mActivity = activity;
        this.mGameId = gameId;
        this.mCallback = callback;
    }

    public void setQuiet() {
        this.mQuiet = true;
    }

    // a typed array: raw-typed subclasses would otherwise hand doInBackground an Object[]
    public void execute() {
        execute(new Void[0]);
    }

    protected abstract void dismissProgress();

    protected abstract String getFetchUrlErrorReason(int urlErrorCode);

    protected abstract void initErrorReason();

    protected abstract Data performInBackground() throws ApiCallException;

    protected DataStructure.StInfo<Data> runInBackground() {
        try {
            // Success wraps whatever performInBackground returns, null included.
            return new DataStructure.StInfo<Data>().success(performInBackground());
        } catch (ApiCallException e) {
            // Only ApiCallException is caught. The failure code is the exception's errorCode, and
            // the error is its ApiError after addLocalErrorMessage.
            return new DataStructure.StInfo<Data>().fail(e.errorCode, addLocalErrorMessage(e.getError()));
        }
    }

    /**
     * A network error carries the FetchUrl error code; its reason becomes the local message for
     * that code.
     */
    protected ApiError addLocalErrorMessage(ApiError error) {
        if (error.isNetError()) {
            // initErrorReason runs before every lookup, so the subclass's reasons are ready each
            // time getFetchUrlErrorReason is asked.
            initErrorReason();
            error.reason = getFetchUrlErrorReason(error.code);
        }
        return error;
    }

    protected void onPostPerform(DataStructure.StInfo<Data> stInfo, ServerApiCallback<Data> callback) {
        // With no callback the result is dropped, although progress has already been dismissed.
        if (callback == null) {
            return;
        }
        if (stInfo.succeeded) {
            callback.onSuccess(stInfo.data);
        } else {
            callback.onFailure(stInfo.code, stInfo.error);
        }
    }

    @Override
    protected void onPreExecute() {
        if (!mQuiet) {
            ProgressHelper.getInstance().show(mActivity);
        }
    }

    @Override
    protected DataStructure.StInfo<Data> doInBackground(Void... params) {
        return runInBackground();
    }

    @Override
    protected void onPostExecute(DataStructure.StInfo<Data> stInfo) {
        // Progress is dismissed before the callback runs, including for a quiet task that never
        // showed it.
        dismissProgress();
        onPostPerform(stInfo, mCallback);
    }
}
