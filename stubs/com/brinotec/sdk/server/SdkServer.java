/*
 * Stand-in for the game's SDK server, which cannot be reached here: the account and order
 * endpoints that AccountApi calls, on the JDK's HTTP server at 127.0.0.1, with users and tokens
 * kept in memory. Errors answer a non-200 status with {code, message}: 10001 bad request (missing
 * client id, grant type or parameter, unknown path), 10002 (401) missing, unknown, revoked or
 * expired access token, 10003 wrong username or password, 10004 unknown refresh token, 10005
 * social identity already bound to another user, 10006 order not verified (every order: the
 * stand-in cannot check a purchase with Google Play).
 */
package com.brinotec.sdk.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class SdkServer {

    private static class User {
        int id;
        String name;
        String userType;
        byte[] password;
    }

    private static class Token {
        User user;
        String access = UUID.randomUUID().toString().replace("-", "");
        String refresh = UUID.randomUUID().toString().replace("-", "");
        long expiresAt;
    }

    private static class Fail extends Exception {
        final int status;
        final int code;

        Fail(int status, int code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    private final HttpServer server;
    private volatile long tokenLifetime = 7200;
    // Requests run one at a time on the server's dispatcher thread, so plain maps do.
    private final Map<String, User> visitors = new HashMap<>();
    private final Map<String, User> identities = new HashMap<>();
    private final Map<String, Token> accessTokens = new HashMap<>();
    private final Map<String, Token> refreshTokens = new HashMap<>();
    private int lastUserId;

    private SdkServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
    }

    /** Binds to 127.0.0.1 on the port, 0 for any free one, and starts answering. */
    public static SdkServer start(int port) throws IOException {
        SdkServer sdkServer = new SdkServer(port);
        sdkServer.server.start();
        return sdkServer;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The base URL to hand to YYSDKManager.addSDKUrl. */
    public String url() {
        return "http://127.0.0.1:" + getPort() + "/";
    }

    /** Lifetime in seconds of the access tokens issued from now on. */
    public void setTokenLifetime(long seconds) {
        tokenLifetime = seconds;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        JSONObject answer;
        try {
            try {
                answer = route(exchange);
            } catch (Fail fail) {
                status = fail.status;
                answer = new JSONObject().put("code", fail.code).put("message", fail.getMessage());
                if (fail.code == 10002) {
                    exchange.getResponseHeaders().set("WWW-Authenticate", "Bearer");
                }
            }
        } catch (Exception e) {
            status = 500;
            answer = new JSONObject();
        }
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JSONObject route(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        if ("GET".equals(method) && path.equals("/api/authz/user/info.json")) {
            return info(caller(exchange));
        }
        if (!"POST".equals(method)) {
            throw new Fail(404, 10001, "no such path");
        }
        if (path.equals("/api/trade/google/order/verify.json")) {
            caller(exchange);
            throw new Fail(400, 10006, "the order cannot be verified with Google Play");
        }
        Map<String, String> form = parseForm(body, exchange.getRequestHeaders().getFirst("Content-Type"));
        switch (path) {
            case "/api/authz/oauth2/token.json":
                return token(form);
            case "/api/authz/oauth2/token/revoke.json":
                // As in OAuth2 token revocation, an unknown token is answered as revoked too.
                Token token = accessTokens.remove(require(form, "access_token"));
                if (token != null) {
                    refreshTokens.remove(token.refresh);
                }
                return new JSONObject();
            case "/api/authz/user/visitor/social/bind.json": {
                User user = caller(exchange);
                String type = require(form, "type");
                if (!Arrays.asList("google", "facebook", "twitter").contains(type)) {
                    throw new Fail(400, 10001, "unknown type " + type);
                }
                String key = identity(type, require(form, "token"));
                User bound = identities.get(key);
                if (bound != null && bound != user) {
                    throw new Fail(400, 10005, "this " + type + " account is bound to another user");
                }
                identities.put(key, user);
                return info(user);
            }
            case "/api/authz/user/set/pwd.json": {
                User user = caller(exchange);
                user.password = decodePassword(require(form, "pwd"));
                return info(user);
            }
            default:
                throw new Fail(404, 10001, "no such path");
        }
    }

    private JSONObject token(Map<String, String> form) throws Exception {
        require(form, "client_id");
        String grantType = require(form, "grant_type");
        User user;
        switch (grantType) {
            case "visitor_identity":
                user = visitors.computeIfAbsent(require(form, "visitor_identity"), id -> newUser(id, "visitor"));
                break;
            case "password":
                user = visitors.get(require(form, "username"));
                byte[] password = decodePassword(require(form, "password"));
                if (user == null || user.password == null || !Arrays.equals(user.password, password)) {
                    throw new Fail(400, 10003, "wrong username or password");
                }
                break;
            case "google":
            case "facebook":
            case "twitter":
                String key = identity(grantType, require(form, "input_token"));
                user = identities.computeIfAbsent(key, k -> newUser(null, grantType));
                break;
            case "refresh_token":
                // A refresh token is used once; the access token issued with it lasts until it expires.
                Token old = refreshTokens.remove(require(form, "refresh_token"));
                if (old == null) {
                    throw new Fail(400, 10004, "unknown refresh token");
                }
                user = old.user;
                break;
            default:
                throw new Fail(400, 10001, "unsupported grant_type " + grantType);
        }
        Token token = new Token();
        token.user = user;
        token.expiresAt = System.currentTimeMillis() + tokenLifetime * 1000;
        accessTokens.put(token.access, token);
        refreshTokens.put(token.refresh, token);
        return new JSONObject().put("access_token", token.access).put("refresh_token", token.refresh)
                .put("expires_in", tokenLifetime);
    }

    private User newUser(String name, String userType) {
        User user = new User();
        user.id = ++lastUserId;
        // A visitor's user is named by its visitor id, any other by its type and id.
        user.name = name != null ? name : userType + "_" + user.id;
        user.userType = userType;
        return user;
    }

    private static JSONObject info(User user) throws Exception {
        return new JSONObject().put("id", user.id).put("name", user.name).put("status", "normal")
                .put("userType", user.userType);
    }

    /** The user of the access token in the Authorization header. */
    private User caller(HttpExchange exchange) throws Fail {
        String access = exchange.getRequestHeaders().getFirst("Authorization");
        Token token = access == null ? null : accessTokens.get(access);
        if (token == null) {
            throw new Fail(401, 10002, "invalid access token");
        }
        if (token.expiresAt < System.currentTimeMillis()) {
            throw new Fail(401, 10002, "access token expired");
        }
        return token.user;
    }

    /** The SDK sends passwords Base64-encoded; the decoded bytes are kept and compared. */
    private static byte[] decodePassword(String encoded) throws Fail {
        try {
            return Base64.getMimeDecoder().decode(encoded);
        } catch (IllegalArgumentException e) {
            throw new Fail(400, 10001, "password is not Base64");
        }
    }

    /** A social identity's key; a Twitter token is a signed payload with a timestamp, named by its userId. */
    private static String identity(String type, String token) throws Fail {
        if (type.equals("twitter")) {
            try {
                token = new JSONObject(new String(Base64.getUrlDecoder().decode(token), StandardCharsets.UTF_8)).getString("userId");
            } catch (Exception e) {
                throw new Fail(400, 10001, "bad twitter token");
            }
        }
        return type + ":" + token;
    }

    private static String require(Map<String, String> form, String name) throws Fail {
        String value = form.get(name);
        if (value == null || value.isEmpty()) {
            throw new Fail(400, 10001, "missing " + name);
        }
        return value;
    }

    /** Reads the parameters from a form body, or from a JSON object body. */
    private static Map<String, String> parseForm(String body, String contentType) throws Exception {
        Map<String, String> form = new HashMap<>();
        if (contentType != null && contentType.startsWith("application/json")) {
            JSONObject object = new JSONObject(body);
            for (String name : object.keySet()) {
                form.put(name, object.getString(name));
            }
            return form;
        }
        for (String pair : body.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                form.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }
}
