/*
 * Callback that adds or edits entries in a request's parameter or header map.
 */
package com.solmetec.base.net;

import java.util.Map;

public interface ParameterInterceptor {

    void onIntercept(Map<String, String> httpParam);
}
