/*
 * Checks that every ServerAPI call fails with a fixed message. Each of the seven calls must reach
 * its onError exactly once and never onSuccess or the stream callbacks. The chat stream reports a
 * longer variant of the text.
 */
package com.calrilio.app.network;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ServerAPITest {

    @Test
    public void everyCallAnswersWithTheRemovalText() {
        // Every callback appends to one list, so both order and count are checked: six plain
        // failures, then the stream failure.
        List<String> errors = new ArrayList<>();
        ServerAPI.Callback cb = new ServerAPI.Callback() {
            @Override public void onSuccess(JsonObject data) { errors.add("success"); }
            @Override public void onError(String error) { errors.add(error); }
        };
        ServerAPI api = ServerAPI.getInstance();
        api.sendSms("1", cb);
        api.verify("1", "2", "login", null, cb);
        api.login("1", "p", cb);
        api.getUserInfo("t", cb);
        api.getCreditInfo("t", cb);
        api.createRecharge("t", 1, "x", cb);
        api.chatStream("t", "m", "hi", new ServerAPI.StreamCallback() {
            @Override public void onStream(String chunk) { errors.add("stream"); }
            @Override public void onComplete(String full) { errors.add("complete"); }
            @Override public void onError(String error) { errors.add(error); }
            @Override public void onUsageInfo(int p, int c) {}
            @Override public void onCreditInfo(int r, boolean u) {}
            @Override public void onCreditDeducted(int d, int r) {}
        });
        // The answers are posted to the main thread, never given inside the call.
        assertEquals(0, errors.size());
        // Idling the main looper delivers the queued callbacks in the order the calls were made.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> expected = new ArrayList<>(Collections.nCopies(6, "A14已移除此功能"));
        expected.add("A14已移除此功能，请使用自定义模型");
        assertEquals(expected, errors);
    }
}
