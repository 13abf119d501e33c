/*
 * Signals that no converter could turn a response body into the requested type.
 */
package com.solmetec.base.net;

public class ConvertException extends Exception {

    public ConvertException() {
        super();
    }

    public ConvertException(String message) {
        super(message);
    }
}
