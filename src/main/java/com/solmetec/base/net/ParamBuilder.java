/*
 * Collects request parameters into a map for HttpTask.httpParam.
 */
package com.solmetec.base.net;

import java.util.HashMap;

public class ParamBuilder {

    private HashMap<String, String> httpParam;

    private ParamBuilder() {
    }

    public static ParamBuilder create() {
        return new ParamBuilder();
    }

    public ParamBuilder add(String key, String value) {
        if (httpParam == null) {
            httpParam = new HashMap<>();
        }
        // A repeated key replaces the earlier value.
        httpParam.put(key, value);
        return this;
    }

    /**
     * Throws if add was never called. Returns the internal map itself, so later add calls change
     * it too.
     */
    public HashMap<String, String> build() {
        if (httpParam == null) {
            throw new RuntimeException("no param set,you should call add(key,value) method.");
        }
        return httpParam;
    }
}
