package com.calrilio.app;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.calrilio.app.relay.RelayServer;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

/** Test helpers: singletons outlive a Robolectric test, so each test starts from fresh stores. */
public final class TestSupport {

    private TestSupport() {}

    /** Stops a running relay, then drops every store singleton so the next getInstance reloads. */
    public static void reset() {
        try {
            Field relay = RelayServer.class.getDeclaredField("instance");
            relay.setAccessible(true);
            RelayServer running = (RelayServer) relay.get(null);
            if (running != null && running.isRunning()) running.stop();
            for (String name : new String[] {"ai.AIManager", "chat.ConversationManager",
                    "agent.AgentManager", "ssh.SSHManager", "relay.RelayServer"}) {
                Field f = Class.forName("com.calrilio.app." + name).getDeclaredField("instance");
                f.setAccessible(true);
                f.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs the main looper until the condition holds, for at most the given time. */
    public static void waitFor(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
