/*
 * Checks a remote endpoint for a newer build and, when one is reported, takes the user from a
 * prompt through download to the system package installer. checkUpdate does the request on a new
 * thread, parses the JSON into an UpdateInfo and posts showUpdateDialog to the main thread. The
 * dialog's positive button calls startDownload, which posts a progress dialog and starts a second
 * thread running downloadAndInstall. That thread writes the APK, posts progress updates and, on
 * success, posts installApk. The progressDialog field and the volatile downloadCancelled flag are
 * shared between the UI thread and the download thread.
 */
package com.calrilio.app.update;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * CALRILIO 软件更新管理器
 *
 * 流程：
 * 1. 调用 PHP 检查更新接口 → 获取最新版本信息
 * 2. 比较版本号 → 有新版本则弹窗提示
 * 3. 用户确认 → 后台下载APK到外部存储
 * 4. 下载完成 → 自动调用系统安装器安装
 */
public class UpdateManager {

    private static final String TAG = "CALRILIO_Update";

    // 更新检查API地址
    private static final String UPDATE_URL = "https://updates.example/update/check.php";
    private static final String UPDATE_URL_FALLBACK = "https://updates.example/update/check.php";

    private final Activity activity;
    private final Handler mainHandler;
    /**
     * Used by both the check and the download. The 120-second read timeout applies to each read,
     * so a slow but steady APK download keeps going while a stalled one fails.
     */
    private final OkHttpClient httpClient;
    private final Gson gson;

    // 当前版本信息
    private final int currentVersionCode;
    /**
     * Both version values are only sent as the vc and vn query parameters. Whether an update
     * exists is decided by the server's has_update flag, not by comparing them here.
     */
    private final String currentVersionName;

    // 更新信息
    public static class UpdateInfo {
        /**
         * parseUpdate fills these fields. A missing key leaves a boolean false, versionCode 0 and
         * a string empty, so showUpdateDialog can concatenate the strings without null checks.
         */
        public boolean hasUpdate;
        public int versionCode;
        public String versionName;
        public String apkUrl;
        public String updateLog;
        public boolean forceUpdate;
        public String fileSize;
        public String releaseDate;
    }

    // 进度弹窗
    private ProgressDialog progressDialog;
    // 用户在进度弹窗上点了取消：停止下载，不再安装
    private volatile boolean downloadCancelled;

    /**
     * The activity is kept for the manager's lifetime and used for dialogs, toasts, storage and
     * intents. The Handler is bound to the main looper, so runnables posted from worker threads
     * run on the UI thread.
     */
    public UpdateManager(Activity activity, int currentVersionCode, String currentVersionName) {
        this.activity = activity;
        this.currentVersionCode = currentVersionCode;
        this.currentVersionName = currentVersionName;
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.gson = new Gson();
        this.httpClient = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(120, TimeUnit.SECONDS)
                .build();
    }

    /**
     * 检查更新（主入口）
     * 在后台线程执行，不阻塞UI
     */
    public void checkUpdate() {
        // This variant is silent: only a found update produces any UI, while failures and an
        // up-to-date result show nothing.
        checkUpdate(false);
    }

    /**
     * 检查更新
     * @param showToast 是否显示检查结果的Toast提示（无更新或失败时）
     */
    public void checkUpdate(boolean showToast) {
        // OkHttp's execute() blocks, so the work runs on a new thread. A fresh thread is created
        // on every call, so repeated calls can run at the same time.
        new Thread(() -> {
            try {
                // fetchUrl returns null for a non-2xx status, a missing body or any exception. A
                // null or empty result is the signal to try the fallback address.
                String response = fetchUrl(UPDATE_URL + "?vc=" + currentVersionCode + "&vn=" + currentVersionName);
                if (response == null || response.isEmpty()) {
                    response = fetchUrl(UPDATE_URL_FALLBACK + "?vc=" + currentVersionCode + "&vn=" + currentVersionName);
                }

                if (response == null || response.isEmpty()) {
                    if (showToast) toast("检查更新失败，请检查网络");
                    return;
                }

                UpdateInfo info = parseUpdate(response);
                if (info == null) {
                    if (showToast) toast("解析更新信息失败");
                    return;
                }

                // Only has_update decides here; versionCode is never compared with
                // currentVersionCode. The dialog is posted because this code runs on a background
                // thread.
                if (info.hasUpdate) {
                    mainHandler.post(() -> showUpdateDialog(info));
                } else if (showToast) {
                    toast("当前已是最新版本 v" + currentVersionName);
                }

            } catch (Exception e) {
                Log.e(TAG, "Check update error: " + e.getMessage());
                if (showToast) toast("检查更新失败: " + e.getMessage());
            }
        }).start();
    }

    /**
     * 从URL获取内容
     */
    private String fetchUrl(String url) {
        try {
            Request req = new Request.Builder().url(url).build();
            // Closing the response releases the connection. string() reads the whole body into
            // memory before that happens.
            try (Response resp = httpClient.newCall(req).execute()) {
                if (resp.isSuccessful() && resp.body() != null) {
                    return resp.body().string();
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Fetch " + url + " failed: " + e.getMessage());
        }
        return null;
    }

    /**
     * 解析更新信息JSON
     */
    private UpdateInfo parseUpdate(String json) {
        try {
            // Input that is not a JSON object, or a key with the wrong type, throws inside this
            // block. The catch turns that into null, which checkUpdate reports as a parse failure.
            // For example, {"has_update":true,"version_name":"2.1"} yields hasUpdate true,
            // versionCode 0 and an empty apkUrl.
            JsonObject obj = gson.fromJson(json, JsonObject.class);
            UpdateInfo info = new UpdateInfo();
            info.hasUpdate = obj.has("has_update") && obj.get("has_update").getAsBoolean();
            info.versionCode = obj.has("version_code") ? obj.get("version_code").getAsInt() : 0;
            info.versionName = obj.has("version_name") ? obj.get("version_name").getAsString() : "";
            info.apkUrl = obj.has("apk_url") ? obj.get("apk_url").getAsString() : "";
            info.updateLog = obj.has("update_log") ? obj.get("update_log").getAsString() : "";
            info.forceUpdate = obj.has("force_update") && obj.get("force_update").getAsBoolean();
            info.fileSize = obj.has("file_size") ? obj.get("file_size").getAsString() : "";
            info.releaseDate = obj.has("release_date") ? obj.get("release_date").getAsString() : "";
            return info;
        } catch (Exception e) {
            Log.e(TAG, "Parse error: " + e.getMessage());
            return null;
        }
    }

    /**
     * 显示更新弹窗
     */
    private void showUpdateDialog(UpdateInfo info) {
        // The check can finish after the user has left the screen. Building a dialog on a
        // finishing or destroyed activity would fail, so the result is dropped.
        if (activity.isFinishing() || activity.isDestroyed()) return;

        try {
            String title = info.forceUpdate ? "⚠️ 必须更新" : "🎉 发现新版本";
            // An empty fileSize leaves out the bracketed part. For example, versionName 2.1 with
            // fileSize 18 MB gives 新版本: v2.1 (18 MB).
            String message = "新版本: v" + info.versionName
                    + (info.fileSize.isEmpty() ? "" : " (" + info.fileSize + ")")
                    + "\n发布时间: " + info.releaseDate
                    + "\n\n更新内容:\n" + info.updateLog;

            AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                    .setTitle(title)
                    .setMessage(message)
                    .setPositiveButton("立即更新", (d, w) -> startDownload(info))
                    .setCancelable(!info.forceUpdate);

            // A forced update gets no negative button and is also not cancelable, so the user's
            // only choice is to start the download.
            if (!info.forceUpdate) {
                builder.setNegativeButton("稍后再说", null);
            }

            builder.show();
        } catch (Exception e) {
            Log.e(TAG, "Show dialog error: " + e.getMessage());
        }
    }

    /**
     * 开始下载APK
     */
    private void startDownload(UpdateInfo info) {
        // Android 8+ 需要请求安装未知来源权限
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // canRequestPackageInstalls exists only from API 26, hence the version check. Without
            // the permission, the user is sent to this app's settings page and no download starts
            // on this tap. If that page cannot be opened, execution falls through and the download
            // starts anyway.
            if (!activity.getPackageManager().canRequestPackageInstalls()) {
                // 先引导用户开启权限
                try {
                    Intent intent = new Intent(
                            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                            Uri.parse("package:" + activity.getPackageName())
                    );
                    activity.startActivity(intent);
                    toast("请先允许安装未知来源应用，然后重新点击更新");
                    return;
                } catch (Exception e) {
                    Log.e(TAG, "Request install perm: " + e.getMessage());
                }
            }
        }

        // 创建下载进度弹窗
        downloadCancelled = false;
        // The dialog is built inside a post so that it is created on the main thread.
        // downloadCancelled is reset just before this, so a cancel from an earlier download cannot
        // stop this one.
        mainHandler.post(() -> {
            progressDialog = new ProgressDialog(activity);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setTitle("正在下载更新");
            progressDialog.setMessage("v" + info.versionName + " 下载中...");
            progressDialog.setMax(100);
            progressDialog.setProgress(0);
            // Back presses and outside touches are blocked, so the 取消 button is the only way the
            // UI can set downloadCancelled.
            progressDialog.setCancelable(false);
            progressDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "取消", (d, w) -> {
                downloadCancelled = true;
                d.dismiss();
                toast("已取消下载");
            });
            progressDialog.show();
        });

        // 后台下载
        new Thread(() -> downloadAndInstall(info)).start();
    }

    /**
     * 下载APK并触发安装
     */
    private void downloadAndInstall(UpdateInfo info) {
        // getExternalFilesDir is app-specific storage, so no storage permission is needed. The
        // result of mkdirs is not checked; if the directory is missing, FileOutputStream throws
        // and the outer catch handles it.
        try {
            // 下载目录：应用外部文件目录/Download/calrilio/
            File downloadDir = new File(
                    activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS),
                    "calrilio"
            );
            if (!downloadDir.exists()) {
                downloadDir.mkdirs();
            }

            // The name depends only on versionName, so a leftover file from an earlier attempt at
            // the same version is deleted before writing.
            File apkFile = new File(downloadDir, "CALRILIO-v" + info.versionName + ".apk");
            // 如果已存在旧文件，删除
            if (apkFile.exists()) {
                apkFile.delete();
            }

            Request req = new Request.Builder()
                    .url(info.apkUrl)
                    .build();

            try (Response resp = httpClient.newCall(req).execute()) {
                if (!resp.isSuccessful() || resp.body() == null) {
                    // This path closes the progress dialog itself, because it returns before the
                    // shared dismiss further down.
                    mainHandler.post(() -> {
                        dismissProgress();
                        toast("下载失败: HTTP " + resp.code());
                    });
                    return;
                }

                ResponseBody body = resp.body();
                // contentLength is -1 when the server sends no length. Progress then stays at 0%
                // and the total shows as ?.
                long totalBytes = body.contentLength();
                long downloadedBytes = 0;

                try (InputStream is = body.byteStream();
                     FileOutputStream fos = new FileOutputStream(apkFile)) {
                    byte[] buffer = new byte[8192];
                    int read;
                    long lastUpdate = 0;

                    while ((read = is.read(buffer)) != -1) {
                        // Returning here closes both streams through try-with-resources and skips
                        // the install. The partly written file stays on disk until the next
                        // attempt at that version deletes it.
                        if (downloadCancelled) return;
                        fos.write(buffer, 0, read);
                        downloadedBytes += read;

                        // 每100ms更新一次进度
                        long now = System.currentTimeMillis();
                        // Progress posts are throttled to at most one per 100 ms so a fast
                        // download does not flood the main message queue.
                        if (now - lastUpdate > 100) {
                            // Multiplying before dividing, in long arithmetic, keeps precision and
                            // avoids overflow. For example, 5,242,880 of 20,971,520 bytes gives
                            // 524,288,000 / 20,971,520 = 25%.
                            final int percent = totalBytes > 0 ? (int)(downloadedBytes * 100L / totalBytes) : 0;
                            // downloadedBytes keeps changing, so the lambda captures this final
                            // copy instead.
                            final long dl = downloadedBytes;
                            mainHandler.post(() -> {
                                // The cancel button may already have dismissed the dialog by the
                                // time this runnable runs.
                                if (progressDialog != null && progressDialog.isShowing()) {
                                    progressDialog.setProgress(percent);
                                    String sizeText = formatSize(dl);
                                    String totalText = totalBytes > 0 ? formatSize(totalBytes) : "?";
                                    progressDialog.setMessage(sizeText + " / " + totalText + " (" + percent + "%)");
                                }
                            });
                            lastUpdate = now;
                        }
                    }

                    fos.flush();
                }
            }

            // 下载完成
            mainHandler.post(() -> dismissProgress());

            // 验证文件
            if (apkFile.exists() && apkFile.length() > 100000) {
                // A file of 100,000 bytes or less is not handed to the installer; the else branch
                // reports its size instead.
                mainHandler.post(() -> {
                    // 下载刚完成时点的取消也算数
                    if (downloadCancelled) return;
                    toast("下载完成，开始安装...");
                    installApk(apkFile);
                });
            } else {
                mainHandler.post(() -> toast("下载文件异常，文件大小: " + apkFile.length()));
            }

        } catch (Exception e) {
            Log.e(TAG, "Download error: " + e.getMessage());
            // Any exception, including an I/O failure part-way through the stream, closes the
            // dialog and shows the exception message.
            mainHandler.post(() -> {
                dismissProgress();
                toast("下载失败: " + e.getMessage());
            });
        }
    }

    /**
     * 关闭进度弹窗
     */
    private void dismissProgress() {
        try {
            // The dialog may not exist yet, because its creation is posted, or it may already be
            // closed. Any exception thrown by dismiss is swallowed.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (Exception ignored) {}
    }

    /**
     * 安装APK
     * 通过 FileProvider 调用系统安装器
     */
    private void installApk(File apkFile) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);

            // The authority must match a FileProvider configured with a path that covers this
            // Download subdirectory. Otherwise getUriForFile throws, and the catch shows the
            // manual-install toast.
            Uri apkUri = FileProvider.getUriForFile(
                    activity,
                    activity.getPackageName() + ".fileprovider",
                    apkFile
            );
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setDataAndType(apkUri, "application/vnd.android.package-archive");

            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);

        } catch (Exception e) {
            Log.e(TAG, "Install error: " + e.getMessage());
            toast("安装失败，请手动访问 updates.example 下载");
        }
    }

    /**
     * 显示Toast（主线程安全）
     */
    private void toast(String msg) {
        // Posting lets worker threads call this method. Even when called on the main thread, the
        // toast is deferred to a later loop iteration.
        mainHandler.post(() -> {
            Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
        });
    }

    /**
     * 格式化文件大小
     */
    private String formatSize(long bytes) {
        // Units step by 1024: 1536 gives 1.5 KB and 20,971,520 gives 20.0 MB. The int product
        // 1024*1024*1024 is 1,073,741,824, which fits in an int. String.format uses the default
        // locale, so the decimal separator may be a comma.
        if (bytes < 1024) return bytes + " B";
        if (bytes < 1024 * 1024) return String.format("%.1f KB", bytes / 1024.0);
        if (bytes < 1024 * 1024 * 1024) return String.format("%.1f MB", bytes / (1024.0 * 1024));
        return String.format("%.2f GB", bytes / (1024.0 * 1024 * 1024));
    }
}
