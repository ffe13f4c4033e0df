/*
 * An immutable message holding a role, text and an optional image data URL. AIManager.toJson sends
 * it as plain text, or as a text part plus an image part when the image is not null.
 */
package com.calrilio.app.ai;

/**
 * 对话消息
 * role 为 system / user / assistant；保存在对话中时随Gson序列化，图片也一并保存
 */
public class ChatMessage {

    private String role;
    private String content;
    /** 附加图片的data URL（data:image/jpeg;base64,...），无图片时为null */
    private String imageBase64;

    public ChatMessage(String role, String content) {
        // The two-argument form means the message has no image.
        this(role, content, null);
    }

    public ChatMessage(String role, String content, String imageBase64) {
        this.role = role;
        this.content = content;
        this.imageBase64 = imageBase64;
    }

    public String getRole() { return role; }
    public String getContent() { return content; }
    public String getImageBase64() { return imageBase64; }
}
