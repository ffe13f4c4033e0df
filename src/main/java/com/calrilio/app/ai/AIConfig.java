/*
 * Describes one chat API endpoint. AIManager stores it with Gson and uses baseUrl, apiKey and
 * modelId to build every request. The enabled flag decides whether the config appears among the
 * enabled configs and whether it can become the active one, which is the first enabled config in
 * saved order.
 */
package com.calrilio.app.ai;

/**
 * AI配置 - 一个OpenAI兼容API的地址、密钥和模型
 * 由AIManager以Gson JSON保存在SharedPreferences中
 */
public class AIConfig {

    /**
     * Null until AIManager.addConfig assigns a UUID; updateConfig and deleteConfig find configs by
     * this value.
     */
    private String id;
    private String name;
    /**
     * Holds the preset key passed to DefaultProviders.createDefaultConfig when the config came
     * from a preset.
     */
    private String provider;
    /** API地址，到/v1为止，请求时在后面拼接 /chat/completions 或 /models */
    private String baseUrl;
    /**
     * When null or empty, requests go out with no Authorization header.
     */
    private String apiKey;
    private String modelId;
    private String description;
    /**
     * Defaults to false for a config built here, but createDefaultConfig sets it to true.
     */
    private boolean enabled;
    /** 是否通过中转服务器提供给其他设备 */
    private boolean relayEnabled;

    public AIConfig() {
    }

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }

    public String getProvider() { return provider; }
    public void setProvider(String provider) { this.provider = provider; }

    public String getBaseUrl() { return baseUrl; }
    public void setBaseUrl(String baseUrl) { this.baseUrl = baseUrl; }

    public String getApiKey() { return apiKey; }
    public void setApiKey(String apiKey) { this.apiKey = apiKey; }

    public String getModelId() { return modelId; }
    public void setModelId(String modelId) { this.modelId = modelId; }

    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }

    public boolean isEnabled() { return enabled; }
    public void setEnabled(boolean enabled) { this.enabled = enabled; }

    public boolean isRelayEnabled() { return relayEnabled; }
    public void setRelayEnabled(boolean relayEnabled) { this.relayEnabled = relayEnabled; }
}
