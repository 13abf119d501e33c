/*
 * Describes one HTTP request through chained setters and turns it into a runnable that fetches the
 * URL, requires status 200, and converts the body with a converter that HttpHelper finds for
 * responseClass. start() runs this work on HttpHelper's thread pool. build() wraps it in an
 * AsyncJob that runs it on the subscribing thread. The observer gets onNext with the converted
 * body, or onError for a non-200 status, a missing converter or any thrown exception.
 */
package com.solmetec.base.net;

import com.solmetec.base.bean.JsonBean;
import com.solmetec.base.job.AsyncJob;
import com.solmetec.base.job.ObservableRunnable;
import com.solmetec.base.job.Observer;

import java.util.HashMap;
import java.util.Map;

public class HttpTask {

    private String url;

    private Map<String, String> httpParam;
    private Map<String, String> headers;

    private DataFormat dataFormat;
    private String method;
    private int connectionTimeout;
    private int readTimeout;

    /**
     * When false, the global parameter interceptor is skipped for this task; the header
     * interceptor still runs.
     */
    private boolean allowInterceptParam = true;

    /**
     * Chooses the converter. The default matches JsonBeanConvertFactory, so the body is parsed as
     * a JsonBean unless this is changed.
     */
    private Class responseClass = JsonBean.class;

    private HttpTask(String url) {
        this.url = url;
    }

    public static HttpTask create(String url) {
        return new HttpTask(url);
    }

    private <T> ObservableRunnable<T> createObservableRunnable(HttpTaskRunnable taskRunnable, Observer<T> observer) {
        return new ObservableRunnable<T>(observer) {
            @Override
            public void run() {
                try {
                    HttpResponse response = taskRunnable.fetchUrl();
                    // Only exactly 200 passes. The error wraps the response, so its code and
                    // message can be read from the body.
                    if (!response.isSuccess()) {
                        observer.onError(new HttpResponseException("error status code", response));
                        return;
                    }
                    Converter converter = HttpHelper.get().findConverter(responseClass);
                    if (converter != null) {
                        Object result = converter.convertResponse(response.getBody());
                        observer.onNext((T) result);
                    } else {
                        observer.onError(new ConvertException("Can't find a converter for data response."));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    observer.onError(e);
                }
            }
        };
    }

    public HttpTask allowInterceptParam(boolean allow) {
        allowInterceptParam = allow;
        return this;
    }

    public <T> AsyncJob<T> build() {
        return AsyncJob.create(subscriber -> {
            Observer<T> observer = new Observer<T>() {
                @Override
                public void onError(Throwable e) {
                    subscriber.onError(e);
                }

                @Override
                public void onNext(T t) {
                    subscriber.onNext(t);
                }
            };
            // Runs synchronously inside the subscription rather than on HttpHelper's pool, so the
            // request executes on the subscribing thread.
            createObservableRunnable(buildHttpTaskRunnable(), observer).run();
        });
    }

    /**
     * Fills unset fields with defaults (POST, 30000 ms timeouts, the global format) and applies
     * the interceptors, writing the results back into this task, so a timeout of 0 means the
     * default. Interceptors change the maps passed to headers() or httpParam() in place, and a
     * second call runs them again on the same maps.
     */
    public HttpTaskRunnable buildHttpTaskRunnable() {
        if (method == null) {
            method = HttpHelper.POST;
        }
        if (connectionTimeout == 0) {
            connectionTimeout = HttpHelper.DEFAULT_CONNECTION_TIMEOUT;
        }
        if (readTimeout == 0) {
            readTimeout = HttpHelper.DEFAULT_READ_TIMEOUT;
        }
        if (dataFormat == null) {
            dataFormat = HttpHelper.get().getDataFormat();
        }
        if (allowInterceptParam && HttpHelper.get().getParameterInterceptor() != null) {
            if (httpParam == null) {
                httpParam = new HashMap<>();
            }
            HttpHelper.get().getParameterInterceptor().onIntercept(httpParam);
        }
        if (HttpHelper.get().getHeaderInterceptor() != null) {
            if (headers == null) {
                headers = new HashMap<>();
            }
            HttpHelper.get().getHeaderInterceptor().onIntercept(headers);
        }
        return new HttpTaskRunnable(url, connectionTimeout, readTimeout, method, httpParam, headers, dataFormat);
    }

    public HttpTask connectionTimeout(int connectionTimeout) {
        this.connectionTimeout = connectionTimeout;
        return this;
    }

    public HttpTask dataFormat(DataFormat dataFormat){
        this.dataFormat = dataFormat;
        return this;
    }

    public HttpTask headers(Map<String, String> headers) {
        this.headers = headers;
        return this;
    }

    public HttpTask httpParam(Map<String, String> httpParam) {
        this.httpParam = httpParam;
        return this;
    }

    public HttpTask method(String method) {
        this.method = method;
        return this;
    }

    /**
     * Passed to findConverter as the Type to match, so a registered factory must recognise this
     * exact class.
     */
    public HttpTask responseClass(Class responseClass) {
        this.responseClass = responseClass;
        return this;
    }

    public <T> void start(Observer<T> observer) {
        HttpHelper.get().execute(createObservableRunnable(buildHttpTaskRunnable(), observer));
    }
}
