/*
 * Hosts the app's three screens in one container and swaps them from a bottom navigation bar. At
 * launch it asks for permissions and starts an update check using the installed version. Each tap
 * on a nav item builds a fresh fragment and replaces the current one. Any item id other than the
 * API and settings items opens the chat fragment. The system sends permission results to this
 * activity, which passes them on to the same PermissionManager that made the request, so that
 * field is set in onCreate before any result can arrive.
 */
package com.calrilio.app;

import android.content.pm.PackageInfo;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.calrilio.app.phone.PermissionManager;
import com.calrilio.app.ui.AIChatFragment;
import com.calrilio.app.ui.ApiManagerFragment;
import com.calrilio.app.ui.SettingsFragment;
import com.calrilio.app.update.UpdateManager;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.util.Arrays;

/**
 * 主界面：底部三个标签（对话 / API / 设置），启动时申请权限并检查更新
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Kept as a field because onRequestPermissionsResult must hand the system's answer back to the
     * instance that registered the callback below.
     */
    private PermissionManager permissionManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        BottomNavigationView nav = findViewById(R.id.bottom_nav);
        nav.setOnItemSelectedListener(item -> {
            int id = item.getItemId();
            if (id == R.id.nav_api) showFragment(new ApiManagerFragment());
            else if (id == R.id.nav_settings) showFragment(new SettingsFragment());
            else showFragment(new AIChatFragment());
            // Returning true tells the bar to mark the tapped item as selected.
            return true;
        });
        // A recreated activity keeps the fragment that the fragment manager restored.
        if (savedInstanceState == null) showFragment(new AIChatFragment());

        permissionManager = new PermissionManager(this);
        permissionManager.requestAllPermissions(new PermissionManager.PermissionCallback() {
            @Override
            public void onAllGranted() {}

            @Override
            public void onDenied(String[] deniedPermissions) {
                // Only denials reach the user, as a dialog whose text PermissionManager builds
                // from the denied names. When every permission is granted, nothing further
                // happens.
                new AlertDialog.Builder(MainActivity.this)
                        .setTitle("权限提示")
                        .setMessage(PermissionManager.explainDeniedPermissions(Arrays.asList(deniedPermissions)))
                        .setPositiveButton(R.string.confirm, null)
                        .show();
            }
        });

        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            // The long version code is cast to int before UpdateManager receives it together with
            // the version name.
            new UpdateManager(this, (int) info.getLongVersionCode(), info.versionName).checkUpdate();
        } catch (Exception e) {
            // Without package info there is no version to compare, so no update check runs.
        }
    }

    private void showFragment(Fragment fragment) {
        // replace removes whatever fragment the container holds, so only one tab's fragment is
        // attached at a time. commit schedules the change rather than running it at once.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, fragment)
                .commit();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Must run after onCreate has set permissionManager, which holds the callback for this
        // request.
        permissionManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
