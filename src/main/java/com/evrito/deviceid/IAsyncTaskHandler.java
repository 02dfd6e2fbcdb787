/*
 * Two callbacks for an asynchronous task: one takes the typed result, the other an error message.
 */
package com.evrito.deviceid;

/**
 * Receives the result of an asynchronous task.
 */
public interface IAsyncTaskHandler<T> {

    void onSuccess(T result);

    void onFailed(String errorMessage);
}
