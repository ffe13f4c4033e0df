/*
 * Runs a small HTTP server on the phone that speaks the OpenAI chat API and forwards each chat
 * request to one of the app's AI configurations. There is one RelayServer per process, holding the
 * NanoHTTPD server, an OkHttp client and two counters. start and stop are synchronized on it,
 * while each request runs through serve and then handle on a NanoHTTPD worker thread. handle reads
 * the body, answers model listings itself, picks a configuration, rewrites the model field and
 * streams the upstream reply back. Status and error text reach the UI through an optional
 * callback.
 */
package com.calrilio.app.relay;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.calrilio.app.ai.AIConfig;
import com.calrilio.app.ai.AIManager;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import fi.iki.elonen.NanoHTTPD;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * 中转服务器 - 把手机上启用了中转的AI配置作为OpenAI兼容接口提供给局域网内的其他设备
 *
 * 接口：
 * POST /v1/chat/completions → 按请求中的model选择配置（找不到则用第一个），转发到该配置的
 *                             {baseUrl}/chat/completions，上游的回答（流式或非流式）原样边收边回
 * GET  /v1/models           → 列出中转的模型
 * 其他路径返回404
 */
public class RelayServer {

    private static final String TAG = "CALRILIO_Relay";
    private static final String PREFS_NAME = "calrilio_relay";
    private static final String KEY_PORT = "relay_port";
    private static final int DEFAULT_PORT = 8080;
    /**
     * Used for the forwarded body, so upstream always receives JSON whatever header the client
     * sent.
     */
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    public interface RelayStatusCallback {
        void onStatusChanged(String status);
        void onError(String error);
    }

    private final Context context;
    private final SharedPreferences prefs;
    private final Gson gson = new Gson();
    private final OkHttpClient httpClient;
    /**
     * These are updated from server threads and read from the UI, hence the atomics; both reset on
     * each successful start.
     */
    private final AtomicInteger requestCount = new AtomicInteger();
    private final AtomicInteger errorCount = new AtomicInteger();

    /**
     * Assigned only after the socket is bound, so it is null while stopped or after a failed
     * start.
     */
    private HttpServer server;
    private RelayStatusCallback statusCallback;
    private static RelayServer instance;

    public static synchronized RelayServer getInstance(Context context) {
        if (instance == null) {
            // The application context is kept so the singleton does not hold on to an Activity.
            instance = new RelayServer(context.getApplicationContext());
        }
        return instance;
    }

    private RelayServer(Context context) {
        this.context = context;
        this.prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // 流式回答可能持续很久，读超时放宽
        this.httpClient = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(120, TimeUnit.SECONDS)
                .build();
    }

    /**
     * This is a single slot, so a new callback replaces the old one; notifyStatus also calls it
     * from server threads.
     */
    public void setStatusCallback(RelayStatusCallback callback) {
        this.statusCallback = callback;
    }

    /**
     * 仍是这个回调时才清除
     */
    public void clearStatusCallback(RelayStatusCallback callback) {
        // The identity check lets a screen detach itself without removing a callback that a newer
        // screen has already set.
        if (statusCallback == callback) statusCallback = null;
    }

    // ==================== 启停 ====================

    public synchronized boolean isRunning() {
        return server != null && server.isAlive();
    }

    public int getPort() {
        return prefs.getInt(KEY_PORT, DEFAULT_PORT);
    }

    /**
     * 只保存端口；运行中的服务要重启后才使用新端口
     */
    public void setPort(int port) {
        prefs.edit().putInt(KEY_PORT, port).apply();
    }

    /**
     * 启动服务，监听成功返回true；端口被占用等失败时通过onError说明原因并返回false
     */
    public synchronized boolean start() {
        // A second start keeps the live server and its counters and sends no status.
        if (isRunning()) return true;
        int port = getPort();
        HttpServer s = new HttpServer(port);
        try {
            // start() returns only after the socket is bound, and rethrows a bind failure.
            s.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
        } catch (IOException e) {
            Log.e(TAG, "Start failed: " + e.getMessage());
            if (statusCallback != null) statusCallback.onError("中转服务启动失败: 端口 " + port + " 不可用 (" + e.getMessage() + ")");
            return false;
        }
        server = s;
        // 每次启动重新计数
        requestCount.set(0);
        errorCount.set(0);
        notifyStatus("运行中");
        return true;
    }

    public synchronized void stop() {
        if (server == null) return;
        // NanoHTTPD.stop closes the listening socket and open connections, which frees the port.
        server.stop();
        server = null;
        notifyStatus("已停止");
    }

    public int getRequestCount() {
        return requestCount.get();
    }

    public int getErrorCount() {
        return errorCount.get();
    }

    /**
     * 每个中转配置一行：名称、调用地址和模型
     */
    public List<String> getRelayEndpoints() {
        // All lines share one URL because the relay picks a configuration from the model field,
        // not the path; two configs give two lines with the same address and different models.
        String url = "http://" + getLocalIpAddress() + ":" + getPort() + "/v1/chat/completions";
        List<String> list = new ArrayList<>();
        for (AIConfig c : getRelayConfigs()) {
            list.add(c.getName() + ": " + url + " (model: " + c.getModelId() + ")");
        }
        return list;
    }

    /**
     * 本机IPv4地址（优先非回环地址），没有网络时返回127.0.0.1
     */
    public static String getLocalIpAddress() {
        // Returns the first IPv4 address of the first interface that is up and not loopback, in
        // the order the system lists them. Any failure while listing, including a null
        // enumeration, falls back to 127.0.0.1.
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!ni.isUp() || ni.isLoopback()) continue;
                for (InetAddress addr : Collections.list(ni.getInetAddresses())) {
                    if (addr instanceof Inet4Address && !addr.isLoopbackAddress()) {
                        return addr.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Get IP error: " + e.getMessage());
        }
        return "127.0.0.1";
    }

    // ==================== 内部 ====================

    /**
     * 已启用且打开中转开关的配置；每次请求重新读取，开关变化立即生效
     */
    private List<AIConfig> getRelayConfigs() {
        List<AIConfig> list = new ArrayList<>();
        for (AIConfig c : AIManager.getInstance(context).getAllConfigs()) {
            if (c.isEnabled() && c.isRelayEnabled()) list.add(c);
        }
        return list;
    }

    private void notifyStatus(String status) {
        if (statusCallback != null) statusCallback.onStatusChanged(status);
    }

    /**
     * Exceptions thrown here are turned into a 500 JSON error by serve.
     */
    private NanoHTTPD.Response handle(NanoHTTPD.IHTTPSession session) throws IOException {
        // The body is always read in full, so a keep-alive connection stays in step even for
        // requests that end in 404.
        String body = readBody(session);
        String uri = session.getUri();
        NanoHTTPD.Method method = session.getMethod();

        // The listing ignores the body; with no relay configs it answers an empty data array
        // rather than 503.
        if (method == NanoHTTPD.Method.GET && "/v1/models".equals(uri)) {
            JsonArray data = new JsonArray();
            for (AIConfig c : getRelayConfigs()) {
                JsonObject m = new JsonObject();
                m.addProperty("id", c.getModelId());
                m.addProperty("object", "model");
                data.add(m);
            }
            JsonObject obj = new JsonObject();
            obj.addProperty("object", "list");
            obj.add("data", data);
            return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.OK, "application/json", gson.toJson(obj));
        }
        // Any other method or path, including GET on the chat path, gets a 404 in the same error
        // shape.
        if (method != NanoHTTPD.Method.POST || !"/v1/chat/completions".equals(uri)) {
            return error(NanoHTTPD.Response.Status.NOT_FOUND, "未知接口: " + method + " " + uri);
        }

        List<AIConfig> configs = getRelayConfigs();
        // This is checked before parsing, so with no relay configs even a malformed body gets 503.
        if (configs.isEmpty()) {
            return error(NanoHTTPD.Response.Status.SERVICE_UNAVAILABLE, "没有启用中转的API");
        }
        JsonObject req;
        // Gson throws on malformed JSON and returns null for an empty body; both cases end in the
        // same 400.
        try {
            req = gson.fromJson(body, JsonObject.class);
        } catch (Exception e) {
            req = null;
        }
        if (req == null) {
            return error(NanoHTTPD.Response.Status.BAD_REQUEST, "请求体不是有效的JSON");
        }

        // 按请求中的model选择配置，找不到则用第一个
        AIConfig config = configs.get(0);
        // A missing, null or non-primitive model leaves model null, which matches no config, so
        // the first config is used; a numeric 42 becomes "42" and matches only a config whose id
        // is "42".
        String model = req.has("model") && req.get("model").isJsonPrimitive() ? req.get("model").getAsString() : null;
        for (AIConfig c : configs) {
            if (c.getModelId() != null && c.getModelId().equals(model)) {
                config = c;
                break;
            }
        }
        // The chosen config's id always replaces the client's value, so a fallback request goes
        // upstream with a model that config serves.
        req.addProperty("model", config.getModelId());

        String baseUrl = config.getBaseUrl() == null ? "" : config.getBaseUrl();
        // One trailing slash is dropped, so a base of .../v1/ yields .../v1/chat/completions.
        if (baseUrl.endsWith("/")) baseUrl = baseUrl.substring(0, baseUrl.length() - 1);
        Request.Builder rb = new Request.Builder()
                .url(baseUrl + "/chat/completions")
                .post(RequestBody.create(gson.toJson(req), JSON));
        // Only this header is set; the client's own headers are not forwarded.
        if (config.getApiKey() != null && !config.getApiKey().isEmpty()) {
            rb.header("Authorization", "Bearer " + config.getApiKey());
        }

        Response resp;
        try {
            // execute blocks this server thread until upstream responds, within the 10 s connect
            // and 120 s read timeouts.
            resp = httpClient.newCall(rb.build()).execute();
        } catch (Exception e) {
            Log.e(TAG, "Upstream error: " + e.getMessage());
            return error(status(502, "Bad Gateway"), "上游API请求失败 (" + config.getName() + "): " + e.getMessage());
        }
        // Upstream failures such as 401 count as errors but are still passed through with their
        // own status and body.
        if (!resp.isSuccessful()) errorCount.incrementAndGet();

        // 上游的状态码和内容类型原样返回；正文以分块传输边收边回，流式回答不会被攒到最后
        String contentType = resp.header("Content-Type", "application/json");
        // Closing the NanoHTTPD response closes this stream, which releases the upstream call.
        InputStream in = resp.body().byteStream();
        // The upstream status is copied, e.g. 429 Too Many Requests; chunked transfer needs no
        // Content-Length for a body of unknown size.
        return NanoHTTPD.newChunkedResponse(status(resp.code(), resp.message()), contentType, in);
    }

    /**
     * 任意状态码（NanoHTTPD的Status枚举没有502等）；描述即状态行里的 "200 OK"
     */
    private static NanoHTTPD.Response.IStatus status(int code, String text) {
        return new NanoHTTPD.Response.IStatus() {
            @Override public String getDescription() { return code + " " + text; }
            @Override public int getRequestStatus() { return code; }
        };
    }

    /**
     * Each error response counts once, so a 404 or 400 raises errorCount just as a failed upstream
     * call does.
     */
    private NanoHTTPD.Response error(NanoHTTPD.Response.IStatus status, String message) {
        errorCount.incrementAndGet();
        JsonObject err = new JsonObject();
        err.addProperty("message", message);
        err.addProperty("type", "relay_error");
        JsonObject obj = new JsonObject();
        obj.add("error", err);
        return NanoHTTPD.newFixedLengthResponse(status, "application/json", gson.toJson(obj));
    }

    /**
     * 按Content-Length读取请求体（UTF-8）
     */
    private static String readBody(NanoHTTPD.IHTTPSession session) throws IOException {
        // NanoHTTPD stores header names in lower case, hence the lower-case key.
        String lenHeader = session.getHeaders().get("content-length");
        int len = 0;
        try {
            // A missing, non-numeric or negative length reads no body; "abc" leaves len at 0, and
            // -5 is clamped to 0 below.
            if (lenHeader != null) len = Integer.parseInt(lenHeader.trim());
        } catch (NumberFormatException ignored) {}
        byte[] buf = new byte[Math.max(len, 0)];
        InputStream in = session.getInputStream();
        int off = 0;
        while (off < buf.length) {
            int n = in.read(buf, off, buf.length - off);
            if (n < 0) break;
            off += n;
        }
        // Decoding waits until all bytes are in, so a multi-byte UTF-8 character split across
        // reads stays intact.
        return new String(buf, 0, off, "UTF-8");
    }

    /**
     * NanoHTTPD服务，把每个请求交给外层的handle
     */
    private class HttpServer extends NanoHTTPD {

        HttpServer(int port) {
            super(port);
        }

        @Override
        public Response serve(IHTTPSession session) {
            // Counted before handling, so 404s and failures add one too.
            requestCount.incrementAndGet();
            Response r;
            try {
                r = handle(session);
            } catch (Exception e) {
                Log.e(TAG, "Serve error: " + e.getMessage());
                r = error(Response.Status.INTERNAL_ERROR, "中转服务内部错误: " + e.getMessage());
            }
            // 计数变化后刷新界面
            notifyStatus("运行中");
            return r;
        }

        /**
         * 不做gzip压缩：压缩流会把流式回答攒到结束才发出
         */
        @Override
        protected boolean useGzipWhenAccepted(Response r) {
            return false;
        }
    }
}
