/*
 * A singleton that keeps all conversations in memory, newest first, together with the id of the
 * current one. Every change writes the whole list and the current id back to SharedPreferences as
 * JSON. getAll returns a copy of the list, but it and getCurrent hand out the same Conversation
 * objects that are stored, so edits to them are persisted by the next save. Deleting the current
 * conversation moves the current id to the first remaining conversation, or to null.
 */
package com.calrilio.app.chat;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

/**
 * 对话管理器
 * 所有对话连同消息以JSON保存在SharedPreferences中，并记住当前对话
 */
public class ConversationManager {

    private static final String PREFS_NAME = "calrilio_chat";
    private static final String KEY_CONVERSATIONS = "conversations";
    private static final String KEY_CURRENT = "current_id";

    private final SharedPreferences prefs;
    private final Gson gson;

    private List<Conversation> conversations;
    /**
     * setCurrent accepts any id; if it matches no conversation, getCurrent returns null.
     */
    private String currentId;
    private static ConversationManager instance;

    public static synchronized ConversationManager getInstance(Context context) {
        if (instance == null) {
            instance = new ConversationManager(context.getApplicationContext());
        }
        return instance;
    }

    private ConversationManager(Context context) {
        this.prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        this.gson = new Gson();
        load();
    }

    private void load() {
        String json = prefs.getString(KEY_CONVERSATIONS, "[]");
        Type type = new TypeToken<List<Conversation>>() {}.getType();
        conversations = gson.fromJson(json, type);
        if (conversations == null) conversations = new ArrayList<>();
        // Null when no current id has been saved.
        currentId = prefs.getString(KEY_CURRENT, null);
    }

    private void save() {
        // Both keys go in one edit so they are written together; apply writes to disk in the
        // background.
        prefs.edit()
            .putString(KEY_CONVERSATIONS, gson.toJson(conversations))
            .putString(KEY_CURRENT, currentId)
            .apply();
    }

    /**
     * 最新的对话排在最前面
     */
    public List<Conversation> getAll() {
        return new ArrayList<>(conversations);
    }

    private Conversation get(String id) {
        for (Conversation c : conversations) {
            // Linear search that returns the first conversation with a matching id.
            if (c.getId().equals(id)) return c;
        }
        return null;
    }

    /**
     * 当前对话；没有对话时为null。返回的是保存的同一对象，修改后调用updateConversation保存。
     */
    public Conversation getCurrent() {
        return currentId == null ? null : get(currentId);
    }

    public void setCurrent(String id) {
        currentId = id;
        save();
    }

    /**
     * 新建对话并设为当前对话；空标题用「新建对话」
     */
    public Conversation createNew(String title, String configId) {
        // A blank or whitespace-only title, such as "  ", becomes "新建对话"; any other title is kept
        // untrimmed.
        Conversation conv = new Conversation(UUID.randomUUID().toString(),
            title == null || title.trim().isEmpty() ? "新建对话" : title, configId);
        // Inserting at index 0 keeps the newest conversation first, which is the order getAll
        // returns.
        conversations.add(0, conv);
        currentId = conv.getId();
        save();
        return conv;
    }

    /**
     * 删除当前对话时，当前对话改为列表中的第一个（没有则为null）
     */
    public void delete(String id) {
        Iterator<Conversation> it = conversations.iterator();
        while (it.hasNext()) {
            if (it.next().getId().equals(id)) {
                it.remove();
                break;
            }
        }
        // If the list is [B, A] and B is current, deleting B makes A current. Deleting a
        // conversation that is not current leaves the current id unchanged.
        if (id.equals(currentId)) {
            currentId = conversations.isEmpty() ? null : conversations.get(0).getId();
        }
        save();
    }

    public void rename(String id, String name) {
        Conversation c = get(id);
        // An unknown id changes nothing, but the list is still saved.
        if (c != null) c.setTitle(name);
        save();
    }

    public void clearMessages(String id) {
        Conversation c = get(id);
        if (c != null) c.clearMessages();
        save();
    }

    /**
     * 用同id的对话替换已保存的对话并保存
     */
    public void updateConversation(Conversation conv) {
        for (int i = 0; i < conversations.size(); i++) {
            if (conversations.get(i).getId().equals(conv.getId())) {
                // If conv is the same object that getCurrent returned, this set changes nothing,
                // but the save below persists its edits. An unknown id adds nothing, so new
                // conversations must come from createNew.
                conversations.set(i, conv);
                break;
            }
        }
        save();
    }
}
