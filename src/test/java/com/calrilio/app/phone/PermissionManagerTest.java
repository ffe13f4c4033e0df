/*
 * Drives PermissionManager inside a Robolectric activity. The first test requests the runtime
 * permissions, then feeds hand-made results back through onRequestPermissionsResult and checks
 * which callback fires or which settings screen opens. The second test checks the text built for
 * denied permissions. The shared events list holds one string per callback call, so one equals
 * check covers both the order and the content of what was reported.
 */
package com.calrilio.app.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSettings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PermissionManagerTest {

    /**
     * The same callback object serves every request in a test, so the list is cleared between
     * phases to keep earlier calls out of later checks.
     */
    private final List<String> events = new ArrayList<>();
    private final PermissionManager.PermissionCallback callback = new PermissionManager.PermissionCallback() {
        @Override public void onAllGranted() { events.add("granted"); }
        // Arrays.toString renders the array as "[a, b]", so a single denied permission becomes
        // "denied [name]", which is matched exactly below.
        @Override public void onDenied(String[] denied) { events.add("denied " + Arrays.toString(denied)); }
    };

    @Test
    public void runtimeResultsLeadToDenialOrToTheSpecialPermissionScreens() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ShadowEnvironment.addExternalDir("sdcard");
        PermissionManager manager = new PermissionManager(activity);
        // A fresh Robolectric activity has not been granted CALL_PHONE, so requestAllPermissions
        // has to ask the system instead of reporting success straight away.
        assertFalse(PermissionManager.hasPermission(activity, Manifest.permission.CALL_PHONE));

        manager.requestAllPermissions(callback);
        // The shadow records the last requestPermissions call; its request code and permission
        // array are reused so the results fed back look like answers to that request.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        String[] perms = request.requestedPermissions;
        // A new int array is all zeros, and PERMISSION_GRANTED is 0, so this starts as an
        // all-granted answer until entries are changed.
        int[] results = new int[perms.length];

        // Another request code is not this manager's; one denial stops the flow.
        manager.onRequestPermissionsResult(PermissionManager.REQUEST_CODE_OVERLAY, perms, results);
        assertTrue(events.isEmpty());
        Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
        // Index 1 assumes at least two permissions were requested; only that one name should
        // appear in the denial.
        results[1] = PackageManager.PERMISSION_DENIED;
        manager.onRequestPermissionsResult(request.requestCode, perms, results);
        assertEquals(Arrays.asList("denied [" + perms[1] + "]"), events);

        // All granted: the special permissions are asked for in settings screens, one at a time.
        events.clear();
        // With overlay drawing not allowed, an all-granted runtime answer moves on to the overlay
        // settings screen instead of calling onAllGranted.
        ShadowSettings.setCanDrawOverlays(false);
        results[1] = PackageManager.PERMISSION_GRANTED;
        manager.onRequestPermissionsResult(request.requestCode, perms, results);
        ShadowActivity.IntentForResult next = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, next.intent.getAction());
        // The overlay request code is what lets the manager recognise the result when that
        // settings screen returns.
        assertEquals(PermissionManager.REQUEST_CODE_OVERLAY, next.requestCode);
        assertTrue(events.isEmpty());

        // Everything already granted: no system dialog, and the callback hears it at once.
        shadowOf(activity.getApplication()).grantPermissions(perms);
        assertTrue(PermissionManager.hasPermission(activity, Manifest.permission.CALL_PHONE));
        ShadowSettings.setCanDrawOverlays(true);
        // Earlier started activities are dropped so the null check below can only mean this
        // request started none.
        shadowOf(activity).clearNextStartedActivities();
        manager.requestAllPermissions(callback);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertEquals(Arrays.asList("granted"), events);
    }

    @Test
    public void explanationNamesKnownPermissionsAndListsOthersRaw() {
        String text = PermissionManager.explainDeniedPermissions(Arrays.asList(
                Manifest.permission.SEND_SMS, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.READ_CONTACTS));
        // Known permissions each get a label and a consequence line, in input order, after a
        // header line and a blank line.
        assertTrue(text.startsWith("以下权限被拒绝:\n\n• 短信: 无法发送短信\n• 位置: 无法获取GPS位置\n"));
        // A permission with no known label is listed as its raw constant string.
        assertTrue(text.contains("• android.permission.READ_CONTACTS\n"));
        assertTrue(text.endsWith("手动开启"));
    }
}
