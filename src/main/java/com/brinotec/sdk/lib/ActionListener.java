package com.brinotec.sdk.lib;

/**
 * Result of an asynchronous SDK step: onSuccess with its data, or onFail with the cause.
 */
public interface ActionListener<T> {
    void onSuccess(T data);

    void onFail(Throwable e);
}
