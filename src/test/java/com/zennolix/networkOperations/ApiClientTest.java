/*
 * Tests ApiClient against a local MockWebServer: a GET or POST carrying the school header, failure
 * on an error status or a refused connection, and silence for cancelled or ignored requests. Every
 * callback appends to a shared events list, and awaitFinished idles the main looper until
 * onFinished lands, so each test compares the whole sequence of callbacks. The static base URL is
 * pointed at the server before each test, and the server is shut down after it.
 */
package com.zennolix.networkOperations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The transport rules every screen's request rests on. */
@RunWith(RobolectricTestRunner.class)
public class ApiClientTest {
    private MockWebServer server;
    private Activity activity;
    /**
     * Shared by the recorder and the assertions, and tests that make a second call clear it in
     * between.
     */
    private final List<String> events = new ArrayList<>();

    private final ResultCallback recorder = new ResultCallback() {
        @Override
        public void onSuccess(Object response) {
            events.add("success:" + response);
        }

        @Override
        public void onFailure() {
            events.add("failure");
        }

        @Override
        public void onFinished() {
            events.add("finished");
        }
    };

    @Before
    public void setUp() throws Exception {
        server = new MockWebServer();
        server.start();
        ApiClient.baseUrl = server.url("/").toString();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /** Idles the main looper until the callbacks ended with onFinished, or a short wait passed. */
    private void awaitFinished() throws InterruptedException {
        // At most 200 rounds of 10 ms, about two seconds; when onFinished never comes, the loop
        // simply runs out.
        for (int i = 0; i < 200 && !events.contains("finished"); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void getSendsQueryAndPostSendsFormWithSchoolHeader() throws Exception {
        server.enqueue(new MockResponse().setBody("{\"a\":1}"));
        server.enqueue(new MockResponse().setBody("ok"));
        // The true flag makes this a GET that keeps the query in the path.
        new ApiClient(activity, recorder).sendRequest("v1/activity.json?user_id=7", "dps01",
                new FormBody.Builder().build(), true, ApiClient.RequestTarget.APP1);
        awaitFinished();
        RecordedRequest get = server.takeRequest(1, TimeUnit.SECONDS);
        assertEquals("GET", get.getMethod());
        assertEquals("/v1/activity.json?user_id=7", get.getPath());
        assertEquals("dps01", get.getHeader("X-School"));
        assertEquals(List.of("success:{\"a\":1}", "finished"), events);

        events.clear();
        new ApiClient(activity, recorder).sendRequest("users/logout", "dps01",
                new FormBody.Builder().add("user_id", "7").build(), false, ApiClient.RequestTarget.APP1);
        awaitFinished();
        RecordedRequest post = server.takeRequest(1, TimeUnit.SECONDS);
        assertEquals("POST", post.getMethod());
        assertEquals("user_id=7", post.getBody().readUtf8());
        assertEquals(List.of("success:ok", "finished"), events);
    }

    @Test
    public void errorStatusAndRefusedConnectionGoToFailureOnce() throws Exception {
        server.enqueue(new MockResponse().setResponseCode(500).setBody("boom"));
        // A 500 reply gives failure then finished, never success, even though a body came back.
        new ApiClient(activity, recorder).sendRequest("x", "s", null, true, ApiClient.RequestTarget.APP1);
        awaitFinished();
        assertEquals(List.of("failure", "finished"), events);

        events.clear();
        List<Throwable> errors = new ArrayList<>();
        String refused = server.url("/").toString();
        // The URL is taken before shutdown, so the request meets a closed port.
        server.shutdown();
        ApiClient client = new ApiClient(activity, recorder);
        client.setErrorListener(errors::add);
        client.sendRequest(refused + "gps", "s", null, false, ApiClient.RequestTarget.TINYURL);
        awaitFinished();
        assertEquals(List.of("failure", "finished"), events);
        // The error listener receives the connection error in addition to the failure callback.
        assertNotNull(errors.get(0));
    }

    @Test
    public void cancelledAndIgnoredRequestsStaySilent() throws Exception {
        server.enqueue(new MockResponse().setBody("late").setBodyDelay(200, TimeUnit.MILLISECONDS));
        ApiClient client = new ApiClient(activity, recorder);
        client.sendRequest("slow", "s", null, true, ApiClient.RequestTarget.APP1);
        // Cancelled right after sending, so the delayed reply must never reach the callbacks.
        client.cancelRequest();
        server.enqueue(new MockResponse().setBody("read"));
        ApiClient ignored = new ApiClient(activity, recorder);
        ignored.setIgnoreResponse(true);
        ignored.sendRequest("activity/read_status", "s", null, false, ApiClient.RequestTarget.APP1);
        // Nothing arrives, so this waits out the full two seconds, which is long enough for the
        // 200 ms reply to land.
        awaitFinished();
        assertTrue(events.isEmpty());
        // At least one request reached the server, so the silence comes from cancelling and
        // ignoring, not from nothing being sent.
        assertTrue(server.getRequestCount() >= 1);
    }
}
