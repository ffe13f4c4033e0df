/*
 * Starts RelayServer on a free loopback port and calls it over HTTP with OkHttp, with LlmStub as
 * the upstream chat API. One test drives the relay from MainActivity's API tab: port dialog
 * validation, marking a config for relay, start and stop, and the status, endpoint and stats
 * texts. The other test covers the failure paths: a busy port, no relay config, an unknown path,
 * an unreachable upstream and an upstream 401, then checks the counters. getInstance returns one
 * shared relay, so tearDown has to stop it to free its port.
 */
package com.calrilio.app.relay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.calrilio.app.MainActivity;
import com.calrilio.app.R;
import com.calrilio.app.TestSupport;
import com.calrilio.app.ai.AIConfig;
import com.calrilio.app.ai.AIManager;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.time.Duration;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import stubs.LlmStub;

/** The relay serves the relay-marked configs to other clients. */
@RunWith(RobolectricTestRunner.class)
public class RelayServerTest {

    private final Context ctx = RuntimeEnvironment.getApplication();
    private final OkHttpClient http = new OkHttpClient();
    private LlmStub stub;
    private RelayServer relay;
    /**
     * A port found free for each test; it is only known to be free at the moment freePort closed
     * its probe socket.
     */
    private int port;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        // Port 0 lets the stub pick its own port, which is read back later with getPort.
        stub = LlmStub.start(0, "k1", "m1");
        relay = RelayServer.getInstance(ctx);
        port = freePort();
    }

    @After
    public void tearDown() {
        // Stopping the shared relay and the stub keeps their ports and threads from leaking into
        // the next test.
        relay.stop();
        stub.stop();
    }

    @Test
    public void relayFromApiScreen() throws Exception {
        // The config starts with relay off; the test turns relay on through the row's switch.
        addConfig("http://127.0.0.1:" + stub.getPort() + "/v1", "k1", "m1", false);
        Activity act = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((BottomNavigationView) act.findViewById(R.id.bottom_nav)).setSelectedItemId(R.id.nav_api);
        idle();

        // 80 is below the accepted 1024-65535 range, and "abc" is not a number; each is rejected
        // with its own toast.
        setPort(act, "80");
        assertEquals("端口范围: 1024-65535", ShadowToast.getTextOfLatestToast());
        setPort(act, "abc");
        assertEquals("无效端口", ShadowToast.getTextOfLatestToast());
        setPort(act, String.valueOf(port));
        // A valid port from the dialog is applied to the shared relay instance.
        assertEquals(port, relay.getPort());

        RecyclerView rv = act.findViewById(R.id.api_recycler);
        // The only config occupies the first row; clicking its switch turns relay on before start
        // is pressed.
        rv.getChildAt(0).findViewById(R.id.api_relay_switch).performClick();
        act.findViewById(R.id.relay_start_btn).performClick();
        idle();
        assertEquals("状态: 运行中 ✓", text(act, R.id.relay_status_text));
        // The endpoints text lists the port together with the model of each relayed config.
        assertTrue(text(act, R.id.relay_endpoints_text).contains(":" + port + "/v1/chat/completions (model: m1)"));

        // With stream true the relay answers as SSE ending in "data: [DONE]"; the stub echoes the
        // user text back as content.
        String sse = call("/v1/chat/completions", chat("any", true), 200);
        assertTrue(sse, sse.contains("\"content\":\"你好 relay\"") && sse.endsWith("data: [DONE]\n\n"));
        String json = call("/v1/chat/completions", chat("any", false), 200);
        assertTrue(json, json.contains("\"object\":\"chat.completion\"") && json.contains("你好 relay"));
        // 转发时换成配置的模型
        assertTrue(stub.getRequests().get(1).contains("\"model\":\"m1\""));
        assertTrue(call("/v1/models", null, 200).contains("\"id\":\"m1\""));
        // The stats text updates asynchronously: two chat calls and one models call make three
        // requests.
        TestSupport.waitFor(() -> text(act, R.id.relay_stats_text).equals("请求: 3 | 错误: 0"), 5000);

        act.findViewById(R.id.relay_start_btn).performClick();
        idle();
        assertEquals("状态: 未启动", text(act, R.id.relay_status_text));
        // Binding and closing a socket on the port shows stop released it; a still-bound port
        // would throw here.
        new ServerSocket(port).close();

        // 离开API页后，中转的错误不再回到已销毁的页面
        ((BottomNavigationView) act.findViewById(R.id.bottom_nav)).setSelectedItemId(R.id.nav_settings);
        idle();
        try (ServerSocket busy = new ServerSocket(port)) {
            // The port is held, so start fails and reports an error while the API fragment is no
            // longer shown; the idle that follows runs whatever that failure posted.
            assertFalse(relay.start());
        }
        idle();
    }

    @Test
    public void errorPaths() throws Exception {
        relay.setPort(port);
        // A one-element array lets the anonymous callback store the last error message.
        String[] err = new String[1];
        relay.setStatusCallback(new RelayServer.RelayStatusCallback() {
            @Override public void onStatusChanged(String status) { }
            @Override public void onError(String error) { err[0] = error; }
        });
        try (ServerSocket busy = new ServerSocket(port)) {
            assertFalse(relay.start());
            assertFalse(relay.isRunning());
            // The error message names the port that could not be bound.
            assertTrue(err[0], err[0].contains(String.valueOf(port)));
        }
        // Once the blocking socket is closed, the same port can be bound.
        assertTrue(relay.start());

        // 503 is returned while no config has relay switched on.
        assertTrue(call("/v1/chat/completions", chat("m1", false), 503).contains("没有启用中转的API"));
        call("/v1/unknown", null, 404);

        // 上游不可达的配置在前，未指定已知模型时用第一个
        addConfig("http://127.0.0.1:" + freePort() + "/v1", "", "dead", true);
        addConfig("http://127.0.0.1:" + stub.getPort() + "/v1", "wrong", "m1", true);
        // "nope" matches no configured model, so the first relay config is used; its upstream port
        // has nothing listening, giving 502.
        assertTrue(call("/v1/chat/completions", chat("nope", true), 502).contains("上游API请求失败"));
        // 按模型选中第二个配置，上游的401原样返回
        assertTrue(call("/v1/chat/completions", chat("m1", false), 401).contains("Incorrect API key"));
        // Each of the four calls counts as a request and as an error, the 404 included.
        assertEquals(4, relay.getRequestCount());
        assertEquals(4, relay.getErrorCount());
    }

    private void addConfig(String baseUrl, String key, String model, boolean relayOn) {
        AIConfig c = new AIConfig();
        c.setName("桩 " + model);
        c.setBaseUrl(baseUrl);
        c.setApiKey(key);
        c.setModelId(model);
        c.setEnabled(true);
        c.setRelayEnabled(relayOn);
        AIManager.getInstance(ctx).addConfig(c);
    }

    private static String chat(String model, boolean stream) {
        // Builds a minimal chat body where only the model and the stream flag vary.
        return "{\"model\":\"" + model + "\",\"stream\":" + stream
                + ",\"messages\":[{\"role\":\"user\",\"content\":\"你好 relay\"}]}";
    }

    private String call(String path, String body, int code) throws Exception {
        Request.Builder b = new Request.Builder().url("http://127.0.0.1:" + port + path);
        if (body != null) b.post(RequestBody.create(body, MediaType.get("application/json")));
        // The body is read before the status check so that a failing assertion shows it.
        try (Response r = http.newCall(b.build()).execute()) {
            String s = r.body().string();
            assertEquals(s, code, r.code());
            return s;
        }
    }

    private static void setPort(Activity act, String value) {
        act.findViewById(R.id.relay_config_btn).performClick();
        // The click opens the port dialog, which is then the latest dialog.
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.relay_port_edit)).setText(value);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static String text(Activity act, int id) {
        return ((TextView) act.findViewById(id)).getText().toString();
    }

    private static int freePort() throws Exception {
        // Port 0 asks the system for any free port; the socket is closed so the caller can bind
        // that port itself.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    private static void idle() {
        // Advancing the main looper by 20 ms also runs tasks posted with short delays, not just
        // the ones already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }
}
