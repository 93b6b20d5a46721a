/*
 * A checked exception for a failed server call. It carries the numeric code and the ApiError, and
 * the error's reason becomes the exception message.
 */
package com.netease.mpay.oversea.task.modules;

public class ApiCallException extends Exception {
    public int errorCode;
    private ApiError error;

    public ApiCallException(int errorCode, ApiError error) {
        super(error.reason);
        this.errorCode = errorCode;
        this.error = error;
    }

    public ApiError getError() {
        return error;
    }
}
