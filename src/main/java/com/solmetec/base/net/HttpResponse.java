/*
 * Immutable pair of an HTTP status code and the body text from a fetch.
 */
package com.solmetec.base.net;

import java.net.HttpURLConnection;

public class HttpResponse {

    private int status;
    private String body;

    private HttpResponse(int status, String body) {
        this.status = status;
        this.body = body;
    }

    public static HttpResponse create(int status, String body) {
        return new HttpResponse(status, body);
    }

    public String getBody() {
        return body;
    }

    public int getStatus() {
        return status;
    }

    /**
     * True only for exactly 200, so a 201 or 204 response counts as a failure here.
     */
    public boolean isSuccess() {
        return status == HttpURLConnection.HTTP_OK;
    }
}
