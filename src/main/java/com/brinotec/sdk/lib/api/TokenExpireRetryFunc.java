package com.brinotec.sdk.lib.api;

import android.util.Log;

import com.solmetec.base.bean.JsonBean;
import com.solmetec.base.job.Func;
import com.solmetec.base.net.ConvertException;
import com.solmetec.base.net.HttpResponseException;

/**
 * Retry predicate for AsyncJob: true means run the failed job again.
 */
public class TokenExpireRetryFunc implements Func<Throwable, Boolean> {

    private int maxRetryTimes = 3;
    private int retryTime = 0;

    public TokenExpireRetryFunc() {

    }

    public TokenExpireRetryFunc(int maxRetryTimes) {
        this.maxRetryTimes = maxRetryTimes;
    }

    @Override
    public Boolean call(Throwable throwable) {
        // Conversion failures are never retried.
        if (throwable instanceof ConvertException) {
            return false;
        }


        if (throwable instanceof HttpResponseException) {
            HttpResponseException e = (HttpResponseException) throwable;

            // An HTTP error is retried only if the body's code is 10002 or the local token is
            // expired, and only after a refresh succeeds. Such retries count against
            // maxRetryTimes like any other.
            JsonBean jsonBean = new JsonBean(e.getResponse().getBody());

            // 10002: 服务端返回的token失效码
            if ((jsonBean.getInt("code") == 10002
                    || TokenManager.get().isExpired())
                    && retryTime < maxRetryTimes
            ) {
                retryTime++;
                try {
                    TokenManager.get().refreshToken();
                    return true;
                } catch (Exception refreshException) {
                    Log.e("http", "call:" + e.getResponse().getBody());
                    refreshException.printStackTrace();
                }
            }
            return false;
        }


        // 其他异常重试
        if (retryTime < maxRetryTimes) {
            // The count lives in the instance, so an instance shared across jobs shares one
            // budget.
            retryTime++;
            return true;
        }
        return false;
    }
}
