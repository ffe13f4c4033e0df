package com.calrilio.app.service;

import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;

import com.calrilio.app.TestSupport;
import com.calrilio.app.ai.AIConfig;
import com.calrilio.app.ai.AIManager;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicReference;

import stubs.LlmStub;

/** Runs a reply of tool lines through HYAiService: LlmStub echoes the user message back as the reply. */
public abstract class ToolLinesBase {
    protected HYAiService service;
    protected LlmStub stub;
    /** The confirm action answered 取消 once; all others get 确定 (posted to the UI thread, like the app). */
    protected volatile String cancelOnce;

    @Before
    public void setUpService() {
        TestSupport.reset();
        stub = LlmStub.start(0, null, "m1");
        AIConfig c = new AIConfig();
        c.setId("c1");
        c.setName("stub");
        c.setBaseUrl("http://127.0.0.1:" + stub.getPort() + "/v1");
        c.setModelId("m1");
        c.setEnabled(true);
        service = new HYAiService(RuntimeEnvironment.getApplication());
        service.setActiveConfig(c);
        service.setConfirmHandler((action, desc, onYes, onNo) -> {
            Thread asker = Thread.currentThread();
            new Thread(() -> {
                // Answer once the asking thread waits, as a user taps after the dialog shows.
                long end = System.currentTimeMillis() + 2000;
                while (asker.getState() != Thread.State.TIMED_WAITING && System.currentTimeMillis() < end) Thread.yield();
                new Handler(Looper.getMainLooper()).post(() -> {
                    boolean cancel = action.equals(cancelOnce);
                    if (cancel) cancelOnce = null;
                    (cancel ? onNo : onYes).run();
                });
            }).start();
        });
    }

    @After
    public void tearDownStub() {
        stub.stop();
    }

    protected String run(String lines) throws InterruptedException {
        AtomicReference<String> out = new AtomicReference<>();
        service.sendMessageStream(lines, new AIManager.StreamCallback() {
            @Override public void onStream(String text) {}
            @Override public void onComplete(String response) { out.set(response); }
            @Override public void onError(String err) { out.set("ERROR " + err); }
        });
        for (int i = 0; i < 1500 && out.get() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return out.get();
    }
}
