/*
 * These tests exercise the HTTP helper, the async job pipeline, JsonBean and the retry function
 * against a loopback HTTP server started for each test. The server's single handler saves the last
 * request line, body and headers into volatile fields. It answers by path prefix: 401 with a JSON
 * error for /err, 500 with plain text for /bad, and a JSON ok object otherwise. HttpHelper is one
 * shared instance, so setUp points it at the server and tearDown clears interceptors and format so
 * they don't leak between tests. Network calls go through call, which pumps the main looper until
 * a first value or error arrives.
 */
package com.solmetec.base;

import static android.os.Looper.getMainLooper;
import static java.nio.charset.StandardCharsets.UTF_8;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.solmetec.base.bean.JsonBean;
import com.solmetec.base.job.AsyncJob;
import com.solmetec.base.job.BaseRetryFunc;
import com.solmetec.base.job.JobSchedules;
import com.solmetec.base.job.Observer;
import com.solmetec.base.job.Subscription;
import com.solmetec.base.net.ConvertException;
import com.solmetec.base.net.DataFormat;
import com.solmetec.base.net.HttpHelper;
import com.solmetec.base.net.HttpResponseException;
import com.solmetec.base.net.HttpTask;
import com.solmetec.base.net.JsonBeanConvertFactory;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import testkit.GameHarness;

@RunWith(RobolectricTestRunner.class)
public class BaseLibTest {

    private HttpServer server;
    /**
     * Volatile because the handler writes on the server's thread while the test reads on its own;
     * holds "METHOD URI" and the raw body of the latest request.
     */
    private volatile String[] req;
    private volatile Headers headers;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the OS pick a free port; the chosen one is read back when the base URL is
        // set.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            // All recording happens before the response is sent, so by the time the client sees
            // the reply these fields already describe its request.
            String body = new String(ex.getRequestBody().readAllBytes(), UTF_8);
            headers = ex.getRequestHeaders();
            req = new String[]{ex.getRequestMethod() + " " + ex.getRequestURI(), body};
            String path = ex.getRequestURI().getPath();
            // For example "/err/x.json" gives 401, "/bad/x.json" gives 500 and "/api/a.json" gives
            // 200.
            int status = path.startsWith("/err") ? 401 : path.startsWith("/bad") ? 500 : 200;
            byte[] out = (status == 401 ? "{\"code\":1003,\"message\":\"token expired\"}"
                    : status == 500 ? "oops" : "{\"ok\":true}").getBytes(UTF_8);
            ex.sendResponseHeaders(status, out.length);
            ex.getResponseBody().write(out);
            ex.close();
        });
        server.start();
        // The trailing slash lets tasks name paths such as "api/a.json" without a leading slash.
        HttpHelper.get().setBaseUrl("http://127.0.0.1:" + server.getAddress().getPort() + "/")
                .addConvertFactory(JsonBeanConvertFactory.create());
    }

    @After
    public void tearDown() {
        server.stop(0);
        // Undoes what tests set on the shared helper; without it the JSON format or sign
        // interceptor would reach later tests.
        HttpHelper.get().paramInterceptor(null).headerInterceptor(null).dataFormat(DataFormat.FORM);
    }

    /**
     * Values and errors go to one log, so the first entry is whichever callback fires first.
     */
    private static <T> Observer<T> rec(List<Object> log) {
        return new Observer<T>() {
            @Override
            public void onError(Throwable e) {
                log.add(e);
            }

            @Override
            public void onNext(T value) {
                log.add(value);
            }
        };
    }

    /** Runs the task as callers do (AsyncJob, default schedules) and returns its result or error. */
    private static Object call(HttpTask task) {
        List<Object> log = new ArrayList<>();
        // An error comes back as the Throwable itself, which callers cast to the exception type
        // they expect.
        task.<Object>build().defaultSchedules().subscribe(rec(log));
        GameHarness.idleUntil(() -> !log.isEmpty());
        return log.get(0);
    }

    /**
     * Takes key, value pairs in turn; an odd count throws on the missing value, and null values
     * are kept so tests can check they are dropped.
     */
    private static Map<String, String> map(String... kv) {
        Map<String, String> map = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            map.put(kv[i], kv[i + 1]);
        }
        return map;
    }

    /** POST with FORM and JSON bodies, headers, both interceptors, JsonBean result. */
    @Test
    public void postFormAndJsonWithInterceptors() throws Exception {
        // Both interceptors stay set for the JSON request later in this test as well.
        HttpHelper.get().paramInterceptor(p -> p.put("sign", "s1")).headerInterceptor(h -> h.put("X-Token", "t1"));
        JsonBean bean = (JsonBean) call(HttpTask.create("api/a.json").httpParam(map("k", "a b&c", "nul", null))
                .headers(map("X-App", "game", "X-Nul", null)));
        assertTrue(bean.getBoolean("ok"));
        assertEquals("POST /api/a.json", req[0]);
        // Compared as sets because parameter order is not fixed; "a b&c" encodes to a+b%26c, and
        // the null-valued "nul" is left out.
        assertEquals(new HashSet<>(asList("k=a+b%26c", "sign=s1")), new HashSet<>(asList(req[1].split("&"))));
        assertEquals("application/x-www-form-urlencoded; charset=UTF-8", headers.getFirst("Content-Type"));
        assertEquals("game", headers.getFirst("X-App"));
        assertEquals("t1", headers.getFirst("X-Token"));
        assertFalse(headers.containsKey("X-Nul"));

        // Same interceptors, now with a JSON body; the null value must again be absent.
        HttpHelper.get().dataFormat(DataFormat.JSON);
        call(HttpTask.create("api/b.json").httpParam(map("k", "a b&c", "nul", null)));
        JSONObject json = new JSONObject(req[1]);
        assertEquals("a b&c", json.getString("k"));
        assertEquals("s1", json.getString("sign"));
        assertFalse(json.has("nul"));
        assertEquals("application/json; charset=UTF-8", headers.getFirst("Content-Type"));
        assertEquals("t1", headers.getFirst("X-Token"));
    }

    /** GET query without interception; error status, unreadable error body, missing converter. */
    @Test
    public void getQueryErrorsAndConverters() {
        HttpHelper.get().paramInterceptor(p -> p.put("sign", "s1"));
        // With interception turned off the sign parameter is not added, so the query is exactly
        // id=7.
        call(HttpTask.create("api/q.json").method(HttpHelper.GET).httpParam(map("id", "7")).allowInterceptParam(false));
        assertEquals("GET /api/q.json?id=7", req[0]);
        // A GET sends no body, so the recorded body is empty.
        assertEquals("", req[1]);

        // The code and message from the 401 JSON body surface on the exception.
        HttpResponseException e = (HttpResponseException) call(HttpTask.create("err/x.json"));
        assertEquals(1003, e.getErrorCode());
        assertEquals("token expired", e.getMessage());
        assertEquals(401, e.getResponse().getStatus());
        // The 500 body is not JSON, so the exception falls back to code -1 and a generic message.
        e = (HttpResponseException) call(HttpTask.create("bad/x.json"));
        assertEquals(-1, e.getErrorCode());
        assertEquals("error status code", e.getMessage());

        // Only the JsonBean converter is registered, so asking for a String result is delivered as
        // a ConvertException error rather than thrown.
        assertTrue(call(HttpTask.create("api/c.json").responseClass(String.class)) instanceof ConvertException);
    }

    /** Default schedules (work on io, callbacks on main), retryWhen, onErrorReturn. */
    @Test
    public void asyncJobSchedulesRetryAndFallback() {
        List<Object> log = new ArrayList<>();
        // One-element arrays let the lambda update counts and the thread seen.
        int[] runs = {0};
        Thread[] worker = new Thread[1];
        AsyncJob.<String>create(s -> {
            worker[0] = Thread.currentThread();
            // The first run fails and the second succeeds; with one retry allowed, runs ends at 2
            // and only "ok" is logged.
            if (runs[0]++ == 0) {
                s.onError(new IOException("down"));
            } else {
                s.onNext("ok");
            }
        }).defaultSchedules().retryWhen(new BaseRetryFunc(1))
                .doOnNext(v -> log.add(v + (Looper.myLooper() == getMainLooper())))
                .doOnError(log::add).subscribe();
        GameHarness.idleUntil(() -> !log.isEmpty());
        assertEquals(asList("oktrue"), log);
        assertEquals(2, runs[0]);
        assertNotSame(getMainLooper().getThread(), worker[0]);

        log.clear();
        AsyncJob.<String>create(s -> s.onError(new IOException("down"))).defaultSchedules()
                .onErrorReturn(e -> "fallback " + e.getMessage()).subscribe(rec(log));
        // The observer gets the original error and then the fallback value, so the wait is for two
        // entries.
        GameHarness.idleUntil(() -> log.size() == 2);
        assertTrue(log.get(0) instanceof IOException);
        assertEquals("fallback down", log.get(1));
    }

    /** Delay holds the first run back; unsubscribe drops a result already posted to main. */
    @Test
    public void asyncJobDelayAndUnsubscribe() throws Exception {
        List<Object> log = new ArrayList<>();
        // Both sides on the main thread means only the main looper's clock moves the job along.
        AsyncJob.<String>create(s -> s.onNext("late")).subscribeOn(JobSchedules.mainThread())
                .observeOn(JobSchedules.mainThread()).delay(2, TimeUnit.SECONDS).subscribe(rec(log));
        // One second into a two second delay, nothing has been delivered.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(log.isEmpty());
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(asList("late"), log);

        log.clear();
        // Counted down on the worker right after onNext, so the result has been handed toward main
        // before unsubscribe runs.
        CountDownLatch posted = new CountDownLatch(1);
        Subscription sub = AsyncJob.<String>create(s -> {
            s.onNext("x");
            posted.countDown();
        }).defaultSchedules().subscribe(rec(log));
        assertTrue(posted.await(10, TimeUnit.SECONDS));
        sub.unsubscribe();
        // Running the queued main-thread work would deliver "x" if unsubscribe did not drop it.
        shadowOf(getMainLooper()).idle();
        assertTrue(log.isEmpty());
    }

    /** JsonBean fallbacks: no object, "null" values, missing keys with defaults. */
    @Test
    public void jsonBeanFallbacks() {
        // The cast selects the JSONObject constructor over the String one.
        JsonBean none = new JsonBean((JSONObject) null);
        assertEquals(-1, none.getInt("a"));
        assertNull(none.get("a"));
        assertFalse(none.getBoolean("a"));
        assertEquals(5, none.getInt("a", 5));
        assertEquals("d", none.get("a", "d"));

        // With an object present, JSON null, the string "null" and a missing key all read as ""
        // without a default, and getInt on a missing key gives 0 instead of -1.
        JsonBean bean = new JsonBean("{\"n\":null,\"t\":\"null\",\"s\":\"x\"}");
        assertEquals("", bean.get("n"));
        assertEquals("", bean.get("t"));
        assertEquals("", bean.get("missing"));
        assertEquals("d", bean.get("missing", "d"));
        assertEquals("d", bean.get("t", "d"));
        assertEquals("x", bean.get("s", "d"));
        assertEquals(0, bean.getInt("missing"));
    }

    /** BaseRetryFunc: convert and response errors never retry; others retry up to the maximum. */
    @Test
    public void retryFuncDecisions() {
        // The assertions expect convert and response errors to return false without using up the
        // two retries, so the first two IOExceptions still retry and the third does not.
        BaseRetryFunc retry = new BaseRetryFunc(2);
        assertFalse(retry.call(new ConvertException()));
        assertFalse(retry.call(new HttpResponseException("x", 500)));
        assertTrue(retry.call(new IOException()));
        assertTrue(retry.call(new IOException()));
        assertFalse(retry.call(new IOException()));
    }
}
