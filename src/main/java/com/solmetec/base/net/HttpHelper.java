/*
 * Holds process-wide settings shared by every HttpTask: the base URL, the default body format,
 * parameter and header interceptors, converter factories, and an eight-thread pool that runs
 * started tasks. Each configuration method returns the same instance, so calls can be chained.
 * HttpTask reads these settings each time it builds a request. Converter factories are asked in
 * registration order, and the first non-null answer wins.
 */
package com.solmetec.base.net;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class HttpHelper {

    public static final String GET = "GET";
    public static final String POST = "POST";
    public static final String JSON = "JSON";

    /**
     * Thirty seconds in milliseconds, 30000. HttpTask uses these values when its own timeout is
     * left at 0.
     */
    public static final int DEFAULT_CONNECTION_TIMEOUT = (int) TimeUnit.SECONDS.toMillis(30);
    public static final int DEFAULT_READ_TIMEOUT = (int) TimeUnit.SECONDS.toMillis(30);

    private static HttpHelper httpHelper;

    private List<Converter.ConvertFactory> convertFactorys;

    private ParameterInterceptor parameterInterceptor;

    private ParameterInterceptor headerInterceptor;

    private String baseUrl;

    private ExecutorService executorService;

    private DataFormat dataFormat;

    private HttpHelper() {
        // Fixed pool of 8 threads, so more than eight concurrent start() calls queue until a
        // thread is free.
        executorService = Executors.newFixedThreadPool(8);
        dataFormat = DataFormat.FORM;
    }

    /**
     * Creates the instance on the first call; every later call returns that same object with its
     * settings.
     */
    public static HttpHelper get() {
        if (httpHelper == null) {
            httpHelper = new HttpHelper();
        }
        return httpHelper;
    }

    /**
     * Factories are appended, so one registered earlier is tried first in findConverter. The list
     * exists only after the first call.
     */
    public HttpHelper addConvertFactory(Converter.ConvertFactory convertFactory) {
        if (convertFactorys == null) {
            convertFactorys = new ArrayList<>();
        }
        convertFactorys.add(convertFactory);
        return this;
    }

    /**
     * A null argument is ignored, and the previous format (FORM by default) stays.
     */
    public HttpHelper dataFormat(DataFormat dataFormat){
        if (dataFormat != null){
            this.dataFormat = dataFormat;
        }
        return this;
    }

    public <T> void execute(Runnable runnable) {
        executorService.execute(runnable);
    }

    /**
     * Asks each factory in turn and returns the first non-null converter, or null if none matches.
     * Expects addConvertFactory to have been called at least once, because the list is created
     * there.
     */
    public <T> Converter<T> findConverter(Type type) {
        for (int i = 0; i < convertFactorys.size(); i++) {
            Converter converter = convertFactorys.get(i).responseConverter(type);
            if (converter != null) {
                return converter;
            }
        }
        return null;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public DataFormat getDataFormat() {
        return dataFormat;
    }

    public ParameterInterceptor getParameterInterceptor() {
        return parameterInterceptor;
    }

    public ParameterInterceptor getHeaderInterceptor() {
        return headerInterceptor;
    }

    public HttpHelper headerInterceptor(ParameterInterceptor headerInterceptor){
        this.headerInterceptor = headerInterceptor;
        return this;
    }

    public HttpHelper paramInterceptor(ParameterInterceptor parameterInterceptor) {
        this.parameterInterceptor = parameterInterceptor;
        return this;
    }

    public HttpHelper setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
        return this;
    }

}
