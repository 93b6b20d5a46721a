/*
 * Receives a task's outcome: the data on success, or the failure code with its error.
 */
package com.netease.mpay.oversea.task;

import com.netease.mpay.oversea.task.modules.ApiError;

public interface ServerApiCallback<Data> {
    void onSuccess(Data data);

    void onFailure(int code, ApiError error);
}
