/*
 * Lets the user manage saved AI API configurations and control the relay server from one screen.
 * The fragment owns apiList, which the nested adapter reads by reference. The fragment refills
 * apiList from AIManager on every resume and after each add, edit or delete, and then rebuilds the
 * relay panel with updateRelayUI. Row actions flow back from the adapter through four listener
 * interfaces bound to the fragment's methods. The shared RelayServer instance gets a status
 * callback in onViewCreated, which posts refreshes to the main thread, and that callback is
 * removed in onDestroyView.
 */
package com.calrilio.app.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calrilio.app.R;
import com.calrilio.app.ai.AIConfig;
import com.calrilio.app.ai.AIManager;
import com.calrilio.app.ai.DefaultProviders;
import com.calrilio.app.config.Config;
import com.calrilio.app.relay.RelayServer;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class ApiManagerFragment extends Fragment {

    private AIManager aiManager;
    private RelayServer relayServer;

    // Views
    private RecyclerView apiRecycler;
    private Button relayStartBtn, relayConfigBtn, addApiBtn;
    private TextView relayStatusText, relayPortText, relayApiCount, relayStatsText;
    private TextView relayEndpointsTitle, relayEndpointsText, emptyHint;

    private ApiListAdapter adapter;
    /**
     * Main-looper handler; relay callbacks may arrive on other threads, so their UI work is posted
     * through it.
     */
    private Handler handler;
    /**
     * Kept so onDestroyView can clear exactly the callback this instance registered and no other.
     */
    private RelayServer.RelayStatusCallback relayCallback;
    /**
     * The same list object the adapter reads; it is only ever cleared and refilled, never
     * reassigned, so the adapter always sees the current data.
     */
    private List<AIConfig> apiList = new ArrayList<>();

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching, since the fragment machinery adds the returned view to
        // container itself.
        return inflater.inflate(R.layout.fragment_api_manager, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Config.enforceCreditAtRuntime();
        handler = new Handler(Looper.getMainLooper());
        aiManager = AIManager.getInstance(requireContext());
        relayServer = RelayServer.getInstance(requireContext());

        // Bind views
        apiRecycler = view.findViewById(R.id.api_recycler);
        relayStartBtn = view.findViewById(R.id.relay_start_btn);
        relayConfigBtn = view.findViewById(R.id.relay_config_btn);
        addApiBtn = view.findViewById(R.id.add_relay_api_btn);

        relayStatusText = view.findViewById(R.id.relay_status_text);
        relayPortText = view.findViewById(R.id.relay_port_text);
        relayApiCount = view.findViewById(R.id.relay_api_count);
        relayStatsText = view.findViewById(R.id.relay_stats_text);
        relayEndpointsTitle = view.findViewById(R.id.relay_endpoints_title);
        relayEndpointsText = view.findViewById(R.id.relay_endpoints_text);
        emptyHint = view.findViewById(R.id.empty_hint);

        // Adapter
        adapter = new ApiListAdapter(apiList, this::onEditApi, this::onDeleteApi, this::onTestApi, this::onToggleRelay);
        // The adapter gets apiList itself rather than a copy, so a notify call after loadApis is
        // enough to show new contents.
        apiRecycler.setLayoutManager(new LinearLayoutManager(requireContext()));
        apiRecycler.setAdapter(adapter);

        // Listeners
        addApiBtn.setOnClickListener(v -> showAddApiDialog());
        relayStartBtn.setOnClickListener(v -> toggleRelayServer());
        relayConfigBtn.setOnClickListener(v -> showPortConfigDialog());

        // Status callback
        relayServer.setStatusCallback(relayCallback = new RelayServer.RelayStatusCallback() {
            @Override public void onStatusChanged(String status) {
                handler.post(() -> updateRelayUI());
            }
            @Override public void onError(String error) {
                handler.post(() -> Toast.makeText(requireContext(), error, Toast.LENGTH_LONG).show());
            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The relay server outlives this screen, so it must not call back into a destroyed one. A
        // new API screen may already have set its own callback, which stays.
        relayServer.clearStatusCallback(relayCallback);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on each resume so configs changed elsewhere appear here; the relay panel is
        // refreshed after the reload because its enabled count is read from apiList.
        loadApis();
        updateRelayUI();
    }

    // ========== API List ==========
    private void loadApis() {
        // Cleared and refilled in place rather than replaced, because the adapter holds this exact
        // list; a full notify follows because rows may have been added, removed or reordered.
        apiList.clear();
        apiList.addAll(aiManager.getAllConfigs());
        adapter.notifyDataSetChanged();
        // An empty list shows the hint and hides the recycler, and any entries do the reverse.
        emptyHint.setVisibility(apiList.isEmpty() ? View.VISIBLE : View.GONE);
        apiRecycler.setVisibility(apiList.isEmpty() ? View.GONE : View.VISIBLE);
    }

    private void updateRelayUI() {
        // Builds the whole relay panel from server state and apiList without reloading, so callers
        // must reload apiList first when configs have changed.
        boolean running = relayServer.isRunning();
        relayStartBtn.setText(running ? "停止" : "启动");
        relayStartBtn.setBackgroundColor(running ? 0xFFE74C3C : 0xFF4CAF50);

        relayStatusText.setText("状态: " + (running ? "运行中 ✓" : "未启动"));
        relayStatusText.setTextColor(running ? 0xFF4CAF50 : 0xFF9E9E9E);

        relayPortText.setText(String.valueOf(relayServer.getPort()));

        // Counts configs that are both relay-enabled and enabled, the same test the adapter uses
        // for the relay badge; e.g. three relay-on configs with one disabled give 2.
        int enabledCount = 0;
        for (AIConfig c : apiList) {
            if (c.isRelayEnabled() && c.isEnabled()) enabledCount++;
        }
        relayApiCount.setText(enabledCount + " 个API");

        // A stopped server shows zero counts whatever getRequestCount and getErrorCount would
        // return.
        if (running) {
            relayStatsText.setText("请求: " + relayServer.getRequestCount() + " | 错误: " + relayServer.getErrorCount());
        } else {
            relayStatsText.setText("请求: 0 | 错误: 0");
        }

        // Endpoints appear only while the server runs and at least one config qualifies; otherwise
        // the title and text are both hidden.
        if (running && enabledCount > 0) {
            List<String> endpoints = relayServer.getRelayEndpoints();
            StringBuilder sb = new StringBuilder();
            for (String ep : endpoints) {
                sb.append(ep).append("\n");
            }
            relayEndpointsTitle.setVisibility(View.VISIBLE);
            relayEndpointsText.setVisibility(View.VISIBLE);
            // Each endpoint gets a trailing newline and trim drops the last one, e.g. [a, b]
            // becomes "a\nb".
            relayEndpointsText.setText(sb.toString().trim());
        } else {
            relayEndpointsTitle.setVisibility(View.GONE);
            relayEndpointsText.setVisibility(View.GONE);
        }
    }

    // ========== Relay Server ==========
    private void toggleRelayServer() {
        // Stops a running server or starts a stopped one, then refreshes the panel in both cases
        // so the button matches whatever isRunning reports afterwards.
        if (relayServer.isRunning()) {
            relayServer.stop();
        } else {
            int port = relayServer.getPort();
            // Ports outside 1024-65535 are refused before start is tried, the same range the port
            // dialog enforces; e.g. 80 shows a toast and nothing starts.
            if (port < 1024 || port > 65535) {
                Toast.makeText(requireContext(), "端口范围: 1024-65535", Toast.LENGTH_SHORT).show();
                return;
            }
            // The address toast appears only when start returns true; on false the refresh below
            // still runs.
            if (relayServer.start()) {
                String ip = RelayServer.getLocalIpAddress();
                Toast.makeText(requireContext(), "中转服务已启动: " + ip + ":" + relayServer.getPort(), Toast.LENGTH_LONG).show();
            }
        }
        updateRelayUI();
    }

    private void showPortConfigDialog() {
        // Edits the relay port and applies it at once by restarting a running server around
        // setPort.
        View dlgView = LayoutInflater.from(requireContext()).inflate(R.layout.dialog_relay_port, null);
        EditText portEdit = dlgView.findViewById(R.id.relay_port_edit);
        portEdit.setText(String.valueOf(relayServer.getPort()));

        new AlertDialog.Builder(requireContext())
                .setTitle("配置中转端口")
                .setView(dlgView)
                .setPositiveButton("保存", (d, w) -> {
                    String portStr = portEdit.getText().toString().trim();
                    try {
                        // Empty or non-numeric text throws NumberFormatException and lands in the
                        // catch below; e.g. "" or "80a" both give the invalid-port toast.
                        int port = Integer.parseInt(portStr);
                        // An out-of-range value returns early and leaves the server and its port
                        // unchanged.
                        if (port < 1024 || port > 65535) {
                            Toast.makeText(requireContext(), "端口范围: 1024-65535", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // Order matters: stop on the old port, change it, then start on the new
                        // one; a stopped server just keeps the new port for its next start.
                        boolean wasRunning = relayServer.isRunning();
                        if (wasRunning) relayServer.stop();
                        relayServer.setPort(port);
                        if (wasRunning) relayServer.start();
                        updateRelayUI();
                        Toast.makeText(requireContext(), "端口已更改为 " + port, Toast.LENGTH_SHORT).show();
                    } catch (NumberFormatException e) {
                        Toast.makeText(requireContext(), "无效端口", Toast.LENGTH_SHORT).show();
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    // ========== API CRUD ==========
    private void showAddApiDialog() {
        // Show provider picker
        List<String> providerIds = DefaultProviders.getProviderIds();
        // Labels follow providerIds order and fall back to the raw id when DefaultProviders.get
        // returns null; one custom entry is appended last.
        List<String> names = new ArrayList<>();
        for (String id : providerIds) {
            DefaultProviders.ProviderInfo info = DefaultProviders.get(id);
            names.add(info != null ? info.name : id);
        }
        names.add("自定义 OpenAI 兼容");

        new AlertDialog.Builder(requireContext())
                .setTitle("选择 API 提供商")
                .setItems(names.toArray(new String[0]), (d, which) -> {
                    AIConfig config;
                    // Indices below providerIds.size() map to a preset, and the extra last entry
                    // builds a blank custom config; e.g. with four providers, which == 4 is the
                    // custom choice.
                    if (which < providerIds.size()) {
                        config = DefaultProviders.createDefaultConfig(providerIds.get(which));
                    } else {
                        config = new AIConfig();
                        config.setProvider("custom");
                        config.setName("自定义 API");
                        config.setEnabled(true);
                    }
                    // Opened as new, so the config receives an id only if the user saves.
                    showApiEditorDialog(config, true);
                })
                .show();
    }

    private void showApiEditorDialog(AIConfig config, boolean isNew) {
        // Shared by add and edit. Save writes the fields into the passed config itself, so during
        // an edit the object in apiList changes before updateConfig runs.
        View dlgView = LayoutInflater.from(requireContext()).inflate(R.layout.dialog_ai_config, null);
        EditText nameEdit = dlgView.findViewById(R.id.config_name_edit);
        EditText urlEdit = dlgView.findViewById(R.id.config_baseurl_edit);
        EditText keyEdit = dlgView.findViewById(R.id.config_apikey_edit);
        EditText modelEdit = dlgView.findViewById(R.id.config_model_edit);
        Button scanBtn = dlgView.findViewById(R.id.scan_models_btn);
        Switch enableSwitch = dlgView.findViewById(R.id.config_enable_switch);

        // New configs show the provider's preset name, URL and model (a null value shows empty);
        // what the fields hold is saved.
        nameEdit.setText(config.getName());
        urlEdit.setText(config.getBaseUrl());
        keyEdit.setText(config.getApiKey());
        modelEdit.setText(config.getModelId());
        enableSwitch.setChecked(config.isEnabled());

        scanBtn.setOnClickListener(v -> {
            // Scanning uses a throwaway config built from the current field text, so config itself
            // is untouched until Save.
            String url = urlEdit.getText().toString().trim();
            String key = keyEdit.getText().toString().trim();
            if (url.isEmpty()) { Toast.makeText(requireContext(), "请填写URL", Toast.LENGTH_SHORT).show(); return; }
            AIConfig tmp = new AIConfig();
            tmp.setBaseUrl(url); tmp.setApiKey(key); tmp.setProvider(config.getProvider());
            // Disabled until a callback returns, which prevents overlapping scans; both callbacks
            // restore the button.
            scanBtn.setText("扫描中..."); scanBtn.setEnabled(false);
            aiManager.fetchModels(tmp, new AIManager.ModelsCallback() {
                @Override public void onSuccess(List<String> models) {
                    // The callbacks hop to the UI thread through runOnUiThread and do nothing once
                    // the fragment has no activity.
                    if (getActivity() == null) return;
                    getActivity().runOnUiThread(() -> {
                        scanBtn.setText("扫描"); scanBtn.setEnabled(true);
                        // Picking a model only fills modelEdit; nothing is stored until Save.
                        new AlertDialog.Builder(requireContext())
                                .setTitle("模型 (" + models.size() + ")")
                                .setItems(models.toArray(new String[0]), (d, w) -> modelEdit.setText(models.get(w)))
                                .show();
                    });
                }
                @Override public void onError(String error) {
                    if (getActivity() == null) return;
                    getActivity().runOnUiThread(() -> {
                        scanBtn.setText("扫描"); scanBtn.setEnabled(true);
                        Toast.makeText(requireContext(), error, Toast.LENGTH_LONG).show();
                    });
                }
            });
        });

        // The positive button gets a null listener here and its real one in the show listener.
        // That keeps the dialog open when validation fails, since a builder listener would dismiss
        // it on any click.
        AlertDialog dlg = new AlertDialog.Builder(requireContext())
                .setTitle(isNew ? "添加 API" : "编辑 API")
                .setView(dlgView)
                .setPositiveButton(R.string.save, null)
                .setNegativeButton(R.string.cancel, null)
                .create();

        dlg.setOnShowListener(d -> {
            dlg.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
                String name = nameEdit.getText().toString().trim();
                String url = urlEdit.getText().toString().trim();
                String key = keyEdit.getText().toString().trim();
                String model = modelEdit.getText().toString().trim();
                // Name, URL and model are required, while the API key may be left empty.
                if (name.isEmpty() || url.isEmpty() || model.isEmpty()) {
                    Toast.makeText(requireContext(), "请填写名称、地址和模型ID", Toast.LENGTH_SHORT).show();
                    return;
                }
                config.setName(name); config.setBaseUrl(url);
                config.setApiKey(key); config.setModelId(model);
                config.setEnabled(enableSwitch.isChecked());

                // A new config gets a random UUID id just before it is added; an edit keeps its
                // existing id.
                if (isNew) {
                    config.setId(UUID.randomUUID().toString());
                    aiManager.addConfig(config);
                } else {
                    aiManager.updateConfig(config);
                }
                // Reload before refreshing, since updateRelayUI counts from apiList; the dialog
                // closes only after a successful save.
                loadApis();
                updateRelayUI();
                dlg.dismiss();
            });
        });
        dlg.show();
    }

    private void onEditApi(AIConfig config) {
        showApiEditorDialog(config, false);
    }

    private void onDeleteApi(AIConfig config) {
        // Deletes by id only after confirmation, then reloads so the row and the relay count drop
        // together.
        new AlertDialog.Builder(requireContext())
                .setTitle("删除 API")
                .setMessage("确定删除「" + config.getName() + "」？\n如果已启用中转，将同步关闭。")
                .setPositiveButton(R.string.confirm, (d, w) -> {
                    aiManager.deleteConfig(config.getId());
                    loadApis();
                    updateRelayUI();
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    private void onTestApi(AIConfig config) {
        Toast.makeText(requireContext(), "测试连接中...", Toast.LENGTH_SHORT).show();
        // Runs on a fresh thread because testConnectionWithError returns its result synchronously;
        // null means success, and any other value is shown as the error text.
        new Thread(() -> {
            String error = aiManager.testConnectionWithError(config);
            // Skips the toast if the fragment lost its activity while the test was running.
            if (getActivity() != null) {
                getActivity().runOnUiThread(() -> {
                    if (error == null) {
                        Toast.makeText(requireContext(), "连接成功!", Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(requireContext(), "失败: " + error, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }).start();
    }

    private void onToggleRelay(AIConfig config, boolean enabled) {
        // config is the same instance held in apiList, so updateRelayUI below counts the new flag
        // without a reload; the row is rebound so its relay badge follows the switch.
        config.setRelayEnabled(enabled);
        aiManager.updateConfig(config);
        adapter.notifyItemChanged(apiList.indexOf(config));

        // 如果中转服务器在运行，重启以应用更改
        if (relayServer.isRunning()) {
            relayServer.stop();
            relayServer.start();
        }
        updateRelayUI();

        Toast.makeText(requireContext(),
                config.getName() + (enabled ? " 已加入中转" : " 已退出中转"),
                Toast.LENGTH_SHORT).show();
    }

    // ========== RecyclerView Adapter ==========
    static class ApiListAdapter extends RecyclerView.Adapter<ApiListAdapter.VH> {

        /**
         * One callback per row action; the fragment supplies each one as a method reference.
         */
        interface OnEdit { void onEdit(AIConfig config); }
        interface OnDelete { void onDelete(AIConfig config); }
        interface OnTest { void onTest(AIConfig config); }
        interface OnToggleRelay { void onToggle(AIConfig config, boolean enabled); }

        /**
         * Held by reference, not copied, so the owner must call a notify method after changing it.
         */
        private final List<AIConfig> configs;
        private final OnEdit editListener;
        private final OnDelete deleteListener;
        private final OnTest testListener;
        private final OnToggleRelay relayListener;

        ApiListAdapter(List<AIConfig> configs, OnEdit edit, OnDelete delete, OnTest test, OnToggleRelay relay) {
            this.configs = configs;
            this.editListener = edit;
            this.deleteListener = delete;
            this.testListener = test;
            this.relayListener = relay;
        }

        @NonNull
        @Override
        public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_relay_api, parent, false);
            return new VH(view);
        }

        @Override
        public void onBindViewHolder(@NonNull VH holder, int position) {
            // Every listener below captures this row's config object, so a handler acts on the
            // config that was shown, not on a position that may have shifted.
            AIConfig config = configs.get(position);
            holder.name.setText(config.getName());
            holder.model.setText(config.getModelId());
            holder.url.setText(config.getBaseUrl());

            // 中转徽章
            if (config.isRelayEnabled() && config.isEnabled()) {
                // The badge needs both flags, so a disabled config keeps its relay flag but loses
                // the badge.
                holder.relayBadge.setVisibility(View.VISIBLE);
            } else {
                holder.relayBadge.setVisibility(View.GONE);
            }

            // 描述
            String desc = config.getDescription();
            // Null and empty descriptions both hide the field, so no blank line is left.
            if (desc != null && !desc.isEmpty()) {
                holder.desc.setVisibility(View.VISIBLE);
                holder.desc.setText(desc);
            } else {
                holder.desc.setVisibility(View.GONE);
            }

            // 中转开关
            holder.relaySwitch.setOnCheckedChangeListener(null);
            // The old listener was cleared just above, so setChecked on a recycled row cannot fire
            // a toggle for the config that row showed before.
            holder.relaySwitch.setChecked(config.isRelayEnabled());
            // A disabled config still shows its relay state, but the switch cannot be toggled.
            holder.relaySwitch.setEnabled(config.isEnabled());
            holder.relaySwitch.setOnCheckedChangeListener((btn, checked) -> {
                relayListener.onToggle(config, checked);
            });

            // 按钮
            holder.editBtn.setOnClickListener(v -> editListener.onEdit(config));
            holder.deleteBtn.setOnClickListener(v -> deleteListener.onDelete(config));
            holder.testBtn.setOnClickListener(v -> testListener.onTest(config));
        }

        @Override
        public int getItemCount() {
            return configs.size();
        }

        /**
         * Finds every row view once at creation, so binding only sets values.
         */
        static class VH extends RecyclerView.ViewHolder {
            TextView name, model, url, desc, relayBadge;
            Switch relaySwitch;
            ImageButton editBtn, deleteBtn, testBtn;

            VH(@NonNull View v) {
                super(v);
                name = v.findViewById(R.id.api_name);
                model = v.findViewById(R.id.api_model);
                url = v.findViewById(R.id.api_url);
                desc = v.findViewById(R.id.api_desc);
                relayBadge = v.findViewById(R.id.api_relay_badge);
                relaySwitch = v.findViewById(R.id.api_relay_switch);
                editBtn = v.findViewById(R.id.api_edit_btn);
                deleteBtn = v.findViewById(R.id.api_delete_btn);
                testBtn = v.findViewById(R.id.api_test_btn);
            }
        }
    }
}
