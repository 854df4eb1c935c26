/*
 * Drives HomeActivity's plug screen under Robolectric and checks where each setting ends up. Each
 * test logs in at CloudServer and puts a device row in DatabaseManager. It then launches
 * HomeActivity with the show.smartplug intent carrying a DeviceStatus JSON, and clicks through
 * pages and dialogs. Results are read back from the plug object in DeviceStandIns, the cloud
 * device list, the database and SecurePrefs. All waiting goes through await, which steps the main
 * looper and replays the page-slide animations that the screen's loading hangs on. JVM-wide
 * TimeZone and Locale defaults and PlugStandIn.upgradeMillis, which some tests change, are put
 * back in tearDown.
 */
package com.garmetra.edismart.smartplug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.garmetra.edismart.CloudApi;
import com.garmetra.edismart.R;
import com.garmetra.edismart.common.db.DatabaseManager;
import com.garmetra.edismart.common.db.DeviceData;
import com.garmetra.edismart.main.page.ManuallyAddScanPage;
import com.garmetra.edismart.smartplug.page.AdvancedPage;
import com.garmetra.edismart.smartplug.page.BasePage;
import com.garmetra.edismart.smartplug.page.DateTimePage;
import com.garmetra.edismart.smartplug.page.EmailNotifyPage;
import com.garmetra.edismart.smartplug.page.PlugQRCodeSharePage;
import com.garmetra.edismart.smartplug.page.PlugSettingsPage;
import com.garmetra.edismart.smartplug.page.PushNotifyPage;
import com.garmetra.edismart.smartplug.page.PushSoundPage;
import com.garmetra.edismart.smartplug.page.TimeZonePage;
import com.garmetra.sdk.LifeManager;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import api.model.DeviceListRequest;
import api.model.DeviceListResponse;
import app.config.NotifyConfig;
import app.config.PushConfig;
import app.config.SystemConfig;
import app.dialog.MainFragment2;
import app.net.json.DeviceInfo;
import app.net.json.DeviceStatus;
import app.net.json.JsonCodec;
import app.secureprefs.SecurePrefs;
import app.util2.JsonUtil;
import standin.CloudServer;
import standin.DeviceRegistry;
import standin.DeviceStandIns;
import standin.PlugStandIn;

/** The plug's settings pages, reached as the device list opens the plug screen, against the plug and cloud stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class PlugSettingsPagesTest {

    /**
     * MACs known to DeviceRegistry: METER_PLUG is opened as an SP-2101W and LAMP as an SP-1101W.
     * The tests rely on the registry naming LAMP "Desk lamp" with password "1234", and on another
     * device of the account being named "Heater".
     */
    private static final String METER_PLUG = "74DA38A00001", LAMP = "74DA38A00002";

    /**
     * Captured when the test instance is built, before any test changes them, so tearDown can
     * restore the zone and locale that the sync tests replace.
     */
    private final TimeZone phoneZone = TimeZone.getDefault();
    private final Locale phoneLocale = Locale.getDefault();
    /**
     * Null until open runs; tearDown checks it because timeZoneRowsAreParallelToTheZoneArrays
     * never opens the screen.
     */
    private ActivityController<HomeActivity> controller;
    private MainFragment2 fragment;
    /**
     * The page view whose slide slide() last started; comparing it with the flipper's current view
     * is how a page change is noticed.
     */
    private View shown;

    @Before
    public void setUp() throws Exception {
        // The registry is reset before the server starts, so each test begins with the same
        // devices, names and passwords.
        DeviceRegistry.reset();
        CloudServer.start();
        CompletableFuture<Boolean> login = new CompletableFuture<>();
        // The login runs asynchronously and completes the future from its callback. The test fails
        // unless it reports success within 10 s, and CloudApi.getToken in cloudNickname relies on
        // this login.
        new CloudApi().login(DeviceRegistry.ACCOUNT, DeviceRegistry.ACCOUNT_PASSWORD, (ok, msg) -> login.complete(ok));
        assertTrue(login.get(10, TimeUnit.SECONDS));
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(phoneZone);
        Locale.setDefault(phoneLocale);
        // Put back to 30_000 because the firmware test shortens the upgrade.
        PlugStandIn.upgradeMillis = 30_000;
        // Pause, stop and destroy run in lifecycle order, and only when a test opened the screen.
        if (controller != null) controller.pause().stop().destroy();
        // Released after the activity is gone, so the next test starts with a fresh LifeManager
        // instance.
        LifeManager.getInstance().releaseInstance();
    }

    /** The new name is checked against the account's devices, then set on the plug, the cloud record and the database. */
    @Test
    public void renameReachesPlugCloudAndDatabase() throws Exception {
        open(LAMP, "SP-1101W");
        rename("Reading lamp");
        // The database is awaited because the rename finishes asynchronously. The plug and cloud
        // records are then read directly, and the name label is awaited on its own because the
        // page refreshes separately.
        await(() -> "Reading lamp".equals(DatabaseManager.getInstance().findDevice(LAMP).getName()));
        assertEquals("Reading lamp", DeviceRegistry.find(LAMP).name);
        assertEquals("Reading lamp", cloudNickname(LAMP));
        await(() -> "Reading lamp".equals(text(R.id.sp_plug_settings_name)));
    }

    /** The rename's check: a name another device of the account has is refused, and the plug is not asked. */
    @Test
    public void nameAnotherDeviceOfTheAccountHasIsRefused() {
        open(LAMP, "SP-1101W");
        rename("Heater");
        // The toast is compared with the resource string, so the check does not depend on the
        // language. The plug's name staying "Desk lamp" shows it was never asked to rename.
        await(() -> getString(R.string.result_device_name_in_use).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Desk lamp", DeviceRegistry.find(LAMP).name);
    }

    /** The device password is set on the plug and kept in the database. */
    @Test
    public void newDevicePasswordReachesPlugAndDatabase() {
        open(LAMP, "SP-1101W");
        click(R.id.sp_plug_settings_password);
        // The dialog is found by its fragment tag "changePass", and the two fields are filled with
        // the same value so the confirmation matches.
        AlertDialog dialog = dialog("changePass");
        type(dialog, R.id.plug_settings_new_password, "Secret123");
        type(dialog, R.id.plug_settings_cnew_password, "Secret123");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> "Secret123".equals(DatabaseManager.getInstance().findDevice(LAMP).getPassword()));
        assertEquals("Secret123", DeviceRegistry.find(LAMP).password);
    }

    /** The check finds the newer firmware the plug is offered, and the confirmed upgrade installs it. */
    @Test
    public void firmwareCheckFindsTheNewerFirmwareAndUpgrades() {
        // 300 ms lets the upgrade finish well inside await's 15 s limit, which the 30 s default
        // would exceed.
        PlugStandIn.upgradeMillis = 300;
        open(LAMP, "SP-1101W");
        openPage(R.id.sp_plug_settings_advance, AdvancedPage.class);
        // The firmware version 2.09 read from the plug must have arrived before the check button
        // is used. The plug reports 3.01 only once the upgrade is done.
        await(() -> "2.09".equals(fragment.getDeviceController().getAdvanceData().basic.firmwareVersion));
        click(R.id.sp_advance_check_update_btn);
        dialog("yesno").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> controller.get().isFinishing());
        // The activity finishes with result code 99 after the confirmed upgrade.
        assertEquals(99, shadowOf(controller.get()).getResultCode());
        await(() -> "3.01".equals(plug(LAMP, new SystemConfig()).basic.firmwareVersion));
    }

    /** After the reset the plug leaves the account, the database and the secure prefs, and the screen closes. */
    @Test
    public void resetRemovesThePlugFromAccountDatabaseAndSecurePrefs() throws Exception {
        // A nonzero value is stored first so the test can see the reset clear it to 0.
        SecurePrefs.putEncryptedInt(context(), METER_PLUG, 4);
        open(METER_PLUG, "SP-2101W");
        // On this model the settings page is reached through the right button of the first page.
        fragment.rightButton.performClick();
        await(() -> shows(PlugSettingsPage.class));
        openPage(R.id.sp_plug_settings_advance, AdvancedPage.class);
        click(R.id.sp_plug_settings_reset_button);
        // The reset is confirmed in the dialog tagged "RESET_DEFAULT"; the screen then finishes
        // with RESULT_OK.
        dialog("RESET_DEFAULT").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> controller.get().isFinishing());
        assertEquals(android.app.Activity.RESULT_OK, shadowOf(controller.get()).getResultCode());
        assertNull(DatabaseManager.getInstance().findDevice(METER_PLUG));
        assertEquals(0, SecurePrefs.getEncryptedInt(context(), METER_PLUG));
        assertNull(cloudNickname(METER_PLUG));
    }

    /** Daylight saving and a zone picked from the list reach the plug. */
    @Test
    public void daylightSavingAndPickedTimeZoneReachThePlug() {
        open(LAMP, "SP-1101W");
        openPage(R.id.sp_plug_settings_advance, AdvancedPage.class);
        openPage(R.id.sp_advance_date_time, DateTimePage.class);
        // The current flag is read first so the test holds whichever way it starts; the switch
        // only has to change it.
        int daylight = plug(LAMP, new SystemConfig()).datetime.daylightEnable;
        click(R.id.sp_advance_daylight_switch);
        await(() -> plug(LAMP, new SystemConfig()).datetime.daylightEnable != daylight);

        openPage(R.id.sp_advance_timezone, TimeZonePage.class);
        ListView list = (ListView) page().findViewById(R.id.sp_timezone_list);
        // The adapter builds row 38's view and its background is clicked, then the right button
        // confirms the pick. The plug then holds 480 minutes, that is GMT+08:00, with the city
        // "Taipei Standard Time".
        list.getAdapter().getView(38, null, list).findViewById(R.id.sp_timezone_list_timezone_txt_bg).performClick();
        fragment.rightButton.performClick();
        await(() -> plug(LAMP, new SystemConfig()).datetime.timezoneMinute == 480);
        assertEquals("Taipei Standard Time", plug(LAMP, new SystemConfig()).datetime.timezoneCity);
    }

    /** Sync gives the plug the phone's time zone. */
    @Test
    public void syncGivesThePlugThePhonesTimeZone() {
        open(LAMP, "SP-1101W");
        openPage(R.id.sp_plug_settings_advance, AdvancedPage.class);
        openPage(R.id.sp_advance_date_time, DateTimePage.class);
        // The phone's zone is changed after the page is open and before sync is clicked.
        // Asia/Kolkata is GMT+05:30, so 5 × 60 + 30 = 330 minutes is expected.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        click(R.id.sp_advance_sync_time);
        await(() -> plug(LAMP, new SystemConfig()).datetime.timezoneMinute == 330);
        assertEquals("India Standard Time", plug(LAMP, new SystemConfig()).datetime.timezoneCity);
    }

    /** Sync finds the phone's time zone on a phone whose language writes Arabic-Indic digits. */
    @Test
    public void syncFindsThePhonesTimeZoneUnderArabicDigits() {
        open(LAMP, "SP-1101W");
        openPage(R.id.sp_plug_settings_advance, AdvancedPage.class);
        openPage(R.id.sp_advance_date_time, DateTimePage.class);
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        // Only the minutes are checked here, and tearDown restores the locale for later tests.
        Locale.setDefault(new Locale("ar", "EG"));
        click(R.id.sp_advance_sync_time);
        await(() -> plug(LAMP, new SystemConfig()).datetime.timezoneMinute == 330);
    }

    /** The night light of the SP-2110W is switched on in a colour. */
    @Test
    public void nightLightOfTheSp2110wIsSwitchedOnInAColour() {
        // A fourth device is added to the registry with model SP-2110W, type "plug" and password
        // "1234", since the fixed devices are other models.
        DeviceRegistry.add("74DA38A00004", "SP-2110W", "plug", "1234");
        open("74DA38A00004", "SP-2110W");
        fragment.rightButton.performClick();
        await(() -> shows(PlugSettingsPage.class));
        openPage(R.id.sp_plug_settings_advance, AdvancedPage.class);
        openPage(R.id.sp_advance_date_time, DateTimePage.class);
        click(R.id.sp_advance_nightlight_switch);
        // The colour buttons sit in a layout that turns visible only once the switch is on, so the
        // click on red waits for it. The plug then holds "r" with the feature enabled as 1.
        await(() -> page().findViewById(R.id.sp_advance_nightlight_color_layout).getVisibility() == View.VISIBLE);
        click(R.id.sp_advance_nightlight_red);
        await(() -> "r".equals(plug("74DA38A00004", new SystemConfig()).feature.nightlightColor));
        assertEquals(1, plug("74DA38A00004", new SystemConfig()).feature.nightlightEnable);
    }

    /** TimeZonePage shows timezonelist and sends m_timezonelist_number and _name at the same position. */
    @Test
    public void timeZoneRowsAreParallelToTheZoneArrays() {
        // Four resources must agree item by item: the display rows, the zone names, the compact
        // offsets and the offset minutes.
        String[] rows = context().getResources().getStringArray(R.array.timezonelist);
        String[] names = context().getResources().getStringArray(R.array.m_timezonelist_name);
        String[] gmt = context().getResources().getStringArray(R.array.m_timezonelist_gmt);
        int[] minutes = context().getResources().getIntArray(R.array.m_timezonelist_number);
        assertEquals(rows.length, names.length);
        assertEquals(rows.length, minutes.length);
        for (int i = 0; i < rows.length; i++) {
            // Worked example: minutes -210 gives m = 210 and offset "-03:30", so the row must read
            // "(GMT-03:30) " plus the name and the gmt entry "-0330". Zero minutes gives "+00:00".
            int m = Math.abs(minutes[i]);
            String offset = String.format("%s%02d:%02d", minutes[i] < 0 ? "-" : "+", m / 60, m % 60);
            assertEquals(rows[i], "(GMT" + offset + ") " + names[i]);
            assertEquals(offset.replace(":", ""), gmt[i]);
        }
    }

    /** A preset provider's settings are saved to the plug, and the page shows them again. */
    @Test
    public void mailSettingsAreSavedToThePlug() {
        // On LAMP the notify row is clicked on the first page shown; only the address and password
        // are typed.
        open(LAMP, "SP-1101W");
        openPage(R.id.sp_plug_settings_notify, EmailNotifyPage.class);
        click(R.id.sp_emailnotify_notify_switch);
        View gmail = page().findViewById(R.id.sp_emailnotify_gmail_table);
        ((EditText) gmail.findViewById(R.id.sp_email_addr)).setText("lamp.owner@gmail.com");
        ((TextView) gmail.findViewById(R.id.sp_email_password)).setText("app-password");
        fragment.rightButton.performClick();
        await(() -> shows(PlugSettingsPage.class));
        // The server, port 465 and SSL flag are not typed, so their values show the preset being
        // filled in. The password reaches the plug Base64-encoded and is decoded here with default
        // flags.
        NotifyConfig.SmtpConfig mail = plug(LAMP, new NotifyConfig()).storage;
        assertEquals("smtp.gmail.com", mail.server);
        assertEquals(465, mail.port);
        assertEquals("lamp.owner@gmail.com", mail.recipient);
        assertEquals(1, mail.useSsl);
        assertEquals(1, mail.notifyEnable);
        assertEquals("app-password", new String(android.util.Base64.decode(mail.password, 0)));

        // Reopening the page makes it read the settings back from the plug; spinner position 0 is
        // the provider the saved settings map to.
        openPage(R.id.sp_plug_settings_notify, EmailNotifyPage.class);
        await(() -> "lamp.owner@gmail.com".equals(((EditText) page().findViewById(R.id.sp_emailnotify_gmail_table)
                .findViewById(R.id.sp_email_addr)).getText().toString()));
        assertEquals(0, ((Spinner) page().findViewById(R.id.sp_emailnotify_setting_mail_vice)).getSelectedItemPosition());
    }

    /** The plug sends the test mail, and the settings it was sent with are then saved. */
    @Test
    public void plugSendsTheTestMailThenTheSettingsAreSaved() {
        open(METER_PLUG, "SP-2101W");
        fragment.rightButton.performClick();
        await(() -> shows(PlugSettingsPage.class));
        openPage(R.id.sp_plug_settings_notify, EmailNotifyPage.class);
        manualMailServer("smtp.mail.example");
        click(R.id.sp_emailnotify_send_test_mail);
        dialog("yesno").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The saved server is awaited first because the settings are stored only after the mail is
        // sent.
        await(() -> "smtp.mail.example".equals(plug(METER_PLUG, new NotifyConfig()).storage.server));
        PlugStandIn plug = (PlugStandIn) DeviceStandIns.of(DeviceRegistry.find(METER_PLUG));
        assertEquals(List.of("me@mail.example"), plug.outbox);
        assertEquals(587, plug(METER_PLUG, new NotifyConfig()).storage.port);
    }

    /** The plug's result code for a failed test mail is shown as its reason. */
    @Test
    public void failedTestMailShowsTheReason() {
        open(LAMP, "SP-1101W");
        openPage(R.id.sp_plug_settings_notify, EmailNotifyPage.class);
        manualMailServer("no server");
        click(R.id.sp_emailnotify_send_test_mail);
        // The failure appears as a DialogFragment tagged "onlyMessage" whose "message" argument is
        // a string resource id.
        await(() -> fm().findFragmentByTag("onlyMessage") != null);
        assertEquals(R.string.failed_parse_domain_name, ((DialogFragment) fm().findFragmentByTag("onlyMessage")).requireArguments().getInt("message"));
        // The server stays an empty string on the plug, so nothing was saved after the failed
        // send.
        assertEquals("", plug(LAMP, new NotifyConfig()).storage.server);
    }

    /** The events chosen to push are saved to the plug. */
    @Test
    public void pushEventsAreSavedToThePlug() {
        open(METER_PLUG, "SP-2101W");
        fragment.rightButton.performClick();
        await(() -> shows(PlugSettingsPage.class));
        openPage(R.id.sp_plug_settings_push, PushNotifyPage.class);
        // Waiting for the loaded push data makes the switch clicks toggle from a known state. The
        // power switch then turns switchPush from 1 to 0, while reconnectPush, not clicked, keeps
        // 1.
        await(() -> fragment.getDeviceController().getPushNotifyData().events.switchPush == 1);
        click(R.id.sp_pushnotify_power_switch);
        click(R.id.sp_pushnotify_usage_day_switch);
        fragment.rightButton.performClick();
        await(() -> shows(PlugSettingsPage.class));
        PushConfig.PushSettings events = plug(METER_PLUG, new PushConfig()).events;
        assertEquals(0, events.switchPush);
        assertEquals(1, events.budgetDayPush);
        assertEquals(1, events.reconnectPush);
    }

    /** The saved push sound is preselected, a picked one plays its preview, and it goes to the database, the secure prefs and the push service. */
    @Test
    public void pushSoundIsPreselectedAndSavedToDatabasePrefsAndPushService() {
        // The prefs and the row passed to open both hold sound 3. Opening the screen makes the
        // cloud's push sound "3", which is awaited before anything is changed.
        SecurePrefs.putEncryptedInt(context(), LAMP, 3);
        open(LAMP, "SP-1101W", "3");
        await(() -> "3".equals(CloudServer.pushSound(LAMP)));
        openPage(R.id.sp_plug_settings_push, PushNotifyPage.class);
        // below Android 8 the app picks the sound itself (above, the system's channel settings do)
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is forced to 25 only around the click and restored in finally, so a failing
        // click cannot leave it changed for later tests.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 25);
        try {
            click(R.id.sp_pushnotify_sound);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        await(() -> shows(PushSoundPage.class));
        ListView sounds = (ListView) page().findViewById(R.id.ic_sound_list);
        // Item 0 of the adapter being the saved sound 3 is how the preselection shows.
        assertEquals(3, sounds.getAdapter().getItem(0));
        PushSoundPage page = (PushSoundPage) page();
        // Clicking position 4 must start a preview of R.raw.sound4, read through the page's
        // private player.
        shadowOf(sounds).performItemClick(4);
        await(() -> preview(page) != null && preview(page).getState() == ShadowMediaPlayer.State.STARTED);
        assertEquals(R.raw.sound4, preview(page).getSourceResId());
        fragment.rightButton.performClick();
        await(() -> shows(PushNotifyPage.class));
        // Confirming with the right button writes "4" to the database row, 4 to the secure prefs,
        // and then "4" to the push service at CloudServer.
        assertEquals("4", DatabaseManager.getInstance().findDevice(LAMP).getPushSound());
        assertEquals(4, SecurePrefs.getEncryptedInt(context(), LAMP));
        await(() -> "4".equals(CloudServer.pushSound(LAMP)));
    }

    /** The share page's QR code is the plug's login, which another phone's ManuallyAddScanPage adds. */
    @Test
    public void shareQrCodeIsAddedByManuallyAddScanPage() throws Exception {
        open(LAMP, "SP-1101W");
        openPage(R.id.sp_plug_settings_advance, AdvancedPage.class);
        openPage(R.id.sp_advance_share, PlugQRCodeSharePage.class);
        // The QR bitmap is taken from the ImageView's drawable and its pixels copied into an int
        // array for ZXing.
        Bitmap qr = ((BitmapDrawable) ((ImageView) page().findViewById(R.id.sp_share_qrcode_iv)).getDrawable()).getBitmap();
        int[] pixels = new int[qr.getWidth() * qr.getHeight()];
        qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        // PURE_BARCODE is passed since the image holds only the code with no other content around
        // it.
        String text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels))), Map.of(DecodeHintType.PURE_BARCODE, true)).getText();

        // Emptying the database makes the first scan add LAMP anew from the QR text alone.
        DatabaseManager.getInstance().deleteAllDevices();
        // Name, username, password and model must all come from the decoded text, as no database
        // row is left to copy them from.
        new ManuallyAddScanPage(controller.get()).onImageReady(text, qr);
        DeviceData added = DatabaseManager.getInstance().findDevice(LAMP);
        assertEquals("Desk lamp", added.getName());
        assertEquals("admin", added.getUsername());
        assertEquals("1234", added.getPassword());
        assertEquals("SP-1101W", added.getModel());

        // scanned again, the plug is already there and is not added anew
        new ManuallyAddScanPage(controller.get()).onImageReady(text, qr);
        // An unchanged duid after the second scan shows the existing row was kept.
        assertEquals(added.getDuid(), DatabaseManager.getInstance().findDevice(LAMP).getDuid());
    }

    /** The player of the page's sound preview, or null before one plays. */
    private static ShadowMediaPlayer preview(PushSoundPage page) {
        // The page keeps its player in the private field "mediaPlayer", read by reflection.
        MediaPlayer player = ReflectionHelpers.getField(page, "mediaPlayer");
        return player == null ? null : shadowOf(player);
    }

    // ---- the way in: the device list's show.smartplug extra, as MainActivity hands it to HomeActivity ----

    private void open(String mac, String model) {
        // Push sound "0" unless a test opens with another one.
        open(mac, model, "0");
    }

    private void open(String mac, String model, String pushSound) {
        // The row copies name and password from DeviceRegistry so the app logs in to the plug with
        // what the plug itself holds. Device type 2 is the value this screen is opened with.
        DeviceData row = new DeviceData();
        row.setDuid(mac);
        row.setMac(mac);
        row.setModel(model);
        row.setDeviceType(2);
        row.setName(DeviceRegistry.find(mac).name);
        row.setUsername("admin");
        row.setPassword(DeviceRegistry.find(mac).password);
        row.setPushSound(pushSound);
        DatabaseManager.getInstance().addDevice(row);
        // The DeviceStatus is what the device list hands over: a LAN tunnel for the model, a name
        // limit of 31, and power 0.
        DeviceInfo tunnel = new DeviceInfo();
        tunnel.model = model;
        tunnel.tunnelType = "LAN";
        DeviceStatus status = new DeviceStatus();
        status.setDuid(mac);
        status.setTunnel(tunnel);
        status.setNameMaxLen(31);
        status.setPower(0);
        // setup() takes the activity through create, start and resume with this intent.
        Intent intent = new Intent("com.garmetra.edilife.mainactivity.callback.action.show.smartplug");
        intent.putExtra("com.garmetra.edilife.mainactivity.switch.data", JsonCodec.toJson(status));
        controller = Robolectric.buildActivity(HomeActivity.class, intent).setup();
        // The fragment is looked up by its class name, the tag HomeActivity gives it.
        fragment = (MainFragment2) fm().findFragmentByTag(MainFragment2.class.getName());
        // logged in: the plug's reply to the login request is read
        await(() -> fragment.getDeviceController().getLoginData().status.systemTime != null
                && fragment.waitingPage.getVisibility() != View.VISIBLE);
    }

    private void rename(String name) {
        // The dialog is found by its tag "changeName"; only the positive button sends the new
        // name.
        click(R.id.sp_plug_settings_name);
        AlertDialog dialog = dialog("changeName");
        type(dialog, R.id.sp_own_dialog_change_name_new_name, name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private void manualMailServer(String server) {
        ((Spinner) page().findViewById(R.id.sp_emailnotify_setting_mail_vice)).setSelection(3);
        View user = page().findViewById(R.id.sp_emailnotify_user_table);
        ((EditText) user.findViewById(R.id.smtp_server)).setText(server);
        ((EditText) user.findViewById(R.id.smtp_server_port)).setText("587");
        ((EditText) user.findViewById(R.id.recipient)).setText("me@mail.example");
        ((EditText) user.findViewById(R.id.sp_email_addr)).setText("plug@mail.example");
        ((EditText) user.findViewById(R.id.account)).setText("plug");
        ((TextView) user.findViewById(R.id.sp_email_password)).setText("pw");
    }

    /** The account's record of the device at the cloud, its nickname, or null when the account lacks it. */
    private static String cloudNickname(String mac) throws Exception {
        CompletableFuture<String> reply = new CompletableFuture<>();
        // The request carries the token from setUp's login, and the callback hands back the raw
        // JSON.
        new CloudApi().sendRequest(new DeviceListRequest(CloudApi.getToken()), (json, ex) -> reply.complete(json));
        List<DeviceListResponse> list = new Gson().fromJson(reply.get(10, TimeUnit.SECONDS), new TypeToken<List<DeviceListResponse>>() {}.getType());
        // Only the first response entry is searched. A device missing from it yields null, which
        // the reset test relies on.
        return list.get(0).getDevices().stream().filter(d -> d.getMac().equals(mac)).map(d -> d.getNickname()).findFirst().orElse(null);
    }

    /** The plug's current values of the query's keys, asked as the app asks (a "get" of the config class). */
    @SuppressWarnings("unchecked")
    private static <T> T plug(String mac, T query) {
        // The plug is asked directly through DeviceStandIns with a LIFE_JOB_CUSTOM_CGI "get"
        // request, without going through the app. The reply JSON is parsed into the query's own
        // class, so new SystemConfig() returns a SystemConfig.
        String reply = DeviceStandIns.of(DeviceRegistry.find(mac)).answer(LifeManager.LIFE_JOB_CUSTOM_CGI,
                JsonCodec.toRequestJson("EXAMPLECO", mac, mac, "get", query)).json;
        return (T) JsonUtil.parseCommand(reply, query.getClass());
    }

    // ---- driving the screen ----

    private BasePage page() {
        // The flipper's current view is always a BasePage on this screen, so the cast holds.
        return (BasePage) fragment.pageFlipper.getCurrentView();
    }

    private void click(int id) {
        // The waiting page hides while a request is pending. The view is looked up again after the
        // wait because the page can change meanwhile.
        await(() -> page().findViewById(id).isEnabled() && fragment.waitingPage.getVisibility() != View.VISIBLE);
        page().findViewById(id).performClick();
    }

    private void openPage(int row, Class<? extends BasePage> target) {
        click(row);
        await(() -> shows(target));
    }

    /** The page has slid in and its data, if it asks for any, has come. */
    private boolean shows(Class<? extends BasePage> target) {
        // hasEnded needs slide() to have started the in-animation, so shows only turns true once
        // await has replayed the slide.
        return target.isInstance(page()) && fragment.pageFlipper.getInAnimation().hasEnded()
                && fragment.waitingPage.getVisibility() != View.VISIBLE;
    }

    private AlertDialog dialog(String tag) {
        // The fragment is added before its Dialog exists, so both are waited for before the cast.
        await(() -> fm().findFragmentByTag(tag) != null && ((DialogFragment) fm().findFragmentByTag(tag)).getDialog() != null);
        return (AlertDialog) ((DialogFragment) fm().findFragmentByTag(tag)).getDialog();
    }

    private static void type(AlertDialog dialog, int id, String text) {
        ((EditText) dialog.findViewById(id)).setText(text);
    }

    private String text(int id) {
        // Reads the label on the page shown now, not on the page where the change was made.
        return ((TextView) page().findViewById(id)).getText().toString();
    }

    private androidx.fragment.app.FragmentManager fm() {
        return controller.get().getSupportFragmentManager();
    }

    private static Context context() {
        return org.robolectric.RuntimeEnvironment.getApplication();
    }

    private static String getString(int id) {
        return context().getString(id);
    }

    /**
     * Runs the main looper (its clock 20 ms a step) until done, for up to 15 s; the LifeAPI stand-in and
     * the cloud answer on their own threads meanwhile.
     */
    private void await(BooleanSupplier done) {
        // The limit is wall-clock time, while the looper's clock is advanced separately in 20 ms
        // steps.
        long end = System.currentTimeMillis() + 15_000;
        // Called before the first check, so a page change made just before await is animated.
        slide();
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Each step runs main-looper tasks due within the next 20 ms of Robolectric's clock,
            // including animation frames and posted callbacks.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            slide();
            try {
                // The real 5 ms sleep gives the LifeManager and cloud threads time to post their
                // replies to the main looper.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * The slide ViewFlipper runs when the page changes, which Robolectric's ViewAnimator shadow
     * leaves out: the screen loads and refreshes its pages from the slide's animation listeners.
     */
    private void slide() {
        // Null before open has set the fragment.
        View now = fragment == null ? null : fragment.pageFlipper.getCurrentView();
        // Nothing is done while the page is unchanged, so each slide's animations start once.
        if (now == shown) return;
        // The first page seen is only recorded, since it was not slid in.
        if (shown != null) {
            // Starting the flipper's animations by hand makes their listeners fire as await idles
            // the looper. Pages load and refresh from those listeners.
            now.startAnimation(fragment.pageFlipper.getInAnimation());
            // The old page gets the out-animation only if it is still attached to a parent.
            if (shown.getParent() != null) shown.startAnimation(fragment.pageFlipper.getOutAnimation());
        }
        shown = now;
    }
}
