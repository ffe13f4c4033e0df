/*
 * Drives runtime permission requests for one Activity in two stages. requestAllPermissions gathers
 * each listed dangerous permission that is not yet granted and asks for them in one system
 * request. The host Activity must forward the answer to onRequestPermissionsResult, which either
 * reports the denials or moves on to the special stage. checkSpecialPermissions collects the
 * overlay, write-settings and, from Android 11, all-files-access grants, which are given only in
 * Settings, and opens the Settings screen for the first missing one. The callback is kept in a
 * field so the later result handler can reach it.
 */
package com.calrilio.app.phone;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * 权限管理器 - 集中管理所有运行时权限申请
 */
public class PermissionManager {

    /**
     * onRequestPermissionsResult matches this code and ignores results that carry any other code.
     */
    public static final int REQUEST_CODE_PERMISSIONS = 1001;
    /**
     * Codes 1002 to 1004 tag the Settings screens launched with startActivityForResult, so the
     * host's onActivityResult can tell which special grant returned.
     */
    public static final int REQUEST_CODE_OVERLAY = 1002;
    public static final int REQUEST_CODE_WRITE_SETTINGS = 1003;
    public static final int REQUEST_CODE_MANAGE_STORAGE = 1004;
    public static final int REQUEST_CODE_NOTIFICATION = 1005;

    private final Activity activity;
    /**
     * Set by requestAllPermissions and read by onRequestPermissionsResult. A result that arrives
     * before any request therefore sees null, which both use sites tolerate.
     */
    private PermissionCallback callback;

    public interface PermissionCallback {
        void onAllGranted();
        void onDenied(String[] deniedPermissions);
    }

    public PermissionManager(Activity activity) {
        this.activity = activity;
    }

    /**
     * 申请所有必需的权限
     */
    public void requestAllPermissions(PermissionCallback callback) {
        this.callback = callback;

        // Only permissions not already granted go in here, so a second call after partial approval
        // asks only for the rest.
        List<String> perms = new ArrayList<>();

        // 存储权限
        String[] storagePerms = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        };
        for (String p : storagePerms) {
            if (ContextCompat.checkSelfPermission(activity, p) != PackageManager.PERMISSION_GRANTED) {
                perms.add(p);
            }
        }

        // 电话权限
        String[] phonePerms = {
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.CALL_PHONE,
            Manifest.permission.SEND_SMS,
            Manifest.permission.READ_SMS
        };
        for (String p : phonePerms) {
            if (ContextCompat.checkSelfPermission(activity, p) != PackageManager.PERMISSION_GRANTED) {
                perms.add(p);
            }
        }

        // 联系人权限
        String[] contactPerms = { Manifest.permission.READ_CONTACTS };
        for (String p : contactPerms) {
            if (ContextCompat.checkSelfPermission(activity, p) != PackageManager.PERMISSION_GRANTED) {
                perms.add(p);
            }
        }

        // 定位权限
        String[] locationPerms = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
        };
        for (String p : locationPerms) {
            if (ContextCompat.checkSelfPermission(activity, p) != PackageManager.PERMISSION_GRANTED) {
                perms.add(p);
            }
        }

        // 通话记录和日历权限
        String[] extraPerms = {
            Manifest.permission.READ_CALL_LOG,
            Manifest.permission.READ_CALENDAR
        };
        
        // 蓝牙权限
        String[] bluetoothPerms = {
            Manifest.permission.BLUETOOTH,
            Manifest.permission.BLUETOOTH_ADMIN
        };
        // The call-log/calendar group and then the Bluetooth group are appended after the location
        // group.
        for (String p : extraPerms) {
            if (ContextCompat.checkSelfPermission(activity, p) != PackageManager.PERMISSION_GRANTED) {
                perms.add(p);
            }
        }
        for (String p : bluetoothPerms) {
            if (ContextCompat.checkSelfPermission(activity, p) != PackageManager.PERMISSION_GRANTED) {
                perms.add(p);
            }
        }
        
        // Android 13+ 通知权限
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // POST_NOTIFICATIONS exists only from API 33, so it is added only on those releases.
            String notificationPerm = Manifest.permission.POST_NOTIFICATIONS;
            if (ContextCompat.checkSelfPermission(activity, notificationPerm) != PackageManager.PERMISSION_GRANTED) {
                perms.add(notificationPerm);
            }
        }

        // Android 10+ 后台位置权限
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            String bgPerm = Manifest.permission.ACCESS_BACKGROUND_LOCATION;
            if (ContextCompat.checkSelfPermission(activity, bgPerm) != PackageManager.PERMISSION_GRANTED) {
                // 不与其他权限一起申请：需要先有前台位置权限，才能申请后台位置权限
            }
        }

        // With nothing to ask, no dialog appears and no result callback will come, so the special
        // stage must be started directly here.
        if (perms.isEmpty()) {
            // 所有运行时权限已有，检查特殊权限
            checkSpecialPermissions(callback);
        } else {
            // Asynchronous: the answer arrives later through the Activity, which must pass it to
            // onRequestPermissionsResult for the flow to continue.
            ActivityCompat.requestPermissions(
                    activity,
                    perms.toArray(new String[0]),
                    REQUEST_CODE_PERMISSIONS);
        }
    }

    /**
     * 检查特殊权限（需要用户手动授权）
     */
    public void checkSpecialPermissions(PermissionCallback callback) {
        // Holds plain string tags, not Manifest constants; requestNextSpecialPermission switches
        // on these exact literals.
        List<String> needSpecial = new ArrayList<>();

        // 悬浮窗权限
        if (!Settings.canDrawOverlays(activity)) {
            needSpecial.add("SYSTEM_ALERT_WINDOW");
        }

        // 系统设置写入权限
        if (!Settings.System.canWrite(activity)) {
            needSpecial.add("WRITE_SETTINGS");
        }

        // 所有文件管理权限 (Android 11+)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // isExternalStorageManager exists only from API 30, hence the version guard around it.
            if (!Environment.isExternalStorageManager()) {
                needSpecial.add("MANAGE_EXTERNAL_STORAGE");
            }
        }

        // Example: on Android 10 with overlay and write-settings already allowed, the list is
        // empty, so onAllGranted fires at once.
        if (needSpecial.isEmpty()) {
            if (callback != null) callback.onAllGranted();
            return;
        }

        // 逐个申请特殊权限
        requestNextSpecialPermission(needSpecial, 0, callback);
    }

    /**
     * Opens the Settings page for the tag at index, using a package: URI so the screen targets
     * this app, and passes the matching request code. An index at or past the end means nothing
     * remains, so onAllGranted is reported. A tag that matches no case falls through the switch
     * and nothing happens.
     */
    private void requestNextSpecialPermission(List<String> perms, int index, PermissionCallback callback) {
        if (index >= perms.size()) {
            if (callback != null) callback.onAllGranted();
            return;
        }

        String perm = perms.get(index);
        switch (perm) {
            case "SYSTEM_ALERT_WINDOW":
                Intent overlayIntent = new Intent(
                        Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + activity.getPackageName()));
                activity.startActivityForResult(overlayIntent, REQUEST_CODE_OVERLAY);
                break;
            case "WRITE_SETTINGS":
                Intent settingsIntent = new Intent(
                        Settings.ACTION_MANAGE_WRITE_SETTINGS,
                        Uri.parse("package:" + activity.getPackageName()));
                activity.startActivityForResult(settingsIntent, REQUEST_CODE_WRITE_SETTINGS);
                break;
            case "MANAGE_EXTERNAL_STORAGE":
                Intent storageIntent = new Intent(
                        Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                        Uri.parse("package:" + activity.getPackageName()));
                activity.startActivityForResult(storageIntent, REQUEST_CODE_MANAGE_STORAGE);
                break;
        }
    }

    /**
     * 处理 Activity 权限结果回调
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Results from other request codes are left to other handlers.
        if (requestCode != REQUEST_CODE_PERMISSIONS) return;

        List<String> denied = new ArrayList<>();
        List<String> granted = new ArrayList<>();

        // permissions and grantResults are parallel arrays, so index i pairs a name with its
        // outcome. If both are empty, denied stays empty and the flow continues to the special
        // stage.
        for (int i = 0; i < permissions.length; i++) {
            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                granted.add(permissions[i]);
            } else {
                denied.add(permissions[i]);
            }
        }

        // Only a fully granted batch proceeds; a single denial stops the flow before any Settings
        // screen is opened.
        if (denied.isEmpty()) {
            checkSpecialPermissions(callback);
        } else {
            if (callback != null) {
                callback.onDenied(denied.toArray(new String[0]));
            }
        }
    }

    /**
     * 获取权限被拒绝的详细说明
     */
    public static String explainDeniedPermissions(List<String> permissions) {
        // Builds user-facing text with one bullet per entry in input order, followed by a hint on
        // where to enable permissions manually.
        StringBuilder sb = new StringBuilder("以下权限被拒绝:\n\n");
        for (String p : permissions) {
            switch (p) {
                // Both storage permissions map to the same bullet, so a list that holds both
                // yields that line twice.
                case Manifest.permission.READ_EXTERNAL_STORAGE:
                case Manifest.permission.MANAGE_EXTERNAL_STORAGE:
                    sb.append("• 存储: 无法读写文件\n");
                    break;
                case Manifest.permission.CALL_PHONE:
                    sb.append("• 电话: 无法拨打电话\n");
                    break;
                case Manifest.permission.SEND_SMS:
                    sb.append("• 短信: 无法发送短信\n");
                    break;
                case Manifest.permission.ACCESS_FINE_LOCATION:
                    sb.append("• 位置: 无法获取GPS位置\n");
                    break;
                case Manifest.permission.POST_NOTIFICATIONS:
                    sb.append("• 通知: 无法发送通知\n");
                    break;
                // Unmapped permissions appear by their full name, e.g. READ_CONTACTS gives "•
                // android.permission.READ_CONTACTS".
                default:
                    sb.append("• ").append(p).append("\n");
            }
        }
        sb.append("\n部分功能将无法使用。\n可前往「设置 > 应用 > CALRILIO > 权限」手动开启");
        return sb.toString();
    }

    /**
     * 检查单个权限是否已授予
     */
    public static boolean hasPermission(Activity activity, String permission) {
        // Any check result other than PERMISSION_GRANTED counts as not granted.
        return ContextCompat.checkSelfPermission(activity, permission)
                == PackageManager.PERMISSION_GRANTED;
    }
}
