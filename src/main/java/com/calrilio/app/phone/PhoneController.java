/*
 * Exposes phone features as plain method calls, each returning a Chinese text message that reports
 * the result or the failure instead of throwing, except listInstalledApps, which has no catch.
 * Device facts such as battery, storage, Wi-Fi, Bluetooth, location, volume and telephony state
 * are read from Android system services. Actions either call those services directly (SMS, volume,
 * ringer, clipboard, settings writes) or start a system screen through an Intent with
 * FLAG_ACTIVITY_NEW_TASK. The only instance state is the final context, so calls can come in any
 * order. Two static tables map operation keys to a danger flag and a label for callers to check
 * before calling an action; the action methods do not check them.
 */
package com.calrilio.app.phone;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.AlarmClock;
import android.provider.Settings;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.telephony.TelephonyManager;

import androidx.core.content.ContextCompat;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * PhoneController — 手机控制能力模块
 *
 * 提供手机操作能力，包括：
 * - 电话/短信
 * - WiFi/蓝牙控制
 * - 屏幕亮度/音量调节
 * - 应用管理（启动/卸载）
 * - 电池/设备/存储信息
 * - 通知
 * - 剪贴板操作
 * - 截屏
 * - 位置信息
 * - 闹钟
 * - 系统设置
 * - 打开URL
 */
public class PhoneController {

    /**
     * Source of every system service, content resolver and startActivity call below. Every started
     * Intent adds FLAG_ACTIVITY_NEW_TASK, so an application or service context works as well as an
     * Activity.
     */
    private final Context context;
    /**
     * Null when the controller was built from a Context that is not an Activity.
     */
    private final Activity activity;

    // 危险操作列表，需要用户确认
    private static final Set<String> DANGEROUS_OPS = new HashSet<>(Arrays.asList(
            "call", "sms", "wifi_toggle", "bluetooth_toggle", "location",
            "camera", "screenshot", "notification", "install", "uninstall",
            "power_off", "reboot"
    ));

    // 操作描述映射
    private static final Map<String, String> OP_DESCRIPTIONS = new HashMap<>();
    static {
        // Keys here only partly match DANGEROUS_OPS: "clipboard" and "battery" have labels but are
        // not dangerous, while "install", "uninstall", "power_off" and "reboot" are dangerous but
        // have no label.
        OP_DESCRIPTIONS.put("call", "拨打电话");
        OP_DESCRIPTIONS.put("sms", "发送短信");
        OP_DESCRIPTIONS.put("wifi_toggle", "切换WiFi状态");
        OP_DESCRIPTIONS.put("bluetooth_toggle", "切换蓝牙状态");
        OP_DESCRIPTIONS.put("location", "获取位置信息");
        OP_DESCRIPTIONS.put("camera", "拍照");
        OP_DESCRIPTIONS.put("screenshot", "截屏");
        OP_DESCRIPTIONS.put("notification", "发送通知");
        OP_DESCRIPTIONS.put("clipboard", "设置剪贴板");
        OP_DESCRIPTIONS.put("app_open", "打开应用");
        OP_DESCRIPTIONS.put("battery", "查看电池状态");
        OP_DESCRIPTIONS.put("screen_brightness", "调整屏幕亮度");
        OP_DESCRIPTIONS.put("media_volume", "调整媒体音量");
        OP_DESCRIPTIONS.put("device_info", "查看设备信息");
        OP_DESCRIPTIONS.put("storage_info", "查看存储信息");
        OP_DESCRIPTIONS.put("app_list", "列出已安装应用");
        OP_DESCRIPTIONS.put("clipboard_read", "读取剪贴板");
        OP_DESCRIPTIONS.put("airplane_mode", "飞行模式");
        OP_DESCRIPTIONS.put("ring_mode", "铃声模式");
        OP_DESCRIPTIONS.put("set_alarm", "设置闹钟");
        OP_DESCRIPTIONS.put("open_url", "打开网页");
        OP_DESCRIPTIONS.put("dial_code", "拨号盘输入");
        OP_DESCRIPTIONS.put("wifi_info", "WiFi信息");
        OP_DESCRIPTIONS.put("bluetooth_info", "蓝牙信息");
    }

    /**
     * Sets activity only when the given Context is itself an Activity, so both constructors leave
     * the two fields consistent.
     */
    public PhoneController(Context context) {
        this.context = context;
        this.activity = context instanceof Activity ? (Activity) context : null;
    }

    /**
     * Both fields point to the same Activity object.
     */
    public PhoneController(Activity activity) {
        this.activity = activity;
        this.context = activity;
    }

    // ─────────────────────────────────────────────
    // 工具方法
    // ─────────────────────────────────────────────

    public boolean isDangerousOp(String op) {
        // Exact, case-sensitive membership test: "call" matches, "Call" does not, and an unknown
        // key returns false.
        return DANGEROUS_OPS.contains(op);
    }

    public String getOpDescription(String op) {
        // Falls back to the key itself, so getOpDescription("reboot") returns "reboot" because
        // that key has no label.
        return OP_DESCRIPTIONS.getOrDefault(op, op);
    }

    // ─────────────────────────────────────────────
    // 设备信息
    // ─────────────────────────────────────────────

    public String getBatteryInfo() {
        // The charge percent comes from BatteryManager, and the remaining fields come from the
        // sticky ACTION_BATTERY_CHANGED broadcast. If that broadcast is missing, only the percent
        // is reported.
        try {
            BatteryManager bm = (BatteryManager) context.getSystemService(Context.BATTERY_SERVICE);
            int level = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);

            IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            // Registering a null receiver for a sticky action registers nothing and just returns
            // the last broadcast Intent, or null if none has been sent.
            Intent batteryStatus = context.registerReceiver(null, filter);
            if (batteryStatus == null) {
                return "电量: " + level + "% (无法读取详细信息)";
            }

            int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            // The extra is in tenths of a degree Celsius; a raw 315 is printed as 31.5°C by the
            // division by 10.0 below.
            int temperature = batteryStatus.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0);
            int voltage = batteryStatus.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0);
            int health = batteryStatus.getIntExtra(BatteryManager.EXTRA_HEALTH, 0);
            // The technology text is read only when the extra is present. Otherwise it stays 未知.
            String tech = batteryStatus.hasExtra(BatteryManager.EXTRA_TECHNOLOGY)
                    ? batteryStatus.getStringExtra(BatteryManager.EXTRA_TECHNOLOGY) : "未知";

            String statusStr;
            // A missing status extra defaults to -1, which matches no case and falls to 未知, as do
            // any other codes not listed.
            switch (status) {
                case BatteryManager.BATTERY_STATUS_CHARGING: statusStr = "充电中"; break;
                case BatteryManager.BATTERY_STATUS_DISCHARGING: statusStr = "放电中"; break;
                case BatteryManager.BATTERY_STATUS_FULL: statusStr = "已充满"; break;
                case BatteryManager.BATTERY_STATUS_NOT_CHARGING: statusStr = "未充电"; break;
                default: statusStr = "未知";
            }

            String healthStr;
            // Only four health codes are named; any other code, or the 0 default when the extra is
            // absent, prints 未知.
            switch (health) {
                case BatteryManager.BATTERY_HEALTH_GOOD: healthStr = "良好"; break;
                case BatteryManager.BATTERY_HEALTH_OVERHEAT: healthStr = "过热"; break;
                case BatteryManager.BATTERY_HEALTH_DEAD: healthStr = "损坏"; break;
                case BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE: healthStr = "过压"; break;
                default: healthStr = "未知";
            }

            // The doubled %% prints a literal percent sign after the level.
            return String.format(
                    "电量: %d%%\n状态: %s | 温度: %.1f°C\n电压: %dmV | 健康: %s | 技术: %s",
                    level, statusStr, temperature / 10.0, voltage, healthStr, tech
            );
        } catch (Exception e) {
            // Any failure, including a null service, becomes a message that carries the exception
            // text.
            return "获取电池信息失败: " + e.getMessage();
        }
    }

    /**
     * Only the device ID read sits in a try. The Build fields and display metrics are read outside
     * it, so a failure there leaves this method by throwing.
     */
    public String getDeviceInfo() {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String imei = "";

        try {
            // Lacking permission makes this throw SecurityException, and a null tm throws
            // NullPointerException. Both are swallowed and the empty string is shown as 无权限; a
            // null return shows the same text.
            imei = tm.getDeviceId();
        } catch (Exception ignored) {}

        String serial = "";
        // Any failure leaves the empty default, which is printed as 未知.
        try { serial = Build.SERIAL; } catch (Exception ignored) {}

        // The screen field is width x height at densityDpi cast to float, so a 1080 by 2400
        // display at 440 dpi prints "1080x2400 @ 440.0dpi".
        return String.format(
                "品牌: %s\n制造商: %s\n型号: %s\n设备ID: %s\n序列号: %s\n" +
                "Android版本: %s (API %d)\n屏幕: %s\n" +
                "构建指纹: %s",
                Build.BRAND,
                Build.MANUFACTURER,
                Build.MODEL,
                imei == null || imei.isEmpty() ? "无权限" : imei,
                serial.isEmpty() ? "未知" : serial,
                Build.VERSION.RELEASE,
                Build.VERSION.SDK_INT,
                String.format("%dx%d @ %.1fdpi",
                        context.getResources().getDisplayMetrics().widthPixels,
                        context.getResources().getDisplayMetrics().heightPixels,
                        (float) context.getResources().getDisplayMetrics().densityDpi),
                Build.FINGERPRINT
        );
    }

    /**
     * Reports the data partition and, when it is a separate directory, external storage, each as
     * used, total and free, with sizes formatted by fmtSize.
     */
    public String getStorageInfo() {
        try {
            File internal = Environment.getDataDirectory();
            long internalTotal = internal.getTotalSpace();
            long internalFree = internal.getFreeSpace();
            // getFreeSpace counts all unallocated bytes, including space the app itself may not be
            // able to use. Used is therefore total minus that figure, not minus usable space.
            long internalUsed = internalTotal - internalFree;

            String sdInfo = "";
            File sdCard = Environment.getExternalStorageDirectory();
            // External storage is reported only when its directory exists and is a different File
            // from the data directory. Otherwise sdInfo stays empty and nothing is appended.
            if (sdCard.exists() && !internal.equals(sdCard)) {
                long sdTotal = sdCard.getTotalSpace();
                long sdFree = sdCard.getFreeSpace();
                sdInfo = String.format("\nSD卡: 已用 %s / 总计 %s (可用 %s)",
                        fmtSize(sdTotal - sdFree), fmtSize(sdTotal), fmtSize(sdFree));
            }

            // The trailing %s takes sdInfo, which either starts with its own newline or is empty.
            return String.format("内部存储:\n  已用: %s\n  总计: %s\n  可用: %s%s",
                    fmtSize(internalUsed), fmtSize(internalTotal), fmtSize(internalFree), sdInfo);
        } catch (Exception e) {
            return "获取存储信息失败: " + e.getMessage();
        }
    }

    // ─────────────────────────────────────────────
    // 电话操作
    // ─────────────────────────────────────────────

    public String makeCall(String number) {
        // ACTION_CALL places the call at once without showing the dialer. A missing call
        // permission surfaces as SecurityException and gets its own message.
        try {
            // fromParts escapes the number as the scheme-specific part, so characters such as #
            // are kept in the number rather than read as URI syntax.
            Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.fromParts("tel", number, null));
            callIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(callIntent);
            return "正在拨打: " + number;
        } catch (SecurityException e) {
            return "拨号权限被拒绝，请在系统设置中授予电话权限";
        } catch (Exception e) {
            return "拨打失败: " + e.getMessage();
        }
    }

    public String dialNumber(String number) {
        // 打开拨号盘（不自动拨打）；fromParts 编码号码，*#06# 这类代码里的 # 不会被当作片段
        try {
            Intent dialIntent = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", number, null));
            dialIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(dialIntent);
            return "已打开拨号盘: " + number;
        } catch (Exception e) {
            return "打开拨号盘失败: " + e.getMessage();
        }
    }

    // ─────────────────────────────────────────────
    // 短信操作
    // ─────────────────────────────────────────────

    public String sendSms(String number, String message) {
        try {
            // Takes the default subscription's SmsManager; a SecurityException from the send calls
            // maps to the permission message below.
            SmsManager sm = SmsManager.getDefault();
            // Text that does not fit one SMS (160 GSM characters, 70 for Chinese) is split by
            // divideMessage and sent as one multipart message. No sent or delivery intents are
            // passed, so the returned text only means the request was handed to SmsManager.
            if (SmsMessage.calculateLength(message, false)[0] > 1) {
                ArrayList<String> parts = sm.divideMessage(message);
                sm.sendMultipartTextMessage(number, null, parts, null, null);
            } else {
                sm.sendTextMessage(number, null, message, null, null);
            }
            // The reply echoes the whole message text back, however long it is.
            return "短信已发送至: " + number + "\n内容: " + message;
        } catch (SecurityException e) {
            return "短信权限被拒绝，请在系统设置中授予短信权限";
        } catch (Exception e) {
            return "发送失败: " + e.getMessage();
        }
    }

    // ─────────────────────────────────────────────
    // WiFi操作
    // ─────────────────────────────────────────────

    public String getWifiInfo() {
        try {
            // WifiManager is looked up on the application context rather than on the possibly
            // short-lived context passed in.
            WifiManager wm = (WifiManager) context.getApplicationContext()
                    .getSystemService(Context.WIFI_SERVICE);

            boolean isEnabled = wm.isWifiEnabled();
            // Returning early here means the later isEnabled check in the format always prints
            // 已开启.
            if (!isEnabled) return "WiFi状态: 已关闭";

            WifiInfo info = wm.getConnectionInfo();
            if (info == null) return "WiFi已开启但未连接";

            // The platform wraps SSIDs in double quotes; replace strips every quote character, so
            // the quoted name of a network is shown bare.
            String ssid = info.getSSID();
            if (ssid != null) ssid = ssid.replace("\"", "");

            // With 5 levels the result ranges from 0 to 4, which is why the text prints it over 4.
            int level = WifiManager.calculateSignalLevel(info.getRssi(), 5);
            String speed = info.getLinkSpeed() + "Mbps";

            // getIpAddress packs the IPv4 address into an int whose low byte holds the first
            // octet; formatIp unpacks it.
            String ip = formatIp(info.getIpAddress());

            return String.format(
                    "WiFi状态: %s\nSSID: %s\n信号: %d/4\n速度: %s\nIP: %s",
                    isEnabled ? "已开启" : "已关闭",
                    ssid, level, speed, ip
            );
        } catch (Exception e) {
            return "获取WiFi信息失败: " + e.getMessage();
        }
    }

    /**
     * Below Android 10 this switches Wi-Fi through WifiManager. From Android 10 on, it only opens
     * the Wi-Fi settings screen, and the reply asks the user to switch it by hand.
     */
    public String toggleWifi(boolean enable) {
        try {
            WifiManager wm = (WifiManager) context.getApplicationContext()
                    .getSystemService(Context.WIFI_SERVICE);

            // Q is API level 29.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Android 10+ 需要用户手动操作
                Intent wifiSettings = new Intent(Settings.ACTION_WIFI_SETTINGS);
                wifiSettings.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(wifiSettings);
                return "WiFi设置已打开，请手动" + (enable ? "开启" : "关闭") + "WiFi\n(Android 10+ 不支持应用直接切换WiFi)";
            } else {
                wm.setWifiEnabled(enable);
                return "WiFi已" + (enable ? "开启" : "关闭");
            }
        } catch (SecurityException e) {
            return "WiFi权限被拒绝";
        } catch (Exception e) {
            return "切换WiFi失败: " + e.getMessage();
        }
    }

    // ─────────────────────────────────────────────
    // 蓝牙操作
    // ─────────────────────────────────────────────

    public String getBluetoothInfo() {
        try {
            // Reports the adapter name and up to ten bonded devices. A missing service or adapter
            // gives the "not supported" text.
            BluetoothManager bm = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            if (bm == null) return "设备不支持蓝牙";
            BluetoothAdapter adapter = bm.getAdapter();
            if (adapter == null) return "设备不支持蓝牙";

            if (!adapter.isEnabled()) return "蓝牙状态: 已关闭";

            StringBuilder sb = new StringBuilder();
            sb.append("蓝牙状态: 已开启\n");
            sb.append("名称: ").append(adapter.getName()).append("\n");
            // The header shows the full bonded count, while the loop stops after ten. With 12
            // bonded devices the header says 12, ten device lines follow, and then the 更多设备省略
            // line.
            Set<BluetoothDevice> paired = adapter.getBondedDevices();
            if (paired != null && !paired.isEmpty()) {
                sb.append("已配对设备 (").append(paired.size()).append("):\n");
                int count = 0;
                for (BluetoothDevice d : paired) {
                    sb.append("  - ").append(d.getName()).append(" [").append(d.getAddress()).append("]\n");
                    if (++count >= 10) { sb.append("  ... 更多设备省略\n"); break; }
                }
            } else {
                // This branch adds no trailing newline, unlike the device lines.
                sb.append("无已配对设备");
            }
            return sb.toString();
        } catch (Exception e) {
            return "获取蓝牙信息失败: " + e.getMessage();
        }
    }

    /**
     * Uses the static default adapter rather than BluetoothManager as getBluetoothInfo does. Null
     * means the device has no Bluetooth.
     */
    public String toggleBluetooth(boolean enable) {
        try {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if (adapter == null) return "设备不支持蓝牙";

            // enable() and disable() return whether the state change was started, so true does not
            // mean the radio has already finished switching.
            boolean result = enable ? adapter.enable() : adapter.disable();
            return result
                    ? "蓝牙已" + (enable ? "开启" : "关闭")
                    : "蓝牙切换失败（可能需要系统权限）";
        } catch (SecurityException e) {
            return "蓝牙权限被拒绝，请在系统设置中授予蓝牙权限";
        } catch (Exception e) {
            return "切换蓝牙失败: " + e.getMessage();
        }
    }

    // ─────────────────────────────────────────────
    // 位置服务
    // ─────────────────────────────────────────────

    public String getLocation() {
        // First tries the last known fix from GPS, then network, then passive providers. Only if
        // all three give nothing does it request a fresh network fix and wait up to five seconds
        // for it.
        try {
            LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

            // Only the fine-location permission is checked, so an app holding just coarse location
            // returns this message without trying any provider.
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {
                return "需要位置权限，请在系统设置中授予";
            }

            Location loc = null;
            // Each provider is queried only if it is enabled and no earlier provider gave a fix.
            // The first non-null location wins.
            if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                loc = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            }
            if (loc == null && lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                loc = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }
            if (loc == null && lm.isProviderEnabled(LocationManager.PASSIVE_PROVIDER)) {
                loc = lm.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
            }

            if (loc != null) {
                // The fix time is an epoch-millisecond value, formatted in the device's default
                // locale and time zone.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                return String.format(
                        "纬度: %.6f\n经度: %.6f\n精度: %.0fm\n海拔: %s\n时间: %s",
                        loc.getLatitude(), loc.getLongitude(),
                        loc.getAccuracy(),
                        loc.hasAltitude() ? String.format("%.1fm", loc.getAltitude()) : "未知",
                        sdf.format(new Date(loc.getTime()))
                );
            }

            // 尝试主动请求定位
            final Location[] result = {null};
            try {
                // The callback stores the fix in a one-element array because the anonymous class
                // can only capture effectively final locals.
                LocationListener listener = new LocationListener() {
                    @Override public void onLocationChanged(Location location) { result[0] = location; }
                    @Override public void onStatusChanged(String provider, int status, Bundle extras) {}
                    @Override public void onProviderEnabled(String provider) {}
                    @Override public void onProviderDisabled(String provider) {}
                };
                // The single update is delivered through the main thread's Looper, while the loop
                // below waits on the calling thread.
                lm.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, listener, Looper.getMainLooper());

                long start = System.currentTimeMillis();
                // Polls every 200 ms until a fix arrives or 5000 ms have passed, so at most about
                // 25 checks are made.
                while (result[0] == null && System.currentTimeMillis() - start < 5000) {
                    Thread.sleep(200);
                }
                // Without a fix the single update is still pending, so it is removed here.
                lm.removeUpdates(listener);
                // The fresh fix prints only latitude, longitude and accuracy, without the altitude
                // and time shown for a cached fix.
                if (result[0] != null) {
                    return String.format("纬度: %.6f\n经度: %.6f\n精度: %.0fm",
                            result[0].getLatitude(), result[0].getLongitude(), result[0].getAccuracy());
                }
            } catch (Exception ignored) {}

            // Reached when no provider had a cached fix and the fresh request failed, timed out or
            // threw.
            return "无法获取位置，请确保:\n1. 位置权限已授予\n2. GPS/网络定位已开启";
        } catch (SecurityException e) {
            // Catches a SecurityException thrown by the provider calls above, for example if the
            // permission is revoked after the check.
            return "位置权限被拒绝";
        } catch (Exception e) {
            return "获取位置失败: " + e.getMessage();
        }
    }

    // ─────────────────────────────────────────────
    // 应用管理
    // ─────────────────────────────────────────────

    public String openApp(String packageName) {
        // getLaunchIntentForPackage returns null both when the package is absent and when it has
        // no launcher activity; both cases give the "not found" text.
        try {
            PackageManager pm = context.getPackageManager();
            Intent launchIntent = pm.getLaunchIntentForPackage(packageName);
            if (launchIntent != null) {
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(launchIntent);
                return "已打开: " + packageName;
            } else {
                return "未找到应用: " + packageName + "\n提示: 请确认包名正确";
            }
        } catch (Exception e) {
            return "打开失败: " + e.getMessage();
        }
    }

    public String listInstalledApps() {
        // No try block here, so a PackageManager failure propagates to the caller instead of
        // becoming a message.
        PackageManager pm = context.getPackageManager();
        List<ApplicationInfo> apps = pm.getInstalledApplications(PackageManager.GET_META_DATA);

        StringBuilder sb = new StringBuilder("已安装应用:\n");
        int count = 0;
        int thirdParty = 0, system = 0;
        // The first pass only counts: an app is third-party when FLAG_SYSTEM is clear, and system
        // otherwise.
        for (ApplicationInfo app : apps) {
            if ((app.flags & ApplicationInfo.FLAG_SYSTEM) == 0) thirdParty++;
            else system++;
        }

        sb.append("第三方: ").append(thirdParty).append("个 | 系统: ").append(system).append("个\n\n");
        sb.append("第三方应用:\n");

        // The second pass lists third-party apps by label and package name, up to 30 of them. With
        // 45 third-party apps, 30 are listed followed by the 更多应用省略 line.
        for (ApplicationInfo app : apps) {
            if ((app.flags & ApplicationInfo.FLAG_SYSTEM) != 0) continue;
            String label = pm.getApplicationLabel(app).toString();
            sb.append("- ").append(label).append("\n");
            sb.append("  包名: ").append(app.packageName).append("\n");
            if (++count >= 30) { sb.append("... 更多应用省略\n"); break; }
        }

        // With no third-party apps, the system count is dropped and only 未发现第三方应用 is returned.
        return count == 0 ? "未发现第三方应用" : sb.toString();
    }

    /**
     * ACTION_DELETE opens the system uninstall confirmation for the package; the user decides
     * there, so the reply only says the screen was opened.
     */
    public String uninstallApp(String packageName) {
        try {
            Intent uninstall = new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + packageName));
            uninstall.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(uninstall);
            return "已打开卸载界面: " + packageName;
        } catch (Exception e) {
            return "打开卸载界面失败: " + e.getMessage();
        }
    }

    /**
     * Opens the system settings page for the package's details; nothing about the app is read or
     * returned.
     */
    public String getAppDetail(String packageName) {
        try {
            Intent detail = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            detail.setData(Uri.parse("package:" + packageName));
            detail.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(detail);
            return "已打开应用详情: " + packageName;
        } catch (Exception e) {
            return "打开应用详情失败: " + e.getMessage();
        }
    }

    // ─────────────────────────────────────────────
    // 剪贴板
    // ─────────────────────────────────────────────

    public String setClipboard(String text) {
        try {
            ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            // The first argument is the clip's label, a user-visible description of the clip, not
            // its content.
            ClipData clip = ClipData.newPlainText("CALRILIO", text);
            cm.setPrimaryClip(clip);
            // The reply previews at most 50 characters. An 80-character text shows its first 50
            // followed by "...".
            return "剪贴板已设置: " + (text.length() > 50 ? text.substring(0, 50) + "..." : text);
        } catch (Exception e) {
            return "设置剪贴板失败: " + e.getMessage();
        }
    }

    public String getClipboard() {
        try {
            ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            // Reads only the first item of the primary clip. getText is null for items that hold
            // only a URI or Intent, which gives the "no text" reply.
            if (cm.hasPrimaryClip()) {
                ClipData clip = cm.getPrimaryClip();
                if (clip != null && clip.getItemCount() > 0) {
                    CharSequence text = clip.getItemAt(0).getText();
                    return text != null ? "剪贴板内容: " + text : "剪贴板不包含文本";
                }
            }
            return "剪贴板为空";
        } catch (Exception e) {
            return "读取剪贴板失败: " + e.getMessage();
        }
    }

    // ─────────────────────────────────────────────
    // 屏幕控制
    // ─────────────────────────────────────────────

    public String getBrightness() {
        try {
            // Without a default argument, getInt throws SettingNotFoundException when the setting
            // is absent, which lands in the catch.
            int brightness = Settings.System.getInt(
                    context.getContentResolver(),
                    Settings.System.SCREEN_BRIGHTNESS
            );
            // The percentage truncates toward zero: 128 gives 128/255×100 = 50.19, shown as 50%.
            return "当前亮度: " + brightness + "/255 (" + (int)(brightness/255.0*100) + "%)";
        } catch (Exception e) {
            return "获取亮度失败: " + e.getMessage();
        }
    }

    /**
     * Writes SCREEN_BRIGHTNESS on the 0 to 255 scale, but only once the app may write system
     * settings; otherwise it opens the grant screen and returns without writing.
     */
    public String setBrightness(int value) {
        // 0-255
        try {
            // Out-of-range requests are clamped rather than rejected: 300 becomes 255 and -5
            // becomes 0.
            value = Math.max(0, Math.min(255, value));

            // 需要修改系统设置权限
            if (!Settings.System.canWrite(context)) {
                // The grant page is opened for this app's own package, and the method returns
                // without writing, so the caller must call again after the user grants access.
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                intent.setData(Uri.parse("package:" + context.getPackageName()));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
                return "需要[修改系统设置]权限，已打开授权页面，请授权后重试";
            }

            Settings.System.putInt(
                    context.getContentResolver(),
                    Settings.System.SCREEN_BRIGHTNESS,
                    value
            );
            // Reports the clamped value, not the one passed in, with the same truncated percentage
            // as getBrightness.
            return "亮度已设置为: " + value + "/255 (" + (int)(value/255.0*100) + "%)";
        } catch (SecurityException e) {
            return "需要修改系统设置权限";
        } catch (Exception e) {
            return "设置亮度失败: " + e.getMessage();
        }
    }

    // ─────────────────────────────────────────────
    // 音量控制
    // ─────────────────────────────────────────────

    public String getVolume() {
        try {
            // Reads the current and maximum step counts of the music, ring and alarm streams plus
            // the ringer mode. Step ranges differ by device and stream.
            AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            int music = am.getStreamVolume(AudioManager.STREAM_MUSIC);
            int maxMusic = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            int ring = am.getStreamVolume(AudioManager.STREAM_RING);
            int maxRing = am.getStreamMaxVolume(AudioManager.STREAM_RING);
            int alarm = am.getStreamVolume(AudioManager.STREAM_ALARM);
            int maxAlarm = am.getStreamMaxVolume(AudioManager.STREAM_ALARM);
            int mode = am.getRingerMode();

            String modeStr;
            switch (mode) {
                case AudioManager.RINGER_MODE_SILENT: modeStr = "静音"; break;
                case AudioManager.RINGER_MODE_VIBRATE: modeStr = "振动"; break;
                case AudioManager.RINGER_MODE_NORMAL: modeStr = "正常"; break;
                default: modeStr = "未知";
            }

            return String.format(
                    "媒体音量: %d/%d\n铃声音量: %d/%d\n闹钟音量: %d/%d\n铃声模式: %s",
                    music, maxMusic,
                    ring, maxRing,
                    alarm, maxAlarm,
                    modeStr
            );
        } catch (Exception e) {
            return "获取音量失败: " + e.getMessage();
        }
    }

    /**
     * level is in the music stream's own volume steps, not a percentage. With a maximum of 15, a
     * request of 20 is clamped to 15.
     */
    public String setMediaVolume(int level) {
        try {
            AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            int max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            level = Math.max(0, Math.min(max, level));
            // Flags 0 means no volume panel and no feedback sound are shown for the change.
            am.setStreamVolume(AudioManager.STREAM_MUSIC, level, 0);
            return "媒体音量已设置为: " + level + "/" + max;
        } catch (Exception e) {
            return "设置音量失败: " + e.getMessage();
        }
    }

    /**
     * Matching is case-insensitive through toUpperCase, and MUTE and RING are accepted as aliases
     * of SILENT and NORMAL. A null mode throws inside the try and becomes the failure message.
     */
    public String setRingMode(String mode) {
        try {
            AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            String m = mode.toUpperCase();
            int ringerMode;
            switch (m) {
                case "SILENT": case "MUTE": ringerMode = AudioManager.RINGER_MODE_SILENT; break;
                case "VIBRATE": ringerMode = AudioManager.RINGER_MODE_VIBRATE; break;
                case "NORMAL": case "RING": ringerMode = AudioManager.RINGER_MODE_NORMAL; break;
                // An unknown mode returns before any ringer change is made.
                default: return "未知模式: " + mode + "，可选: SILENT/VIBRATE/NORMAL";
            }
            am.setRingerMode(ringerMode);
            // The reply is chosen from the mapped ringer code, so "mute" and "silent" give the
            // same text.
            return ringerMode == AudioManager.RINGER_MODE_SILENT ? "已设置为静音模式" :
                    ringerMode == AudioManager.RINGER_MODE_VIBRATE ? "已设置为振动模式" : "已设置为正常响铃模式";
        } catch (Exception e) {
            return "设置铃声模式失败: " + e.getMessage();
        }
    }

    // ─────────────────────────────────────────────
    // 通知
    // ─────────────────────────────────────────────

    public String sendNotification(String title, String content) {
        try {
            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            // On Android 8 and later the channel is created on every call; re-creating an existing
            // id keeps the user's settings for it and only updates its name and description.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel channel = new NotificationChannel(
                        "calrilio", "CALRILIO", NotificationManager.IMPORTANCE_DEFAULT
                );
                channel.setDescription("CALRILIO AI通知");
                nm.createNotificationChannel(channel);
            }

            // The channel id passed to the builder must match the one registered above, or the
            // notification is not shown on Android 8 and later.
            Notification notification = new Notification.Builder(context, "calrilio")
                    .setSmallIcon(android.R.drawable.ic_dialog_info)
                    .setContentTitle(title)
                    .setContentText(content)
                    .setStyle(new Notification.BigTextStyle().bigText(content))
                    .setAutoCancel(true)
                    .build();

            // The id is the current millisecond count cut to int, so notifications sent at
            // different milliseconds appear side by side instead of replacing each other.
            nm.notify((int) System.currentTimeMillis(), notification);
            return "通知已发送\n标题: " + title + "\n内容: " + content;
        } catch (SecurityException e) {
            return "通知权限被拒绝，请在系统设置中授予";
        } catch (Exception e) {
            return "发送通知失败: " + e.getMessage();
        }
    }

    // ─────────────────────────────────────────────
    // 闹钟
    // ─────────────────────────────────────────────

    public String setAlarm(int hour, int minute, String label) {
        // Hands the alarm to the clock app through ACTION_SET_ALARM with EXTRA_SKIP_UI false, so
        // the clock app's screen opens. A null label is replaced by a default name in the Intent.
        try {
            Intent alarmIntent = new Intent(AlarmClock.ACTION_SET_ALARM)
                    .putExtra(AlarmClock.EXTRA_HOUR, hour)
                    .putExtra(AlarmClock.EXTRA_MINUTES, minute)
                    .putExtra(AlarmClock.EXTRA_MESSAGE, label != null ? label : "HHCLAW闹钟")
                    .putExtra(AlarmClock.EXTRA_SKIP_UI, false);
            alarmIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(alarmIntent);
            // Hour and minute are zero-padded in the reply: 7 and 5 print as 07:05.
            return "闹钟已设置: " + String.format("%02d:%02d", hour, minute) + " - " + label;
        } catch (Exception e) {
            return "设置闹钟失败: " + e.getMessage();
        }
    }

    // ─────────────────────────────────────────────
    // URL
    // ─────────────────────────────────────────────

    public String openUrl(String url) {
        try {
            if (!url.startsWith("http://") && !url.startsWith("https://")) {
                url = "https://" + url;
            }
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            return "已打开: " + url;
        } catch (Exception e) {
            return "打开网页失败: " + e.getMessage();
        }
    }

    // ─────────────────────────────────────────────
    // 飞行模式
    // ─────────────────────────────────────────────

    public String toggleAirplaneMode(boolean enable) {
        // Writes AIRPLANE_MODE_ON in Settings.Global, which needs a system-level permission. A
        // false result or a SecurityException gives the "needs system permission" reply.
        try {
            int value = enable ? 1 : 0;
            boolean ok = Settings.Global.putInt(
                    context.getContentResolver(),
                    Settings.Global.AIRPLANE_MODE_ON,
                    value
            );
            if (ok) {
                // 发送广播通知系统
                Intent intent = new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED);
                // The broadcast is sent only after the setting write succeeded, with the new state
                // under the "state" extra.
                intent.putExtra("state", enable);
                context.sendBroadcast(intent);
                return "飞行模式已" + (enable ? "开启" : "关闭");
            }
            return "无法切换飞行模式(需要系统权限)";
        } catch (SecurityException e) {
            return "飞行模式权限被拒绝(需要系统权限)";
        } catch (Exception e) {
            return "切换飞行模式失败: " + e.getMessage();
        }
    }

    // ─────────────────────────────────────────────
    // 设置相关
    // ─────────────────────────────────────────────

    public String setAutoBrightness(boolean auto) {
        // Uses the same write-settings gate as setBrightness: without access it opens the grant
        // page for this package and returns without changing the mode.
        try {
            if (!Settings.System.canWrite(context)) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                intent.setData(Uri.parse("package:" + context.getPackageName()));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
                return "需要[修改系统设置]权限，已打开授权页面";
            }
            Settings.System.putInt(
                    context.getContentResolver(),
                    Settings.System.SCREEN_BRIGHTNESS_MODE,
                    auto ? Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC : Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL
            );
            return "自动亮度已" + (auto ? "开启" : "关闭");
        } catch (Exception e) {
            return "设置自动亮度失败: " + e.getMessage();
        }
    }

    // ─────────────────────────────────────────────
    // 截屏支持
    // ─────────────────────────────────────────────

    public String takeScreenshot() {
        // 尝试使用shell screencap
        try {
            // First runs screencap through sh, writing a PNG named with the current millisecond
            // time into the external storage root. If the exit code is non-zero or anything
            // throws, it falls back to returning manual screenshot instructions.
            Runtime rt = Runtime.getRuntime();
            File screenshotDir = Environment.getExternalStorageDirectory();
            File screenshot = new File(screenshotDir, "screenshot_" + System.currentTimeMillis() + ".png");

            Process p = rt.exec(new String[]{"sh", "-c", "screencap -p " + screenshot.getAbsolutePath()});
            // waitFor blocks the calling thread until the shell command finishes. Only exit code 0
            // is reported as a saved screenshot.
            int result = p.waitFor();
            if (result == 0) {
                return "截屏已保存到: " + screenshot.getAbsolutePath();
            }
        } catch (Exception ignored) {}

        // 普通方案：提示用户
        return "截屏说明:\n" +
                "• 大多数手机: 同时按【电源键+音量下】\n" +
                "• 截屏后图片保存在: DCIM/Screenshots 或 Pictures/Screenshots\n" +
                "• 也可以使用: [FILE_SEARCH:/storage:png] 搜索截屏文件";
    }

    // ─────────────────────────────────────────────
    // WiFi扫描
    // ─────────────────────────────────────────────

    public String scanWifiNetworks() {
        // Requests a scan but reads getScanResults right away, which returns the most recent
        // results the system already holds rather than waiting for this scan.
        try {
            WifiManager wm = (WifiManager) context.getApplicationContext()
                    .getSystemService(Context.WIFI_SERVICE);

            if (!wm.isWifiEnabled()) {
                return "WiFi未开启，请先开启WiFi";
            }

            wm.startScan();

            List<ScanResult> results = wm.getScanResults();
            if (results == null || results.isEmpty()) {
                return "未扫描到附近WiFi网络";
            }

            // The header counts every result, including duplicate and hidden entries that are
            // skipped below. Results "A", "A" and "" give a header of 3 and a single listed line.
            StringBuilder sb = new StringBuilder("附近WiFi网络 (" + results.size() + "个):\n");
            Set<String> seen = new HashSet<>();
            for (ScanResult r : results) {
                // seen.add runs first and returns false for an SSID already listed, so only the
                // first access point per network name is printed, and empty (hidden) names are
                // skipped.
                if (seen.add(r.SSID) && !r.SSID.isEmpty()) {
                    // Signal is bucketed into 5 levels, printed as 0 to 4 out of 4.
                    int level = WifiManager.calculateSignalLevel(r.level, 5);
                    sb.append("  ").append(r.SSID).append(" (信号: ").append(level).append("/4)")
                            .append(" [").append(r.BSSID).append("]\n");
                }
            }
            return sb.toString();
        } catch (SecurityException e) {
            // A SecurityException here is reported as missing location permission.
            return "需要位置权限才能扫描WiFi";
        } catch (Exception e) {
            return "扫描WiFi失败: " + e.getMessage();
        }
    }

    // ─────────────────────────────────────────────
    // 综合状态
    // ─────────────────────────────────────────────

    public String getPhoneState() {
        // Builds a multi-line summary of network type, operators, SIM state, ringer mode, screen
        // and battery. Any failure, such as a missing phone-state permission on
        // getDataNetworkType, replaces the whole summary with one failure message.
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            BatteryManager bm = (BatteryManager) context.getSystemService(Context.BATTERY_SERVICE);

            StringBuilder sb = new StringBuilder();

            // 网络信息
            int networkType = tm.getDataNetworkType();
            String networkName;
            // Only a few radio types are named: LTE, NR, UMTS and HSDPA, and GPRS and EDGE.
            // Everything else, HSPA and HSUPA included, prints 未知.
            switch (networkType) {
                case TelephonyManager.NETWORK_TYPE_LTE: networkName = "4G LTE"; break;
                case TelephonyManager.NETWORK_TYPE_NR: networkName = "5G"; break;
                case TelephonyManager.NETWORK_TYPE_UMTS:
                case TelephonyManager.NETWORK_TYPE_HSDPA: networkName = "3G"; break;
                case TelephonyManager.NETWORK_TYPE_GPRS:
                case TelephonyManager.NETWORK_TYPE_EDGE: networkName = "2G"; break;
                default: networkName = "未知";
            }
            sb.append("网络类型: ").append(networkName).append("\n");

            // 运营商
            String operator = tm.getNetworkOperatorName();
            // Operator lines are added only when the name is non-empty, so the summary can have
            // fewer lines on devices without service.
            if (operator != null && !operator.isEmpty()) {
                sb.append("运营商: ").append(operator).append("\n");
            }

            // SIM卡
            int simState = tm.getSimState();
            String simStr;
            // Only READY, ABSENT and PIN_REQUIRED are named; states such as PUK_REQUIRED or
            // NOT_READY print 未知.
            switch (simState) {
                case TelephonyManager.SIM_STATE_READY: simStr = "正常"; break;
                case TelephonyManager.SIM_STATE_ABSENT: simStr = "未插入"; break;
                case TelephonyManager.SIM_STATE_PIN_REQUIRED: simStr = "需要PIN码"; break;
                default: simStr = "未知";
            }
            sb.append("SIM状态: ").append(simStr).append("\n");

            String simOperator = tm.getSimOperatorName();
            if (simOperator != null && !simOperator.isEmpty()) {
                sb.append("SIM运营商: ").append(simOperator).append("\n");
            }

            // 音量模式
            int ringMode = am.getRingerMode();
            String modeStr;
            switch (ringMode) {
                case AudioManager.RINGER_MODE_SILENT: modeStr = "静音"; break;
                case AudioManager.RINGER_MODE_VIBRATE: modeStr = "振动"; break;
                case AudioManager.RINGER_MODE_NORMAL: modeStr = "正常"; break;
                default: modeStr = "未知";
            }
            sb.append("声音模式: ").append(modeStr).append("\n");

            // 屏幕状态
            boolean screenOn = pm.isInteractive();
            sb.append("屏幕: ").append(screenOn ? "亮屏" : "灭屏").append("\n");

            // 电池
            int battery = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
            // The battery line is last and has no trailing newline.
            sb.append("电量: ").append(battery).append("%");

            return sb.toString();
        } catch (Exception e) {
            return "获取手机状态失败: " + e.getMessage();
        }
    }

    /**
     * Like getBrightness but also reports the mode. The mode read has a manual default, while the
     * brightness read has none and throws when the setting is missing.
     */
    public String getCurrentBrightness() {
        try {
            int val = Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
            int mode = Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE,
                    Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
            return "亮度: " + val + "/255 (" + (int)(val/255.0*100) + "%) 模式: " +
                    (mode == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC ? "自动" : "手动");
        } catch (Exception e) {
            return "获取亮度失败: " + e.getMessage();
        }
    }

    // ─────────────────────────────────────────────
    // 工具方法
    // ─────────────────────────────────────────────

    private String formatIp(int ip) {
        // Reads the int little-endian: 0x0101A8C0 gives 0xC0, 0xA8, 0x01, 0x01, printed as
        // 192.168.1.1. A zero address prints 0.0.0.0.
        return String.format("%d.%d.%d.%d",
                (ip & 0xff), (ip >> 8 & 0xff), (ip >> 16 & 0xff), (ip >> 24 & 0xff));
    }

    /**
     * Picks the largest unit below which the value still falls and shows one decimal: 1536 bytes
     * print as 1.5 KB, and 5368709120 bytes as 5.0 GB. Values under 1024, including negatives,
     * print as whole bytes.
     */
    private String fmtSize(long bytes) {
        if (bytes < 1024) return bytes + " B";
        else if (bytes < 1024*1024) return String.format("%.1f KB", bytes/1024.0);
        else if (bytes < 1024L*1024*1024) return String.format("%.1f MB", bytes/(1024.0*1024));
        else return String.format("%.1f GB", bytes/(1024.0*1024*1024));
    }
}
