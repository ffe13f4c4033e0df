package com.calrilio.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calrilio.app.MainActivity;
import com.calrilio.app.R;
import com.calrilio.app.TestSupport;
import com.calrilio.app.agent.AgentManager;
import com.calrilio.app.ai.AIConfig;
import com.calrilio.app.ai.AIManager;
import com.calrilio.app.ai.ChatMessage;
import com.calrilio.app.chat.Conversation;
import com.calrilio.app.chat.ConversationManager;
import com.calrilio.app.ssh.SSHConfig;
import com.calrilio.app.ssh.SSHManager;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;

import stubs.LlmStub;

/**
 * The chat screen's conversation list, agent mode, image attachment, copy and scroll, and the
 * stores read back after a restart.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatScreenTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private LlmStub stub;
    private MainActivity activity;

    @Before
    public void setUp() {
        TestSupport.reset();
    }

    @After
    public void tearDown() {
        if (stub != null) stub.stop();
    }

    private void start(boolean withAi) {
        if (withAi) {
            stub = LlmStub.start(0, null, "m1");
            AIConfig c = new AIConfig();
            c.setName("stub");
            c.setBaseUrl("http://127.0.0.1:" + stub.getPort() + "/v1");
            c.setModelId("m1");
            c.setEnabled(true);
            AIManager.getInstance(app).addConfig(c);
        }
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
    }

    @SuppressWarnings("unchecked")
    private <T extends View> T v(int id) {
        return (T) activity.findViewById(id);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private static void click(int item) {
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        idle();
    }

    /** Sends the text, waits for the whole reply and gives the system prompt of the request. */
    private String send(String text) {
        int n = stub.getRequests().size();
        ((EditText) v(R.id.input_edit)).setText(text);
        v(R.id.send_btn).performClick();
        TestSupport.waitFor(() -> stub.getRequests().size() > n && v(R.id.send_btn).isEnabled(), 10000);
        return JsonParser.parseString(stub.getRequests().get(n)).getAsJsonObject().getAsJsonArray("messages")
            .get(0).getAsJsonObject().get("content").getAsString();
    }

    private Conversation seed(String title, int count) {
        ConversationManager cm = ConversationManager.getInstance(app);
        Conversation c = cm.createNew(title, null);
        for (int i = 0; i < count; i++) c.addMessage(new ChatMessage(i % 2 == 0 ? "user" : "assistant", "消息" + i));
        cm.updateConversation(c);
        return c;
    }

    private int shown() {
        return ((RecyclerView) v(R.id.chat_recycler)).getAdapter().getItemCount();
    }

    @Test
    public void conversationListCountsSwitchesAndCreates() {
        seed("旧对话", 3);
        start(false);
        assertEquals(3, shown());
        v(R.id.conv_btn).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(0, shown());

        v(R.id.conv_btn).performClick();
        CharSequence[] items = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems();
        assertEquals("新建对话 (0)", items[0].toString());
        assertEquals("旧对话 (3)", items[1].toString());
        click(1);
        assertEquals(3, shown());
        assertEquals("旧对话", ConversationManager.getInstance(app).getCurrent().getTitle());
    }

    @Test
    public void agentModeSendsAgentPromptAndStoresSurviveRestart() throws Exception {
        start(true);
        v(R.id.agent_btn).performClick();
        click(1);
        AlertDialog create = ShadowAlertDialog.getLatestAlertDialog();
        // The stand-in answers with the user's text, so its reply carries the CREATE_AGENT line.
        ((EditText) shadowOf(create).getView()).setText("诗人\n[CREATE_AGENT:诗人:你是诗人:写诗]");
        create.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TextView badge = v(R.id.agent_badge);
        TestSupport.waitFor(() -> badge.getVisibility() == View.VISIBLE && v(R.id.send_btn).isEnabled(), 10000);
        assertEquals("Agent: 诗人", badge.getText().toString());
        assertTrue(send("一").startsWith("你是诗人"));

        v(R.id.agent_btn).performClick();
        click(0);
        assertEquals(View.GONE, badge.getVisibility());
        assertTrue(send("二").startsWith("You are HYAi"));
        v(R.id.agent_btn).performClick();
        click(2);
        assertTrue(send("三").startsWith("你是诗人"));

        SSHManager.getInstance(app).add(new SSHConfig("srv", "127.0.0.1", 2222, "u", "p"));
        TestSupport.reset();
        assertEquals("stub", AIManager.getInstance(app).getAllConfigs().get(0).getName());
        assertEquals("你是诗人", AgentManager.getInstance(app).getAll().get(0).getSystemPrompt());
        List<ChatMessage> saved = ConversationManager.getInstance(app).getCurrent().getMessages();
        assertEquals(8, saved.size());
        assertEquals("三", saved.get(7).getContent());
        assertEquals(2222, SSHManager.getInstance(app).getAll().get(0).getPort());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void pickedImageGoesWithNextMessage() throws Exception {
        start(true);
        File png = new File(app.getCacheDir(), "p.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        v(R.id.attach_btn).performClick();
        click(0);
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).getNextStartedActivity().getAction());
        Fragment chat = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        chat.onActivityResult(2001, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));

        send("看图");
        assertTrue(stub.getRequests().get(0).contains("\"image_url\""));
        TestSupport.reset();
        List<ChatMessage> saved = ConversationManager.getInstance(app).getCurrent().getMessages();
        assertTrue(saved.get(0).getImageBase64().startsWith("data:image/jpeg;base64,"));
        assertTrue(saved.get(1).getContent(), saved.get(1).getContent().contains("[image: 40x30 jpeg]"));
    }

    @Test
    public void longPressCopiesAndDownButtonScrollsToEnd() {
        seed("长对话", 40);
        start(false);
        RecyclerView rv = v(R.id.chat_recycler);
        View row = rv.getChildAt(0);
        row.performLongClick();
        ClipboardManager cb = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("消息" + rv.getChildAdapterPosition(row), cb.getPrimaryClip().getItemAt(0).getText().toString());

        View down = v(R.id.scroll_down_btn);
        rv.scrollToPosition(0);
        idle();
        assertEquals(View.VISIBLE, down.getVisibility());
        down.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(39, ((LinearLayoutManager) rv.getLayoutManager()).findLastVisibleItemPosition());
        assertEquals(View.GONE, down.getVisibility());
    }
}
