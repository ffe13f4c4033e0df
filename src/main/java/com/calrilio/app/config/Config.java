package com.calrilio.app.config;

/**
 * 运行时配置
 * 本版本无登录 · 无积分 · 无付费模型，只使用用户自定义的API
 */
public class Config {

    /**
     * 各页面启动时调用。本版本没有积分，因此这里不扣费也不拦截任何操作。
     */
    public static void enforceCreditAtRuntime() {
    }
}
