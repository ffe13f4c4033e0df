/*
 * Starts MainActivity with configs that point at LlmStub and drives the chat screen. A send waits
 * for the send button to be enabled again, the message list is read after a forced layout, and the
 * bodies the stub received are inspected. The tests cover a streamed reply kept across a reset,
 * the toast shown with no config, the spinner of enabled configs, and attaching a web page served
 * by a local HttpServer.
 */
package com.calrilio.app.ui;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.calrilio.app.MainActivity;
import com.calrilio.app.R;
import com.calrilio.app.TestSupport;
import com.calrilio.app.ai.AIConfig;
import com.calrilio.app.ai.AIManager;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.LlmStub;

/** Sending from the chat screen against the LLM stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AIChatSendTest {

    private LlmStub stub;
    /**
     * Only the web page test creates this server; tearDown stops it only when it was set.
     */
    private HttpServer web;

    @Before
    public void setUp() {
        TestSupport.reset();
        stub = LlmStub.start(0, "k", "m1");
    }

    @After
    public void tearDown() {
        stub.stop();
        if (web != null) web.stop(0);
    }

    private void addConfig(String name, String model, boolean enabled) {
        AIConfig c = new AIConfig();
        c.setName(name);
        c.setModelId(model);
        c.setEnabled(enabled);
        c.setApiKey("k");
        c.setBaseUrl("http://127.0.0.1:" + stub.getPort() + "/v1");
        AIManager.getInstance(RuntimeEnvironment.getApplication()).addConfig(c);
    }

    private static MainActivity start() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Running pending main-thread work lets the screen finish setting up before a test touches
        // it.
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    /** Types the text, presses send and waits until the reply is complete. */
    private static void send(MainActivity a, String text) {
        ((EditText) a.findViewById(R.id.input_edit)).setText(text);
        View btn = a.findViewById(R.id.send_btn);
        btn.performClick();
        // The button being enabled again is taken as the reply having finished, with a limit of 20
        // seconds.
        TestSupport.waitFor(btn::isEnabled, 20000);
    }

    /** The message texts the chat list shows. */
    private static List<String> shown(MainActivity a) {
        RecyclerView rv = a.findViewById(R.id.chat_recycler);
        // Measuring and laying out at 1080 by 8000 makes the list create item views for the
        // messages that fit, so getChildCount reflects them.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 8000);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < rv.getChildCount(); i++) {
            texts.add(((TextView) rv.getChildAt(i).findViewById(R.id.message_text)).getText().toString());
        }
        return texts;
    }

    @Test
    public void replyStreamsAndConversationIsKept() throws Exception {
        addConfig("本地", "m1", true);
        MainActivity a = start();
        String text = "你好，请把这句话原样说一遍 please";
        send(a, text);

        List<String> req = stub.getRequests();
        // Exactly one request is expected: streamed, and carrying the selected config's model.
        assertEquals(1, req.size());
        assertTrue(req.get(0).contains("\"stream\":true"));
        assertTrue(req.get(0).contains("\"model\":\"m1\""));
        // The stub echoes the user text, so the user message and the reply show the same string.
        assertEquals(Arrays.asList(text, text), shown(a));

        TestSupport.reset();
        // A fresh activity after the reset shows both messages again, so the conversation is
        // stored rather than held in memory.
        assertEquals(Arrays.asList(text, text), shown(start()));
    }

    @Test
    public void noConfigShowsToast() {
        MainActivity a = start();
        ((EditText) a.findViewById(R.id.input_edit)).setText("hi");
        a.findViewById(R.id.send_btn).performClick();
        assertEquals("请先在设置中添加AI配置", ShadowToast.getTextOfLatestToast());
        // The send is refused before any request reaches the stub.
        assertTrue(stub.getRequests().isEmpty());
    }

    @Test
    public void selectorListsEnabledConfigsAndSwitches() throws Exception {
        addConfig("甲", "m1", true);
        addConfig("乙", "m2", false);
        addConfig("丙", "m3", true);
        MainActivity a = start();
        Spinner sp = a.findViewById(R.id.ai_selector);
        // The disabled 乙 is left out; each entry reads "name - model" in the order the configs
        // were added.
        assertEquals(2, sp.getCount());
        assertEquals("甲 - m1", sp.getItemAtPosition(0));
        assertEquals("丙 - m3", sp.getItemAtPosition(1));

        sp.setSelection(1);
        // Idling delivers the selection to its listener before the send, so the request uses 丙's
        // model m3.
        shadowOf(Looper.getMainLooper()).idle();
        send(a, "切换");
        assertTrue(stub.getRequests().get(0).contains("\"model\":\"m3\""));
    }

    @Test
    public void webPageTextGoesIntoInputAndRequest() throws Exception {
        web = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        web.createContext("/page", ex -> {
            // The page has a style block, a script, a heading and a paragraph containing the &amp;
            // entity.
            byte[] b = ("<html><head><style>p{color:red}</style><script>var x = 1;</script></head>"
                    + "<body><h1>标题</h1>\n<p>正文 &amp; 内容</p></body></html>").getBytes(UTF_8);
            ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            // The length passed is the exact byte count of the UTF-8 body, sent as a fixed content
            // length.
            ex.sendResponseHeaders(200, b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        web.start();
        String url = "http://127.0.0.1:" + web.getAddress().getPort() + "/page";
        addConfig("本地", "m1", true);
        MainActivity a = start();

        // 附加 → 解析网页 → 输入网址 → 解析
        a.findViewById(R.id.attach_btn).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        AlertDialog urlDialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(urlDialog).getView()).setText(url);
        urlDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        EditText input = a.findViewById(R.id.input_edit);
        // The parsed text joins the heading and the paragraph with a space and decodes &amp;; the
        // script text must not appear.
        TestSupport.waitFor(() -> input.getText().toString().contains("标题 正文 & 内容"), 20000);
        assertFalse(input.getText().toString().contains("var x"));

        // 发送解析网页留下的输入："[网页: url]" 的右方括号不属于网址，网页本身被获取
        send(a, input.getText().toString());
        String req = stub.getRequests().get(0);
        // The \\n in the Java literal is a backslash followed by n, the newline as escaped in the
        // JSON request body.
        assertTrue(req.contains("URL: " + url + "\\n标题 正文 & 内容"));
    }
}
