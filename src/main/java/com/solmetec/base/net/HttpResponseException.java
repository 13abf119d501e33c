/*
 * Carries a failed request's details: either a local message and code, or the code and message the
 * server put in the JSON body of a response.
 */
package com.solmetec.base.net;

import android.util.Log;

import com.solmetec.base.bean.JsonBean;

public class HttpResponseException extends Exception {

    private int errorCode;
    private String errorMessage;
    private String message;
    private int responseCode;

    private HttpResponse response;

    public HttpResponseException(String errorMessage, int errorCode) {
        this.errorMessage = errorMessage;
        this.errorCode = errorCode;
    }

    public HttpResponseException(String errorMessage, HttpResponse response) {
        this.errorMessage = errorMessage;
        if (response != null) {
            Log.d("http", "HttpResponseException: " + response.getBody());
            // Reads the body as JSON with "code" and "message" fields; the HTTP status is kept
            // separately in responseCode.
            JsonBean jsonBean = new JsonBean(response.getBody());
            this.errorCode = jsonBean.getInt("code");
            this.message = jsonBean.get("message");
            this.responseCode = response.getStatus();
        }
        this.response = response;
    }

    public int getErrorCode() {
        return errorCode;
    }

    @Override
    public String getMessage() {
        // Prefers the server's message, then the local one. super.getMessage() is null here,
        // because no message is passed to Exception.
        if (message != null) {
            return message;
        } else if (errorMessage != null) {
            return errorMessage;
        } else {
            return super.getMessage();
        }
    }

    public HttpResponse getResponse() {
        return response;
    }
}
