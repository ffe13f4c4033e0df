/*
 * Keeps the agent list in memory as a process-wide singleton. It loads the list once from a JSON
 * string in private SharedPreferences and writes the whole list back after every add. Callers
 * receive copies of the list, so add is the only way to change what is stored.
 */
package com.calrilio.app.agent;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Agent管理器
 * 已创建的Agent以JSON保存在SharedPreferences中
 */
public class AgentManager {

    private static final String PREFS_NAME = "calrilio_agents";
    private static final String KEY_AGENTS = "agents";

    private final SharedPreferences prefs;
    private final Gson gson;

    private List<AgentConfig> agents;
    private static AgentManager instance;

    /**
     * synchronized so two threads cannot each create an instance; the application context keeps
     * the singleton from holding on to an activity.
     */
    public static synchronized AgentManager getInstance(Context context) {
        if (instance == null) {
            instance = new AgentManager(context.getApplicationContext());
        }
        return instance;
    }

    private AgentManager(Context context) {
        this.prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        this.gson = new Gson();
        load();
    }

    private void load() {
        String json = prefs.getString(KEY_AGENTS, "[]");
        Type type = new TypeToken<List<AgentConfig>>() {}.getType();
        agents = gson.fromJson(json, type);
        // fromJson yields null when the stored text is JSON null, so the list is never left null.
        if (agents == null) agents = new ArrayList<>();
    }

    private void save() {
        prefs.edit().putString(KEY_AGENTS, gson.toJson(agents)).apply();
    }

    public List<AgentConfig> getAll() {
        // A copy of the list, so removing or adding items here does not reach storage, although
        // the AgentConfig objects themselves are shared.
        return new ArrayList<>(agents);
    }

    public void add(AgentConfig agent) {
        if (agent.getId() == null) agent.setId(UUID.randomUUID().toString());
        agents.add(agent);
        save();
    }
}
