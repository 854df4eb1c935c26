/*
 * Drives the app from SplashActivity through MainActivity's login, sign-up, QR-code and menu flows
 * against the local CloudServer and DeviceRegistry, with network, Wi-Fi, camera and permissions
 * set up through shadows. Most flows begin with start(), which lets the splash run its 3 s delay
 * and builds MainActivity from the intent it started. Helpers then tap views, type text and poll
 * with await while idling the main looper. Results are read back from visible fragments, toasts,
 * dialogs, AuthPrefs, the device table and the list adapter.
 */
package com.garmetra.edismart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.garmetra.edismart.common.db.DatabaseManager;
import com.garmetra.edismart.main.page.MainFragment2;
import com.garmetra.edismart.main.page.ShareAccountPage;
import com.garmetra.sdk.LifeManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.URL;
import java.time.Duration;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import api.model.RegisterRequest;
import app.login.LoginFragment;
import app.wifi.AppPrefs;
import dialogs.MainMenuDialogFragment;
import prefs.AuthPrefs;
import standin.CloudServer;
import standin.DeviceRegistry;
import standin.PhoneCamera;
import standin.ShadowPhoneWifi;
import utils.FragmentUtil;

/** Start and account jobs from the launcher SplashActivity, against the cloud stand-in. */
@RunWith(RobolectricTestRunner.class)
public class StartAccountJobsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> controller;
    /**
     * Set by start, or by the permission test, and used by every view and fragment helper;
     * controller is kept so tearDown can pause and stop the activity.
     */
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        CloudServer.start();
        DeviceRegistry.reset();
        ShadowPhoneWifi.atHome();
        // With these four permissions granted the splash needs no permission request; the
        // permission test denies CAMERA to bring one about.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    @After
    public void tearDown() {
        // never destroyed: MainActivity.onDestroy ends the process
        if (controller != null) controller.pause().stop();
        // The camera is emptied and LifeManager released, so the next test starts without this
        // test's QR code or LifeManager instance.
        PhoneCamera.show(null);
        LifeManager.getInstance().releaseInstance();
    }

    /** The launcher splash, its 3 s, then MainActivity as the splash starts it. */
    private void start() {
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Advances the clock 3 s so the splash's delayed start fires; the splash must then be
        // finishing, and its started intent is handed to MainActivity unchanged.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertTrue(splash.isFinishing());
        controller = Robolectric.buildActivity(MainActivity.class, next).setup();
        main = controller.get();
        // A further 500 ms lets MainActivity's first posted work run.
        idle();
    }

    private void startLoggedIn(String user, String password) {
        AuthPrefs.setUsername(app, user);
        AuthPrefs.setPassword(app, password);
        start();
        // With credentials saved the app logs in by itself, and the helper returns only once the
        // device list has loaded.
        await(this::deviceListShown);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    private static void await(BooleanSupplier done) {
        // At most 1500 rounds of 50 ms looper time plus a 10 ms real sleep, about 15 s of real
        // time, so background cloud replies can arrive; an interrupt ends the wait early and the
        // final assertion decides.
        for (int i = 0; i < 1500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                break;
            }
        }
        assertTrue(done.getAsBoolean());
    }

    private boolean shown(Class<? extends Fragment> type) {
        Fragment fragment = FragmentUtil.findFragment(main.getSupportFragmentManager(), type);
        // A fragment that is added but not visible does not count.
        return fragment != null && fragment.isVisible();
    }

    /** The device list, its waiting page gone once the cloud answered (an account may have no devices). */
    private boolean deviceListShown() {
        MainFragment2 list = FragmentUtil.findFragment(main.getSupportFragmentManager(), MainFragment2.class);
        // waitingPage is a private field read by reflection; the list counts as shown once the
        // fragment is visible and that page is not VISIBLE.
        return shown(MainFragment2.class) && ((View) ReflectionHelpers.getField(list, "waitingPage")).getVisibility() != View.VISIBLE;
    }

    private int rows() {
        // Row count of the device list's adapter; 0 for an account without devices.
        return ((RecyclerView) main.findViewById(R.id.m_location_dev_list_page_lst_view)).getAdapter().getItemCount();
    }

    private void tap(int id) {
        // Each tap is followed by 500 ms of looper time so the work the click posted runs.
        main.findViewById(id).performClick();
        idle();
    }

    /**
     * Sets the text only, without idling; the next tap runs whatever the text triggers.
     */
    private void type(int id, String text) {
        ((EditText) main.findViewById(id)).setText(text);
    }

    /**
     * Opens the login page from the first page, then fills both fields and submits.
     */
    private void logIn(String user, String password) {
        tap(R.id.login_button);
        type(R.id.user_name_edit, user);
        type(R.id.user_password_edit, password);
        tap(R.id.login_ok_button);
    }

    private void awaitToast(int text) {
        String expected = app.getString(text);
        // Compares with the latest toast only, so a matching toast followed by a different one
        // does not count.
        await(() -> expected.equals(ShadowToast.getTextOfLatestToast()));
    }

    private static String newEmail() {
        // System.nanoTime makes each address new, so the cloud has no account for it yet.
        return "user" + System.nanoTime() + "@mail.example";
    }

    /** Registered at the cloud; its mailed link is not opened yet. */
    private static void pendingAccount(String email, String password) throws Exception {
        CompletableFuture<String> reply = new CompletableFuture<>();
        // Signs up directly through CloudApi with the password passed through encodePassword, and
        // expects a reply containing Success; the account stays pending until openLink.
        new CloudApi().signUp(new RegisterRequest(email, CloudApi.encodePassword(password), "chk").toJson(),
                (json, e) -> reply.complete(json));
        assertTrue(reply.get(10, TimeUnit.SECONDS).contains("Success"));
    }

    private static void openLink(String email) throws Exception {
        // CloudServer.mailTo gives the mail held for the address, here the verify link; opening it
        // must answer Success.
        try (var in = new URL(CloudServer.mailTo(email)).openStream()) {
            assertTrue(new String(in.readAllBytes()).contains("Success"));
        }
    }

    /** The QR code of the share page on a phone logged in as the owner. */
    private Bitmap shareCode() {
        // The owner's credentials are saved only while the page is constructed and are cleared at
        // once, so the test continues on a logged-out phone holding the code.
        AuthPrefs.setUsername(main, DeviceRegistry.ACCOUNT);
        AuthPrefs.setPassword(main, DeviceRegistry.ACCOUNT_PASSWORD);
        ShareAccountPage page = new ShareAccountPage(main);
        AuthPrefs.clearAll(main);
        return ((BitmapDrawable) ((ImageView) page.findViewById(R.id.share_account_qrcode_iv)).getDrawable()).getBitmap();
    }

    /** The main menu, from the list's left top-bar button. */
    private void menu(int item) {
        // The left top-bar button opens MainMenuDialogFragment, found by its class-name tag, and
        // the item is clicked inside its dialog.
        tap(R.id.m_main_frame_top_btn_left);
        ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag(MainMenuDialogFragment.class.getName()))
                .requireDialog().findViewById(item).performClick();
        idle();
    }

    @Test
    public void offlineShowsTheNoInternetDialogThenFinishes() {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        // The active network is given no capabilities, so it counts as offline.
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), ShadowNetworkCapabilities.newInstance());
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.m_no_internet), shadowOf(dialog).getMessage().toString());
        // Pressing the positive button finishes the splash, and no MainActivity is started.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(splash.isFinishing());
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void splashAsksForThePermissionsThenShowsTheLoginPage() {
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        var asked = shadowOf(splash).getLastRequestedPermission();
        // The request uses code 123, and its first permission is CAMERA, the one denied.
        assertEquals(123, asked.requestCode);
        assertEquals(Manifest.permission.CAMERA, asked.requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // The result is delivered by hand after granting, with 0 being PERMISSION_GRANTED, which
        // lets the splash go on to its delay.
        splash.onRequestPermissionsResult(123, asked.requestedPermissions, new int[] {0});
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        controller = Robolectric.buildActivity(MainActivity.class, next).setup();
        main = controller.get();
        idle();
        // Without saved credentials, MainActivity opens on the login page.
        assertTrue(shown(LoginFragment.class));
        assertNotNull(main.findViewById(R.id.login_button));
    }

    @Test
    public void splashRecreatedBeforeItsDelayStartsMainActivityOnce() {
        // recreate replaces the splash before its delay ends; after 3 s exactly one start intent
        // is queued on the application, so the two splash instances together start MainActivity
        // once.
        Robolectric.buildActivity(SplashActivity.class).setup().recreate();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNotNull(shadowOf(app).getNextStartedActivity());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void wrongPasswordShowsTheMessageAndTheRightOneTheDeviceList() {
        start();
        logIn(DeviceRegistry.ACCOUNT, "wrong");
        // The wrong password leaves the login page up with the incorrect-account toast; the same
        // fields are reused with only the password replaced.
        awaitToast(R.string.incorrect_account);
        assertTrue(shown(LoginFragment.class));

        type(R.id.user_password_edit, DeviceRegistry.ACCOUNT_PASSWORD);
        tap(R.id.login_ok_button);
        await(this::deviceListShown);
        await(() -> rows() > 0);
        // A successful login saves the username.
        assertEquals(DeviceRegistry.ACCOUNT, AuthPrefs.getUsername(main));
    }

    @Test
    public void signUpIsPendingUntilTheMailedLinkIsOpened() throws Exception {
        String email = newEmail();
        start();
        tap(R.id.sign_up_button);
        type(R.id.user_name_edit, email);
        type(R.id.user_password_edit, "Secret99");
        type(R.id.user_check_password_edit, "Secret99");
        tap(R.id.sign_up_ok_button);
        // The cloud mails a link carrying a verify parameter, and the account stays pending until
        // it is opened.
        awaitToast(R.string.account_success_and_check_email);
        assertTrue(CloudServer.mailTo(email).contains("verify="));

        // back on the first page; the login page is filled in with the new account
        tap(R.id.login_button);
        assertEquals(email, ((TextView) main.findViewById(R.id.user_name_edit)).getText().toString());
        tap(R.id.login_ok_button);
        // Logging in before the link is opened gives the email-in-check toast; after openLink the
        // same tap reaches the device list.
        awaitToast(R.string.result_email_in_check);

        openLink(email);
        tap(R.id.login_ok_button);
        await(this::deviceListShown);
    }

    @Test
    public void accountSavedBeforeItsLinkWasOpenedShowsThePendingMessageOnTheList() throws Exception {
        String email = newEmail();
        pendingAccount(email, "Secret99");
        startLoggedIn(email, "Secret99");
        // With the pending account saved, the app logs in at start and shows the same
        // email-in-check toast.
        awaitToast(R.string.result_email_in_check);
    }

    @Test
    public void forgottenPasswordMailsATemporaryOneThatLogsInThroughTheResetPath() throws Exception {
        String email = newEmail();
        pendingAccount(email, "Before12");
        openLink(email);
        start();
        tap(R.id.login_button);
        tap(R.id.login_forget_password_tv);
        // The forgotten-password dialog takes the email and has the cloud mail a temporary
        // password.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.parse_reset_et)).setText(email);
        dialog.findViewById(R.id.parse_reset_tv).performClick();
        awaitToast(R.string.send_reset_mail_succeeded);
        // The mail is the prefix followed by the password, so removing the prefix leaves the
        // password.
        String temporary = CloudServer.mailTo(email).replace("temporary password: ", "");

        // the cloud asks for a change at login; the app changes it and logs in
        type(R.id.user_name_edit, email);
        type(R.id.user_password_edit, temporary);
        tap(R.id.login_ok_button);
        await(this::deviceListShown);
        // AuthPrefs ends up holding the temporary password that was typed.
        assertEquals(temporary, AuthPrefs.getPassword(main));
    }

    @Test
    public void qrCodeFromTheGalleryLogsIn() throws Exception {
        start();
        Bitmap code = shareCode();
        tap(R.id.scan_button);
        // The scanner's right top-bar button starts a picture pick for a result.
        tap(R.id.m_main_frame_top_btn_right);
        Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
        Uri picture = Uri.parse("content://media/external/images/media/7");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        code.compress(Bitmap.CompressFormat.PNG, 100, png);
        // The QR bitmap is served as PNG under a content URI by the shadow resolver and returned
        // as the pick's result.
        shadowOf(app.getContentResolver()).registerInputStream(picture, new ByteArrayInputStream(png.toByteArray()));
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picture));
        await(this::deviceListShown);
        assertEquals(DeviceRegistry.ACCOUNT, AuthPrefs.getUsername(main));
    }

    @Test
    public void qrCodeShownToTheCameraLogsIn() {
        start();
        Bitmap code = shareCode();
        tap(R.id.scan_button);
        // PhoneCamera hands the bitmap to the open scanner; tearDown clears it with show(null).
        PhoneCamera.show(code);
        await(this::deviceListShown);
    }

    @Test
    public void logoutFromTheMenuShowsTheLoginPageAndEmptiesTheDeviceTable() {
        startLoggedIn(DeviceRegistry.ACCOUNT, DeviceRegistry.ACCOUNT_PASSWORD);
        await(() -> rows() > 0);
        menu(R.id.m_main_menu_dlg_lay__logout);
        assertTrue(shown(LoginFragment.class));
        // Logout removes every device from the local table and clears the saved password.
        assertEquals(0, DatabaseManager.getInstance().getAllDevices().size());
        assertTrue(TextUtils.isEmpty(AuthPrefs.getPassword(main)));
    }

    @Test
    public void menuSwitchesTheStartModeToLocations() {
        startLoggedIn(DeviceRegistry.ACCOUNT, DeviceRegistry.ACCOUNT_PASSWORD);
        menu(R.id.m_main_menu_dlg_lay_mode);
        // After the menu switch the start mode reads 1, the location bar is visible, and its text
        // is the name of the first saved location.
        assertEquals(1, AppPrefs.getStartMode(main));
        assertEquals(View.VISIBLE, main.findViewById(R.id.m_location_dev_list_page_lay_location).getVisibility());
        assertEquals(AppPrefs.getLocation(main).getLocation(0).getLocationName(),
                ((TextView) main.findViewById(R.id.m_location_dev_list_page_txt_location)).getText().toString());
    }
}
