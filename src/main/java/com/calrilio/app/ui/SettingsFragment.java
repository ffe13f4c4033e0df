/*
 * Builds the settings screen, which lists the AI provider configurations held by AIManager, lets
 * the user add, edit, delete and test them, and offers help, about and clear-all-conversations
 * actions. The fragment and its RecyclerView adapter share a single list object, which loadConfigs
 * refills from AIManager on view creation, on resume and after every save or delete. Adding goes
 * from a provider picker into the same editor dialog used for editing, and the editor writes back
 * through AIManager only when every field is filled.
 */
package com.calrilio.app.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calrilio.app.R;
import com.calrilio.app.ai.AIConfig;
import com.calrilio.app.ai.AIManager;
import com.calrilio.app.ai.DefaultProviders;
import com.calrilio.app.chat.Conversation;
import com.calrilio.app.chat.ConversationManager;
import com.calrilio.app.config.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class SettingsFragment extends Fragment {
    private AIManager aiManager;
    private RecyclerView aiConfigRecycler;
    private AIConfigListAdapter adapter;
    /**
     * The adapter keeps this same list instance, so it must only be cleared and refilled, never
     * reassigned, or the adapter would keep showing the old entries.
     */
    private List<AIConfig> configs = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_settings, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Config.enforceCreditAtRuntime();

        aiConfigRecycler = view.findViewById(R.id.ai_config_recycler);
        Button addAiBtn = view.findViewById(R.id.add_ai_btn);
        Button aboutBtn = view.findViewById(R.id.about_btn);
        Button checkUpdateBtn = view.findViewById(R.id.check_update_btn);
        Button clearChatBtn = view.findViewById(R.id.clear_chat_btn);
        TextView versionText = view.findViewById(R.id.version_text);

        aiManager = AIManager.getInstance(requireContext());

        // The three method references are the per-row callbacks the adapter attaches to each row's
        // edit, delete and test buttons.
        adapter = new AIConfigListAdapter(configs, this::onEditConfig, this::onDeleteConfig, this::onTestConfig);
        aiConfigRecycler.setLayoutManager(new LinearLayoutManager(requireContext()));
        aiConfigRecycler.setAdapter(adapter);

        addAiBtn.setOnClickListener(v -> showAddProviderDialog());
        aboutBtn.setOnClickListener(v -> showAboutDialog());

        // The update button is reused as a help button
        if (checkUpdateBtn != null) {
            checkUpdateBtn.setText("使用帮助");
        }
        if (checkUpdateBtn != null) checkUpdateBtn.setOnClickListener(v -> showHelpDialog());

        // Confirming removes every conversation one id at a time through ConversationManager, then
        // shows a toast.
        if (clearChatBtn != null) clearChatBtn.setOnClickListener(v -> {
            new AlertDialog.Builder(requireContext())
                    .setTitle("清空对话").setMessage("删除所有对话？")
                    .setPositiveButton("删除", (d, w) -> {
                        ConversationManager cm = ConversationManager.getInstance(requireContext());
                        for (Conversation c : cm.getAll()) cm.delete(c.getId());
                        Toast.makeText(requireContext(), "已清空", Toast.LENGTH_SHORT).show();
                    })
                    .setNegativeButton("取消", null)
                    .show();
        });

        // The version name comes from the package manager; any failure falls back to a fixed label
        // instead of leaving the text empty.
        try {
            String ver = requireContext().getPackageManager().getPackageInfo(requireContext().getPackageName(), 0).versionName;
            versionText.setText("鸣谢作者：Demo\nCALRILIO v" + ver + " (最终版)");
        } catch (Exception e) {
            versionText.setText("鸣谢作者：Demo\nCALRILIO vA14 (最终版)");
        }

        loadConfigs();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading here picks up configs changed while the fragment was off screen; on first
        // display this repeats the load done in onViewCreated, which is harmless because the list
        // is cleared first.
        loadConfigs();
    }

    /**
     * Copies every config from AIManager into the shared list and redraws the whole list.
     */
    private void loadConfigs() {
        configs.clear();
        configs.addAll(aiManager.getAllConfigs());
        adapter.notifyDataSetChanged();
    }

    private void showAddProviderDialog() {
        // The names list is built in the same order as ids, so a tapped index below ids.size()
        // maps straight to a provider id; a provider with no info shows its raw id.
        List<String> ids = DefaultProviders.getProviderIds();
        List<String> names = new ArrayList<>();
        for (String id : ids) { DefaultProviders.ProviderInfo info = DefaultProviders.get(id); names.add(info != null ? info.name : id); }
        names.add("自定义");

        new AlertDialog.Builder(requireContext())
                .setTitle("添加AI")
                .setItems(names.toArray(new String[0]), (dialog, which) -> {
                    AIConfig config;
                    // With three provider ids the menu has four entries, and tapping index 3
                    // (equal to ids.size()) takes the else branch and builds an enabled custom
                    // config.
                    if (which < ids.size()) config = DefaultProviders.createDefaultConfig(ids.get(which));
                    else { config = new AIConfig(); config.setProvider("custom"); config.setName("自定义"); config.setEnabled(true); }
                    showConfigEditor(config);
                })
                .show();
    }

    private void showConfigEditor(AIConfig config) {
        // A config counts as new while it has no id; the id is only assigned on a successful save,
        // so cancelling a new config leaves nothing stored.
        boolean isNew = config.getId() == null;
        View view = LayoutInflater.from(requireContext()).inflate(R.layout.dialog_ai_config, null);
        EditText nameEdit = view.findViewById(R.id.config_name_edit);
        EditText baseUrlEdit = view.findViewById(R.id.config_baseurl_edit);
        EditText apiKeyEdit = view.findViewById(R.id.config_apikey_edit);
        EditText modelEdit = view.findViewById(R.id.config_model_edit);
        Button scanBtn = view.findViewById(R.id.scan_models_btn);

        // A provider's new config brings its default name, address and model; null shows empty.
        nameEdit.setText(config.getName()); baseUrlEdit.setText(config.getBaseUrl());
        apiKeyEdit.setText(config.getApiKey()); modelEdit.setText(config.getModelId());

        // Scanning uses a throwaway config holding only the typed URL, key and provider, so the
        // edited config stays unchanged until Save.
        if (scanBtn != null) scanBtn.setOnClickListener(v -> {
            String url = baseUrlEdit.getText().toString().trim();
            String key = apiKeyEdit.getText().toString().trim();
            if (url.isEmpty()) { Toast.makeText(requireContext(), "请填写URL", Toast.LENGTH_SHORT).show(); return; }
            AIConfig tmp = new AIConfig(); tmp.setBaseUrl(url); tmp.setApiKey(key); tmp.setProvider(config.getProvider());
            // The button is disabled during the request to block repeat scans; both callbacks
            // re-enable it.
            scanBtn.setText("扫描中..."); scanBtn.setEnabled(false);
            aiManager.fetchModels(tmp, new AIManager.ModelsCallback() {
                @Override
                public void onSuccess(List<String> models) {
                    // The callbacks may run after the fragment has left its activity, so a null
                    // activity ends them; UI work is then posted to the main thread.
                    if (getActivity() == null) return;
                    getActivity().runOnUiThread(() -> {
                        scanBtn.setText("完成"); scanBtn.setEnabled(true);
                        new AlertDialog.Builder(requireContext())
                                .setTitle("模型 (" + models.size() + ")")
                                .setItems(models.toArray(new String[0]), (d, w) -> modelEdit.setText(models.get(w)))
                                .show();
                    });
                }
                @Override
                public void onError(String error) {
                    if (getActivity() == null) return;
                    getActivity().runOnUiThread(() -> {
                        scanBtn.setText("扫描"); scanBtn.setEnabled(true);
                        Toast.makeText(requireContext(), error, Toast.LENGTH_LONG).show();
                    });
                }
            });
        });

        // The positive button is given a null listener here and replaced once the dialog is shown,
        // so a failed validation can return without closing the dialog.
        AlertDialog dialog = new AlertDialog.Builder(requireContext())
                .setTitle(isNew ? "添加AI" : "编辑")
                .setView(view)
                .setPositiveButton(R.string.save, null)
                .setNegativeButton(R.string.cancel, null)
                .create();

        dialog.setOnShowListener(d -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            String name = nameEdit.getText().toString().trim();
            String url = baseUrlEdit.getText().toString().trim();
            String key = apiKeyEdit.getText().toString().trim();
            String model = modelEdit.getText().toString().trim();
            // All four fields are required after trimming; a whitespace-only value counts as
            // empty.
            if (name.isEmpty() || url.isEmpty() || key.isEmpty() || model.isEmpty()) {
                Toast.makeText(requireContext(), "请填写所有字段", Toast.LENGTH_SHORT).show(); return;
            }
            // The passed config object is changed in place and always re-enabled on save, whether
            // it is new or being edited.
            config.setName(name); config.setBaseUrl(url); config.setApiKey(key); config.setModelId(model); config.setEnabled(true);
            // New configs get a random UUID and are added; existing ones keep their id and are
            // updated.
            if (isNew) { config.setId(UUID.randomUUID().toString()); aiManager.addConfig(config); }
            else { aiManager.updateConfig(config); }
            loadConfigs(); dialog.dismiss();
        }));
        dialog.show();
    }

    private void onEditConfig(AIConfig config) { showConfigEditor(config); }
    /**
     * Deletion goes through a confirmation dialog and removes the config by id before refreshing
     * the list.
     */
    private void onDeleteConfig(AIConfig config) {
        new AlertDialog.Builder(requireContext()).setTitle(R.string.delete)
                .setPositiveButton(R.string.confirm, (d, w) -> { aiManager.deleteConfig(config.getId()); loadConfigs(); })
                .setNegativeButton(R.string.cancel, null).show();
    }
    private void onTestConfig(AIConfig config) {
        // The connection test runs on a new background thread; a null error string from AIManager
        // means success, and any other value is shown after a failure prefix.
        new Thread(() -> {
            String error = aiManager.testConnectionWithError(config);
            // The toast is posted only if the fragment is still attached to an activity.
            if (getActivity() != null) getActivity().runOnUiThread(() ->
                    Toast.makeText(requireContext(), error == null ? "连接成功!" : "失败: " + error, Toast.LENGTH_LONG).show());
        }).start();
    }

    private void showAboutDialog() {
        // The fixed label is the fallback when the package version cannot be read.
        String ver = "A14";
        try { ver = requireContext().getPackageManager().getPackageInfo(requireContext().getPackageName(), 0).versionName; } catch (Exception ignored) {}
        new AlertDialog.Builder(requireContext()).setTitle("关于 CALRILIO")
                .setMessage("CALRILIO v" + ver + " (最终版)\n\nAI手机操控工具\n\n鸣谢作者：Demo\n\n本版本为最终发布版本\n无登录 · 无积分 · 无付费模型\n仅支持自定义API\n\n感谢所有用户的支持\n\n官网: app.example")
                .setPositiveButton(R.string.confirm, null).show();
    }

    /**
     * Shows static usage help for adding custom APIs and for the relay mode; it is opened from the
     * reused update button.
     */
    private void showHelpDialog() {
        new AlertDialog.Builder(requireContext())
                .setTitle("使用帮助")
                .setMessage("📖 CALRILIO A14 使用帮助（最终版）\n\n━━━ 添加自定义API ━━━\n" +
                        "1. 设置 → 添加AI配置\n" +
                        "2. 选择提供商或「自定义」\n" +
                        "3. 填写API地址(到/v1)、密钥、模型ID\n" +
                        "4. 点击「扫描」可获取模型列表\n" +
                        "5. 保存后在对话页下拉菜单选择\n\n" +
                        "━━━ 中转API（手机变服务器）━━━\n" +
                        "1. 底部「API」→ 添加API\n" +
                        "2. 打开「中转」开关\n" +
                        "3. 点击「启动」\n" +
                        "4. 其他设备通过 http://手机IP:端口/v1/chat/completions 调用\n\n" +
                        "━━━ 支持的API ━━━\n" +
                        "OpenAI / DeepSeek / 通义千问 / 智谱\n" +
                        "Moonshot / Claude / Ollama / 任何兼容API\n\n" +
                        "⚠️ 本版本为最终版，不再更新")
                .setNegativeButton(R.string.confirm, null)
                .show();
    }

    /**
     * Renders each config as a row and forwards button taps to the callbacks given by the
     * fragment; it reads the caller's list directly, so changes appear after a notify call.
     */
    static class AIConfigListAdapter extends RecyclerView.Adapter<AIConfigListAdapter.VH> {
        interface OnEdit { void onEdit(AIConfig c); }
        interface OnDelete { void onDelete(AIConfig c); }
        interface OnTest { void onTest(AIConfig c); }
        private final List<AIConfig> configs; private final OnEdit editL; private final OnDelete delL; private final OnTest testL;
        AIConfigListAdapter(List<AIConfig> c, OnEdit e, OnDelete d, OnTest t) { configs = c; editL = e; delL = d; testL = t; }
        @NonNull @Override public VH onCreateViewHolder(@NonNull ViewGroup p, int t) { return new VH(LayoutInflater.from(p.getContext()).inflate(R.layout.item_ai_config, p, false)); }
        /**
         * Each bind sets new listeners that capture the config at this position, so a recycled row
         * never acts on the config it showed before; the provider text view shows the model id.
         */
        @Override public void onBindViewHolder(@NonNull VH h, int p) { AIConfig c = configs.get(p); h.nameText.setText(c.getName()); h.providerText.setText(c.getModelId()); h.urlText.setText(c.getBaseUrl()); h.editBtn.setOnClickListener(v -> editL.onEdit(c)); h.deleteBtn.setOnClickListener(v -> delL.onDelete(c)); h.testBtn.setOnClickListener(v -> testL.onTest(c)); }
        @Override public int getItemCount() { return configs.size(); }
        /**
         * Caches a row's child views once, so binding does not repeat the findViewById lookups.
         */
        static class VH extends RecyclerView.ViewHolder { TextView nameText, providerText, urlText; ImageButton editBtn, deleteBtn, testBtn; VH(View v) { super(v); nameText = v.findViewById(R.id.config_name); providerText = v.findViewById(R.id.config_provider); urlText = v.findViewById(R.id.config_url); editBtn = v.findViewById(R.id.config_edit_btn); deleteBtn = v.findViewById(R.id.config_delete_btn); testBtn = v.findViewById(R.id.config_test_btn); } }
    }
}
