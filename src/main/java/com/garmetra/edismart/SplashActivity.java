/*
 * Launch screen that checks for network access, asks for storage, location and camera permissions,
 * and then shows an animated logo before opening MainActivity. Without a network, or with a
 * connected Wi-Fi SSID but no saved account, it shows a dialog whose dismissal finishes the
 * activity. Missing permissions are requested with code 123. After the reply,
 * handlePermissionResult either shows the logo or opens the app settings page with code 110 and
 * checks again on return. The logo posts a delayed task that starts the main screen 3000 ms later.
 */
package com.garmetra.edismart;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.app.AppLaunchChecker;
import androidx.core.content.ContextCompat;

import app.data.AppLog;
import app.wifi.WifiUtils;
import com.garmetra.edismart.common.MainToast;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import prefs.AuthPrefs;
import dialog.DialogBuilder;
import listener.DialogCallback;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class SplashActivity extends AppCompatActivity {
    private static final String[] PERMISSIONS = new String[]{
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.CAMERA
    };
    /**
     * Starts at the number of permissions and drops by one for each one already granted; 0 means
     * no request is needed.
     */
    private int pendingPermissionCount = PERMISSIONS.length;
    private LaunchMainRunnable launchTask;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);
        setContentView(R.layout.activity_splash);

        String password = AuthPrefs.getPassword(this);
        String name = AuthPrefs.getUsername(this);
        boolean hasValidAccount = password != null && name != null && password.length() != 0 && name.length() != 0;
        // Goes on only with a network and either a saved non-empty username and password or no
        // connected Wi-Fi SSID. With a network, no account and a null SSID, it proceeds. With a
        // known SSID and no account, the dialog appears instead.
        if (WifiUtils.isNetworkConnected(getApplicationContext())
                && (hasValidAccount || WifiUtils.getConnectedSsid(getApplicationContext()) == null)) {
            ArrayList<String> pers = new ArrayList<>();
            for (final String permission : PERMISSIONS) {
                final int permissionState = ContextCompat.checkSelfPermission(getApplicationContext(), permission);
                if (permissionState == PackageManager.PERMISSION_GRANTED) {
                    // Example: with only location granted, the count goes from 3 to 2, and storage
                    // and camera are requested.
                    pendingPermissionCount--;
                } else {
                    pers.add(permission);
                }
            }
            AppLog.debug("requestedCount=" + pendingPermissionCount);

            AppLaunchChecker.onActivityCreate(this);
            if (pendingPermissionCount != 0) {
                ActivityCompat.requestPermissions(this, pers.toArray(new String[pers.size()]), 123);
            } else {
                showSplashLogo();
            }
        } else {
            showNoInternetDialog();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // The result arrays are not read; handlePermissionResult checks the current state of each
        // permission again.
        handlePermissionResult();

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    private void handlePermissionResult() {
        ArrayList<String> pers = new ArrayList<>();
        // The logo is shown, and the method returns, when the loop reaches a granted last entry of
        // PERMISSIONS.
        for (int i = 0; i < PERMISSIONS.length; i++) {
            int permissionGranted = ContextCompat.checkSelfPermission(getApplicationContext(), PERMISSIONS[i]);
            AppLog.debug("permission =" + PERMISSIONS[i] + ",PERMISSION_GRANTED=" + permissionGranted);
            if (permissionGranted == PackageManager.PERMISSION_GRANTED) {
                if (i == PERMISSIONS.length - 1) {
                    showSplashLogo();
                    return;
                } else {
                    continue;
                }
            } else {
                pers.add(PERMISSIONS[i]);
            }
        }

        // Reached when the last entry of PERMISSIONS is not granted. It opens this app's details
        // page in system settings, and code 110 brings control back to onActivityResult for
        // another check.
        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", getPackageName(), null);
        intent.setData(uri);
        startActivityForResult(intent, 110);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (110 == requestCode) {
            handlePermissionResult();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void showNoInternetDialog() {

        DialogBuilder dialogBuilder = new DialogBuilder()
                .setMessage(R.string.m_no_internet)
                .setPositiveButton(R.string.m_ok)
                .setCallback(new DialogCallback(SplashActivity.this) {
                    @Override
                    public void onPositiveClick(String tag, Dialog dialog) {
                        dialog.dismiss();
                    }

                    @Override
                    public void onDismiss(String tag) {
                        // Any dismissal closes the splash screen, including the one caused by the
                        // OK button.
                        SplashActivity.this.finish();
                    }
                });

        dialogBuilder.show(getSupportFragmentManager());

    }

    private void showSplashLogo() {
        AppLog.debug("showWebLogo");

        String html = "<html>\n" +
                "<table width=100% height=100%>\n" +
                "<tr align=center>\n" +
                "<td>\n" +
                "<div align=\"center\">\n" +
                "<img src=file:///android_asset/welcome2.gif>\n" +
                "</div>\n" +
                "</td></tr>\n" +
                "</table>\n" +
                "</html>";
        WebView web = (WebView) findViewById(R.id.welcome_wv);
        WebSettings settings = web.getSettings();
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        // Loads the inline HTML with a null base URL; the image itself comes from the app's
        // assets.
        web.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
        // Created once and reused if this method runs again.
        if (launchTask == null) launchTask = new LaunchMainRunnable(this);
        // Runs the task that starts MainActivity 3000 ms from now.
        MainToast.getInstance().postDelayed(launchTask, 3000);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Static and holding the activity only through a weak reference, so the delayed task does not
     * keep a closed splash screen in memory.
     */
    private static final class LaunchMainRunnable implements Runnable {
        private final WeakReference<SplashActivity> activity;

        LaunchMainRunnable(SplashActivity splashActivity) {
            activity = new WeakReference<>(splashActivity);
        }

        @Override
        public void run() {
            SplashActivity activity = this.activity.get();
            // Nothing happens if the splash screen was collected or destroyed during the delay.
            if (activity == null || activity.isDestroyed()) {
                return;
            }
            Intent mainIntent = new Intent(activity, MainActivity.class);
            // A finishing activity does not start MainActivity, but finish is called either way.
            if (!activity.isFinishing()) {
                activity.startActivity(mainIntent);
            }
            activity.finish();
        }

    }
}
