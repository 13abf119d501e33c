/*
 * Base for turning a response body string into a typed object, with factories that choose a
 * converter for a requested Type.
 */
package com.solmetec.base.net;

import java.lang.reflect.GenericArrayType;
import java.lang.reflect.Type;

public abstract class Converter<T> {

    Converter() {
    }

    abstract T convertResponse(String httpBody);

    /**
     * Matches a generic array type by its component type, and otherwise a non-array class by
     * equality; an array class checked against a plain Type gives false.
     */
    public static <T> boolean isNeededType(Type type, Class<T> clazz) {
        if (type instanceof GenericArrayType) {
            return ((GenericArrayType) type).getGenericComponentType().equals(clazz.getComponentType());
        } else {
            if (clazz.getComponentType() == null) {
                return clazz.equals(type);
            }
        }
        return false;
    }

    public static class ConvertFactory {
        Converter responseConverter(Type type) {
            return null;
        }
    }
}
