/*
 * Drives AIManager's connection test, streaming chat and model listing against a local LlmStub
 * server or a closed port, and checks the failure text each call reports. Callbacks complete
 * CompletableFutures, so each test waits for a result with a timeout.
 */
package com.calrilio.app.ai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.calrilio.app.TestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.ServerSocket;
import java.util.Collections;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import stubs.LlmStub;

/** AIManager's error paths: HTTP error, unreachable host, empty model list. */
@RunWith(RobolectricTestRunner.class)
public class AIManagerTest {

    /**
     * Created only by the tests that need it; tearDown stops it so its port is freed.
     */
    private LlmStub stub;
    private AIManager ai;

    @Before
    public void setUp() {
        TestSupport.reset();
        // Fetched after reset, so each test gets an AIManager loaded from fresh stores.
        ai = AIManager.getInstance(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        if (stub != null) stub.stop();
    }

    private static AIConfig config(String baseUrl, String key) {
        AIConfig c = new AIConfig();
        c.setBaseUrl(baseUrl);
        c.setApiKey(key);
        c.setModelId("m1");
        return c;
    }

    /** "OK <text>" on completion, else the error text. */
    private String chat(AIConfig c) throws Exception {
        // Both onComplete and onError complete the same future, so the first outcome wins;
        // streamed chunks are dropped because only the final text is compared.
        CompletableFuture<String> f = new CompletableFuture<>();
        ai.sendStreamingChat(c, Collections.singletonList(new ChatMessage("user", "hi")),
                new AIManager.StreamCallback() {
                    @Override public void onStream(String text) { }
                    @Override public void onComplete(String fullText) { f.complete("OK " + fullText); }
                    @Override public void onError(String error) { f.complete(error); }
                });
        // The 20 s limit turns a callback that never fires into a TimeoutException instead of a
        // hung test.
        return f.get(20, TimeUnit.SECONDS);
    }

    /** "OK <models>" on success, else the error text. */
    private String models(AIConfig c) throws Exception {
        CompletableFuture<String> f = new CompletableFuture<>();
        ai.fetchModels(c, new AIManager.ModelsCallback() {
            @Override public void onSuccess(java.util.List<String> models) { f.complete("OK " + models); }
            @Override public void onError(String error) { f.complete(error); }
        });
        return f.get(20, TimeUnit.SECONDS);
    }

    @Test
    public void wrongKeyGivesHttpCodeAndApiMessage() throws Exception {
        stub = LlmStub.start(0, "k", "m1");
        String base = "http://127.0.0.1:" + stub.getPort() + "/v1";
        AIConfig bad = config(base, "wrong");
        // With the wrong key, all three paths must give this one string, holding the HTTP code and
        // the API's message. The good key then shows the same stub accepts requests, so the
        // failure comes from the key alone.
        String reason = "HTTP 401: Incorrect API key provided";
        assertEquals(reason, ai.testConnectionWithError(bad));
        assertEquals(reason, chat(bad));
        assertEquals(reason, models(bad));

        AIConfig good = config(base, "k");
        assertNull(ai.testConnectionWithError(good));
        assertEquals("OK hi", chat(good));
        assertEquals("OK [m1]", models(good));
    }

    @Test
    public void unreachableHostGivesConnectError() throws Exception {
        int port;
        // Binding and closing a socket on port 0 yields a port that was free a moment ago, so
        // connecting to it is refused.
        try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
        AIConfig dead = config("http://127.0.0.1:" + port + "/v1", "k");
        assertTrue(ai.testConnectionWithError(dead).startsWith("Failed to connect"));
        assertTrue(chat(dead).startsWith("Failed to connect"));
        assertTrue(models(dead).startsWith("Failed to connect"));
        // fetchUrlContent reports its failure in the returned text rather than through a callback.
        assertTrue(ai.fetchUrlContent("http://127.0.0.1:" + port + "/").startsWith("网页获取失败: "));
    }

    @Test
    public void emptyModelListIsAnError() throws Exception {
        stub = LlmStub.start(0, null);
        assertEquals("未找到可用模型", models(config("http://127.0.0.1:" + stub.getPort() + "/v1", "")));
    }
}
