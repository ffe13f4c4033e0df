/*
 * Sends one reply made of many PHONE_ tool lines through the service from ToolLinesBase. It then
 * checks the text that replaces each line and the side effects left in Robolectric's shadowed
 * services: volume and ringer mode, the airplane setting, the notification count, the sent SMS and
 * the started activities. cancelOnce makes the call action's confirmation answer cancel, while
 * every other confirmation is accepted.
 */
package com.calrilio.app.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.provider.Settings;
import android.telephony.SmsManager;

import com.calrilio.app.service.ToolLinesBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** Every PHONE_* tool line of a reply is replaced by PhoneController's real answer. */
@RunWith(RobolectricTestRunner.class)
public class PhoneToolsTest extends ToolLinesBase {

    @Test
    public void phoneLinesRunPhoneController() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Only the confirmation whose action is 拨打电话 is declined, and only once, so PHONE_CALL
        // reports 取消 while the SMS lines go ahead.
        cancelOnce = "拨打电话";
        // The lines go out as one message separated by \n; the stub echoes it back, so the reply
        // the service parses is exactly this text.
        String r = run("[PHONE_BATTERY]\n[PHONE_DEVICE_INFO]\n[PHONE_STORAGE]\n[PHONE_STATE]\n"
                + "[PHONE_WIFI_INFO]\n[PHONE_WIFI_SCAN]\n[PHONE_BT_INFO]\n[PHONE_SCREENSHOT]\n[PHONE_APP_LIST]\n"
                + "[PHONE_CLIPBOARD_SET:你好 CALRILIO]\n[PHONE_CLIPBOARD_GET]\n"
                + "[PHONE_VOLUME:5]\n[PHONE_VOLUME:50%]\n[PHONE_RING_MODE:VIBRATE]\n[PHONE_VOLUME_INFO]\n"
                + "[PHONE_BRIGHTNESS:128]\n[PHONE_AUTO_BRIGHTNESS:ON]\n[PHONE_BRIGHTNESS_INFO]\n"
                + "[PHONE_DIAL:10086]\n[PHONE_DIAL:*#06#]\n[PHONE_URL:example.com]\n[PHONE_APP_OPEN:com.calrilio.app]\n"
                + "[PHONE_APP_DETAIL:com.calrilio.app]\n[PHONE_ALARM:7:5:起床]\n[PHONE_NOTIFICATION:标题:内容]\n"
                + "[PHONE_AIRPLANE:ON]\n[PHONE_CALL:10010]\n[PHONE_SMS:10010:短信内容]\n[PHONE_SMS:10011:" + "长短信".repeat(30) + "]\n[PHONE_WIFI:ON]\n"
                + "[PHONE_BLUETOOTH:ON]\n[PHONE_LOCATION]\n[PHONE_UNINSTALL:com.example.x]");
        // No "[PHONE_" marker may be left, so every line, even one that fails or lacks permission,
        // must produce result text.
        assertFalse(r, r.contains("[PHONE_"));
        // SET comes before GET, so the clipboard is read back after it was written; the two
        // results are joined by a blank line.
        assertTrue(r, r.contains("**[Clipboard]** 剪贴板已设置: 你好 CALRILIO\n\n**[Clipboard]** 剪贴板内容: 你好 CALRILIO"));

        AudioManager am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // [PHONE_VOLUME:5] sets the music stream to 5; the later 50% form is rejected as a format
        // error, so the volume stays at 5.
        assertEquals(5, am.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, am.getRingerMode());
        assertTrue(r, r.contains("**[Volume]** 格式错误"));
        assertTrue(r, r.contains("媒体音量: 5/") && r.contains("铃声模式: 振动"));
        // 128 of 255 is about 50.2%, shown as 50%; the AUTO_BRIGHTNESS:ON line switches the mode
        // to automatic.
        assertTrue(r, r.contains("亮度: 128/255 (50%) 模式: 自动"));
        // PHONE_AIRPLANE:ON writes 1 to the global airplane-mode setting.
        assertEquals(1, Settings.Global.getInt(app.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON));
        // The alarm time 7:5 is zero-padded to 07:05 in the reply.
        assertTrue(r, r.contains("**[Alarm]** 闹钟已设置: 07:05 - 起床"));
        assertEquals(1, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size());

        assertTrue(r, r.contains("**[Call]** 取消"));
        // 90个汉字超过一条短信的70字，不作为单条短信发出
        assertEquals("10010", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
        // No location permission is granted here, so the location line returns a permission notice
        // instead of a position.
        assertTrue(r, r.contains("**[Location]**\n需要位置权限"));

        List<String> started = new ArrayList<>();
        // Drains the shadow's queue of started activities, recording each as "action data"; an
        // intent with no data prints "null", as the Wi-Fi settings entry does.
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) started.add(i.getAction() + " " + i.getData());
        // Eight intents are expected but only five are checked by content, so the count also
        // catches the others going missing or being duplicated.
        assertEquals(started.toString(), 8, started.size());
        assertTrue(started.toString(), started.contains(Intent.ACTION_DIAL + " tel:10086")
                && started.contains(Intent.ACTION_DIAL + " tel:*%2306%23")
                && started.contains(Intent.ACTION_VIEW + " https://example.com")
                && started.contains(Intent.ACTION_DELETE + " package:com.example.x")
                && started.contains(Settings.ACTION_WIFI_SETTINGS + " null"));
    }
}
