/*
 * Holds StInfo, the record that a task's background work hands to its main-thread step.
 */
package com.netease.mpay.oversea.task;

import com.netease.mpay.oversea.task.modules.ApiError;

public class DataStructure {

    /**
     * The outcome of a task's background work: the data on success, the code and error otherwise.
     */
    public static class StInfo<Data> {
        public boolean succeeded;
        public Data data;
        public int code;
        public ApiError error;

        /**
         * success and fail set fields on this instance and return it, so each one is chained
         * straight after the constructor.
         */
        public StInfo<Data> success(Data data) {
            this.succeeded = true;
            this.data = data;
            return this;
        }

        public StInfo<Data> fail(int code, ApiError error) {
            this.succeeded = false;
            this.code = code;
            this.error = error;
            return this;
        }
    }
}
