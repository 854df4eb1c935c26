/*
 * Robolectric tests that start the app from SplashActivity with a saved login, then drive
 * MainActivity's device list against CloudServer and the devices in DeviceRegistry. start waits
 * until every entry in the list page's private statusMap has logged in or reached status code 2.
 * Tests then tap rows and top buttons and check the database, the cloud's list, and the devices'
 * own answers read with ask. Before the next test, tearDown lets the push client settle, pauses
 * the activity, releases LifeManager and removes any devices the test put into the account.
 */
package com.garmetra.edismart.main.page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.garmetra.edismart.CloudApi;
import com.garmetra.edismart.MainActivity;
import com.garmetra.edismart.R;
import com.garmetra.edismart.SplashActivity;
import com.garmetra.edismart.common.db.DatabaseManager;
import com.garmetra.edismart.common.db.DeviceData;
import com.garmetra.edismart.gateway.GatewayActivity;
import com.garmetra.edismart.gateway.GatewayFragment2;
import com.garmetra.edismart.service.LifeFirebaseMessagingService;
import com.garmetra.edismart.smartplug.HomeActivity;
import com.garmetra.sdk.LifeManager;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import api.model.DeviceBase;
import api.model.DeviceListChangeRequest;
import api.model.DeviceListRequest;
import api.model.HubDeviceInfo;
import api.model.TokenRequest;
import app.config.DeviceState;
import app.config.PowerSwitchConfig;
import app.net.json.DateTimeConfig;
import app.net.json.FeatureResponse;
import app.net.json.JsonCodec;
import app.net.json.LocationList;
import app.net.json.UpgradeInfo;
import app.util2.JsonUtil;
import app.wifi.AppPrefs;
import dialog.AlarmDialog;
import dialog.UpdateDialog;
import dialogs.MainMenuDialogFragment;
import plug.DeviceStatusEntry;
import standin.CloudServer;
import standin.DeviceRegistry;
import standin.DeviceStandIns;
import standin.PlugStandIn;
import standin.ShadowLifeManager;
import standin.ShadowPhoneWifi;

/**
 * The device list from the program's start with a saved login: the splash, then
 * MainActivity's MainFragment2 and its pages, against the cloud stand-in and the device stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceListJobsTest {

    /**
     * MACs of the devices the tests find in the account at start, shown as "Living room", "Desk
     * lamp", "Heater" and the gateway row "WS2000PK-A00010".
     */
    private static final String LIVING = "74DA38A00001", DESK = "74DA38A00002", HEATER = "74DA38A00003", GATEWAY = "74DA38A00010";

    private ActivityController<MainActivity> controller;
    private MainActivity main;
    /** Devices a test put into the account, taken out again after it. */
    private final ArrayList<DeviceBase> added = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // CloudServer must be running before the saved login is used by the splash.
        CloudServer.start();
        // Each test starts from DeviceRegistry.reset, because tests change device records such as
        // DESK's password.
        DeviceRegistry.reset();
        ShadowPhoneWifi.atHome();
        Application app = RuntimeEnvironment.getApplication();
        // The app's permission checks pass without prompting, because these permissions are
        // granted up front.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA);
        // The saved credentials are what let start() go from the splash straight to MainActivity.
        prefs.AuthPrefs.setUsername(app, DeviceRegistry.ACCOUNT);
        prefs.AuthPrefs.setPassword(app, DeviceRegistry.ACCOUNT_PASSWORD);
    }

    @After
    public void tearDown() throws Exception {
        // the list's push requests are answered before the next test's list registers the same phone
        if (controller != null && listPage() != null) settled(ReflectionHelpers.getField(listPage(), "pushClient"));
        if (controller != null) controller.pause().stop();
        // Releasing the LifeManager instance keeps one test's sessions and callbacks out of the
        // next.
        LifeManager.getInstance().releaseInstance();
        // Sends the recorded devices as the removal list, with no additions.
        if (!added.isEmpty()) cloud(new DeviceListChangeRequest(CloudApi.getToken(), null, added, null));
    }

    /** The splash, then MainActivity, until every listed device has answered its first poll. */
    private void start() throws Exception {
        // Four seconds of looper time let the splash start its next activity, whose intent builds
        // MainActivity.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        controller = Robolectric.buildActivity(MainActivity.class, shadowOf(splash).getNextStartedActivity()).setup();
        main = controller.get();
        await(() -> {
            Map<String, DeviceStatusEntry> states = states();
            // Not done while the list page is missing or has no entries yet.
            if (states == null || states.isEmpty()) return false;
            for (DeviceStatusEntry entry : states.values()) {
                // An entry counts as answered once it has logged in or its statusCode has reached
                // 2; any other entry keeps start waiting.
                if (!entry.state.loggedIn && entry.state.statusCode < 2) return false;
            }
            return true;
        });
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Up to 400 rounds, each running 50 ms of looper time and sleeping 10 ms of real time. The
        // closing assertTrue fails if the condition still does not hold.
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (done.getAsBoolean()) return;
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    /** Waits until a push client has sent everything and its answers have been handled. */
    private static void settled(Object pushClient) throws InterruptedException {
        // The client is settled when its worker pool has no running task, its queue is empty and
        // the main looper is idle.
        ThreadPoolExecutor worker = ReflectionHelpers.getField(pushClient, "worker");
        await(() -> worker.getActiveCount() == 0 && worker.getQueue().isEmpty() && shadowOf(Looper.getMainLooper()).isIdle());
    }

    /** Taps a view, then lets a page slide run its course. */
    private static void tap(View view) {
        view.performClick();
        // 400 ms of looper time lets a page-slide animation finish before the next read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    private View page() {
        return ((ViewFlipper) main.findViewById(R.id.m_main_frame_lay_page)).getCurrentView();
    }

    private Map<String, DeviceStatusEntry> states() {
        Object list = listPage();
        // The list page's status map, keyed by device UID; null before the list page exists.
        return list == null ? null : ReflectionHelpers.getField(list, "statusMap");
    }

    private DeviceStatusEntry.State state(String duid) {
        return states().get(duid).state;
    }

    private Object listPage() {
        // MainFragment2 is found by its class name as tag, and its devListPage field holds the
        // list page.
        return ReflectionHelpers.getField(main.getSupportFragmentManager().findFragmentByTag(MainFragment2.class.getName()), "devListPage");
    }

    /** The shown row of the device named so on the page shown, or null. */
    private View row(String name) {
        // Searches only the RecyclerView's attached children, so a row scrolled out of view is not
        // found. Normal, edit and add rows use three different name ids, and only a visible row
        // counts.
        RecyclerView list = recycler(page());
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            for (int id : new int[]{R.id.m_location_dev_list_page_item_txt_name, R.id.m_location_dev_list_edit_item_txt_name, R.id.m_location_add_item_txt_dev}) {
                TextView text = child.findViewById(id);
                if (text != null && name.contentEquals(text.getText()) && child.getVisibility() == View.VISIBLE) return child;
            }
        }
        return null;
    }

    private static RecyclerView recycler(View view) {
        if (view instanceof RecyclerView) return (RecyclerView) view;
        // Depth-first search that returns the first RecyclerView in the view tree.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            RecyclerView found = recycler(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    private View in(String name, int id) {
        return row(name).findViewById(id);
    }

    private int image(String name, int id) {
        // Gives the resource id the drawable was loaded from, so it can be compared with
        // R.drawable values such as m_on.
        return shadowOf(((ImageView) in(name, id)).getDrawable()).getCreatedFromResId();
    }

    private String info(String name) {
        return ((TextView) in(name, R.id.m_location_dev_list_page_item_txt_info)).getText().toString();
    }

    private View top(int id) {
        return main.findViewById(id);
    }

    /** A request straight to the plug, in the app's wire form. */
    private static String ask(String mac, String action, Object payload) {
        // Goes straight to the plug's answer method, bypassing the app, and returns the JSON
        // reply.
        PlugStandIn plug = (PlugStandIn) DeviceStandIns.of(DeviceRegistry.find(mac));
        return plug.answer(LifeManager.LIFE_JOB_CUSTOM_CGI, JsonCodec.toRequestJson("GARMETRA", mac, mac, action, payload)).json;
    }

    private static String cloud(TokenRequest request) throws Exception {
        CompletableFuture<String> reply = new CompletableFuture<>();
        // Blocks for up to 10 s for the cloud's reply text.
        new CloudApi().request(request, (json, e) -> reply.complete(json));
        return reply.get(10, TimeUnit.SECONDS);
    }

    /** Puts a plug into the account, as adding it through the app does. */
    private void intoAccount(String mac, String name) throws Exception {
        ArrayList<DeviceBase> adds = new ArrayList<>();
        // An SP-1101W with password "1234", the same form adding it through the app sends.
        adds.add(new api.model.DeviceInfo(mac, mac, name, "1234", "SP-1101W"));
        // Recorded before the request so tearDown removes the device even if the assertion below
        // fails.
        added.add(new DeviceBase(mac));
        // The cloud's reply must contain "ok" for the addition to count.
        assertTrue(cloud(new DeviceListChangeRequest(CloudApi.getToken(), adds, null, "plug")).contains("\"ok\""));
    }

    private static boolean subscribed(String duid) {
        // Reads the subscriptions map under CloudServer.class's monitor. It is true when any
        // phone's device map contains the UID.
        synchronized (CloudServer.class) {
            Map<String, Map<String, ?>> phones = ReflectionHelpers.getStaticField(CloudServer.class, "subscriptions");
            return phones.values().stream().anyMatch(devices -> devices.containsKey(duid));
        }
    }

    private static int badge() {
        // The badge count kept in the "event_badge" preferences, or -1 when none has been stored.
        return RuntimeEnvironment.getApplication().getSharedPreferences("event_badge", 0).getInt("count", -1);
    }

    @Test
    public void listLoadsFromTheCloudIntoTheDatabaseAndEachRowShowsItsDevicesStatus() throws Exception {
        // DESK is switched on before the app starts, so its first poll reads power on.
        PowerSwitchConfig on = new PowerSwitchConfig();
        on.feature.powerSwitch = 1;
        ask(DESK, "set", on);
        start();

        List<DeviceData> stored = DatabaseManager.getInstance().getAllDevices();
        // Four devices reach the database: the gateway, stored with type 4 and four cloud sensors,
        // and the three others.
        assertEquals(4, stored.size());
        DeviceData gateway = DatabaseManager.getInstance().findDevice(GATEWAY);
        assertEquals(4, gateway.getDeviceType());
        assertEquals(4, gateway.getCloudSensors().size());
        assertEquals(2, DatabaseManager.getInstance().findDevice(HEATER).getDeviceType());

        assertEquals(R.drawable.m_on, image("Desk lamp", R.id.m_location_dev_list_page_item_btn_power));
        assertEquals(R.drawable.m_off, image("Heater", R.id.m_location_dev_list_page_item_btn_power));
        // The gateway's row stays enabled even though it has no power button state to show.
        assertTrue(in("WS2000PK-A00010", R.id.m_location_dev_list_page_item_lay_item).isEnabled());
        assertEquals(View.GONE, in("Living room", R.id.m_location_dev_list_page_item_btn_alarm).getVisibility());
        // the SP-1101W's firmware 2.09 is older than 3: the list tells of the newer one
        Dialog firmware = ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.v2_upgrade_firmware), ((TextView) firmware.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void firmwareVersionWithTwoDotsStillLogsInAndTellsOfTheNewerOne() throws Exception {
        // A version with two dots must not stop the login or the firmware check.
        ask(DESK, "set", JsonParser.parseString("{\"basic\":{\"fwversion\":\"2.09.1\"}}"));
        start();
        assertTrue(state(DESK).loggedIn);
        assertEquals(main.getString(R.string.v2_upgrade_firmware), ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void powerButtonSwitchesThePlugAndTheRowShowsIt() throws Exception {
        start();
        in("Living room", R.id.m_location_dev_list_page_item_btn_power).performClick();
        // The row's busy flag is cleared when the switch job has finished, so the plug's state is
        // read only after that.
        await(() -> !state(LIVING).busy.get());
        DeviceState plug = (DeviceState) JsonCodec.parseCommandObject(ask(LIVING, "get", new DeviceState()), DeviceState.class);
        assertEquals(1, plug.status.switchState);
        assertEquals(R.drawable.m_on, image("Living room", R.id.m_location_dev_list_page_item_btn_power));
        assertTrue(in("Living room", R.id.m_location_dev_list_page_item_btn_power).isEnabled());
    }

    /** A plug offered a newer firmware shows the row's update button; its dialog remembers the version or upgrades. */
    @Test
    public void updateButtonOffersTheNewFirmwareAndItsDialogRemembersItOrUpgradesThePlug() throws Exception {
        start();
        // Waits for both offered plugs' checks to finish. The idle then lets their rows redraw
        // before the update buttons are read.
        await(() -> state(LIVING).upgradeNeeded && state(DESK).upgradeNeeded);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, in("Living room", R.id.m_location_dev_list_page_item_btn_update).getVisibility());
        assertEquals(View.GONE, in("Heater", R.id.m_location_dev_list_page_item_btn_update).getVisibility());

        in("Desk lamp", R.id.m_location_dev_list_page_item_btn_update).performClick();
        UpdateDialog remember = (UpdateDialog) ShadowDialog.getLatestDialog();
        // With "remember" checked, confirming stores the offered version, "3.01", as the device's
        // fwUpgradeVersion.
        remember.rememberCheck.setChecked(true);
        remember.confirmButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("3.01", DatabaseManager.getInstance().findDevice(DESK).getFwUpgradeVersion());
        // the next connect's check offers the same version: the button stays away
        UpgradeInfo offered = states().get(DESK).upgradeInfo;
        // Clearing loggedIn and setting nextUpdateTime to 0 makes the next poll reconnect at once.
        // A new check is seen once upgradeInfo is a different object.
        state(DESK).loggedIn = false;
        state(DESK).nextUpdateTime = 0;
        await(() -> states().get(DESK).upgradeInfo != offered);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, in("Desk lamp", R.id.m_location_dev_list_page_item_btn_update).getVisibility());

        in("Living room", R.id.m_location_dev_list_page_item_btn_update).performClick();
        ((UpdateDialog) ShadowDialog.getLatestDialog()).upgradeButton.performClick();
        await(() -> main.getString(R.string.m_fw_upgrading).equals(info("Living room")));
        UpgradeInfo plug = (UpgradeInfo) JsonCodec.parseCommandObject(ask(LIVING, "get", new UpgradeInfo()), UpgradeInfo.class);
        assertEquals(3, plug.status.upgradeStatus);
    }

    @Test
    public void alarmButtonTellsOfAWrongPasswordAndSendsThePhonesTimeZoneToThePlug() throws Exception {
        // DESK's password no longer matches the "1234" the account holds, so its login fails.
        DeviceRegistry.find(DESK).password = "5678";
        DateTimeConfig phone = new DateTimeConfig();
        phone.populateSystemTime(RuntimeEnvironment.getApplication());
        // Sets LIVING's zone 60 minutes off the phone's. For example, a phone at 480 minutes gives
        // the plug 540, which raises the time alarm.
        ask(LIVING, "set", JsonParser.parseString("{\"datetime\":{\"tzminute\":" + (phone.dateTime.tzMinute + 60) + "}}"));
        start();

        assertEquals(main.getString(R.string.m_incorrect_login), info("Desk lamp"));
        in("Desk lamp", R.id.m_location_dev_list_page_item_btn_alarm).performClick();
        AlertDialog wrong = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.device_password_error_reset), ((TextView) wrong.findViewById(android.R.id.message)).getText().toString());
        wrong.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // the time alarm stays through the next poll, while the plug's zone still differs
        // (the poll is made due once the first login's last answer, the firmware check, has come)
        await(() -> states().get(LIVING).upgradeInfo != null);
        // The poll has happened once lastLoginTime has changed and the job has returned to 0.
        long login = state(LIVING).lastLoginTime;
        state(LIVING).nextUpdateTime = 0;
        await(() -> state(LIVING).lastLoginTime != login && state(LIVING).job == 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, in("Living room", R.id.m_location_dev_list_page_item_btn_alarm).getVisibility());
        in("Living room", R.id.m_location_dev_list_page_item_btn_alarm).performClick();
        AlarmDialog alarm = (AlarmDialog) ShadowDialog.getLatestDialog();
        alarm.confirmButton.performClick();
        await(() -> in("Living room", R.id.m_location_dev_list_page_item_btn_alarm).getVisibility() == View.GONE);
        app.net.json.DeviceData plug = JsonUtil.parseCommand(ask(LIVING, "get", new app.net.json.DeviceData()), app.net.json.DeviceData.class);
        // After the alarm is confirmed, the plug holds the phone's zone.
        assertEquals(phone.dateTime.tzMinute, plug.datetime.timeZoneMinute);
    }

    @Test
    public void editedListDeletesADeviceFromTheAccountItsPushAndTunnelTheListAndTheDatabase() throws Exception {
        String mac = "74DA38A000F1";
        DeviceRegistry.add(mac, "SP-1101W", "plug", "1234");
        intoAccount(mac, "Garage");
        start();
        // The per-device tunnel sessions held by ShadowLifeManager.
        Map<String, ?> tunnels = ReflectionHelpers.getField(Shadow.<ShadowLifeManager>extract(LifeManager.getInstance()), "sessions");
        // Both the push subscription and the tunnel must exist before the delete, so their removal
        // below is a real change.
        await(() -> subscribed(mac) && tunnels.containsKey(mac));

        tap(top(R.id.m_main_frame_top_btn_edit));
        in("Garage", R.id.m_location_dev_list_edit_item_btn_delete).performClick();
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The row must go from the edit list before the top-right button leaves edit mode.
        await(() -> row("Garage") == null);
        tap(top(R.id.m_main_frame_top_btn_right));

        assertTrue(page() instanceof Location_DevListPage);
        assertNull(row("Garage"));
        assertNull(DatabaseManager.getInstance().findDevice(mac));
        assertFalse(cloud(new DeviceListRequest(CloudApi.getToken())).contains(mac));
        // Unsubscribing and closing the tunnel may finish after the list has changed, so they are
        // awaited.
        await(() -> !subscribed(mac) && !tunnels.containsKey(mac));
    }

    @Test
    public void locationPageAssignsDevicesToTheLocationInThePrefs() throws Exception {
        start();
        // The top-left button opens the main menu, and its mode item opens the location page.
        tap(top(R.id.m_main_frame_top_btn_left));
        DialogFragment menu = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag(MainMenuDialogFragment.class.getName());
        tap(menu.getDialog().findViewById(R.id.m_main_menu_dlg_lay_mode));

        // The first location in AppPrefs is the one the page shows.
        LocationList.Location location = AppPrefs.getLocation(main).getLocation(0);
        assertEquals(location.getLocationName(), ((TextView) page().findViewById(R.id.m_location_dev_list_page_txt_location)).getText().toString());
        assertNull(row("Desk lamp"));
        // The right button enters add mode; tapping the row selects it, and the second press saves
        // it to the location.
        tap(top(R.id.m_main_frame_top_btn_right));
        row("Desk lamp").performClick();
        tap(top(R.id.m_main_frame_top_btn_right));

        assertEquals(location.getLocationId(), DatabaseManager.getInstance().findDevice(DESK).getLocation());
        assertTrue(page() instanceof Location_DevListPage);
        assertTrue(row("Desk lamp") != null);
        assertNull(row("Heater"));
    }

    @Test
    public void pushEventsMarkTheirRowsAndTheBadge() throws Exception {
        start();
        settled(ReflectionHelpers.getField(listPage(), "pushClient"));
        // A push message for DESK carrying badge 2 must mark DESK's row and store the badge.
        Robolectric.buildService(LifeFirebaseMessagingService.class).create().get().onMessageReceived(new RemoteMessage.Builder("x")
                .addData("message", "Plug Desk lamp turned on").addData("badge", "2").addData("devid", DESK).addData("subid", "1").build());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(state(DESK).pushPending);
        assertEquals(2, badge());

        // the push service holds an event of the living room: the list asks for unread events when it comes back
        CloudServer.deviceEvent(LIVING);
        // Pausing and resuming makes the list ask for unread events, which marks LIVING, clears
        // DESK and sets the badge to 0.
        controller.pause().resume();
        await(() -> state(LIVING).pushPending && !state(DESK).pushPending && badge() == 0);
    }

    @Test
    public void rowTapOpensThePlugScreenOrTheGatewayScreenForItsDevice() throws Exception {
        start();
        tap(in("Living room", R.id.m_location_dev_list_page_item_lay_item));
        // Each tap starts an activity, and each intent is taken before the next tap.
        Intent plug = shadowOf(main).getNextStartedActivity();
        tap(in("WS2000PK-A00010", R.id.m_location_dev_list_page_item_lay_item));
        Intent gateway = shadowOf(main).getNextStartedActivity();

        // The plug screen is built from the intent the row sent, so it must open on LIVING.
        ActivityController<HomeActivity> plugScreen = Robolectric.buildActivity(HomeActivity.class, plug).setup();
        app.dialog.MainFragment2 plugPage = (app.dialog.MainFragment2) plugScreen.get().getSupportFragmentManager()
                .findFragmentByTag(app.dialog.MainFragment2.class.getName());
        assertEquals(LIVING, plugPage.getDeviceUid());
        // each screen is closed once logged in, its waiting overlay gone
        await(() -> plugPage.getDeviceController().getLoginData().status.systemTime != null
                && plugPage.waitingPage.getVisibility() != View.VISIBLE);
        // The plug screen is closed before the gateway screen is built from the second intent.
        plugScreen.pause().stop().destroy();
        ActivityController<GatewayActivity> gatewayScreen = Robolectric.buildActivity(GatewayActivity.class, gateway).setup();
        GatewayFragment2 gatewayPage = (GatewayFragment2) gatewayScreen.get().getSupportFragmentManager()
                .findFragmentByTag(GatewayFragment2.class.getName());
        assertEquals(GATEWAY, gatewayPage.getDuid());
        await(() -> gatewayPage.waitingPage.getVisibility() == View.GONE);
        // The gateway page's connection must settle before the screen is destroyed.
        settled(ReflectionHelpers.getField(gatewayPage, "connection"));
        gatewayScreen.pause().stop().destroy();
    }

    @Test
    public void pollingWaits10sAfterAFailedConnect20sAfterAStatusAnd30sWhileUpgrading() throws Exception {
        // No device answers this MAC, so its connect fails.
        intoAccount("74DA38A000F2", "Shed"); // no such device answers
        // Puts LIVING into a firmware upgrade, which its row shows below.
        ask(LIVING, "do", new FeatureResponse());
        start();
        long now = System.currentTimeMillis();
        assertEquals(main.getString(R.string.m_unable_connect), info("Shed"));
        // Each next poll is checked within 2 s: 10 s after a failed connect, 30 s while upgrading,
        // and 20 s after an ordinary status.
        assertEquals(now + 10000, state("74DA38A000F2").nextUpdateTime, 2000);
        assertEquals(main.getString(R.string.m_fw_upgrading), info("Living room"));
        assertEquals(now + 30000, state(LIVING).nextUpdateTime, 2000);
        assertEquals(now + 20000, state(HEATER).nextUpdateTime, 2000);
    }

    @Test
    public void rotationRecreatesTheScreenWithItsDevices() throws Exception {
        start();
        Configuration landscape = new Configuration(main.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // The configuration change recreates the activity, so main must be read again.
        controller.configurationChange(landscape).visible();
        main = controller.get();
        assertEquals(4, DatabaseManager.getInstance().getAllDevices().size());
        await(() -> row("Desk lamp") != null);
    }

    @Test
    public void deviceTypeFollowsTheModel() {
        // The model is matched without regard to case: both SP models give type 2, WS2000PK gives
        // type 4, and any other model gives 0.
        String[][] models = {{"SP-2101W", "2"}, {"sp-1101w", "2"}, {"WS2000PK", "4"}, {"ws2000pk", "4"}, {"IC-7113W", "0"}};
        for (String[] model : models) {
            HubDeviceInfo info = new Gson().fromJson("{\"devid\":\"74DA38A00099\",\"mac\":\"74DA38A00099\",\"model\":\"" + model[0] + "\"}", HubDeviceInfo.class);
            assertEquals(model[0], Integer.parseInt(model[1]), Location_DevListPage.parseDevice(info).getDeviceType());
        }
    }
}
