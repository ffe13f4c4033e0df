/*
 * Plain holder for one agent's name, system prompt and description. Gson reads and writes it
 * through its fields when AgentManager stores the agent list.
 */
package com.calrilio.app.agent;

/**
 * Agent配置：名称、系统提示词和描述
 * 选中后对话请求以它的系统提示词代替默认提示词
 */
public class AgentConfig {

    /**
     * Null until AgentManager.add fills in a random UUID.
     */
    private String id;
    private String name;
    private String systemPrompt;
    private String description;

    public AgentConfig() {
    }

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }

    public String getSystemPrompt() { return systemPrompt; }
    public void setSystemPrompt(String systemPrompt) { this.systemPrompt = systemPrompt; }

    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
}
