/*
 * Keeps a list of SSH configurations stored as one JSON array in SharedPreferences, and runs
 * remote commands or file uploads by starting the device's ssh or scp programs, wrapped in sshpass
 * when the configuration has a password. One instance is shared through getInstance, and every
 * add, update or delete rewrites the whole stored list. A command run starts the process, drains
 * its merged output on a separate thread and waits with a timeout. If the process cannot be
 * started, executeCommand falls back to a plain TCP probe that only reports whether the port is
 * reachable, with setup hints. executeAsync runs the same path on a cached thread pool.
 */
package com.calrilio.app.ssh;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * SSH管理器
 * 注意：Android手机上SSH需要配合外部SSH客户端（如Termux）
 * 这里提供基于ProcessBuilder调用系统ssh命令的方式，ssh不可用时通过socket检测端口并给出提示
 */
public class SSHManager {

    /**
     * Preferences file name, and the key under which the whole config list is saved as a single
     * JSON string.
     */
    private static final String PREFS_NAME = "calrilio_ssh";
    private static final String KEY_CONFIGS = "ssh_configs";

    private final SharedPreferences prefs;
    private final Gson gson;
    /**
     * Sessions keyed by config id; closeSession and delete remove and close the entry for that id.
     */
    private final Map<String, SSHSession> sessions = new ConcurrentHashMap<>();
    private final ExecutorService executor = Executors.newCachedThreadPool();

    /**
     * In-memory copy of the stored configs, loaded once by the constructor and written back in
     * full by save().
     */
    private List<SSHConfig> configs;
    private static SSHManager instance;

    /**
     * Synchronized so concurrent first calls create only one instance; the constructor receives
     * the application context and uses it only to open the preferences.
     */
    public static synchronized SSHManager getInstance(Context context) {
        if (instance == null) {
            instance = new SSHManager(context.getApplicationContext());
        }
        return instance;
    }

    private SSHManager(Context context) {
        this.prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        this.gson = new Gson();
        load();
    }

    private void load() {
        // A missing key defaults to "[]", so a fresh install parses to an empty list.
        String json = prefs.getString(KEY_CONFIGS, "[]");
        Type type = new TypeToken<List<SSHConfig>>() {}.getType();
        configs = gson.fromJson(json, type);
        // Gson can return null, for example for a stored "null", so this keeps configs non-null
        // for every later loop.
        if (configs == null) configs = new ArrayList<>();
    }

    private void save() {
        // apply() writes in the background, but the in-memory list has already changed, so later
        // reads see the update at once.
        prefs.edit().putString(KEY_CONFIGS, gson.toJson(configs)).apply();
    }

    // ==================== CRUD ====================

    public List<SSHConfig> getAll() {
        // Returns a new list, so callers can add or remove items without touching the stored list;
        // the config objects inside are shared.
        return new ArrayList<>(configs);
    }

    public List<SSHConfig> getEnabled() {
        List<SSHConfig> list = new ArrayList<>();
        for (SSHConfig c : configs) {
            if (c.isEnabled()) list.add(c);
        }
        return list;
    }

    public SSHConfig get(String id) {
        for (SSHConfig c : configs) {
            // Linear search by id; returns null when nothing matches.
            if (c.getId().equals(id)) return c;
        }
        return null;
    }

    public void add(SSHConfig config) {
        // An id is generated only when missing; a caller-supplied duplicate id is kept, and get,
        // update and delete then act on the first match.
        if (config.getId() == null) config.setId(UUID.randomUUID().toString());
        configs.add(config);
        save();
    }

    public void update(SSHConfig config) {
        for (int i = 0; i < configs.size(); i++) {
            // Only the first config with the same id is replaced; if none matches, nothing changes
            // but the list is still saved.
            if (configs.get(i).getId().equals(config.getId())) {
                configs.set(i, config);
                break;
            }
        }
        save();
    }

    public void delete(String id) {
        // The session for this id is closed before its config is removed.
        closeSession(id);
        Iterator<SSHConfig> it = configs.iterator();
        while (it.hasNext()) {
            if (it.next().getId().equals(id)) {
                it.remove();
                break;
            }
        }
        save();
    }

    // ==================== SSH执行 ====================

    /**
     * 测试连接
     */
    public String testConnection(SSHConfig config) {
        try {
            // 尝试TCP连接
            try (Socket socket = new Socket()) {
                // Success only shows that something accepts TCP on the port within 5000 ms; no SSH
                // handshake or login is attempted.
                socket.connect(new InetSocketAddress(config.getHost(), config.getPort()), 5000);
            }
            return "✓ 端口可达 (但需要SSH协议认证，建议执行命令测试)";
        } catch (Exception e) {
            // An unknown host, a refused connection and a timeout all end here with the exception
            // message.
            return "✗ 连接失败: " + e.getMessage();
        }
    }

    /**
     * 执行远程命令（需要系统安装ssh命令或sshpass）
     * Android手机通常没有ssh命令，这里提供替代方案
     */
    public Future<SSHResult> executeAsync(SSHConfig config, String command, long timeoutMs) {
        return executor.submit(() -> executeCommand(config, command, timeoutMs));
    }

    /**
     * 同步执行SSH命令
     */
    public SSHResult executeCommand(SSHConfig config, String command, long timeoutMs) {
        SSHResult result = new SSHResult();
        result.command = command;
        result.host = config.getHost();
        // Taken before the process starts, so duration includes process start-up and, on fallback,
        // the socket probe.
        long start = System.currentTimeMillis();

        try {
            // 方法1: 使用sshpass + ssh (如果设备有)
            ProcessBuilder pb;
            List<String> args = new ArrayList<>();

            // 尝试使用ssh命令
            args.add("ssh");
            args.add("-o");
            // accept-new records unknown host keys without prompting but rejects a changed key for
            // a known host.
            args.add("StrictHostKeyChecking=accept-new");
            args.add("-o");
            args.add("ConnectTimeout=10");
            args.add("-o");
            // BatchMode stops ssh from prompting, so key authentication fails at once instead of
            // waiting for input.
            args.add("BatchMode=yes");  // 非交互模式
            // 22 is ssh's default port, so -p is added only for other ports.
            if (config.getPort() != 22) {
                args.add("-p");
                args.add(String.valueOf(config.getPort()));
            }

            // With a password the arguments are rebuilt without BatchMode=yes, because that option
            // would stop ssh from asking for the password that sshpass supplies.
            if (config.getPassword() != null && !config.getPassword().isEmpty()) {
                // 需要密码，使用sshpass包装（重新组装参数，不含BatchMode）
                List<String> fullArgs = new ArrayList<>();
                fullArgs.add("sshpass");
                fullArgs.add("-p");
                fullArgs.add(config.getPassword());
                fullArgs.add("ssh");
                fullArgs.add("-o");
                fullArgs.add("StrictHostKeyChecking=accept-new");
                fullArgs.add("-o");
                fullArgs.add("ConnectTimeout=10");
                if (config.getPort() != 22) {
                    fullArgs.add("-p");
                    fullArgs.add(String.valueOf(config.getPort()));
                }
                // The command follows the destination as one argument, which ssh passes to the
                // remote shell.
                fullArgs.add(config.getUsername() + "@" + config.getHost());
                fullArgs.add(command);
                pb = new ProcessBuilder(fullArgs);
            } else {
                // 密钥认证
                args.add(config.getUsername() + "@" + config.getHost());
                args.add(command);
                pb = new ProcessBuilder(args);
            }

            // Merging stderr into stdout lets one reader thread capture error messages such as
            // authentication failures, and leaves no second pipe to fill up.
            pb.redirectErrorStream(true);

            // If ssh or sshpass is not installed, start() throws, and the outer catch switches to
            // the socket probe.
            Process process = pb.start();
            StringBuilder output = new StringBuilder();
            AtomicBoolean finished = new AtomicBoolean(false);

            // 读取输出
            Thread reader = new Thread(() -> {
                try (BufferedReader br = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                    String line;
                    while ((line = br.readLine()) != null) {
                        output.append(line).append("\n");
                    }
                } catch (Exception e) { }
                finished.set(true);
            });
            reader.start();

            // timeoutMs limits the whole run, for example 30000 waits at most 30 s.
            boolean completed = process.waitFor(timeoutMs, TimeUnit.MILLISECONDS);
            if (!completed) {
                // On timeout only the timeout message is returned, and any output read so far is
                // dropped.
                process.destroyForcibly();
                result.success = false;
                result.output = "命令执行超时 (" + timeoutMs + "ms)";
                result.exitCode = -1;
                result.duration = System.currentTimeMillis() - start;
                return result;
            }

            // The reader may still be draining buffered output after the process exits; this waits
            // at most 2 s for it, so output may be incomplete if it is still running.
            reader.join(2000);
            result.exitCode = process.exitValue();
            result.success = result.exitCode == 0;
            result.output = output.toString().trim();
            result.duration = System.currentTimeMillis() - start;

        } catch (Exception e) {
            // sshpass/ssh不可用，改为通过socket检测端口
            return executeViaSocket(config, command, timeoutMs, start);
        }

        return result;
    }

    /**
     * 通过Socket检测端口，端口可达时返回提示信息，不实际执行命令
     */
    private SSHResult executeViaSocket(SSHConfig config, String command, long timeoutMs, long start) {
        SSHResult result = new SSHResult();
        result.command = command;
        result.host = config.getHost();

        // 这里只给出提示
        try {
            // 尝试直接TCP连接测试
            try (Socket socket = new Socket()) {
                // The connect timeout is capped at 10 s: a timeoutMs of 60000 gives 10000, and
                // 3000 stays 3000.
                socket.connect(new InetSocketAddress(config.getHost(), config.getPort()), 
                    (int)Math.min(timeoutMs, 10000));
                socket.setSoTimeout((int)Math.min(timeoutMs, 30000));

                // 如果端口开放，返回提示
                result.success = false;
                result.output = "设备无sshpass/ssh客户端，且无法完成SSH协议握手。\n" +
                    "建议:\n" +
                    "1. 安装SSH客户端应用（如Termux+openssh）\n" +
                    "2. 或使用WebSSH服务端（配置HTTP API）\n" +
                    "3. 目标: " + config.getUsername() + "@" + config.getHost() + ":" + config.getPort() + "\n" +
                    "命令: " + command;
                result.exitCode = -1;
                result.duration = System.currentTimeMillis() - start;
            }
        } catch (Exception e) {
            result.success = false;
            result.output = "SSH连接失败: " + e.getMessage();
            result.exitCode = -1;
            result.duration = System.currentTimeMillis() - start;
        }

        return result;
    }

    /**
     * 上传文件到远程（scp）
     */
    public SSHResult uploadFile(SSHConfig config, String localPath, String remotePath, long timeoutMs) {
        SSHResult result = new SSHResult();
        result.command = "upload:" + localPath + " -> " + remotePath;
        result.host = config.getHost();
        long start = System.currentTimeMillis();

        try {
            List<String> args = new ArrayList<>();
            // Unlike executeCommand, no BatchMode is set in either case, and ConnectTimeout is
            // added only when sshpass is used.
            boolean hasPassword = config.getPassword() != null && !config.getPassword().isEmpty();
            if (hasPassword) {
                args.add("sshpass");
                args.add("-p");
                args.add(config.getPassword());
            }
            args.add("scp");
            args.add("-o");
            args.add("StrictHostKeyChecking=accept-new");
            if (hasPassword) {
                args.add("-o");
                args.add("ConnectTimeout=10");
            }
            if (config.getPort() != 22) {
                // scp takes the port with uppercase -P, not ssh's lowercase -p.
                args.add("-P");
                args.add(String.valueOf(config.getPort()));
            }
            args.add(localPath);
            args.add(config.getUsername() + "@" + config.getHost() + ":" + remotePath);

            ProcessBuilder pb = new ProcessBuilder(args);
            pb.redirectErrorStream(true);
            Process process = pb.start();

            StringBuilder output = new StringBuilder();
            // Output is read on its own thread, as in executeCommand, so a stalled scp still meets
            // the timed wait below.
            Thread reader = new Thread(() -> {
                try (BufferedReader br = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                    String line;
                    while ((line = br.readLine()) != null) output.append(line).append("\n");
                } catch (Exception e) { }
            });
            reader.start();

            boolean completed = process.waitFor(timeoutMs, TimeUnit.MILLISECONDS);
            if (!completed) {
                process.destroyForcibly();
                result.success = false;
                result.output = "上传超时";
                result.exitCode = -1;
                return result;
            }

            reader.join(2000);
            result.exitCode = process.exitValue();
            result.success = result.exitCode == 0;
            // On success a fixed message replaces scp's output; on failure the merged output shows
            // the reason.
            result.output = result.success ? "上传成功" : output.toString().trim();
            result.duration = System.currentTimeMillis() - start;
        } catch (Exception e) {
            // Reached when scp or sshpass cannot start; unlike executeCommand there is no socket
            // fallback here.
            result.success = false;
            result.output = "上传失败: " + e.getMessage();
            result.exitCode = -1;
        }
        return result;
    }

    public void closeSession(String id) {
        // Removing before closing means a second call for the same id finds nothing and does
        // nothing.
        SSHSession session = sessions.remove(id);
        if (session != null) session.close();
    }

    public void closeAll() {
        // Every session is closed before the map is emptied.
        for (SSHSession s : sessions.values()) s.close();
        sessions.clear();
    }

    // ==================== 内部类 ====================

    private static class SSHSession {
        Socket socket;
        InputStream in;
        OutputStream out;

        void close() {
            try {
                // Close errors are ignored so that closing continues.
                if (socket != null) socket.close();
            } catch (Exception e) { }
        }
    }

    /**
     * Mutable result filled by executeCommand, executeViaSocket and uploadFile; an exitCode of -1
     * marks a timeout, a fallback or an exception, not a real process exit code.
     */
    public static class SSHResult {
        public boolean success;
        public String output;
        public int exitCode;
        public String command;
        public String host;
        public long duration;

        @Override
        public String toString() {
            // Two header lines (status mark, host, command, then exit code and duration), then the
            // output, with null shown as empty.
            return (success ? "✓" : "✗") + " [" + host + "] " + command + "\n" +
                "退出码: " + exitCode + " | 耗时: " + duration + "ms\n" +
                "输出:\n" + (output != null ? output : "");
        }
    }
}
