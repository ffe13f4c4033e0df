/*
 * Starts MainActivity under Robolectric and checks the titles and order of the three bottom tabs,
 * and that each selection places the matching fragment in the container. It then denies the
 * startup permission request and checks the dialog that explains it. Store singletons are reset
 * first so state from earlier tests cannot leak in.
 */
package com.calrilio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.calrilio.app.phone.PermissionManager;
import com.calrilio.app.ui.AIChatFragment;
import com.calrilio.app.ui.ApiManagerFragment;
import com.calrilio.app.ui.SettingsFragment;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() {
        TestSupport.reset();
    }

    /**
     * Idling the main looper runs pending fragment transactions; without it, the fragment found
     * could still be the previous one.
     */
    private static Fragment shown(MainActivity activity) {
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    @Test
    public void startShowsChatTabSwitchesTabsAndExplainsDeniedPermissions() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        BottomNavigationView nav = activity.findViewById(R.id.bottom_nav);
        // The titles are checked by index, so the menu order is part of the test.
        assertEquals("对话", nav.getMenu().getItem(0).getTitle().toString());
        assertEquals("API", nav.getMenu().getItem(1).getTitle().toString());
        assertEquals("设置", nav.getMenu().getItem(2).getTitle().toString());
        assertTrue(shown(activity) instanceof AIChatFragment);

        nav.setSelectedItemId(R.id.nav_api);
        assertTrue(shown(activity) instanceof ApiManagerFragment);
        nav.setSelectedItemId(R.id.nav_settings);
        assertTrue(shown(activity) instanceof SettingsFragment);
        nav.setSelectedItemId(R.id.nav_chat);
        assertTrue(shown(activity) instanceof AIChatFragment);

        // The start asked for the runtime permissions; the system's denial comes back through the
        // activity and is explained in a dialog.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(PermissionManager.REQUEST_CODE_PERMISSIONS, request.requestCode);
        assertTrue(Arrays.asList(request.requestedPermissions).contains(Manifest.permission.CALL_PHONE));
        // Every requested permission is denied, so the phone permission must appear in the
        // dialog's list.
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, PackageManager.PERMISSION_DENIED);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        shadowOf(android.os.Looper.getMainLooper()).idle();

        // The dialog comes from Robolectric's record of the latest dialog, and its text is read
        // from the platform's message view.
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertNotNull(message);
        assertTrue(message.getText().toString().startsWith("以下权限被拒绝"));
        assertTrue(message.getText().toString().contains("• 电话: 无法拨打电话"));
    }
}
