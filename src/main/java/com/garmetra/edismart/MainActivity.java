/*
 * Hosts the app's screens as fragments in one container, swapping login, device list, add-device,
 * info and change-password pages in response to local broadcasts, menu callbacks and activity
 * results. onCreate chooses the login or device-list page from stored credentials, unless a Wi-Fi
 * SSID is reported; in that case onStart opens the add-device page instead. Between onResume and
 * onPause the activity registers both an SDK job listener and a broadcast receiver, so page-switch
 * broadcasts are handled only in that window. Camera, gallery, QR-image and settings screens
 * report back through onActivityResult using request codes that the receiver assigns. A picked QR
 * image is decoded, decrypted into credentials and used for a cloud login, and that login's
 * callback stores the credentials and shows the device list.
 */
package com.garmetra.edismart;

import android.Manifest;
import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.LocationManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.garmetra.edismart.common.MainToast;
import com.garmetra.edismart.common.db.DatabaseManager;
import com.garmetra.edismart.gateway.GatewayActivity;
import com.garmetra.edismart.main.page.AddDeviceFragment;
import com.garmetra.edismart.main.page.ChangePasswordFragment;
import com.garmetra.edismart.main.page.InfoFragment;
import com.garmetra.edismart.main.page.MainFragment2;
import com.garmetra.edismart.smartplug.HomeActivity;
import com.garmetra.sdk.LifeManager;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Reader;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import login.Credentials;
import util.base64.Base64Util;
import broadcast.ActionBroadcaster;
import crypto.AesCipher;
import dialogs.MainMenuDialogFragment;
import app.executor.JobExecutor;
import glib.broadcastreciver.BaseBroadcastReceiver;
import app.util2.JsonUtil;
import app.data.AppLog;
import app.login.LoginFragment;
import prefs.AuthPrefs;
import utils.DateFormatUtil;
import utils.FragmentUtil;
import utils.PasswordUtil;
import utils.Preconditions;
import app.wifi.AppPrefs;
import app.wifi.WifiUtils;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Implements the main menu callbacks (logout, change password, help, mode) and routes every
 * fragment transaction to the R.id.m_lay_root container.
 */
public class MainActivity extends AppCompatActivity
        implements MainMenuDialogFragment.MenuListener {
    /**
     * Set in onCreate and cleared in onDestroy, except when the activity is destroyed for a
     * configuration change; getInstance returns null before the first onCreate and after a final
     * destroy.
     */
    private static MainActivity instance;
    /**
     * Created once in onCreate, then registered in each onResume and unregistered in each onPause.
     */
    private ActionReceiver actionReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Passing null instead of savedInstanceState stops the framework from restoring earlier
        // fragments, so checkLoginState below decides which page is added.
        super.onCreate(null);
        instance = this;
        MainApplication.setActivity(this);
        MainApplication.setActivity(instance);

        CloudApi.init();
        // Keeps the display awake for as long as this activity's window is visible.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Resizes the layout when the soft keyboard opens, so input fields on the login and
        // password pages stay visible.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        setContentView(R.layout.main_activity);
        actionReceiver = new ActionReceiver(this);

        // Must run after setContentView, because it commits fragments into R.id.m_lay_root, which
        // that layout provides.
        checkLoginState();

        ActivityManager activityManager
                = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        // ActivityManager.isBackgroundRestricted was added in API 28, hence the version guard
        // around this diagnostic log.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            AppLog.log("onCreate: activityManager.isBackgroundRestricted() = "
                    + activityManager.isBackgroundRestricted());
        }
        AppLog.log("onCreate: getSecurityID="
                + MainApplication.getUniqueId());
    }

    @Override
    protected void onRestart() {
        AppLog.log("MainActivity onRestart");
        super.onRestart();
    }

    @Override
    protected void onStart() {
        AppLog.log("MainActivity onStart");
        // Complements checkLoginState. When an SSID is reported, onCreate adds no page and this
        // call opens or resumes the add-device page, and it does so again on every later start
        // while the SSID is still reported.
        String APSSID = WifiUtils.getConnectedSsid(getApplicationContext());
        if (APSSID != null) {
            resumeAddPage();
        }
        super.onStart();
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
    }

    @Override
    protected void onResume() {
        AppLog.log("MainActivity onResume");
        super.onResume();
        // Replaces the SDK listener on every resume. Only job callbacks (onMain) are forwarded, to
        // onJobCallback; video and audio frames are ignored in this activity.
        LifeManager.getInstance()
                .setLifeCallbackListener(new LifeManager.LifeCallback() {
                    @Override
                    public void onMain(String strDUID, int nJob, int nCustomID,
                                       byte[] bpData, int nDataSize,
                                       int nReturn) {
                        onJobCallback(
                                strDUID, nJob, nCustomID, bpData, nDataSize, nReturn);
                    }

                    @Override
                    public void onVideo(String strDUID, byte[] bpData,
                                        int nDataSize, int nFormat, int nIFrame,
                                        int nWidth, int nHeight, long nPlayTime) {

                    }

                    @Override
                    public void onAudio(String strDUID, byte[] bpData,
                                        int nDataSize, int nFormat, long nPlayTime) {

                    }
                });
        // Each action added here needs a matching case in ActionReceiver.onReceive, and an action
        // that is not listed here never reaches that switch.
        IntentFilter iFilter = new IntentFilter();
        iFilter.addAction("com.garmetra.edilife.mainactivity.callback.action.show.smartplug");
        iFilter.addAction("com.garmetra.edilife.mainactivity.callback.action.show.gateway");
        iFilter.addAction("com.garmetra.edilife.mainactivity.callback.action.phone.camrea");
        iFilter.addAction("com.garmetra.edilife.mainactivity.callback.action.phone.gallery");
        iFilter.addAction("action.show.mainFragment");
        iFilter.addAction("action.show.userFragment");
        iFilter.addAction("com.garmetra.edilife.mainactivity.callback.action.leave.info");
        iFilter.addAction("com.garmetra.edilife.mainactivity.callback.action.click.add");
        iFilter.addAction("com.garmetra.edilife.mainactivity.callback.action.leave.add");
        iFilter.addAction("com.garmetra.edilife.mainactivity.callback.action.select.language");
        iFilter.addAction("com.garmetra.edilife.mainactivity.callback.action.leave.password");
        iFilter.addAction("com.garmetra.edilife.mainactivity.callback.action.delete.dev");
        iFilter.addAction("com.garmetra.edilife.parse.invalid.session");
        iFilter.addAction("request.camera.permission");
        iFilter.addAction("com.garmetra.edilife.mainframe.callback.action.opengps");
        iFilter.addAction("com.garmetra.edilife.mainactivity.callback.action.get.qrcode");
        ActionBroadcaster.register(getApplicationContext(), actionReceiver, iFilter);
    }

    @Override
    protected void onPause() {
        AppLog.log("mainActivity onPause");
        super.onPause();
        // Unregistering here pairs with the registration in onResume, so broadcasts sent while the
        // activity is paused, such as from another activity started for a result, are not handled.
        ActionBroadcaster.unregister(getApplicationContext(),
                actionReceiver);
        // onLogout sets this flag to 1. The next pause resets it and clears every auth preference,
        // so the username stays stored until the activity leaves the foreground.
        if (AuthPrefs.getLogoutFlag(this) != 0) {
            AuthPrefs.setLogoutFlag(this, 0);
            AuthPrefs.clearAll(this);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        NotificationManager notificationManager
                = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            // Clears every notification this app has posted whenever the activity receives a new
            // intent.
            notificationManager.cancelAll();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A configuration change (rotation) recreates the activity in this process: keep it all.
        if (isChangingConfigurations()) {
            return;
        }
        // Releases the job executor, the SDK instance and the database, then ends the process with
        // System.exit, so a later launch starts from a fresh process and re-creates all static
        // state.
        JobExecutor.destroy();
        LifeManager.getInstance().releaseInstance();
        DatabaseManager.destroy();
        AppLog.log("mainActivity onDestroy");
        instance = null;
        System.exit(0);
    }

    /**
     * Used by the receiver and the permission callback; may return null outside the activity's
     * lifetime.
     */
    public static MainActivity getInstance() {
        return instance;
    }

    @Override
    public void onBackPressed() {
        // Back is routed to the first page that applies: a visible device-list fragment, then the
        // add-device fragment, then the info fragment, then the login fragment. Only when none of
        // them exists does the activity finish. A hidden device-list fragment falls through to the
        // later checks.
        if (isFinishing()) {
            return;
        }
        MainFragment2 mainFragment = FragmentUtil.findFragment(getSupportFragmentManager(),
                MainFragment2.class);
        if (!Preconditions.isNull(mainFragment)
                && mainFragment.isVisible()) {
            mainFragment.onBackPressed();
        } else {
            AddDeviceFragment fgmAdd = (AddDeviceFragment) getSupportFragmentManager().findFragmentByTag(AddDeviceFragment.class.getName());
            if (fgmAdd != null) {
                fgmAdd.handleBackClick();
            } else {
                InfoFragment fgmInfo = (InfoFragment) getSupportFragmentManager().findFragmentByTag(InfoFragment.class.getName());
                if (fgmInfo != null) {
                    fgmInfo.goBack();
                } else {
                    LoginFragment fragment = FragmentUtil.findFragment(getSupportFragmentManager(), LoginFragment.class);
                    if (fragment != null) {
                        fragment.handleBack();
                    } else {
                        closeActivity();
                    }
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        AppLog.log("onActivityResult requestCode="
                + requestCode + ",resultCode=" + resultCode);
        // Re-registers this activity with the application after returning from another activity.
        MainApplication.setActivity(instance);
        // Runs for every successful result, whatever the request code, before the code-specific
        // handling below.
        if (resultCode == RESULT_OK) {
            MainFragment2 mainFragment = FragmentUtil.findFragment(getSupportFragmentManager(), MainFragment2.class);
            if (mainFragment != null) {
                mainFragment.onActBackStatus(data);
            }
        }
        // Every result except the QR image pick (102), whose flow stays on the login page, adds a
        // device-list fragment to the root container.
        if (requestCode != 102) {
            FragmentUtil.begin(R.id.m_lay_root, getSupportFragmentManager())
                    .add(MainFragment2.class).commit();
        }
        // 100 is the camera capture and 101 the gallery pick, both started by ActionReceiver. The
        // camera returns a thumbnail Bitmap in the "data" extra; the gallery returns a content URI
        // that is resolved to a file path.
        if (((requestCode == 101) || (requestCode == 100))
                && (resultCode == RESULT_OK)) {
            if (data == null) {
                return;
            }

            Bundle bundle = data.getExtras();
            if (bundle != null) {
                Bitmap bmp = (Bitmap) bundle.get("data");
                if (bmp != null) {
                    MainFragment2 mainFragment = FragmentUtil.findFragment(getSupportFragmentManager(), MainFragment2.class);
                    if (mainFragment != null) {
                        mainFragment.applyEditedImage(bmp, 0);
                    }
                    return;
                }
            }

            // The orientation column only has to exist; its value is not read, and both
            // applyEditedImage calls pass 0 as the second argument.
            String[] aryArgs = {
                    MediaStore.Images.ImageColumns.DATA,
                    MediaStore.Images.ImageColumns.ORIENTATION,
            };
            Cursor cursor = getContentResolver().query(data.getData(),
                    aryArgs, null, null, null);
            if (cursor == null) {
                return;
            }
            // The URI names a single image, so only the first row is read.
            cursor.moveToFirst();
            int nColIdx = cursor.getColumnIndex(aryArgs[0]);
            if (nColIdx == -1) {
                return;
            }
            String strPath = cursor.getString(nColIdx);
            int nColIdx1 = cursor.getColumnIndex(aryArgs[1]);
            if (nColIdx1 == -1) {
                return;
            }
            cursor.close();
            // Decodes the full file from its path; a null result, for example from an unreadable
            // path, ends the handling without updating the fragment.
            Bitmap bmp = BitmapFactory.decodeFile(strPath);
            if (bmp == null) {
                return;
            }
            MainFragment2 mainFragment = FragmentUtil.findFragment(getSupportFragmentManager(), MainFragment2.class);
            if (mainFragment != null) {
                mainFragment.applyEditedImage(bmp, 0);
            }
            System.gc();
        } else if (requestCode == 102) {
            if (resultCode == RESULT_OK) {
                ActionBroadcaster.create("waiting.page").putExtra("waiting.page.visible", View.VISIBLE).send(this);
                try {
                    Uri uri = data.getData();
                    ContentResolver cr = getContentResolver();
                    Bitmap bitmap = BitmapFactory.decodeStream(cr.openInputStream(uri));
                    if (bitmap != null) {
                        String strResult = decodeQrFromBitmap(bitmap);
                        LoginFragment fgmLogin = (LoginFragment) getSupportFragmentManager().findFragmentByTag(LoginFragment.class.getName());
                        if (fgmLogin != null) {
                            loginWithQrCode(strResult);
                            return;
                        }
                    }
                } catch (Exception ex) {
                    Log.e("Exception", ex.getMessage(), ex);
                    ActionBroadcaster.create("waiting.page").putExtra("waiting.page.visible", View.INVISIBLE).send(this);
                    LoginFragment fgmLogin = (LoginFragment) getSupportFragmentManager().findFragmentByTag(LoginFragment.class.getName());
                    if (fgmLogin != null) {
                        fgmLogin.startScanning();
                    }
                }
            }
            LoginFragment fgmLogin = (LoginFragment) getSupportFragmentManager().findFragmentByTag(LoginFragment.class.getName());
            if (fgmLogin != null) {
                fgmLogin.startScanning();
            }
        } else if (resultCode == 99) {
            MainFragment2 mainFragment = FragmentUtil.findFragment(getSupportFragmentManager(), MainFragment2.class);
            if (mainFragment != null) {
                mainFragment.onFirmwareUpgrading(data);
            }
        } else if (resultCode == 98) {
            MainFragment2 mainFragment = FragmentUtil.findFragment(getSupportFragmentManager(), MainFragment2.class);
            if (mainFragment != null) {
                mainFragment.onDeviceReboot(data);
            }
        } else if (requestCode == 10) {// Enable GPS
            LocationManager locationAlert = (LocationManager) getSystemService(LOCATION_SERVICE);
            if (locationAlert.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                WifiManager m_mgrWifi = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
                if (m_mgrWifi != null && m_mgrWifi.isWifiEnabled()) {
                    m_mgrWifi.startScan();
                }
            }
        }
    }

    /**
     * Base64-decodes the text, decrypts it with AES/ECB/PKCS5Padding using the key read from the
     * database, and parses the JSON into Credentials. The code is accepted when the time it
     * carries is less than 3,600,000 ms old. For example, 10:00:00 checked at 10:30:00 gives
     * 1,800,000, so the login proceeds. A null or undecodable text, failed decryption, bad JSON or
     * an old timestamp all go through the catch block, which restarts scanning, shows a toast,
     * hides the waiting overlay and rethrows.
     */
    public void loginWithQrCode(String text) throws Exception {
        try {
        byte[] encrypted = Base64Util.decode(text.getBytes(), 2);
        AesCipher desEncryptor = new AesCipher.AesCipherBuilder()
                .algorithm("AES")
                .mode("ECB")
                .padding("PKCS5Padding")
                .build();
        byte[] iv = new byte[16];
        byte[] key = new byte[32];
        DatabaseManager.getInstance().getQRCodeKey(iv, key);
        byte[] decrypted = desEncryptor.decrypt(encrypted, key);
        Credentials accountData = JsonUtil.fromJson2(new String(decrypted), Credentials.class);
        if (accountData != null) {
            String passwrod = accountData.getPassword();
            long validTime = DateFormatUtil.parse(accountData.getTime(), new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US), 0L);
            long currentTime = DateFormatUtil.now();
            // a QR code stays valid for one hour
            if (currentTime - validTime < 3600000L) {
                    // The login is asynchronous; the waiting overlay stays up until onLoginResult
                    // hides it.
                    new CloudApi().login(accountData.getUsername(), passwrod,
                            (success, message) -> onLoginResult(accountData, passwrod, success, message));
                } else {
                    throw new UnsupportedOperationException("QR code is expired");
                }
        } else {
            throw new UnsupportedOperationException("Invalid QR code");
        }
        } catch (Exception ex) {
            LoginFragment fgmAdd = (LoginFragment) getSupportFragmentManager().findFragmentByTag(LoginFragment.class.getName());
            if (fgmAdd != null) {
                fgmAdd.startScanning();
            }
            MainToast.getInstance().postToast(this, getResources().getString(R.string.ic_err_time_stamp), Toast.LENGTH_LONG);
            ActionBroadcaster.create("waiting.page").putExtra("waiting.page.visible", View.INVISIBLE).send(this);
            throw ex;
        }
    }

    /**
     * Hides the waiting overlay first in both outcomes. On success it stores the username and
     * password, stops scanning and broadcasts action.show.mainFragment, which ActionReceiver
     * routes to showMainPage. On failure it shows a toast and restarts scanning.
     */
    private void onLoginResult(Credentials accountData, String passwrod, boolean isSuccess, String msg) {
        ActionBroadcaster.create("waiting.page").putExtra("waiting.page.visible", View.INVISIBLE).send(this);
        if (isSuccess) {
            AuthPrefs.setUsername(this, accountData.getUsername());
            AuthPrefs.setPassword(this, passwrod);
            LoginFragment fgmLogin = (LoginFragment) getSupportFragmentManager().findFragmentByTag(LoginFragment.class.getName());
            if (fgmLogin != null) {
                fgmLogin.stopScanning();
            }
            ActionBroadcaster.create("action.show.mainFragment").send(this);
        } else {
            MainToast.getInstance().postToast(this, getResources().getString(R.string.parse_login_failed), Toast.LENGTH_LONG);
            LoginFragment fgmLogin = (LoginFragment) getSupportFragmentManager().findFragmentByTag(LoginFragment.class.getName());
            if (fgmLogin != null) {
                fgmLogin.startScanning();
            }
        }
    }

    /**
     * Copies every ARGB pixel into an int array (a 4000 by 3000 image needs 12,000,000 entries),
     * binarizes it with HybridBinarizer and lets MultiFormatReader try its supported formats. When
     * no code is found the exception is logged and null is returned, which then sends
     * loginWithQrCode into its error path.
     */
    private String decodeQrFromBitmap(Bitmap bMap) {
        String contents = null;

        int width = bMap.getWidth();
        int height = bMap.getHeight();
        int[] pixels = new int[width * height];

        bMap.getPixels(pixels, 0, width, 0, 0, width, height);
        RGBLuminanceSource source = new RGBLuminanceSource(width, height, pixels);
        BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
        Reader reader = new MultiFormatReader();
        try {
            Result result = reader.decode(bitmap);
            contents = result.getText();
        } catch (Exception ex) {
            Log.e("QrTest", "Error decoding barcode, msg = " + ex.toString(), ex);
        }
        return contents;
    }

    public void closeActivity() {
        finish();
    }

    /**
     * Logs the payload as text only when nDataSize is non-zero, and any exception from building
     * that log line is swallowed so the routing below still runs. Callbacks go to the device-list
     * fragment when it is visible, otherwise to the add-device fragment if present, and are
     * otherwise dropped.
     */
    private void onJobCallback(String strDUID, int nJob, int nCustomID,
                               byte[] bpData, int nDataSize, int nReturn) {
        try {
            AppLog.log("Main onJobCallback strDUID="
                    + strDUID + ",nJob=" + nJob
                    + ",nCustomID=" + nCustomID
                    + ",nReturn=" + nReturn
                    + ",nDataSize=" + nDataSize
                    + ",bpData=" + (nDataSize == 0 ? "null" : new String(bpData, 0, nDataSize)));
        } catch (Exception ex) {
        }
        MainFragment2 mainFragment = FragmentUtil.findFragment(getSupportFragmentManager(), MainFragment2.class);
        if (mainFragment != null && mainFragment.isVisible()) {
            mainFragment.onLifeCallback(strDUID, nJob, nCustomID, bpData,
                    nDataSize, nReturn);
        } else {
            AddDeviceFragment fgmAdd = (AddDeviceFragment) getSupportFragmentManager().findFragmentByTag(AddDeviceFragment.class.getName());
            if (fgmAdd != null) {
                fgmAdd.onDeviceCallback(strDUID, nJob, nCustomID, bpData,
                        nDataSize, nReturn);
            }
        }
    }

    /**
     * Private wrapper that lets the nested receiver start the home (2) and gateway (3) screens for
     * a result.
     */
    private void startActivityForCode(Intent intent,
                                      int requestCode) {
        startActivityForResult(intent, requestCode);
    }

    /**
     * Refreshes the device list, deletes every stored device and the saved password, and sets the
     * logout flag that onPause consumes. The login page then replaces the device-list page.
     */
    @Override
    public void onLogout() {
        AppLog.log("onClick_Logout----------------------------------------------------------------------------------------");
        MainFragment2 mainFragment = FragmentUtil.findFragment(getSupportFragmentManager(), MainFragment2.class);
        if (mainFragment != null) {
            mainFragment.reloadDevListPage();
        }
        DatabaseManager.getInstance().deleteAllDevices();
        AuthPrefs.removePassword(this);
        AuthPrefs.setLogoutFlag(this, 1);
        FragmentUtil.begin(R.id.m_lay_root, getSupportFragmentManager())
                .setAnimations(R.animator.m_fm_in_from_left, R.animator.m_fm_out_to_right)
                .add(LoginFragment.class).remove(MainFragment2.class).commit();
    }

    @Override
    public void onChangePassword() {
        // The device-list fragment is hidden rather than removed, so leavePasswordPage can show it
        // again with its state intact.
        FragmentUtil.begin(R.id.m_lay_root, getSupportFragmentManager())
                .setAnimations(R.animator.m_fm_in_from_left, R.animator.m_fm_out_to_right)
                .add(ChangePasswordFragment.class).hide(MainFragment2.class).commit();
    }

    @Override
    public void onHelp() {
        // Hides the device-list fragment in the same way; leaveInfoPage removes the info page and
        // shows it again, with the reverse animation.
        FragmentUtil.begin(R.id.m_lay_root, getSupportFragmentManager())
                .setAnimations(R.animator.m_fm_in_from_left, R.animator.m_fm_out_to_right)
                .add(InfoFragment.class).hide(MainFragment2.class).commit();
    }

    private void leaveInfoPage() {
        FragmentUtil.begin(R.id.m_lay_root, getSupportFragmentManager())
                .setAnimations(R.animator.m_fm_in_from_right, R.animator.m_fm_out_to_left)
                .remove(InfoFragment.class).show(MainFragment2.class).commit();
    }

    /**
     * Continues setup in an add-device page that is already visible; otherwise it opens a new one.
     */
    private void resumeAddPage() {
        AddDeviceFragment fgmAdd = (AddDeviceFragment) getSupportFragmentManager().findFragmentByTag(AddDeviceFragment.class.getName());
        if (fgmAdd != null && fgmAdd.isVisible()) {
            fgmAdd.resumeSetup();
        } else {
            showAddPage();
        }
    }

    private void showAddPage() {
        FragmentUtil.begin(R.id.m_lay_root, getSupportFragmentManager())
                .setAnimations(R.animator.m_fm_in_from_left, R.animator.m_fm_out_to_right)
                .add(AddDeviceFragment.class).hide(MainFragment2.class).commit();
    }

    /**
     * When the add page was opened from onStart before any device-list fragment existed, there is
     * nothing to show, so a new device-list fragment is added instead.
     */
    private void leaveAddPage() {
        if (FragmentUtil.findFragment(getSupportFragmentManager(), MainFragment2.class) != null) {
            FragmentUtil.begin(R.id.m_lay_root, getSupportFragmentManager())
                    .setAnimations(R.animator.m_fm_in_from_right, R.animator.m_fm_out_to_left)
                    .remove(AddDeviceFragment.class).show(MainFragment2.class).commit();
        } else {
            FragmentUtil.begin(R.id.m_lay_root, getSupportFragmentManager())
                    .setAnimations(R.animator.m_fm_in_from_right, R.animator.m_fm_out_to_left)
                    .remove(AddDeviceFragment.class).add(MainFragment2.class).commit();
        }
    }

    private void leavePasswordPage() {
        FragmentUtil.begin(R.id.m_lay_root, getSupportFragmentManager())
                .setAnimations(R.animator.m_fm_in_from_right, R.animator.m_fm_out_to_left)
                .remove(ChangePasswordFragment.class).show(MainFragment2.class).commit();
    }

    /**
     * Toggles the start mode between 0 and 1, and any value other than 0 becomes 0. It then
     * rebuilds the device-list pages, so that fragment has to exist when the menu item is chosen.
     */
    @Override
    public void onModeSelected() {
        int nMode = AppPrefs.getStartMode(this);
        if (nMode == 0) {
            nMode = 1;
        } else {
            nMode = 0;
        }
        AppPrefs.setStartMode(this, nMode);
        FragmentUtil.findFragment(getSupportFragmentManager(),
                MainFragment2.class).refreshPages();
    }

    /**
     * Static nested receiver that reaches the activity only through getReferent, mapping each
     * registered action to a page change or to an activity started with a request code that
     * onActivityResult handles.
     */
    private static final class ActionReceiver
            extends BaseBroadcastReceiver<MainActivity> {

        public ActionReceiver(MainActivity reference) {
            super(reference);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action != null) {
                switch (action) {
                    case "com.garmetra.edilife.mainactivity.callback.action.show.smartplug":
                        // Reuses the broadcast intent with an explicit target, so its extras are
                        // passed on to the started screen.
                        intent.setClass(getReferent().getApplicationContext(),
                                HomeActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
                        getReferent().startActivityForCode(intent, 2);
                        break;
                    case "com.garmetra.edilife.mainactivity.callback.action.show.gateway":
                        intent.setClass(getReferent().getApplicationContext(),
                                GatewayActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
                        getReferent().startActivityForCode(intent, 3);
                        break;
                    case "com.garmetra.edilife.mainactivity.callback.action.phone.camrea":
                        // The camera result arrives with request code 100 and is read from the
                        // "data" extra in onActivityResult.
                        intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
                        getReferent().startActivityForResult(intent, 100);
                        break;
                    case "com.garmetra.edilife.mainactivity.callback.action.phone.gallery":
                        intent.setAction(Intent.ACTION_PICK);
                        intent.setData(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
                        getReferent().startActivityForResult(intent, 101);
                        break;
                    case "action.show.mainFragment":
                        getReferent().showMainPage();
                        break;
                    case "action.show.userFragment":
                        getReferent().showLoginPage();
                        break;
                    case "com.garmetra.edilife.mainactivity.callback.action.leave.info":
                        getReferent().leaveInfoPage();
                        break;
                    case "com.garmetra.edilife.mainactivity.callback.action.click.add":
                        getReferent().showAddPage();
                        break;
                    case "com.garmetra.edilife.mainactivity.callback.action.leave.add":
                        getReferent().leaveAddPage();
                        break;
                    case "com.garmetra.edilife.mainactivity.callback.action.select.language": {
                        // After re-registering the activity, only an existing info page reloads
                        // its texts; other pages are left as they are.
                        MainApplication.setActivity(instance);
                        InfoFragment fgmInfo = (InfoFragment) getReferent().getSupportFragmentManager().findFragmentByTag(InfoFragment.class.getName());
                        if (fgmInfo != null) {
                            fgmInfo.refreshLanguage();
                        }
                        break;
                    }
                    case "com.garmetra.edilife.mainactivity.callback.action.leave.password": {
                        getReferent().leavePasswordPage();
                        // Runs after the password page has been removed and the device list shown
                        // again.
                        PasswordUtil.clearPending(getReferent());
                        break;
                    }
                    case "com.garmetra.edilife.mainactivity.callback.action.delete.dev":
                        // Forwards the DUID extra to the device-list fragment, if one exists.
                        if (FragmentUtil.findFragment(getReferent().getSupportFragmentManager(), MainFragment2.class) != null) {
                            FragmentUtil.findFragment(getReferent().getSupportFragmentManager(), MainFragment2.class).onDeviceUpdated(intent.getStringExtra("DUID"));
                        }
                        break;
                    case "com.garmetra.edilife.parse.invalid.session":
                        // Re-checks the stored credentials, which brings back the login page when
                        // the username or password is empty.
                        getReferent().checkLoginState();
                        break;
                    case "request.camera.permission":
                        // The result is matched by permission name in onRequestPermissionsResult,
                        // not by request code 123.
                        ActivityCompat.requestPermissions(MainActivity.getInstance(), new String[]{Manifest.permission.CAMERA}, 123);
                        break;
                    case "com.garmetra.edilife.mainframe.callback.action.opengps":
                        Intent i = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        i.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        // Returns with request code 10, which triggers the GPS and Wi-Fi check in
                        // onActivityResult.
                        getReferent().startActivityForResult(i, 10);
                        break;
                    case "com.garmetra.edilife.mainactivity.callback.action.get.qrcode": {
                        intent.setAction(Intent.ACTION_GET_CONTENT);
                        intent.setType("image/*");
                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
                        // The picked image returns with request code 102 for QR decoding.
                        getReferent().startActivityForResult(intent, 102);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Acts only when no SSID is reported. A non-empty stored username and password lead to the
     * device-list page; a null or empty value for either leads to the login page.
     */
    private void checkLoginState() {
        String APSSID = WifiUtils.getConnectedSsid(getApplicationContext());
        if (APSSID == null) {
            String password = AuthPrefs.getPassword(this);
            String name = AuthPrefs.getUsername(this);
            if (password == null || name == null
                    || password.length() == 0 || name.length() == 0) {
                FragmentUtil.begin(R.id.m_lay_root, getSupportFragmentManager())
                        .add(LoginFragment.class).remove(MainFragment2.class).commit();
            } else {
                FragmentUtil.begin(R.id.m_lay_root, getSupportFragmentManager())
                        .add(MainFragment2.class).remove(LoginFragment.class).commit();
            }
        }
    }

    /**
     * Replaces the device-list page with the login page, using the forward animation.
     */
    public void showLoginPage() {
        FragmentUtil.begin(R.id.m_lay_root, getSupportFragmentManager())
                .setAnimations(R.animator.m_fm_in_from_left, R.animator.m_fm_out_to_right)
                .add(LoginFragment.class).remove(MainFragment2.class).commit();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        if (permissions != null) {
            for (int i = 0; i < permissions.length; i++) {
                if (permissions[i].equals(Manifest.permission.CAMERA)) {
                    ActionBroadcaster.create("camera.requested").putExtra("requested.result", (grantResults[i] == PackageManager.PERMISSION_GRANTED) ? 1 : 0).send(getInstance());
                }
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Reached through the action.show.mainFragment broadcast after a successful QR login; it swaps
     * the login page for the device-list page.
     */
    private void showMainPage() {
        FragmentUtil.begin(R.id.m_lay_root, getSupportFragmentManager())
                .setAnimations(R.animator.m_fm_in_from_left, R.animator.m_fm_out_to_right)
                .add(MainFragment2.class).remove(LoginFragment.class).commit();
        AppLog.log("requestMainPage---------------------------------------------------------->");
    }
}
