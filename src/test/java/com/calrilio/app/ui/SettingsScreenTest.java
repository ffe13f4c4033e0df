package com.calrilio.app.ui;

import static com.calrilio.app.ui.ChatScreenTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.calrilio.app.MainActivity;
import com.calrilio.app.R;
import com.calrilio.app.TestSupport;
import com.calrilio.app.ai.AIConfig;
import com.calrilio.app.ai.AIManager;
import com.calrilio.app.chat.ConversationManager;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.LlmStub;

/** The 设置 tab. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest {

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

    private void openSettings() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((BottomNavigationView) activity.findViewById(R.id.bottom_nav)).setSelectedItemId(R.id.nav_settings);
        idle();
    }

    private static AlertDialog latest() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void pick(int item) {
        ListView list = latest().getListView();
        list.performItemClick(null, item < 0 ? list.getCount() + item : item, 0);
        idle();
    }

    private static void save(Dialog d) {
        ((AlertDialog) d).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static void type(Dialog d, int id, String text) {
        ((TextView) d.findViewById(id)).setText(text);
    }

    private static String message() {
        return ((TextView) latest().findViewById(android.R.id.message)).getText().toString();
    }

    private AIConfig only() {
        assertEquals(1, AIManager.getInstance(app).getAllConfigs().size());
        return AIManager.getInstance(app).getAllConfigs().get(0);
    }

    @Test
    public void addScanTestEditDeleteAiConfig() throws Exception {
        stub = LlmStub.start(0, "k", "m1", "m2");
        openSettings();
        activity.findViewById(R.id.add_ai_btn).performClick();
        pick(0); // OpenAI：默认地址和模型已填好
        assertEquals("https://api.openai.com/v1", ((TextView) latest().findViewById(R.id.config_baseurl_edit)).getText().toString());
        assertEquals("gpt-4o-mini", ((TextView) latest().findViewById(R.id.config_model_edit)).getText().toString());
        latest().dismiss();
        activity.findViewById(R.id.add_ai_btn).performClick();
        pick(-1); // 自定义
        Dialog editor = latest();
        save(editor);
        assertEquals("请填写所有字段", ShadowToast.getTextOfLatestToast());

        type(editor, R.id.config_baseurl_edit, "http://127.0.0.1:" + stub.getPort() + "/v1");
        type(editor, R.id.config_apikey_edit, "k");
        editor.findViewById(R.id.scan_models_btn).performClick();
        TestSupport.waitFor(() -> latest() != editor, 10000);
        assertEquals(2, latest().getListView().getCount());
        pick(1);
        type(editor, R.id.config_name_edit, "本地");
        save(editor);
        assertEquals("m2", only().getModelId());

        RecyclerView rv = activity.findViewById(R.id.ai_config_recycler);
        View row = rv.getChildAt(0);
        assertEquals("本地", ((TextView) row.findViewById(R.id.config_name)).getText().toString());
        row.findViewById(R.id.config_test_btn).performClick();
        TestSupport.waitFor(() -> "连接成功!".equals(ShadowToast.getTextOfLatestToast()), 10000);

        row.findViewById(R.id.config_edit_btn).performClick();
        idle();
        type(latest(), R.id.config_name_edit, "改名");
        save(latest());
        assertEquals("改名", only().getName());

        row = rv.getChildAt(0);
        row.findViewById(R.id.config_delete_btn).performClick();
        idle();
        save(latest());
        assertTrue(AIManager.getInstance(app).getAllConfigs().isEmpty());
        assertEquals(0, rv.getAdapter().getItemCount());
    }

    @Test
    public void aboutHelpClearAndVersion() throws Exception {
        ConversationManager cm = ConversationManager.getInstance(app);
        cm.createNew("一", null);
        cm.createNew("二", null);
        openSettings();
        String ver = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
        assertEquals("鸣谢作者：Demo\nCALRILIO v" + ver + " (最终版)",
            ((TextView) activity.findViewById(R.id.version_text)).getText().toString());

        activity.findViewById(R.id.about_btn).performClick();
        idle();
        assertTrue(message().contains("无登录 · 无积分 · 无付费模型"));
        TextView help = activity.findViewById(R.id.check_update_btn);
        assertEquals("使用帮助", help.getText().toString());
        help.performClick();
        idle();
        assertTrue(message().contains("Ollama"));

        activity.findViewById(R.id.clear_chat_btn).performClick();
        save(latest());
        assertTrue(cm.getAll().isEmpty());
        assertEquals("已清空", ShadowToast.getTextOfLatestToast());
    }
}
