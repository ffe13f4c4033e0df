/*
 * Provides a process-wide singleton whose request methods contact nothing: each one posts its
 * callback's onError with a fixed message onto a main-thread Handler. Callers therefore receive
 * the failure asynchronously on the UI thread, after the call has returned. No method here calls
 * onSuccess, and no StreamCallback method other than onError is called.
 */
package com.calrilio.app.network;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonObject;

/**
 * 服务器API客户端 - 已全部移除，使用自定义模型
 */
public class ServerAPI {

    private static ServerAPI instance;
    /**
     * Bound to the main Looper, so every callback posted through it runs on the UI thread even
     * when the method is invoked from a worker thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private ServerAPI() {
    }

    /**
     * Synchronized so that two threads calling at once cannot each build a separate instance; the
     * first call creates it lazily.
     */
    public static synchronized ServerAPI getInstance() {
        if (instance == null) {
            instance = new ServerAPI();
        }
        return instance;
    }

    // ===== Callback Interfaces =====

    public interface Callback {
        void onSuccess(JsonObject data);
        void onError(String error);
    }

    /**
     * Listener for incremental replies; in this class only onError is invoked on it.
     */
    public interface StreamCallback {
        void onStream(String chunk);
        void onComplete(String fullContent);
        void onError(String error);
        void onUsageInfo(int promptTokens, int completionTokens);
        void onCreditInfo(int remainingCredits, boolean unlimited);
        void onCreditDeducted(int deducted, int remainingCredits);
    }

    // ===== Auth Methods - 已移除 =====

    public void sendSms(String phone, final Callback callback) {
        mainHandler.post(() -> callback.onError("A14已移除此功能"));
    }

    public void verify(String phone, String code, String scene, String invite, final Callback callback) {
        mainHandler.post(() -> callback.onError("A14已移除此功能"));
    }

    public void login(String phone, String password, final Callback callback) {
        mainHandler.post(() -> callback.onError("A14已移除此功能"));
    }

    public void getUserInfo(String token, final Callback callback) {
        mainHandler.post(() -> callback.onError("A14已移除此功能"));
    }

    public void getCreditInfo(String token, final Callback callback) {
        mainHandler.post(() -> callback.onError("A14已移除此功能"));
    }

    public void createRecharge(String token, int packageId, String paymentMethod, final Callback callback) {
        mainHandler.post(() -> callback.onError("A14已移除此功能"));
    }

    /**
     * The failure message also directs the user to the custom model instead.
     */
    public void chatStream(String token, String model, String message, final StreamCallback callback) {
        mainHandler.post(() -> callback.onError("A14已移除此功能，请使用自定义模型"));
    }
}
