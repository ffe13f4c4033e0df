/*
 * A singleton that stores AI configs and talks to chat-completions-style endpoints. Each config
 * change edits the in-memory list and then writes the whole list back as JSON. Streaming chat and
 * model scans go through enqueue, which builds the request, runs it on OkHttp's dispatcher
 * threads, sends every failure to one error consumer and passes a successful response to a
 * handler, so all of their callbacks run on background threads. request() joins the trimmed base
 * URL and a path and adds a bearer header. fetchUrlContent blocks its caller while a pool thread
 * fetches the page, then reduces the HTML to plain text.
 */
package com.calrilio.app.ai;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * AI管理器
 * 保存AI配置（SharedPreferences 中的 Gson JSON），并通过 OpenAI 兼容接口
 * （{baseUrl}/chat/completions、{baseUrl}/models）进行流式对话、模型扫描和连接测试，
 * 另外提供网页内容抓取
 */
public class AIManager {

    private static final String PREFS_NAME = "calrilio_ai";
    private static final String KEY_CONFIGS = "ai_configs";
    /**
     * Content type for both chat request bodies.
     */
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    // URL 只取 ASCII 字符，遇到空格或中文标点即结束
    private static final Pattern URL_PATTERN = Pattern.compile("https?://[A-Za-z0-9\\-._~:/?#\\[\\]@!$&'()*+,;=%]+");

    private final SharedPreferences prefs;
    private final Gson gson;
    /**
     * The 120-second read timeout bounds each wait for data, so a slow stream can run longer
     * overall as long as chunks keep arriving.
     */
    private final OkHttpClient httpClient;
    /**
     * Used only by fetchUrlContent; the pool creates threads as needed and reuses idle ones.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool();

    private List<AIConfig> configs;
    private static AIManager instance;

    // 流式对话回调：onStream 收到每段增量文本，onComplete 收到完整回复（均在后台线程）
    public interface StreamCallback {
        void onStream(String text);
        void onComplete(String fullText);
        /**
         * Receives a readable reason: an exception message, a class name, or the HTTP status text
         * from httpError. If a stream breaks partway, it can arrive after some onStream calls, and
         * onComplete is then not called.
         */
        void onError(String error);
    }

    // 模型扫描回调
    public interface ModelsCallback {
        /**
         * Called only with a non-empty list.
         */
        void onSuccess(List<String> models);
        void onError(String error);
    }

    public static synchronized AIManager getInstance(Context context) {
        if (instance == null) {
            instance = new AIManager(context.getApplicationContext());
        }
        return instance;
    }

    private AIManager(Context context) {
        this.prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        this.gson = new Gson();
        this.httpClient = new OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(120, TimeUnit.SECONDS)
                .build();
        load();
    }

    private void load() {
        String json = prefs.getString(KEY_CONFIGS, "[]");
        Type type = new TypeToken<List<AIConfig>>() {}.getType();
        configs = gson.fromJson(json, type);
        // fromJson yields null for stored JSON null, so the list is never left null.
        if (configs == null) configs = new ArrayList<>();
    }

    private void save() {
        prefs.edit().putString(KEY_CONFIGS, gson.toJson(configs)).apply();
    }

    // ==================== 配置管理 ====================

    public List<AIConfig> getAllConfigs() {
        // A copy of the list that holds the same config objects.
        return new ArrayList<>(configs);
    }

    public List<AIConfig> getEnabledConfigs() {
        List<AIConfig> list = new ArrayList<>();
        for (AIConfig c : configs) {
            if (c.isEnabled()) list.add(c);
        }
        return list;
    }

    /**
     * 当前使用的配置：第一个启用的配置，没有则为 null
     */
    public AIConfig getActiveConfig() {
        // addConfig appends, so this is the earliest-added config that is still enabled.
        for (AIConfig c : configs) {
            if (c.isEnabled()) return c;
        }
        return null;
    }

    public void addConfig(AIConfig config) {
        // A UUID is assigned only when the id is missing; configs from
        // DefaultProviders.createDefaultConfig arrive without one.
        if (config.getId() == null) config.setId(UUID.randomUUID().toString());
        configs.add(config);
        save();
    }

    public void updateConfig(AIConfig config) {
        for (int i = 0; i < configs.size(); i++) {
            // The stored entry is replaced by the given object, not merged with it. An unknown id
            // changes nothing, but the list is still saved.
            if (configs.get(i).getId().equals(config.getId())) {
                configs.set(i, config);
                break;
            }
        }
        save();
    }

    public void deleteConfig(String id) {
        Iterator<AIConfig> it = configs.iterator();
        while (it.hasNext()) {
            // Stops at the first config with that id.
            if (it.next().getId().equals(id)) {
                it.remove();
                break;
            }
        }
        save();
    }

    // ==================== 对话 ====================

    /**
     * 流式对话（SSE）：在 OkHttp 的后台线程执行
     */
    public void sendStreamingChat(AIConfig config, List<ChatMessage> messages, StreamCallback cb) {
        JsonObject body = new JsonObject();
        body.addProperty("model", config.getModelId());
        body.add("messages", toJson(messages));
        // The streaming reader below depends on stream being true, which makes the server answer
        // with SSE lines.
        body.addProperty("stream", true);

        // Building the request inside enqueue means that a malformed base URL, which
        // Request.Builder.url rejects, reaches cb.onError instead of throwing to the caller.
        enqueue(() -> request(config, "/chat/completions").post(RequestBody.create(body.toString(), JSON)).build(),
                cb::onError, r -> {
            StringBuilder full = new StringBuilder();
            BufferedReader reader = new BufferedReader(r.body().charStream());
            String line;
            // 每行 "data: {...}"，以 "data: [DONE]" 结束
            while ((line = reader.readLine()) != null) {
                // Skips blank keep-alive lines and any other SSE field that does not start with
                // "data:".
                if (!line.startsWith("data:")) continue;
                // substring(5) drops "data:", and trim accepts both "data: x" and "data:x".
                String data = line.substring(5).trim();
                // If the server closes without sending [DONE], readLine returns null instead, and
                // onComplete still runs with what was collected.
                if (data.equals("[DONE]")) break;
                // Malformed JSON throws here, and enqueue turns the exception into onError.
                JsonArray choices = gson.fromJson(data, JsonObject.class).getAsJsonArray("choices");
                if (choices == null || choices.size() == 0) continue;
                JsonObject delta = choices.get(0).getAsJsonObject().getAsJsonObject("delta");
                // Chunks that carry only a role or a finish reason have no content, or null
                // content, and are skipped. For example, data:
                // {"choices":[{"delta":{"content":"Hi"}}]} yields the piece "Hi".
                if (delta == null || !delta.has("content") || delta.get("content").isJsonNull()) continue;
                String piece = delta.get("content").getAsString();
                if (piece.isEmpty()) continue;
                full.append(piece);
                cb.onStream(piece);
            }
            // The full reply is all streamed pieces joined in order.
            cb.onComplete(full.toString());
        });
    }

    // 带图片的消息按多段内容发送：文本 + image_url（data URL）
    private JsonArray toJson(List<ChatMessage> messages) {
        // A message with an image becomes
        // {"role":..,"content":[{"type":"text","text":..},{"type":"image_url","image_url":{"url":dataUrl}}]};
        // without an image, content is the plain string.
        JsonArray arr = new JsonArray();
        for (ChatMessage m : messages) {
            JsonObject o = new JsonObject();
            o.addProperty("role", m.getRole());
            if (m.getImageBase64() != null) {
                JsonObject text = new JsonObject();
                text.addProperty("type", "text");
                text.addProperty("text", m.getContent());
                JsonObject url = new JsonObject();
                url.addProperty("url", m.getImageBase64());
                JsonObject image = new JsonObject();
                image.addProperty("type", "image_url");
                image.add("image_url", url);
                JsonArray parts = new JsonArray();
                parts.add(text);
                parts.add(image);
                o.add("content", parts);
            } else {
                o.addProperty("content", m.getContent());
            }
            arr.add(o);
        }
        return arr;
    }

    // ==================== 模型 / 测试 ====================

    /**
     * 扫描模型列表：GET {baseUrl}/models
     */
    public void fetchModels(AIConfig config, ModelsCallback cb) {
        enqueue(() -> request(config, "/models").get().build(), cb::onError, r -> {
            List<String> models = new ArrayList<>();
            // Expects {"data":[{"id":..},..]}. With no data array the list stays empty and the
            // error path runs. An item without id throws, which enqueue reports through onError.
            JsonArray data = gson.fromJson(r.body().string(), JsonObject.class).getAsJsonArray("data");
            if (data != null) {
                for (JsonElement e : data) models.add(e.getAsJsonObject().get("id").getAsString());
            }
            if (models.isEmpty()) cb.onError("未找到可用模型");
            else cb.onSuccess(models);
        });
    }

    /**
     * Allows the handler to throw checked exceptions such as IOException, which enqueue catches.
     */
    private interface ResponseHandler {
        void handle(Response resp) throws Exception;
    }

    /**
     * 在 OkHttp 的后台线程执行请求：构建失败、网络失败、HTTP 错误和处理中的异常都交给 onError，
     * 成功的响应交给 onOk（之后关闭）
     */
    private void enqueue(Callable<Request> build, Consumer<String> onError, ResponseHandler onOk) {
        Request req;
        try {
            req = build.call();
        } catch (Exception e) {
            // 例如 URL 格式错误
            onError.accept(reason(e));
            // Returning here means no call is made when the request could not be built.
            return;
        }
        httpClient.newCall(req).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                onError.accept(reason(e));
            }

            @Override
            public void onResponse(Call call, Response resp) {
                // try-with-resources closes the response after the handler returns, so handlers
                // must read the body inside handle.
                try (Response r = resp) {
                    if (!r.isSuccessful()) {
                        // A non-2xx status goes to httpError and the handler never runs.
                        onError.accept(httpError(r));
                        return;
                    }
                    onOk.handle(r);
                } catch (Exception e) {
                    // Catches anything the handler throws, including stream read failures and JSON
                    // errors.
                    onError.accept(reason(e));
                }
            }
        });
    }

    /**
     * 测试连接（阻塞）：用配置的模型发一条简短消息
     * @return null 表示成功，否则为失败原因
     */
    public String testConnectionWithError(AIConfig config) {
        // Must be called off the main thread; on the main thread Android throws
        // NetworkOnMainThreadException, and this method would return it as the failure reason.
        JsonObject msg = new JsonObject();
        msg.addProperty("role", "user");
        msg.addProperty("content", "Hi");
        JsonArray messages = new JsonArray();
        messages.add(msg);
        JsonObject body = new JsonObject();
        body.addProperty("model", config.getModelId());
        body.add("messages", messages);
        body.addProperty("stream", false);
        try {
            Request req = request(config, "/chat/completions").post(RequestBody.create(body.toString(), JSON)).build();
            try (Response resp = httpClient.newCall(req).execute()) {
                // Only the status code is checked; the reply body is not read.
                return resp.isSuccessful() ? null : httpError(resp);
            }
        } catch (Exception e) {
            return reason(e);
        }
    }

    private Request.Builder request(AIConfig config, String path) {
        String base = config.getBaseUrl().trim();
        if (base.endsWith("/")) base = base.substring(0, base.length() - 1);
        Request.Builder b = new Request.Builder().url(base + path);
        // A config with no key, such as one for a local server, gets no Authorization header.
        if (config.getApiKey() != null && !config.getApiKey().isEmpty()) {
            b.header("Authorization", "Bearer " + config.getApiKey());
        }
        return b;
    }

    // HTTP 错误：状态码 + 接口返回的错误信息
    private String httpError(Response resp) {
        String msg = "";
        try {
            msg = resp.body() != null ? resp.body().string() : "";
            // {"error":{"message":"Invalid key"}} yields "Invalid key", and {"error":"bad"} yields
            // "bad". If the body is not JSON or has no error field, the exception is caught and
            // msg keeps the raw body it already holds.
            JsonElement err = gson.fromJson(msg, JsonObject.class).get("error");
            if (err.isJsonObject()) msg = err.getAsJsonObject().get("message").getAsString();
            else msg = err.getAsString();
        } catch (Exception ignored) {
            // 不是 OpenAI 格式的错误，保留原始内容
        }
        if (msg.length() > 200) msg = msg.substring(0, 200);
        // For example, "HTTP 401: Invalid key", or just "HTTP 401" when the body is empty.
        return "HTTP " + resp.code() + (msg.isEmpty() ? "" : ": " + msg);
    }

    private static String reason(Throwable e) {
        // Falls back to the class name, for example "SocketTimeoutException", when there is no
        // message.
        return e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
    }

    // ==================== 网页 ====================

    /**
     * 提取文本中的 http/https 链接（按出现顺序）
     */
    public static List<String> extractUrls(String text) {
        List<String> urls = new ArrayList<>();
        // A null input gives an empty list.
        if (text == null) return urls;
        Matcher m = URL_PATTERN.matcher(text);
        while (m.find()) {
            // 去掉句末的标点；没有左括号或左方括号时，结尾的右括号或右方括号也属于句子
            String url = m.group().replaceAll("[.,;:!?']+$", "");
            if (url.endsWith(")") && !url.contains("(")) url = url.substring(0, url.length() - 1);
            if (url.endsWith("]") && !url.contains("[")) url = url.substring(0, url.length() - 1);
            urls.add(url);
        }
        return urls;
    }

    /**
     * 获取网页正文（阻塞）
     * 可在任意线程调用：Android 不允许在主线程联网，所以请求交给后台线程并等待结果
     */
    public String fetchUrlContent(String url) {
        try {
            // get() blocks until the pool thread finishes; the only limits on the wait are the
            // HTTP client's timeouts.
            return executor.submit(() -> {
                Request req = new Request.Builder().url(url).build();
                try (Response resp = httpClient.newCall(req).execute()) {
                    // Failures come back as text, so the caller always receives a string.
                    if (!resp.isSuccessful()) return "网页获取失败: HTTP " + resp.code();
                    return htmlToText(resp.body().string());
                }
            }).get();
        } catch (Exception e) {
            // get() wraps the task's exception in an ExecutionException; unwrapping it reports the
            // real cause, such as an unknown-host message.
            Throwable cause = e.getCause() != null ? e.getCause() : e;
            return "网页获取失败: " + reason(cause);
        }
    }

    // 去掉 script/style 和标签，合并空白
    private static String htmlToText(String html) {
        // Order matters. Script and style blocks go before the generic tag strip so their contents
        // do not survive, and &amp; is decoded last so "&amp;lt;" becomes "&lt;" rather than "<".
        // For example, "<p>A&amp;B</p><script>x()</script>" becomes "A&B".
        String text = html.replaceAll("(?is)<(script|style)[^>]*>.*?</\\1\\s*>", " ")
                .replaceAll("(?s)<!--.*?-->", " ")
                .replaceAll("<[^>]*>", " ")
                .replace("&nbsp;", " ").replace("&lt;", "<").replace("&gt;", ">")
                .replace("&quot;", "\"").replace("&#39;", "'").replace("&amp;", "&");
        return text.replaceAll("\\s+", " ").trim();
    }
}
