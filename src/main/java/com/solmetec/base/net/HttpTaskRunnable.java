package com.solmetec.base.net;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * One request on HttpURLConnection, addressed relative to HttpHelper's base URL. Everything is
 * sent and read as UTF-8.
 */
public class HttpTaskRunnable {

    private String url;
    private int connectionTimeout;
    private int readTimeout;
    private String method;
    private Map<String, String> httpParam;
    private Map<String, String> headers;
    private DataFormat dataFormat;

    public HttpTaskRunnable(String url, int connectionTimeout, int readTimeout, String method,
                            Map<String, String> httpParam, Map<String, String> headers, DataFormat dataFormat) {
        this.url = url;
        this.connectionTimeout = connectionTimeout;
        this.readTimeout = readTimeout;
        this.method = method;
        this.httpParam = httpParam;
        this.headers = headers;
        this.dataFormat = dataFormat;
    }

    /**
     * Blocking. GET sends the parameters as the query; POST sends them as the body in the data
     * format. The method JSON posts the "json" parameter's value, which is already a JSON text, as
     * the body. Null parameter and header values are left out. The body of a failed response is
     * read from the error stream, so the caller can read the server's code and message.
     */
    public HttpResponse fetchUrl() throws Exception {
        String address = HttpHelper.get().getBaseUrl() + url;
        String body = null;
        String contentType = null;
        if (HttpHelper.GET.equals(method)) {
            String query = formEncode();
            if (!query.isEmpty()) {
                address += "?" + query;
            }
        } else if (HttpHelper.JSON.equals(method)) {
            body = httpParam == null ? null : httpParam.get("json");
            contentType = "application/json";
        } else if (dataFormat == DataFormat.JSON) {
            JSONObject object = new JSONObject();
            if (httpParam != null) {
                for (Map.Entry<String, String> entry : httpParam.entrySet()) {
                    // put with a null value leaves the key out.
                    object.put(entry.getKey(), entry.getValue());
                }
            }
            body = object.toString();
            contentType = "application/json";
        } else {
            body = formEncode();
            contentType = "application/x-www-form-urlencoded";
        }

        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        try {
            connection.setConnectTimeout(connectionTimeout);
            connection.setReadTimeout(readTimeout);
            connection.setRequestMethod(HttpHelper.GET.equals(method) ? HttpHelper.GET : HttpHelper.POST);
            if (headers != null) {
                for (Map.Entry<String, String> entry : headers.entrySet()) {
                    if (entry.getValue() != null) {
                        connection.setRequestProperty(entry.getKey(), entry.getValue());
                    }
                }
            }
            if (body != null) {
                byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", contentType + "; charset=UTF-8");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(bytes);
                }
            }
            int status = connection.getResponseCode();
            InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            return HttpResponse.create(status, read(in));
        } finally {
            connection.disconnect();
        }
    }

    private String formEncode() throws Exception {
        StringBuilder builder = new StringBuilder();
        if (httpParam != null) {
            for (Map.Entry<String, String> entry : httpParam.entrySet()) {
                if (entry.getValue() == null) {
                    continue;
                }
                if (builder.length() > 0) {
                    builder.append('&');
                }
                builder.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(entry.getValue(), "UTF-8"));
            }
        }
        return builder.toString();
    }

    /**
     * A response without a body, whose stream is null, reads as the empty string.
     */
    private static String read(InputStream in) throws Exception {
        if (in == null) {
            return "";
        }
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = input.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
