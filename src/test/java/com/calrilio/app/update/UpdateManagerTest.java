package com.calrilio.app.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;

import com.calrilio.app.MainActivity;
import com.calrilio.app.TestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Random;

import stubs.UpdateStub;

/**
 * UpdateManager's check, download and install against stubs/UpdateStub on https://updates.example
 * (127.0.0.1:443, see the pom's argLine).
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateManagerTest {

    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private UpdateStub stub;
    private File apk;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        // A real APK made by aapt, one version above the app's manifest, padded past 100000 bytes.
        File d = tmp.newFolder();
        File assets = new File(d, "assets");
        assets.mkdir();
        byte[] pad = new byte[150000];
        new Random(1).nextBytes(pad);
        Files.write(new File(assets, "pad.bin").toPath(), pad);
        long vc = RuntimeEnvironment.getApplication().getPackageManager()
                .getPackageInfo("com.calrilio.app", 0).getLongVersionCode() + 1;
        Files.write(new File(d, "AndroidManifest.xml").toPath(), ("<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\""
                + " package=\"com.calrilio.app\" android:versionCode=\"" + vc + "\" android:versionName=\"A" + vc + "\"/>").getBytes());
        apk = new File(d, "CALRILIO.apk");
        Process p = new ProcessBuilder("aapt", "package", "-f", "-M", d + "/AndroidManifest.xml", "-A", assets.getPath(),
                "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", apk.getPath()).inheritIO().start();
        assertEquals(0, p.waitFor());
        stub = UpdateStub.start(443, apk, new File(System.getProperty("javax.net.ssl.trustStore")));
    }

    @After
    public void tearDown() {
        stub.stop();
    }

    private MainActivity startAndAcceptUpdate() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 20000);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(d).getTitle().toString().contains("发现新版本"));
        assertTrue(shadowOf(d).getMessage().toString().contains("新版本: vA"));
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return a;
    }

    /** The first started activity with this action; the start's permission request comes before it. */
    private static Intent started(MainActivity a, String action) {
        Intent[] found = new Intent[1];
        TestSupport.waitFor(() -> {
            for (Intent i; found[0] == null && (i = shadowOf(a).getNextStartedActivity()) != null; ) {
                if (action.equals(i.getAction())) found[0] = i;
            }
            return found[0] != null;
        }, 30000);
        return found[0];
    }

    @Test
    public void startFindsUpdateDownloadsAndInstallsThroughFileProvider() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(true);
        MainActivity a = startAndAcceptUpdate();
        Intent i = started(a, Intent.ACTION_VIEW);
        assertEquals("application/vnd.android.package-archive", i.getType());
        assertEquals("content", i.getData().getScheme());
        assertEquals("com.calrilio.app.fileprovider", i.getData().getAuthority());
        assertTrue((i.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        try (InputStream in = a.getContentResolver().openInputStream(i.getData())) {
            assertTrue(java.util.Arrays.equals(Files.readAllBytes(apk.toPath()), in.readAllBytes()));
        }
    }

    @Test
    public void cancellingTheDownloadInstallsNothing() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(true);
        MainActivity a = startAndAcceptUpdate();
        // Up to the progress dialog only, so none of the download's own tasks has run yet.
        for (int i = 0; i < 100 && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog); i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        ProgressDialog p = (ProgressDialog) ShadowDialog.getLatestDialog();
        // 取消 as the dialog's button runs it, but at once: performClick would queue it behind them.
        Object alert = field(p, AlertDialog.class, "mAlert");
        Message cancel = (Message) field(alert, alert.getClass(), "mButtonNegativeMessage");
        ((DialogInterface.OnClickListener) cancel.obj).onClick(p, DialogInterface.BUTTON_NEGATIVE);
        for (int i = 0; i < 150; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals("已取消下载", ShadowToast.getTextOfLatestToast());
        for (Intent i; (i = shadowOf(a).getNextStartedActivity()) != null; ) assertFalse(Intent.ACTION_VIEW.equals(i.getAction()));
    }

    private static Object field(Object o, Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    @Test
    public void withoutInstallPermissionOpensTheSettingInsteadOfDownloading() {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(false);
        MainActivity a = startAndAcceptUpdate();
        Intent i = started(a, Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
        assertEquals("package:com.calrilio.app", i.getDataString());
        assertFalse(new File(a.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "calrilio").exists());
    }
}
