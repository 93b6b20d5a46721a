/*
 * A ResultListener that also reports retries and names the task type it serves.
 */
package com.netease.mpay.oversea.task.handlers.callback;

import com.netease.mpay.oversea.task.TaskType;

public interface TaskCallback extends ResultListener {
    // called when a retried task starts
    void onRetry();

    TaskType getTaskType();
}
