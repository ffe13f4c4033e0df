/*
 * Sends a user message to the active AI config as a streamed chat, then scans the model's finished
 * reply for bracketed tool tags. Each tag is replaced with the output of a file, zip, phone, SSH
 * or agent-creation action. sendMessageStream adds the user message, plus any fetched URL content,
 * to the current conversation and builds the prompt with buildMessages. When the stream completes,
 * a background thread runs processToolCalls, saves the rewritten reply as the assistant message
 * and passes it to the caller. Risky actions block that thread until the ConfirmRequestHandler
 * answers or 30 seconds pass; with no handler they run at once.
 */
package com.calrilio.app.service;

import android.content.Context;

import com.calrilio.app.agent.AgentConfig;
import com.calrilio.app.agent.AgentManager;
import com.calrilio.app.ai.AIConfig;
import com.calrilio.app.ai.AIManager;
import com.calrilio.app.ai.ChatMessage;
import com.calrilio.app.chat.Conversation;
import com.calrilio.app.chat.ConversationManager;
import com.calrilio.app.file.FileManager;
import com.calrilio.app.file.ZipUtils;
import com.calrilio.app.phone.PhoneController;
import com.calrilio.app.ssh.SSHConfig;
import com.calrilio.app.ssh.SSHManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * HYAi 核心服务 - 整合所有子系统
 */
public class HYAiService {
    
    /**
     * Used only when no agent with a system prompt is active. Parsing is line-based, so each tag
     * must fill a whole line (FILE_WRITE content may run onto later lines). processToolCalls also
     * accepts some tags not listed here, such as PHONE_ALARM or PHONE_WIFI_INFO.
     */
    private static final String SYSTEM_PROMPT = 
        "You are HYAi v3.0 by CALRILIO.\n\n" +
        "## Agent创建文档\n" +
        "当用户要求创建Agent时，按以下格式：\n" +
        "[CREATE_AGENT:名称:系统提示词:描述]\n" +
        "Agent类型：代码助手/文件管家/通讯助手/系统监控/自定义\n\n" +
        "## Tools\n" +
        "[FILE_READ:path]\n" +
        "[FILE_WRITE:path:content]\n" +
        "[FILE_CREATE_DIR:path]\n" +
        "[FILE_DELETE:path]\n" +
        "[FILE_SEARCH:dir:keyword]\n" +
        "[FILE_INFO:path]\n" +
        "[ZIP:src:dest]\n" +
        "[UNZIP:zip:dest]\n" +
        "[PHONE_BATTERY]\n" +
        "[PHONE_DEVICE_INFO]\n" +
        "[PHONE_STORAGE]\n" +
        "[PHONE_STATE]\n" +
        "[PHONE_CALL:number]\n" +
        "[PHONE_DIAL:number]\n" +
        "[PHONE_SMS:number:content]\n" +
        "[PHONE_WIFI:ON/OFF]\n" +
        "[PHONE_BLUETOOTH:ON/OFF]\n" +
        "[PHONE_LOCATION]\n" +
        "[PHONE_APP_OPEN:pkg]\n" +
        "[PHONE_APP_LIST]\n" +
        "[PHONE_CLIPBOARD_SET:text]\n" +
        "[PHONE_VOLUME:N]\n" +
        "[PHONE_BRIGHTNESS:N]\n" +
        "[SSH_EXEC:host:port:user:pass:command]\n" +
        "[SSH_LIST]\n" +
        "[CREATE_AGENT:name:system_prompt:description]\n\n" +
        "Rules: Dangerous ops need confirm. User asks to create Agent -> use [CREATE_AGENT].";

    // 回调接口：Agent 创建通知
    public interface AgentCallback {
        /**
         * Invoked on the tool-processing background thread, after the agent has already been added
         * to AgentManager.
         */
        void onAgentCreated(AgentConfig agent);
    }
    
    private final Context context;
    private final AIManager aiManager;
    private final FileManager fileManager;
    private final PhoneController phoneController;
    private final SSHManager sshManager;
    private final ConversationManager convManager;
    private final AgentManager agentManager;
    
    /**
     * Optional; while null, agents are still created and stored, just without notification.
     */
    private AgentCallback agentCallback;
    
    public void setAgentCallback(AgentCallback callback) {
        this.agentCallback = callback;
    }
    
    /**
     * Target of new messages; may be null until the first send or newConversation creates one.
     */
    private Conversation currentConv;
    /**
     * While null, sendMessageStream reports an error instead of sending.
     */
    private AIConfig activeConfig;
    /**
     * When set and it has a system prompt, that prompt replaces SYSTEM_PROMPT in buildMessages.
     */
    private AgentConfig activeAgent;
    /**
     * While null, every action that would ask for confirmation runs immediately.
     */
    private ConfirmRequestHandler confirmHandler;
    
    /**
     * 确认请求回调接口
     */
    public interface ConfirmRequestHandler {
        /**
         * Called on the tool-processing thread, which then waits up to 30 s for onConfirm or
         * onCancel, so the answer is expected to come from another thread, such as the UI after
         * the user chooses.
         */
        void requestConfirm(String action, String desc, Runnable onConfirm, Runnable onCancel);
    }
    
    /**
     * AIManager, SSHManager, ConversationManager and AgentManager are shared singletons, while
     * FileManager and PhoneController are created per service. The starting conversation and
     * config come from those managers and either may be null.
     */
    public HYAiService(Context context) {
        this.context = context;
        this.aiManager = AIManager.getInstance(context);
        this.fileManager = new FileManager();
        this.phoneController = new PhoneController(context);
        this.sshManager = SSHManager.getInstance(context);
        this.convManager = ConversationManager.getInstance(context);
        this.agentManager = AgentManager.getInstance(context);
        
        // 获取当前对话
        this.currentConv = convManager.getCurrent();
        this.activeConfig = aiManager.getActiveConfig();
    }
    
    /**
     * 设置确认请求处理器
     */
    public void setConfirmHandler(ConfirmRequestHandler handler) {
        this.confirmHandler = handler;
    }
    
    public void setActiveConfig(AIConfig config) {
        this.activeConfig = config;
    }
    
    public void setActiveAgent(AgentConfig agent) {
        // Passing null returns buildMessages to the default SYSTEM_PROMPT.
        this.activeAgent = agent;
    }
    
    public AIConfig getActiveConfig() { return activeConfig; }
    public Conversation getCurrentConversation() { return currentConv; }
    
    public void setCurrentConversation(Conversation conv) {
        this.currentConv = conv;
        // conv must be non-null; its id is also stored as the manager's current conversation.
        convManager.setCurrent(conv.getId());
    }
    
    public void newConversation(String title) {
        // Links the new conversation to the active config's id, or null when no config is active.
        currentConv = convManager.createNew(title, activeConfig != null ? activeConfig.getId() : null);
    }
    
    public List<Conversation> getAllConversations() {
        return convManager.getAll();
    }
    
    public void deleteConversation(String convId) {
        convManager.delete(convId);
        // If the current conversation was deleted, whatever the manager now reports as current
        // (possibly null) takes its place.
        if (currentConv != null && currentConv.getId().equals(convId)) {
            currentConv = convManager.getCurrent();
        }
    }
    
    public void renameConversation(String convId, String newName) {
        convManager.rename(convId, newName);
    }
    
    public void clearHistory() {
        if (currentConv != null) {
            // Both the stored copy and the in-memory object are cleared, so buildMessages stops
            // sending the old history.
            convManager.clearMessages(currentConv.getId());
            currentConv.clearMessages();
        }
    }
    
    public void sendMessageStream(String userInput, AIManager.StreamCallback cb) {
        // Text-only message; no image is attached.
        sendMessageStream(userInput, null, cb);
    }
    
    // imageBase64: 附加图片的data URL，无图片时为null
    public void sendMessageStream(String userInput, String imageBase64, AIManager.StreamCallback cb) {
        // The raw input becomes the new conversation's title, before any URL content is appended;
        // the conversation is created even if the config check below then fails.
        if (currentConv == null) newConversation(userInput);
        if (activeConfig == null) {
            cb.onError("请先在设置中添加AI配置");
            return;
        }
        
        // 检查URL
        try {
            // Fetched page text is appended to the user message itself, so it is saved in history
            // and resent on every later turn. Example: "see <url>" becomes "see <url>\n\n[URL
            // Content]\nURL: <url>\n<page text>\n\n". If extraction or any fetch throws, the input
            // stays unchanged.
            List<String> urls = AIManager.extractUrls(userInput);
            if (!urls.isEmpty()) {
                StringBuilder ctx = new StringBuilder(userInput);
                ctx.append("\n\n[URL Content]\n");
                for (String url : urls) {
                    ctx.append("URL: ").append(url).append("\n").append(aiManager.fetchUrlContent(url)).append("\n\n");
                }
                userInput = ctx.toString();
            }
        } catch (Exception e) {}
        
        // Saved and persisted before the request so buildMessages picks it up as the last message.
        currentConv.addMessage(new ChatMessage("user", userInput, imageBase64));
        convManager.updateConversation(currentConv);
        // 回复存入发送时的对话，即使用户之后切换或删除了对话
        final Conversation conv = currentConv;
        
        List<ChatMessage> messages = buildMessages();
        
        // onStream passes raw model text, tags included; only onComplete receives the processed
        // reply, and it is delivered from a new thread.
        aiManager.sendStreamingChat(activeConfig, messages, new AIManager.StreamCallback() {
            @Override
            public void onStream(String text) { cb.onStream(text); }
            
            @Override
            public void onComplete(String response) {
                processToolCallsAsync(response, conv, cb);
            }
            
            @Override
            public void onError(String err) { cb.onError(err); }
        });
    }
    
    private List<ChatMessage> buildMessages() {
        // System message first, then the full history of whatever currentConv holds at call time.
        // An agent's prompt gets only the agent-creation section appended, not the tool list, yet
        // processToolCalls still runs any tag in the agent's reply.
        List<ChatMessage> messages = new ArrayList<>();
        
        if (activeAgent != null && activeAgent.getSystemPrompt() != null) {
            messages.add(new ChatMessage("system", 
                activeAgent.getSystemPrompt() + 
                "\n\n## Agent创建文档\n" +
                "当用户要求创建Agent时，按以下格式：\n" +
                "[CREATE_AGENT:名称:系统提示词:描述]\n" +
                "Agent类型：代码助手/文件管家/通讯助手/系统监控/自定义"));
        } else {
            messages.add(new ChatMessage("system", SYSTEM_PROMPT));
        }
        
        if (currentConv != null && currentConv.getMessages() != null) {
            messages.addAll(currentConv.getMessages());
        }
        
        return messages;
    }
    
    private void processToolCallsAsync(String content, Conversation conv, AIManager.StreamCallback cb) {
        // Runs off the stream callback because each confirmation can block for up to 30 s and tags
        // are handled in sequence, so a reply with three confirmed tags can wait 90 s. The
        // processed text, not the raw reply, is stored; on an exception nothing is stored and
        // onError is called instead.
        new Thread(() -> {
            try {
                String result = processToolCalls(content);
                conv.addMessage(new ChatMessage("assistant", result));
                convManager.updateConversation(conv);
                cb.onComplete(result);
            } catch (Exception e) {
                cb.onError("Tool error: " + e.getMessage());
            }
        }).start();
    }
    
    private String processToolCalls(String content) {
        // Walks the reply line by line, replacing each line that is a tag with its action's output
        // and copying every other line untrimmed. Prefix offsets equal the tag prefix length:
        // "[FILE_READ:" has 11 characters, so "[FILE_READ:/sdcard/a.txt]" yields "/sdcard/a.txt".
        // Branches without an endsWith check still drop the last character.
        StringBuilder r = new StringBuilder();
        String[] lines = content.split("\n");
        for (int n = 0; n < lines.length; n++) {
            String line = lines[n];
            String t = line.trim();
            
            // Checked before the else-if chain, and skips it.
            if (t.startsWith("[CREATE_AGENT:")) { r.append(execCreateAgent(t)); continue; }
            
            // First match wins, so exact tags such as PHONE_VOLUME_INFO are checked before the
            // PHONE_VOLUME prefix. FILE_DELETE, FILE_WRITE, ZIP, UNZIP and SSH_EXEC go through
            // runConfirmed; call, SMS, WiFi, Bluetooth, location and uninstall use their own wait
            // loops. The rest, including FILE_CREATE_DIR, PHONE_DIAL and PHONE_AIRPLANE, run at
            // once. A non-numeric volume or brightness value produces "格式错误".
            if (t.startsWith("[FILE_READ:") && t.endsWith("]")) { r.append(execFileRead(t.substring(11, t.length() - 1))); }
            // 内容可以有多行：写入行一直延续到以 ] 结尾的那一行
            else if (t.startsWith("[FILE_WRITE:")) { String w = t; while (!w.endsWith("]") && n + 1 < lines.length) w += "\n" + lines[++n]; r.append(execFileWrite(w.trim())); }
            else if (t.startsWith("[FILE_CREATE_DIR:") && t.endsWith("]")) { r.append("\n**[Dir]** ").append(fileManager.createDirectory(t.substring(17, t.length() - 1))).append("\n"); }
            else if (t.startsWith("[FILE_DELETE:") && t.endsWith("]")) { r.append(runConfirmed("删除文件", t.substring(13, t.length() - 1), "Delete", () -> "\n**[Delete]** " + fileManager.delete(t.substring(13, t.length() - 1)) + "\n")); }
            else if (t.startsWith("[FILE_SEARCH:")) { r.append(execSearch(t)); }
            else if (t.startsWith("[FILE_INFO:") && t.endsWith("]")) { r.append(execFileInfo(t.substring(11, t.length() - 1))); }
            else if (t.startsWith("[ZIP:")) { r.append(execZip(t)); }
            else if (t.startsWith("[UNZIP:")) { r.append(execUnzip(t)); }
            else if (t.equals("[PHONE_BATTERY]")) { r.append("\n**[Battery]**\n").append(phoneController.getBatteryInfo()).append("\n"); }
            else if (t.equals("[PHONE_DEVICE_INFO]")) { r.append("\n**[Device]**\n").append(phoneController.getDeviceInfo()).append("\n"); }
            else if (t.equals("[PHONE_STORAGE]")) { r.append("\n**[Storage]**\n").append(phoneController.getStorageInfo()).append("\n"); }
            else if (t.equals("[PHONE_STATE]")) { r.append("\n**[State]**\n").append(phoneController.getPhoneState()).append("\n"); }
            else if (t.equals("[PHONE_WIFI_INFO]")) { r.append("\n**[WiFi]**\n").append(phoneController.getWifiInfo()).append("\n"); }
            else if (t.equals("[PHONE_WIFI_SCAN]")) { r.append("\n**[WiFi Scan]**\n").append(phoneController.scanWifiNetworks()).append("\n"); }
            else if (t.equals("[PHONE_BT_INFO]")) { r.append("\n**[Bluetooth]**\n").append(phoneController.getBluetoothInfo()).append("\n"); }
            else if (t.equals("[PHONE_VOLUME_INFO]")) { r.append("\n**[Volume]**\n").append(phoneController.getVolume()).append("\n"); }
            else if (t.equals("[PHONE_BRIGHTNESS_INFO]")) { r.append("\n**[Brightness]**\n").append(phoneController.getCurrentBrightness()).append("\n"); }
            else if (t.equals("[PHONE_CLIPBOARD_GET]")) { r.append("\n**[Clipboard]** ").append(phoneController.getClipboard()).append("\n"); }
            else if (t.startsWith("[PHONE_CLIPBOARD_SET:")) { r.append("\n**[Clipboard]** ").append(phoneController.setClipboard(t.substring(21, t.length() - 1))).append("\n"); }
            else if (t.equals("[PHONE_SCREENSHOT]")) { r.append("\n**[Screenshot]**\n").append(phoneController.takeScreenshot()).append("\n"); }
            else if (t.equals("[PHONE_APP_LIST]")) { r.append("\n**[Apps]**\n").append(phoneController.listInstalledApps()).append("\n"); }
            else if (t.startsWith("[PHONE_APP_OPEN:") && t.endsWith("]")) { r.append("\n**[OpenApp]** ").append(phoneController.openApp(t.substring(16, t.length() - 1))).append("\n"); }
            else if (t.startsWith("[PHONE_APP_DETAIL:") && t.endsWith("]")) { r.append("\n**[AppDetail]** ").append(phoneController.getAppDetail(t.substring(18, t.length() - 1))).append("\n"); }
            else if (t.startsWith("[PHONE_VOLUME:") && t.endsWith("]")) { try { r.append("\n**[Volume]** ").append(phoneController.setMediaVolume(Integer.parseInt(t.substring(14, t.length() - 1).trim()))).append("\n"); } catch (NumberFormatException e) { r.append("格式错误\n"); } }
            else if (t.startsWith("[PHONE_BRIGHTNESS:") && t.endsWith("]")) { try { r.append("\n**[Brightness]** ").append(phoneController.setBrightness(Integer.parseInt(t.substring(18, t.length() - 1).trim()))).append("\n"); } catch (NumberFormatException e) { r.append("格式错误\n"); } }
            else if (t.startsWith("[PHONE_AUTO_BRIGHTNESS:")) { r.append("\n**[AutoBright]** ").append(phoneController.setAutoBrightness("ON".equalsIgnoreCase(t.substring(23, t.length() - 1)))).append("\n"); }
            else if (t.startsWith("[PHONE_RING_MODE:")) { r.append("\n**[RingMode]** ").append(phoneController.setRingMode(t.substring(17, t.length() - 1))).append("\n"); }
            else if (t.startsWith("[PHONE_DIAL:") && t.endsWith("]")) { r.append("\n**[Dial]** ").append(phoneController.dialNumber(t.substring(12, t.length() - 1))).append("\n"); }
            else if (t.startsWith("[PHONE_URL:")) { r.append("\n**[Browser]** ").append(phoneController.openUrl(t.substring(11, t.length() - 1))).append("\n"); }
            // 拨打电话需要确认
            else if (t.startsWith("[PHONE_CALL:") && t.endsWith("]")) { r.append(execPhoneCall(t.substring(12, t.length() - 1))); }
            // 发送短信需要确认
            else if (t.startsWith("[PHONE_SMS:")) { r.append(execPhoneSms(t)); }
            // WiFi 切换需要确认
            else if (t.startsWith("[PHONE_WIFI:") && !t.contains("SCAN") && !t.contains("INFO")) { r.append(execConfirm("WiFi", t.substring(12, t.length()-1), "ON", "OFF")); }
            // 蓝牙切换需要确认
            else if (t.startsWith("[PHONE_BLUETOOTH:") && !t.contains("INFO")) { r.append(execConfirm("Bluetooth", t.substring(17, t.length()-1), "ON", "OFF")); }
            // 获取位置需要确认
            else if (t.equals("[PHONE_LOCATION]")) { r.append(execPhoneLocation()); }
            // 发送通知
            else if (t.startsWith("[PHONE_NOTIFICATION:")) { r.append(execPhoneNotification(t)); }
            // 设置闹钟
            else if (t.startsWith("[PHONE_ALARM:")) { r.append(execPhoneAlarm(t.substring(13,t.length()-1))); }
            // 飞行模式
            else if (t.startsWith("[PHONE_AIRPLANE:")) { r.append("\n**[Airplane]** ").append(phoneController.toggleAirplaneMode("ON".equalsIgnoreCase(t.substring(16,t.length()-1)))).append("\n"); }
            // 卸载应用需要确认
            else if (t.startsWith("[PHONE_UNINSTALL:") && t.endsWith("]")) { r.append(execPhoneUninstall(t.substring(17,t.length()-1))); }
            // SSH
            else if (t.equals("[SSH_LIST]")) { r.append(execSSHList()); }
            else if (t.startsWith("[SSH_EXEC:")) { r.append(execSSHCommand(t)); }
            else { r.append(line).append("\n"); }
        }
        // Removes the leading and trailing newlines that most action outputs add.
        return r.toString().trim();
    }
    
    private String execCreateAgent(String t) {
        try {
            // 14 is the length of "[CREATE_AGENT:". A bare "[CREATE_AGENT:" makes substring throw,
            // which the catch turns into a failure line.
            String p = t.substring(14, t.length() - 1);
            // Limit 3 lets the description contain colons, but a colon inside the name or prompt
            // shifts the text after it into the following field. Example: "[CREATE_AGENT:Coder:You
            // write code:Helps]" gives name "Coder", prompt "You write code", description "Helps";
            // fewer than three fields gives the format error.
            String[] parts = p.split(":", 3);
            if (parts.length >= 3) {
                AgentConfig agent = new AgentConfig();
                agent.setName(parts[0].trim());
                agent.setSystemPrompt(parts[1].trim());
                agent.setDescription(parts.length > 2 ? parts[2].trim() : "");
                agentManager.add(agent);
                if (agentCallback != null) agentCallback.onAgentCreated(agent);
                return "\n**[Agent已创建]** " + agent.getName() + "\n";
            }
            return "\n**[Agent]** 格式错误\n";
        } catch (Exception e) {
            return "\n**[Agent失败]** " + e.getMessage() + "\n";
        }
    }
    
    private String execSSHList() {
        // Lists saved connections as name (user@host); passwords are not included.
        List<SSHConfig> c = sshManager.getAll();
        if (c.isEmpty()) return "\n**[SSH]** 暂无连接\n";
        StringBuilder r = new StringBuilder("\n**[SSH]**\n");
        for (SSHConfig x : c) r.append("- ").append(x.getName()).append(" (").append(x.getUsername()).append("@").append(x.getHost()).append(")\n");
        return r.toString();
    }
    
    private String execSSHCommand(String t) {
        // 10 is the length of "[SSH_EXEC:".
        String p = t.substring(10, t.length() - 1);
        // Limit 5 keeps colons inside the command, while host, port, user and password cannot
        // contain one. Example: "[SSH_EXEC:h:22:root:pw:ls -l]" gives host h, port 22, user root,
        // password pw and command "ls -l".
        String[] parts = p.split(":", 5);
        if (parts.length < 5) return "\n**[SSH]** 格式错误\n";
        try {
            // A one-off config built from the tag, not a saved entry. A non-numeric port throws
            // here and is reported through the outer catch.
            SSHConfig c = new SSHConfig("t", parts[0], Integer.parseInt(parts[1]), parts[2], parts[3]);
            String cmd = parts[4];
            // The confirmation shows user@host and the command but not the password; the command
            // runs with a 30000 ms timeout.
            return runConfirmed("SSH", parts[2] + "@" + parts[0] + "\n" + cmd, "SSH", () -> {
                try { return "\n" + sshManager.executeCommand(c, cmd, 30000L) + "\n"; }
                catch (Exception e) { return "\n**[SSH]** " + e.getMessage() + "\n"; }
            });
        } catch (Exception e) { return "\n**[SSH]** " + e.getMessage() + "\n"; }
    }
    
    // 需要确认的操作：确认后在当前线程执行
    private String runConfirmed(String action, String desc, String tag, Callable<String> op) {
        // Waits on done's monitor. Checking done inside the synchronized block catches an answer
        // that arrived before the wait, even one given synchronously inside requestConfirm. After
        // a timeout op is never run; a late confirm only sets the flags. Exceptions from op become
        // a "[tag Fail]" line.
        if (confirmHandler != null) {
            final AtomicBoolean done = new AtomicBoolean(false);
            final AtomicBoolean approved = new AtomicBoolean(false);
            confirmHandler.requestConfirm(action, desc,
                () -> {
                    approved.set(true);
                    done.set(true);
                    synchronized (done) { done.notifyAll(); }
                },
                () -> {
                    done.set(true);
                    synchronized (done) { done.notifyAll(); }
                });
            synchronized (done) {
                if (!done.get()) {
                    // An interrupt ends the wait early and is swallowed; if no answer came, the
                    // timeout result follows.
                    try { done.wait(30000); } catch (InterruptedException e) { /* ignore */ }
                }
            }
            if (!done.get()) return "\n**[" + tag + "]** 超时\n";
            if (!approved.get()) return "\n**[" + tag + "]** 取消\n";
        }
        try { return op.call(); }
        catch (Exception e) { return "\n**[" + tag + " Fail]** " + e.getMessage() + "\n"; }
    }
    
    // 带确认的拨打电话
    private String execPhoneCall(String number) {
        // Unlike runConfirmed, the call is placed inside the confirm callback, on whichever thread
        // runs it, while holding done's lock.
        if (confirmHandler != null) {
            final String[] result = {null};
            final AtomicBoolean done = new AtomicBoolean(false);
            confirmHandler.requestConfirm("拨打电话", number, 
                () -> {
                    synchronized (done) {
                        if (done.get()) return; // 已超时，迟到的确认不再执行
                        result[0] = "\n**[Call]** " + phoneController.makeCall(number) + "\n";
                        done.set(true);
                        done.notifyAll();
                    }
                },
                () -> {
                    result[0] = "\n**[Call]** 取消\n";
                    done.set(true);
                    synchronized (done) { done.notifyAll(); }
                });
            synchronized (done) {
                try { done.wait(30000); } catch (InterruptedException e) { /* ignore */ }
                // Marking done after the wait makes any confirm that arrives later return without
                // calling.
                done.set(true);
            }
            // A null result means neither callback filled it within the 30 s window.
            return result[0] != null ? result[0] : "\n**[Call]** 超时\n";
        }
        return "\n**[Call]** " + phoneController.makeCall(number) + "\n";
    }
    
    // 带确认的发送短信
    private String execPhoneSms(String t) {
        // 11 is the length of "[PHONE_SMS:". With limit 2, the number ends at the first colon and
        // the text keeps any colons: "[PHONE_SMS:123:hi: there]" gives number "123" and text "hi:
        // there".
        String p = t.substring(11, t.length() - 1);
        String[] parts = p.split(":", 2);
        if (parts.length < 2) return "\n**[SMS]** 格式错误\n";
        
        if (confirmHandler != null) {
            final String[] result = {null};
            final AtomicBoolean done = new AtomicBoolean(false);
            confirmHandler.requestConfirm("发送短信", 
                parts[0] + "\n" + parts[1], 
                () -> {
                    synchronized (done) {
                        if (done.get()) return; // 已超时，迟到的确认不再执行
                        result[0] = "\n**[SMS]** " + phoneController.sendSms(parts[0], parts[1]) + "\n";
                        done.set(true);
                        done.notifyAll();
                    }
                },
                () -> {
                    result[0] = "\n**[SMS]** 取消\n";
                    done.set(true);
                    synchronized (done) { done.notifyAll(); }
                });
            synchronized (done) {
                try { done.wait(30000); } catch (InterruptedException e) { /* ignore */ }
                done.set(true);
            }
            return result[0] != null ? result[0] : "\n**[SMS]** 超时\n";
        }
        return "\n**[SMS]** " + phoneController.sendSms(parts[0], parts[1]) + "\n";
    }
    
    // 通用确认操作（WiFi/蓝牙）
    private String execConfirm(String type, String param, String onVal, String offVal) {
        // Any value other than "ON" (trimmed, case-insensitive), including typos, means turning
        // off. The type string decides the toggle: "WiFi" calls toggleWifi, and any other type
        // calls toggleBluetooth.
        boolean enable = onVal.equalsIgnoreCase(param.trim());
        if (confirmHandler != null) {
            final String[] result = {null};
            final AtomicBoolean done = new AtomicBoolean(false);
            confirmHandler.requestConfirm(type, enable ? "开启" : "关闭", 
                () -> {
                    synchronized (done) {
                        if (done.get()) return; // 已超时，迟到的确认不再执行
                        result[0] = "\n**[" + type + "]** " + (type.equals("WiFi") ? 
                            phoneController.toggleWifi(enable) : phoneController.toggleBluetooth(enable)) + "\n";
                        done.set(true);
                        done.notifyAll();
                    }
                },
                () -> {
                    result[0] = "\n**[" + type + "]** 取消\n";
                    done.set(true);
                    synchronized (done) { done.notifyAll(); }
                });
            synchronized (done) {
                try { done.wait(30000); } catch (InterruptedException e) { /* ignore */ }
                done.set(true);
            }
            return result[0] != null ? result[0] : "\n**[" + type + "]** 超时\n";
        }
        return "\n**[" + type + "]** " + (type.equals("WiFi") ? 
            phoneController.toggleWifi(enable) : phoneController.toggleBluetooth(enable)) + "\n";
    }
    
    // 带确认的获取位置
    private String execPhoneLocation() {
        // Same confirm-then-wait pattern as execPhoneCall; the location is read inside the confirm
        // callback.
        if (confirmHandler != null) {
            final String[] result = {null};
            final AtomicBoolean done = new AtomicBoolean(false);
            confirmHandler.requestConfirm("定位", "获取位置", 
                () -> {
                    synchronized (done) {
                        if (done.get()) return; // 已超时，迟到的确认不再执行
                        result[0] = "\n**[Location]**\n" + phoneController.getLocation() + "\n";
                        done.set(true);
                        done.notifyAll();
                    }
                },
                () -> {
                    result[0] = "\n**[Location]** 取消\n";
                    done.set(true);
                    synchronized (done) { done.notifyAll(); }
                });
            synchronized (done) {
                try { done.wait(30000); } catch (InterruptedException e) { /* ignore */ }
                done.set(true);
            }
            return result[0] != null ? result[0] : "\n**[Location]** 超时\n";
        }
        return "\n**[Location]**\n" + phoneController.getLocation() + "\n";
    }
    
    // 发送通知
    private String execPhoneNotification(String t) {
        // 20 is the length of "[PHONE_NOTIFICATION:". "Hi:Done" gives title "Hi" and message
        // "Done"; text without a colon becomes the whole message under the default title.
        String p = t.substring(20, t.length() - 1);
        String[] parts = p.split(":", 2);
        String title = parts.length >= 2 ? parts[0] : "CALRILIO";
        String msg = parts.length >= 2 ? parts[1] : parts[0];
        return "\n**[Notify]** " + phoneController.sendNotification(title, msg) + "\n";
    }
    
    // 设置闹钟
    private String execPhoneAlarm(String p) {
        // "7:30:Wake" gives hour 7, minute 30, label "Wake"; "7:30" uses the label "Alarm". Hour
        // and minute ranges are not checked here before setAlarm.
        String[] parts = p.split(":", 3);
        if (parts.length < 2) return "\n**[Alarm]** 格式错误\n";
        try {
            int h = Integer.parseInt(parts[0].trim());
            int m = Integer.parseInt(parts[1].trim());
            String label = parts.length >= 3 ? parts[2] : "Alarm";
            return "\n**[Alarm]** " + phoneController.setAlarm(h, m, label) + "\n";
        } catch (NumberFormatException e) { return "\n**[Alarm]** 格式错误\n"; }
    }
    
    // 卸载应用（需要确认）
    private String execPhoneUninstall(String pkg) {
        // Same confirm-then-wait pattern; the uninstall is started only from the confirm callback
        // when a handler exists.
        if (confirmHandler != null) {
            final String[] result = {null};
            final AtomicBoolean done = new AtomicBoolean(false);
            confirmHandler.requestConfirm("卸载", pkg, 
                () -> {
                    synchronized (done) {
                        if (done.get()) return; // 已超时，迟到的确认不再执行
                        result[0] = "\n**[Uninstall]** " + phoneController.uninstallApp(pkg) + "\n";
                        done.set(true);
                        done.notifyAll();
                    }
                },
                () -> {
                    result[0] = "\n**[Uninstall]** 取消\n";
                    done.set(true);
                    synchronized (done) { done.notifyAll(); }
                });
            synchronized (done) {
                try { done.wait(30000); } catch (InterruptedException e) { /* ignore */ }
                done.set(true);
            }
            return result[0] != null ? result[0] : "\n**[Uninstall]** 超时\n";
        }
        return "\n**[Uninstall]** " + phoneController.uninstallApp(pkg) + "\n";
    }
    
    private String execFileRead(String p) {
        // File content is wrapped in a Markdown code fence; any read exception becomes a "[Read
        // Fail]" line.
        try { return "\n**[Read]** " + p + "\n```\n" + fileManager.readFile(p) + "\n```\n"; }
        catch (Exception e) { return "\n**[Read Fail]** " + e.getMessage() + "\n"; }
    }
    
    private String execFileWrite(String t) {
        try { 
            // 路径在第一个冒号前结束，内容可以包含冒号
            int i = t.indexOf(':', 12); 
            String path = t.substring(12, i);
            // Drops only the closing bracket, so newlines inside multi-line content are kept.
            String content = t.substring(i + 1, t.length() - 1);
            return runConfirmed("写入文件", path, "Write", () -> {
                fileManager.writeFile(path, content); 
                return "\n**[Written]** OK\n"; 
            });
        } catch (Exception e) { return "\n**[Write Fail]** " + e.getMessage() + "\n"; }
    }
    
    private String execSearch(String t) {
        // 13 is the length of "[FILE_SEARCH:"; the directory ends at the first colon and the rest
        // is the keyword.
        String p = t.substring(13, t.length() - 1);
        String[] parts = p.split(":", 2);
        if (parts.length < 2) return "\n**[Search]** 格式错误\n";
        List<FileManager.FileInfo> f = fileManager.searchFiles(parts[0], parts[1]);
        StringBuilder r = new StringBuilder("\n**[Search]** " + parts[1] + " (" + f.size() + ")\n");
        for (FileManager.FileInfo x : f) r.append(x.isDirectory ? "[DIR] " : "[FILE] ").append(x.name).append("\n");
        return r.toString();
    }
    
    private String execFileInfo(String p) {
        // A null result from getFileInfo is reported as not found.
        FileManager.FileInfo i = fileManager.getFileInfo(p);
        return i == null ? "\n**[Info]** 未找到\n" : "\n**[Info]** " + i.path + " | " + (i.isDirectory ? "Dir" : "File") + " | " + i.getFormattedSize() + "\n";
    }
    
    private String execZip(String t) {
        // 5 is the length of "[ZIP:"; source and destination split at the first colon. With no
        // colon, s[1] throws only inside op, after confirmation, and runConfirmed reports it as
        // "[Zip Fail]".
        try { String p = t.substring(5, t.length() - 1); String[] s = p.split(":", 2); return runConfirmed("压缩文件", p, "Zip", () -> { ZipUtils.zip(s[0], s[1]); return "\n**[Zipped]** OK\n"; }); }
        catch (Exception e) { return "\n**[Zip Fail]** " + e.getMessage() + "\n"; }
    }
    
    private String execUnzip(String t) {
        // 7 is the length of "[UNZIP:"; the archive path ends at the first colon, and errors are
        // reported the same way as in execZip.
        try { String p = t.substring(7, t.length() - 1); String[] s = p.split(":", 2); return runConfirmed("解压文件", p, "Unzip", () -> { ZipUtils.unzip(s[0], s[1]); return "\n**[Unzipped]** OK\n"; }); }
        catch (Exception e) { return "\n**[Unzip Fail]** " + e.getMessage() + "\n"; }
    }
}
