/*
 * Runs a chat screen where the user picks an AI config and an optional agent, types text or
 * attaches an image or fetched web-page text, and streams replies through `hyAiService` into a
 * `RecyclerView`. The `messages` list backs the adapter. `loadCurrentConversation` rebuilds it
 * from `convManager`'s current conversation on view creation, on resume, on switching
 * conversations, and after each completed stream. `isStreaming` allows one send at a time,
 * `pendingImageBase64` carries a picked image to the next send, and `spinnerInitialized` keeps
 * programmatic spinner selections from being treated as user choices. Work done off the main
 * thread posts back through `runOnUiThread` and is dropped once the fragment has no activity.
 */
package com.calrilio.app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.calrilio.app.R;
import com.calrilio.app.agent.AgentConfig;
import com.calrilio.app.agent.AgentManager;
import com.calrilio.app.ai.AIConfig;
import com.calrilio.app.ai.AIManager;
import com.calrilio.app.ai.ChatMessage;
import com.calrilio.app.chat.Conversation;
import com.calrilio.app.chat.ConversationManager;
import com.calrilio.app.config.Config;
import com.calrilio.app.service.HYAiService;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class AIChatFragment extends Fragment {

    private RecyclerView recyclerView;
    private EditText inputEdit;
    private ImageButton sendBtn;
    private ImageButton attachBtn;
    private ImageButton convBtn;
    private Spinner aiSelector;
    private FloatingActionButton scrollDownBtn;
    private TextView statusText;
    private TextView emptyHint;
    private ChatAdapter adapter;
    private AIManager aiManager;
    private ConversationManager convManager;
    private HYAiService hyAiService;
    private LinearLayoutManager layoutManager;
    /**
     * Enabled configs in spinner order, so a spinner position indexes straight into this list
     * whenever it is non-empty; `loadAIConfigs` replaces the whole list.
     */
    private List<AIConfig> aiConfigs = new ArrayList<>();
    /**
     * Mutated in place by clear and add, with every change followed by an adapter notify call, so
     * the adapter and this list stay in step.
     */
    private List<ChatMessage> messages = new ArrayList<>();
    /**
     * Set when a send starts and cleared only in `onComplete` or `onError`; while true,
     * `sendMessage` returns at once.
     */
    private boolean isStreaming = false;
    /**
     * False while `loadAIConfigs` applies its own selection, so the item-selected listener ignores
     * that programmatic change.
     */
    private boolean spinnerInitialized = false;

    private ImageButton agentBtn;
    private TextView agentBadge;
    /**
     * A JPEG data URI set by `onActivityResult` and consumed and cleared by the next
     * `sendMessage`, so each picked image is sent once.
     */
    private String pendingImageBase64 = null;
    /**
     * Matched in `onActivityResult` to tell the image-picker result apart from other results.
     */
    private static final int REQUEST_IMAGE = 2001;
    private AgentManager agentManager;
    /**
     * A null value means plain chat mode with no agent.
     */
    private AgentConfig activeAgent = null;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_ai_chat, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Config.enforceCreditAtRuntime();

        recyclerView = view.findViewById(R.id.chat_recycler);
        inputEdit = view.findViewById(R.id.input_edit);
        sendBtn = view.findViewById(R.id.send_btn);
        attachBtn = view.findViewById(R.id.attach_btn);
        aiSelector = view.findViewById(R.id.ai_selector);
        scrollDownBtn = view.findViewById(R.id.scroll_down_btn);
        statusText = view.findViewById(R.id.status_text);
        emptyHint = view.findViewById(R.id.empty_hint);
        convBtn = view.findViewById(R.id.conv_btn);

        agentBtn = view.findViewById(R.id.agent_btn);
        agentBadge = view.findViewById(R.id.agent_badge);

        // The three managers come from `getInstance`, while a new `HYAiService` is built for every
        // created view and wired with callbacks below.
        aiManager = AIManager.getInstance(requireContext());
        convManager = ConversationManager.getInstance(requireContext());
        agentManager = AgentManager.getInstance(requireContext());
        hyAiService = new HYAiService(requireContext());
        // The callback may arrive off the main thread, so it posts to the UI thread and then
        // records the new agent both here and in the service before showing the badge.
        hyAiService.setAgentCallback(config -> {
            if (getActivity() != null) getActivity().runOnUiThread(() -> {
                activeAgent = config;
                hyAiService.setActiveAgent(config);
                agentBadge.setText("Agent: " + config.getName());
                agentBadge.setVisibility(View.VISIBLE);
                Toast.makeText(requireContext(), "Agent已创建: " + config.getName(),
                    Toast.LENGTH_SHORT).show();
            });
        });

        // Shows a modal dialog for each confirmation request, so exactly one of `onYes` or `onNo`
        // runs once the user chooses. Non-cancelable means back or an outside tap cannot dismiss
        // it without an answer, and a dialog that fails to build counts as a refusal.
        hyAiService.setConfirmHandler((title, message, onYes, onNo) -> {
            if (getActivity() != null) getActivity().runOnUiThread(() -> {
                try {
                    new AlertDialog.Builder(requireContext())
                        .setTitle(title)
                        .setMessage(message + "\n\n允许？")
                        .setPositiveButton("确定", (d, i) -> onYes.run())
                        .setNegativeButton("取消", (d, i) -> onNo.run())
                        .setCancelable(false)
                        .show();
                } catch (Exception e) {
                    // Dialog creation failed - treat as declined
                    onNo.run();
                }
            });
        });

        layoutManager = new LinearLayoutManager(requireContext());
        // Stacking from the end keeps a short conversation pinned to the bottom, next to the
        // input.
        layoutManager.setStackFromEnd(true);
        recyclerView.setLayoutManager(layoutManager);

        adapter = new ChatAdapter(messages);
        recyclerView.setAdapter(adapter);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView rv, int dx, int dy) {
                // The button shows when the user is more than three items from the end. With 20
                // items, last visible 16 gives 16 < 17 and shows it, while 17 hides it.
                int lastVisible = layoutManager.findLastVisibleItemPosition();
                int total = layoutManager.getItemCount();
                scrollDownBtn.setVisibility(lastVisible < total - 3 ? View.VISIBLE : View.GONE);
            }
        });
        scrollDownBtn.setOnClickListener(v -> scrollToBottom(true));
        convBtn.setOnClickListener(v -> showConversationList());

        agentBtn.setOnClickListener(v -> showAgentList());

        sendBtn.setOnClickListener(v -> sendMessage());
        attachBtn.setOnClickListener(v -> showAttachMenu());

        inputEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Tints the send button one colour when the input has text and another when it is
                // empty.
                sendBtn.setColorFilter(s.length() > 0 ? 0xFF3498DB : 0xFFBBBBBB);
            }
            @Override
            public void afterTextChanged(Editable s) {}
        });

        // Configs load first so that `aiConfigs` is filled when `loadCurrentConversation` has to
        // create a conversation with a default config id.
        loadAIConfigs();
        loadCurrentConversation();
    }

    private void showAttachMenu() {
        String[] options = {"上传图片", "解析网页"};
        new AlertDialog.Builder(requireContext())
            .setTitle("附加")
            .setItems(options, (dialog, which) -> {
                // Index 0 opens the image picker, and any other index asks for a URL to fetch.
                if (which == 0) {
                    pickImage();
                } else {
                    // URL input dialog
                    EditText urlInput = new EditText(requireContext());
                    urlInput.setHint("https://...");
                    new AlertDialog.Builder(requireContext())
                        .setTitle("输入网址")
                        .setView(urlInput)
                        .setPositiveButton("解析", (d, w) -> {
                            String url = urlInput.getText().toString().trim();
                            // A blank or whitespace-only URL is ignored without feedback.
                            if (!url.isEmpty()) fetchAndInsertUrl(url);
                        })
                        .setNegativeButton("取消", null)
                        .show();
                }
            })
            .show();
    }

    /**
     * Opens the system picker for external images inside a chooser, and the result returns to
     * `onActivityResult` under `REQUEST_IMAGE`.
     */
    private void pickImage() {
        Intent intent = new Intent(Intent.ACTION_PICK,
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/*");
        startActivityForResult(Intent.createChooser(intent, "选择图片"), REQUEST_IMAGE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled picks, other request codes and a missing intent fall through with nothing
        // changed.
        if (requestCode == REQUEST_IMAGE && resultCode == Activity.RESULT_OK && data != null) {
            try {
                Uri uri = data.getData();
                InputStream is = requireContext().getContentResolver().openInputStream(uri);
                BitmapFactory.Options opts = new BitmapFactory.Options();
                // The first pass reads only width and height, without allocating pixels, to choose
                // a sample size.
                opts.inJustDecodeBounds = true;
                BitmapFactory.decodeStream(is, null, opts);
                is.close();

                // Calculate sample size
                int sampleSize = 1;
                // Integer division picks the factor. 3000x2000 gives 3000/1024 = 2, and 1500x800
                // gives 1, so that image is decoded at full size.
                if (opts.outWidth > 1024 || opts.outHeight > 1024) {
                    sampleSize = Math.max(opts.outWidth, opts.outHeight) / 1024;
                }
                // Fresh options clear `inJustDecodeBounds`, and the stream is reopened because the
                // first decode consumed it.
                opts = new BitmapFactory.Options();
                opts.inSampleSize = sampleSize;
                is = requireContext().getContentResolver().openInputStream(uri);
                Bitmap bitmap = BitmapFactory.decodeStream(is, null, opts);
                is.close();

                ByteArrayOutputStream out = new ByteArrayOutputStream();
                // Re-encoded as JPEG at quality 80, then Base64 with `NO_WRAP` so the data URI is
                // one unbroken line.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
                pendingImageBase64 = "data:image/jpeg;base64," + Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
                // The bitmap is recycled once its bytes are in `out`, freeing the decoded pixels
                // straight away.
                bitmap.recycle();

                Toast.makeText(requireContext(), "图片已附加", Toast.LENGTH_SHORT).show();
                // Show image indicator
                inputEdit.setHint("[已附加图片]");
            } catch (Exception e) {
                // Any failure, including an undecodable image that leaves `bitmap` null, only
                // shows a toast, and `pendingImageBase64` keeps its earlier value.
                Toast.makeText(requireContext(), "失败", Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void fetchAndInsertUrl(String url) {
        Toast.makeText(requireContext(), "解析中...", Toast.LENGTH_SHORT).show();
        // The fetch runs on a plain new thread. The result is appended to whatever the user has
        // typed rather than sent, so they can edit it first.
        new Thread(() -> {
            String content = aiManager.fetchUrlContent(url);
            if (getActivity() != null) getActivity().runOnUiThread(() -> {
                String current = inputEdit.getText().toString();
                inputEdit.setText(current + "\n\n[网页: " + url + "]\n" + content);
            });
        }).start();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading the spinner on resume picks up configs added or disabled elsewhere while this
        // screen was hidden.
        if (aiManager != null) refreshAIList();
        loadCurrentConversation();
    }

    /**
     * Shows the current conversation, creating one titled "新建对话" if none exists, with the first
     * enabled config's id or null when there are none.
     */
    private void loadCurrentConversation() {
        Conversation current = convManager.getCurrent();
        if (current == null) {
            current = convManager.createNew("新建对话",
                aiConfigs.isEmpty() ? null : aiConfigs.get(0).getId());
        }
        hyAiService.setCurrentConversation(current);
        // Clearing and refilling, then calling `notifyDataSetChanged`, fully replaces whatever was
        // shown, including any streamed partial messages.
        messages.clear();
        if (current.getMessages() != null) {
            messages.addAll(current.getMessages());
        }
        adapter.notifyDataSetChanged();
        emptyHint.setVisibility(messages.isEmpty() ? View.VISIBLE : View.GONE);
        // A non-animated jump, since the whole list was just rebound.
        scrollToBottom(false);
    }

    private void showConversationList() {
        List<Conversation> all = convManager.getAll();
        String[] names = new String[all.size()];
        for (int i = 0; i < all.size(); i++) {
            // Each entry shows the title with its message count in parentheses.
            names[i] = all.get(i).getTitle() + " (" + all.get(i).getMessages().size() + ")";
        }
        new AlertDialog.Builder(requireContext())
            .setTitle("对话列表")
            .setItems(names, (dialog, which) -> {
                // `which` indexes the same `all` list captured when the dialog was built.
                convManager.setCurrent(all.get(which).getId());
                loadCurrentConversation();
            })
            .setPositiveButton("+ 新建", (dialog, which) -> {
                // A new conversation is started through the service, then the view reloads
                // whatever `convManager` now reports as current.
                hyAiService.newConversation("");
                loadCurrentConversation();
            })
            .setNegativeButton("取消", null)
            .show();
    }

    private void showAgentList() {
        List<AgentConfig> agents = agentManager.getAll();
        // Two fixed entries come first, so agent `i` sits at position `i + 2`.
        String[] options = new String[agents.size() + 2];
        options[0] = "对话模式（默认）";
        options[1] = "+ 创建新Agent";
        for (int i = 0; i < agents.size(); i++) {
            options[i + 2] = agents.get(i).getName();
        }

        new AlertDialog.Builder(requireContext())
            .setTitle("选择模式")
            .setItems(options, (d, which) -> {
                // Index 0 clears the agent everywhere and hides the badge.
                if (which == 0) {
                    activeAgent = null;
                    hyAiService.setActiveAgent(null);
                    agentBadge.setVisibility(View.GONE);
                } else if (which == 1) {
                    showCreateAgentDialog();
                } else {
                    // Position 3, for example, maps to `agents.get(1)`.
                    activeAgent = agents.get(which - 2);
                    hyAiService.setActiveAgent(activeAgent);
                    agentBadge.setText("Agent: " + activeAgent.getName());
                    agentBadge.setVisibility(View.VISIBLE);
                }
            })
            .setNegativeButton("取消", null)
            .show();
    }

    private void showCreateAgentDialog() {
        EditText input = new EditText(requireContext());
        input.setHint("描述你想要的Agent");
        new AlertDialog.Builder(requireContext())
            .setTitle("创建Agent")
            .setMessage("告诉AI你想要什么Agent")
            .setView(input)
            .setPositiveButton("创建", (d, w) -> {
                String desc = input.getText().toString().trim();
                if (!desc.isEmpty()) {
                    // Agent creation reuses the normal send path by placing the request in the
                    // input field, so `sendMessage` guards such as the streaming check still
                    // apply.
                    inputEdit.setText("请帮我创建一个Agent：" + desc);
                    sendMessage();
                }
            })
            .setNegativeButton("取消", null)
            .show();
    }

    private void loadAIConfigs() {
        aiConfigs = aiManager.getEnabledConfigs();
        List<String> names = new ArrayList<>();
        if (aiConfigs.isEmpty()) {
            // With no configs, a single placeholder entry is shown. Its position maps to no
            // config, and the size checks below skip it.
            names.add("（请在设置中添加AI配置）");
        } else {
            for (AIConfig config : aiConfigs) {
                names.add(config.getName() + " - " + config.getModelId());
            }
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(requireContext(),
            android.R.layout.simple_spinner_item, names);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        aiSelector.setAdapter(adapter);

        // Reset flag, then select the config the service uses (the first one if it is gone)
        spinnerInitialized = false;
        // Posting defers the selection until the spinner has been laid out. The loop keeps the
        // index whose id matches the service's active config and falls back to 0 when none
        // matches, and the flag is raised only after that selection.
        aiSelector.post(() -> {
            int sel = 0;
            AIConfig active = hyAiService.getActiveConfig();
            for (int i = 0; i < aiConfigs.size(); i++) {
                if (active != null && aiConfigs.get(i).getId().equals(active.getId())) sel = i;
            }
            aiSelector.setSelection(sel, false);
            // The service is set to the entry actually shown, so a vanished active config is
            // replaced by the first one.
            if (!aiConfigs.isEmpty()) hyAiService.setActiveConfig(aiConfigs.get(sel));
            spinnerInitialized = true;
        });

        aiSelector.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (!spinnerInitialized) return; // Ignore user selections until after initial setup
                // The bounds check also covers the placeholder entry shown when no configs exist.
                if (!aiConfigs.isEmpty() && position < aiConfigs.size()) {
                    hyAiService.setActiveConfig(aiConfigs.get(position));
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });
    }

    private void refreshAIList() {
        loadAIConfigs();
    }

    private void sendMessage() {
        // One stream at a time; + 创建新Agent also sends through here, not only the send button.
        if (isStreaming) return;
        String text = inputEdit.getText().toString().trim();
        // A send needs either non-blank text or a pending image.
        if (text.isEmpty() && pendingImageBase64 == null) return;
        if (aiConfigs.isEmpty()) {
            Toast.makeText(requireContext(), "请先在设置中添加AI配置", Toast.LENGTH_LONG).show();
            return;
        }

        inputEdit.setText("");
        inputEdit.setHint("输入消息...");
        emptyHint.setVisibility(View.GONE);

        ChatMessage userMsg;
        if (pendingImageBase64 != null) {
            // An image sent with no text gets a default question as its content.
            userMsg = new ChatMessage("user", text.isEmpty() ? "图片内容是什么？" : text, pendingImageBase64);
            pendingImageBase64 = null;
        } else {
            userMsg = new ChatMessage("user", text);
        }
        // The user's message appears at once, before any reply arrives.
        messages.add(userMsg);
        adapter.notifyItemInserted(messages.size() - 1);

        isStreaming = true;
        sendBtn.setEnabled(false);
        statusText.setVisibility(View.VISIBLE);

        // The service receives the content and the optional image data URI and reports back
        // through the three callbacks.
        hyAiService.sendMessageStream(userMsg.getContent(), userMsg.getImageBase64(),
            new AIManager.StreamCallback() {
                @Override
                public void onStream(String partialText) {
                    if (getActivity() == null) return;
                    getActivity().runOnUiThread(() -> {
                        // Each partial text becomes its own assistant row. `onComplete` reloads
                        // the saved conversation, which replaces these rows.
                        messages.add(new ChatMessage("assistant", partialText));
                        adapter.notifyItemInserted(messages.size() - 1);
                        // Follows the stream only if the user is already within three items of the
                        // end, so reading older messages is not interrupted.
                        if (isUserAtBottom()) scrollToBottom(false);
                    });
                }

                @Override
                public void onComplete(String fullText) {
                    if (getActivity() == null) return;
                    getActivity().runOnUiThread(() -> {
                        // Flags and controls are reset on the UI thread before reloading, so the
                        // send button is usable again.
                        isStreaming = false;
                        sendBtn.setEnabled(true);
                        statusText.setVisibility(View.GONE);
                        // Reload to sync with saved conversation
                        loadCurrentConversation();
                        scrollToBottom(true);
                    });
                }

                @Override
                public void onError(String error) {
                    if (getActivity() == null) return;
                    getActivity().runOnUiThread(() -> {
                        isStreaming = false;
                        sendBtn.setEnabled(true);
                        statusText.setVisibility(View.GONE);
                        // The error appears as a local row with a warning prefix. There is no
                        // reload here, so the list is not resynced with the saved conversation.
                        messages.add(new ChatMessage("assistant", "⚠ " + error));
                        adapter.notifyItemInserted(messages.size() - 1);
                        scrollToBottom(true);
                    });
                }
            }
        );
    }

    private boolean isUserAtBottom() {
        int lastVisible = layoutManager.findLastVisibleItemPosition();
        // Uses the same three-item threshold as the scroll listener, so the scroll-down button is
        // hidden whenever auto-follow applies.
        return lastVisible >= layoutManager.getItemCount() - 3;
    }

    private void scrollToBottom(boolean smooth) {
        // The empty check avoids scrolling to position -1.
        if (messages.isEmpty()) return;
        if (smooth) {
            recyclerView.smoothScrollToPosition(messages.size() - 1);
        } else {
            recyclerView.scrollToPosition(messages.size() - 1);
        }
    }
}
