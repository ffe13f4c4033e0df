/*
 * Holds one conversation's id, title, the id of the config it was started with, and a mutable list
 * of messages. Gson rebuilds it from stored JSON without calling its constructor, so the messages
 * field can come back null; getMessages repairs that before anything reads, adds or clears
 * messages. Changes made here stay in memory until ConversationManager saves them.
 */
package com.calrilio.app.chat;

import com.calrilio.app.ai.ChatMessage;

import java.util.ArrayList;
import java.util.List;

/**
 * 一个对话及其消息，由ConversationManager保存
 */
public class Conversation {

    private String id;
    private String title;
    /** 创建时使用的AI配置id，可以为null */
    private String configId;
    /**
     * This initializer runs only for objects built through the constructor.
     */
    private List<ChatMessage> messages = new ArrayList<>();

    public Conversation(String id, String title, String configId) {
        this.id = id;
        this.title = title;
        this.configId = configId;
    }

    public String getId() { return id; }

    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }

    /**
     * Returns the live list, so adding to it changes this conversation directly.
     */
    public List<ChatMessage> getMessages() {
        // A conversation read back from JSON without a messages field still gives a list.
        if (messages == null) messages = new ArrayList<>();
        return messages;
    }

    public void addMessage(ChatMessage message) {
        // Goes through getMessages so that a null list is replaced first.
        getMessages().add(message);
    }

    public void clearMessages() {
        getMessages().clear();
    }
}
