/*
 * Opens MainActivity on the API tab, with LlmStub accepting key k1 and listing models m1 and m2.
 * One config goes through the whole tab: choosing the custom provider, the validation toast,
 * scanning models into the edit dialog, saving, testing, editing to a wrong key, testing again and
 * deleting. Dialogs are found through ShadowDialog's latest dialog, so each step has to open its
 * dialog before latest() is called.
 */
package com.calrilio.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.calrilio.app.MainActivity;
import com.calrilio.app.R;
import com.calrilio.app.TestSupport;
import com.calrilio.app.ai.AIConfig;
import com.calrilio.app.ai.AIManager;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

import stubs.LlmStub;

/** The API tab adds, scans, tests, edits and deletes AI configs. */
@RunWith(RobolectricTestRunner.class)
public class ApiManagerFragmentTest {

    private LlmStub stub;
    private Activity act;

    @Before
    public void setUp() {
        TestSupport.reset();
        stub = LlmStub.start(0, "k1", "m1", "m2");
        act = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((BottomNavigationView) act.findViewById(R.id.bottom_nav)).setSelectedItemId(R.id.nav_api);
        idle();
    }

    @After
    public void tearDown() {
        stub.stop();
    }

    @Test
    public void addScanTestEditDelete() {
        act.findViewById(R.id.add_relay_api_btn).performClick();
        AlertDialog picker = latest();
        // The custom provider is expected as the last item in the picker list.
        int custom = picker.getListView().getCount() - 1;
        assertEquals("自定义 OpenAI 兼容", picker.getListView().getItemAtPosition(custom));
        shadowOf(picker.getListView()).performItemClick(custom);
        idle();

        AlertDialog ed = latest();
        // Saving the empty form is refused with a toast, and the dialog stays usable for the
        // fields filled in next.
        ed.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("请填写名称、地址和模型ID", ShadowToast.getTextOfLatestToast());
        set(ed, R.id.config_name_edit, "本地");
        set(ed, R.id.config_baseurl_edit, "http://127.0.0.1:" + stub.getPort() + "/v1");
        set(ed, R.id.config_apikey_edit, "k1");
        ed.findViewById(R.id.scan_models_btn).performClick();
        // The scan runs in the background, so the test waits until a new dialog replaces ed as the
        // latest one.
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != ed, 5000);
        AlertDialog models = latest();
        // Item 1 of the scanned list is m2, which is copied into the model field.
        shadowOf(models.getListView()).performItemClick(1);
        assertEquals("m2", ((EditText) ed.findViewById(R.id.config_model_edit)).getText().toString());
        ed.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        List<AIConfig> all = AIManager.getInstance(act).getAllConfigs();
        assertEquals(1, all.size());
        assertEquals("本地", all.get(0).getName());
        assertEquals("m2", all.get(0).getModelId());

        row(R.id.api_test_btn).performClick();
        // The connection test finishes asynchronously, so the test waits for its toast.
        TestSupport.waitFor(() -> "连接成功!".equals(ShadowToast.getTextOfLatestToast()), 5000);

        // 编辑：改成错误的密钥后测试失败并给出原因
        row(R.id.api_edit_btn).performClick();
        idle();
        AlertDialog ed2 = latest();
        assertEquals("本地", ((EditText) ed2.findViewById(R.id.config_name_edit)).getText().toString());
        set(ed2, R.id.config_apikey_edit, "wrong");
        ed2.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("wrong", AIManager.getInstance(act).getAllConfigs().get(0).getApiKey());
        row(R.id.api_test_btn).performClick();
        // String.valueOf turns a missing toast into "null", so startsWith cannot throw while the
        // test waits.
        TestSupport.waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("失败: HTTP 401"), 5000);

        row(R.id.api_delete_btn).performClick();
        idle();
        // The latest dialog is the delete confirmation that the delete button opened.
        latest().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(AIManager.getInstance(act).getAllConfigs().isEmpty());
        // Deleting the last config shows the empty hint.
        assertEquals(View.VISIBLE, act.findViewById(R.id.empty_hint).getVisibility());
    }

    private View row(int id) {
        // Idling first lets the list rebuild after the latest change before its first row is read.
        idle();
        return ((RecyclerView) act.findViewById(R.id.api_recycler)).getChildAt(0).findViewById(id);
    }

    private static AlertDialog latest() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void set(AlertDialog d, int id, String text) {
        ((EditText) d.findViewById(id)).setText(text);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }
}
