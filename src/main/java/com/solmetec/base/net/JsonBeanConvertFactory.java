/*
 * Supplies a converter that wraps the response body in a JsonBean when the requested type is
 * JsonBean.
 */
package com.solmetec.base.net;

import com.solmetec.base.bean.JsonBean;

import java.lang.reflect.Type;

public class JsonBeanConvertFactory extends Converter.ConvertFactory {

    private JsonBeanConvertFactory() {
    }

    public static JsonBeanConvertFactory create() {
        return new JsonBeanConvertFactory();
    }

    @Override
    Converter responseConverter(Type type) {
        // Returning null lets HttpHelper.findConverter move on to the next registered factory.
        if (Converter.isNeededType(type, JsonBean.class)) {
            return new JsonBeanConverter();
        } else {
            return null;
        }
    }

    static class JsonBeanConverter extends Converter<JsonBean> {
        @Override
        JsonBean convertResponse(String httpBody) {
            return new JsonBean(httpBody);
        }
    }
}
