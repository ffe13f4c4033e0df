/*
 * A static table of preset endpoints keyed by short ids, kept in insertion order. getProviderIds
 * lists the keys for selection, get looks up one preset, and createDefaultConfig turns a key into
 * an enabled AIConfig that copies the preset's name, URL and model. For an unknown key, the config
 * has only provider and enabled set.
 */
package com.calrilio.app.ai;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 预置的API提供商（均为OpenAI兼容接口）
 * 添加AI时列出，选择后生成带默认地址和模型的配置，用户可再修改
 */
public class DefaultProviders {

    /**
     * Immutable once built; instances are created only in this class's static table.
     */
    public static class ProviderInfo {
        public final String name;
        public final String baseUrl;
        public final String defaultModel;

        ProviderInfo(String name, String baseUrl, String defaultModel) {
            this.name = name;
            this.baseUrl = baseUrl;
            this.defaultModel = defaultModel;
        }
    }

    // LinkedHashMap keeps the order in which the providers are listed in the dialogs.
    private static final Map<String, ProviderInfo> PROVIDERS = new LinkedHashMap<>();

    static {
        PROVIDERS.put("openai", new ProviderInfo("OpenAI", "https://api.openai.com/v1", "gpt-4o-mini"));
        PROVIDERS.put("deepseek", new ProviderInfo("DeepSeek", "https://api.deepseek.com/v1", "deepseek-chat"));
        PROVIDERS.put("qwen", new ProviderInfo("通义千问", "https://dashscope.aliyuncs.com/compatible-mode/v1", "qwen-plus"));
        // 智谱的兼容接口版本号为v4
        PROVIDERS.put("zhipu", new ProviderInfo("智谱", "https://open.bigmodel.cn/api/paas/v4", "glm-4-flash"));
        PROVIDERS.put("moonshot", new ProviderInfo("Moonshot", "https://api.moonshot.cn/v1", "moonshot-v1-8k"));
        PROVIDERS.put("claude", new ProviderInfo("Claude", "https://api.anthropic.com/v1", "claude-3-5-haiku-latest"));
        // Ollama 在本机运行
        PROVIDERS.put("ollama", new ProviderInfo("Ollama", "http://localhost:11434/v1", "llama3"));
    }

    public static List<String> getProviderIds() {
        // A copy of the keys in insertion order, so the presets keep the order in which they were
        // added.
        return new ArrayList<>(PROVIDERS.keySet());
    }

    /**
     * 未知的id返回null
     */
    public static ProviderInfo get(String id) {
        return PROVIDERS.get(id);
    }

    /**
     * 生成已启用的默认配置；id留空，保存时才分配
     */
    public static AIConfig createDefaultConfig(String id) {
        ProviderInfo info = PROVIDERS.get(id);
        AIConfig config = new AIConfig();
        config.setProvider(id);
        // Because the config is enabled, it becomes the active one after addConfig if no earlier
        // config in the list is enabled.
        config.setEnabled(true);
        // For an unknown id, info is null, and name, baseUrl and modelId stay null.
        if (info != null) {
            config.setName(info.name);
            config.setBaseUrl(info.baseUrl);
            config.setModelId(info.defaultModel);
        }
        return config;
    }
}
