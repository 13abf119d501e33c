/*
 * Retry policy for AsyncJob.retryWhen: conversion and HTTP response errors stop at once, and any
 * other error is retried until maxRetryTimes is used up.
 */
package com.solmetec.base.job;

import com.solmetec.base.net.ConvertException;
import com.solmetec.base.net.HttpResponseException;

public class BaseRetryFunc implements Func<Throwable, Boolean> {

    private int maxRetryTimes = 3;
    /**
     * Never reset, so one instance counts across all retries; with the default 3, the fourth other
     * error returns false.
     */
    private int retryTime = 0;

    public BaseRetryFunc() {
    }

    public BaseRetryFunc(int maxRetryTimes) {
        this.maxRetryTimes = maxRetryTimes;
    }

    @Override
    public Boolean call(Throwable e) {

        // 至此，代表执行失败了
        if (e instanceof ConvertException) // 数据转换异常，直接退出
            return false;

        // 至此，代表执行失败了
        if (e instanceof HttpResponseException) // 请求响应异常，直接退出
            return false;

        if (retryTime < maxRetryTimes) {
            retryTime++;
            return true;
        }
        return false;
    }
}
