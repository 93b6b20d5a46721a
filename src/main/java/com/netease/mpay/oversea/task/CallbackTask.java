/*
 * Adapts a ServerApiCallback into four outcomes that subclasses implement: code error, network
 * error, general error and success with a user name. onFailure sorts the failure code with
 * SessionException checks, and a dialog-type code shows an error dialog whose dismissal runs an
 * AccountTask for the same game and task type.
 */
package com.netease.mpay.oversea.task;

import android.app.Activity;

import com.netease.mpay.oversea.task.handlers.callback.TaskCallback;
import com.netease.mpay.oversea.task.modules.ApiError;
import com.netease.mpay.oversea.task.modules.response.LoginResponse;
import com.netease.mpay.oversea.widget.dialog.DialogDismissListener;
import com.netease.mpay.oversea.widget.dialog.ErrorDialogBuilder;

public abstract class CallbackTask<Data> implements ServerApiCallback<Data> {

    private Activity activity;
    private String gameId;
    private TaskType taskType;

    protected CallbackTask(Activity activity, String gameId, TaskType taskType) {
        this.activity = activity;
        this.gameId = gameId;
        this.taskType = taskType;
    }

    /**
     * The retry task's results come back into this object: code errors re-enter onFailure, so
     * another dialog error shows another dialog; net and general errors both go to onNetError;
     * success drops the first-login flag.
     */
    private void retry() {
        new AccountTask(activity, gameId, null, taskType, true, new TaskCallback() {
            @Override
            public void onRetry() {

            }

            @Override
            public void onCodeError(int errorCode, ApiError apiError) {
                CallbackTask.this.onFailure(errorCode, apiError);
            }

            @Override
            public void onNetError(ApiError apiError) {
                CallbackTask.this.onNetError(apiError);
            }

            @Override
            public void onSuccessWith(String username, LoginResponse response, boolean isFirstLogin) {
                CallbackTask.this.onSuccessWith(username, response);
            }

            @Override
            public TaskType getTaskType() {
                return taskType;
            }

            @Override
            public void onError(ApiError apiError) {
                CallbackTask.this.onNetError(apiError);
            }
        }).execute();
    }

    public abstract void onCodeError(int code, ApiError apiError);

    public abstract void onNetError(ApiError apiError);

    public abstract void onSuccessWith(String username, LoginResponse response);

    public abstract void onError(ApiError apiError);

    @Override
    public void onFailure(int code, ApiError error) {
        // Checks run in order, so a code that is both a dialog error and a network error takes the
        // dialog path.
        if (SessionException.isDialogError(code)) {
            // the request is retried once the error dialog is dismissed
            ErrorDialogBuilder.createErrorDialog(activity, error, new DialogDismissListener() {
                @Override
                public void onDismiss() {
                    retry();
                }
            }).show();
        } else if (SessionException.isNetError(code)) {
            onNetError(error);
        } else if (SessionException.isGeneralError(code)) {
            onError(error);
        } else {
            onCodeError(code, error);
        }

    }

}
