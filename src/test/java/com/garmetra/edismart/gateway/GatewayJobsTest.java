/*
 * Drives the gateway screen from end to end. setUp saves a login, builds MainActivity, waits for
 * the gateway's row in the device list, taps it, and builds GatewayActivity from the intent that
 * tap started. Tests find pages, rows and dialogs through their visible text or fragment tags, and
 * poll with await, which advances the main looper in step with real time. Each result is checked
 * three ways: in the cloud through DeviceListRequest, in the DatabaseManager record of the gateway
 * and its sensors, and in the gateway's own answers. tearDown puts the shared cloud account back
 * so later tests see the seeded gateway and sensors.
 */
package com.garmetra.edismart.gateway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Application;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.garmetra.edismart.CloudApi;
import com.garmetra.edismart.MainActivity;
import com.garmetra.edismart.R;
import com.garmetra.edismart.common.db.DatabaseManager;
import com.garmetra.edismart.common.db.DeviceData;
import com.garmetra.edismart.gateway.page.GateWaySettingsPage;
import com.garmetra.edismart.gateway.page.PairingPage;
import com.garmetra.edismart.gateway.page.SensorListPage;
import com.garmetra.sdk.LifeManager;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import api.model.DeviceBase;
import api.model.DeviceListChangeRequest;
import api.model.DeviceListRequest;
import api.model.DeviceListResponse;
import api.model.HubDeviceInfo;
import app.gateway.GatewayHandlerThread;
import app.session.AppSession;
import prefs.AuthPrefs;
import standin.CloudServer;
import standin.ShadowPhoneWifi;
import standin.DeviceRegistry;
import standin.DeviceStandIns;
import standin.GatewayStandIn;
import utils.FragmentUtil;

/** The gateway screen opened from the gateway's row of the device list, against the gateway and cloud stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class GatewayJobsTest {

    /**
     * Sensor devids in the tests are GW plus two digits: GW+"10" is Front door, GW+"12" Back door,
     * GW+"00" the climate sensor; pairing yields GW+"11" and GW+"21".
     */
    private static final String GW = "74DA38A00010";

    /**
     * Kept open behind the gateway screen so tests can restart it and open the gateway again;
     * controller and fragment are replaced on each openGateway.
     */
    private ActivityController<MainActivity> main;
    private ActivityController<GatewayActivity> controller;
    private GatewayFragment2 fragment;
    private GatewayStandIn gateway;

    /** The app with a saved login shows the device list; a tap on the gateway's row opens its screen. */
    @Before
    public void setUp() throws Exception {
        // Resets the registry before the gateway object is fetched from it below.
        DeviceRegistry.reset();
        // a removal's wait (static, 5 s) of an earlier test would drop this screen's sensor list
        ReflectionHelpers.setStaticField(GatewayHandlerThread.class, "removeCountingActive", new AtomicBoolean());
        // The gateway object the tests talk to directly: they set pairKind on it and read answer,
        // connectResult and device from it.
        gateway = (GatewayStandIn) DeviceStandIns.of(DeviceRegistry.find(GW));
        // The cloud server must be running before MainActivity is built, since the device list
        // comes from it.
        CloudServer.start();
        Application app = RuntimeEnvironment.getApplication();
        ShadowPhoneWifi.atHome();
        AuthPrefs.setUsername(app, DeviceRegistry.ACCOUNT);
        AuthPrefs.setPassword(app, DeviceRegistry.ACCOUNT_PASSWORD);
        main = Robolectric.buildActivity(MainActivity.class).setup();
        openGateway();
        // Every test starts with the sensor list loaded, shown by Back door appearing in the
        // door/window list.
        await(() -> text(door(), "Back door") != null);
    }

    private void openGateway() throws InterruptedException {
        // Waits until the row both exists and is enabled before tapping it.
        await(() -> gatewayRow() != null && gatewayRow().isEnabled());
        gatewayRow().performClick();
        // Running the main looper lets the click's activity start be recorded, so
        // getNextStartedActivity below can return it.
        shadowOf(Looper.getMainLooper()).idle();
        // Pauses and stops MainActivity as it would be when covered; the reopen tests later call
        // restart and resume on it.
        main.pause().stop();
        // GatewayActivity is built from the intent MainActivity itself started, so it gets the
        // app's own extras.
        controller = Robolectric.buildActivity(GatewayActivity.class, shadowOf(main.get()).getNextStartedActivity()).setup();
        fragment = FragmentUtil.findFragment(controller.get().getSupportFragmentManager(), GatewayFragment2.class);
    }

    @After
    public void tearDown() throws Exception {
        // controller stays null if setUp failed before openGateway.
        if (controller != null) controller.pause().stop().destroy();
        LifeManager.getInstance().releaseInstance();
        DeviceRegistry.reset();
        // Runs last, after the screen is closed and the registry reset, because the account's
        // state outlives this test.
        restoreAccount();
    }

    /**
     * Finds the row's name text in the device list, climbs two parents to the row, and returns its
     * item layout; null while the list or row is absent, so await can poll on it.
     */
    private View gatewayRow() {
        RecyclerView list = main.get().findViewById(R.id.m_location_dev_list_page_lst_view);
        TextView name = list == null ? null : text(list, "WS2000PK-A00010");
        return name == null ? null : ((View) name.getParent().getParent()).findViewById(R.id.m_location_dev_list_page_item_lay_item);
    }

    /**
     * The flipper's current child is the page on screen: the sensor list, the pairing page or the
     * settings page.
     */
    private View page() {
        return fragment.flipper.getCurrentView();
    }

    private RecyclerView door() {
        return page().findViewById(R.id.door_window_rv);
    }

    /** The visible text view under root showing exactly this text, or null. */
    private static TextView text(View root, String value) {
        // Views that are not VISIBLE are skipped with their whole subtree, so hidden copies of a
        // text are never matched; the search is depth-first and returns the first match in child
        // order.
        if (root == null || root.getVisibility() != View.VISIBLE) return null;
        if (root instanceof TextView && value.equals(((TextView) root).getText().toString())) return (TextView) root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = text(((ViewGroup) root).getChildAt(i), value);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The sensor row (its drag layout) named so. */
    private View row(String name) {
        // Climbs from the text to its ancestor with id gw_hover_vdl; null if the text or that
        // ancestor is missing.
        View view = text(page(), name);
        while (view != null && view.getId() != R.id.gw_hover_vdl) view = (View) view.getParent();
        return view;
    }

    /** A finger on the view's right end (over the remove view under a row), moved dx to the side and lifted (dx 0: a tap). */
    private static void touch(View view, float dx) {
        long now = SystemClock.uptimeMillis();
        // 10 px in from the right edge; the removal tests pass dx -300, a drag to the left that
        // uncovers the remove view.
        float x = view.getWidth() - 10, y = 10;
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // With dx 0 no move is sent, so down then up is a plain tap.
        if (dx != 0) view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, x + dx, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, x + dx, y, 0));
        // Runs the work the gesture posted before the test looks at the views.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The dialog the screen shows under this tag. */
    private Dialog dialog(String tag) throws InterruptedException {
        // Waits for the fragment with that tag to be added, then takes its dialog.
        await(() -> controller.get().getSupportFragmentManager().findFragmentByTag(tag) != null);
        return ((DialogFragment) controller.get().getSupportFragmentManager().findFragmentByTag(tag)).requireDialog();
    }

    private static void ok(Dialog dialog) {
        // button1 is the dialog's positive button.
        dialog.findViewById(android.R.id.button1).performClick();
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Idles the main looper about as fast as time passes (the app's own waits are real time) until done, at most a minute. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // Each pass advances the looper by 10 ms and also sleeps 10 ms of real time, stopping when
        // done holds or 60 s of wall time have passed.
        for (long end = System.currentTimeMillis() + 60_000; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
            idle(10);
            Thread.sleep(10);
        }
        // Checks done once more, so a timeout fails the test here.
        assertTrue(done.getAsBoolean());
    }

    /** The account's devices, as the cloud has them now. */
    private static List<HubDeviceInfo> account() {
        CompletableFuture<String> json = new CompletableFuture<>();
        // The callback completes the future with the response text and ignores the error argument.
        new CloudApi().send(new DeviceListRequest(CloudApi.getToken()), (s, e) -> json.complete(s));
        // join throws if no answer arrives within 10 s; the JSON is a list whose first entry holds
        // the account's devices.
        List<DeviceListResponse> list = new Gson().fromJson(json.orTimeout(10, TimeUnit.SECONDS).join(), new TypeToken<List<DeviceListResponse>>() {}.getType());
        return list.get(0).getDevices();
    }

    private static HubDeviceInfo inAccount(String devid) {
        // First device with that id, or null once it has left the account.
        return account().stream().filter(d -> d.getDevId().equals(devid)).findFirst().orElse(null);
    }

    private static DeviceData stored(String devid) {
        DeviceData gw = DatabaseManager.getInstance().findDevice(GW);
        // The gateway itself matches on its duid; otherwise its cloud sensors are searched, and
        // null means the sensor is no longer stored.
        if (gw.getDuid().equals(devid)) return gw;
        for (Object sensor : gw.getCloudSensors()) if (((DeviceData) sensor).getDuid().equals(devid)) return (DeviceData) sensor;
        return null;
    }

    /** The cloud's state is shared by the JVM's tests: the gateway and its sensors go back to the seeded ones. */
    private static void restoreAccount() throws Exception {
        ArrayList<DeviceBase> dels = new ArrayList<>();
        // Every id starting with GW is deleted: the gateway and all of its sensors, including any
        // a test paired.
        for (HubDeviceInfo d : account()) if (d.getDevId().startsWith(GW)) dels.add(new DeviceBase(d.getDevId()));
        DeviceRegistry.Device gw = DeviceRegistry.find(GW);
        ArrayList<DeviceBase> adds = new ArrayList<>();
        // The gateway is added back with type 99.
        adds.add(new HubDeviceInfo("", GW, gw.name, gw.model, gw.password, gw.model, 99));
        for (DeviceRegistry.Sensor s : gw.sensors) {
            // The last argument is kind * 10 + slot; kind 1 in slot 2 gives 12.
            adds.add(new HubDeviceInfo("", s.id(gw), s.id(gw), s.name, gw.password, gw.model, s.kind * 10 + s.slot));
        }
        // The deletes go first: sent after the adds, they would remove the re-added entries too,
        // since those also start with GW.
        for (DeviceListChangeRequest change : new DeviceListChangeRequest[]{new DeviceListChangeRequest(CloudApi.getToken(), null, dels, null),
                new DeviceListChangeRequest(CloudApi.getToken(), adds, null, "gateway")}) {
            CompletableFuture<String> done = new CompletableFuture<>();
            new CloudApi().send(change, (s, e) -> done.complete(s));
            // Each change must answer with text containing "ok" within 10 s.
            assertTrue(done.get(10, TimeUnit.SECONDS).contains("ok"));
        }
    }

    @Test
    public void sensorListsShowTheGatewaysSlotsUnderTheAccountsNames() {
        View climate = row("Living room climate");
        // The climate row shows the gateway's reading, 22 degrees and 48 humidity.
        assertEquals("22", ((TextView) climate.findViewById(R.id.gw_list_item_temp_tv)).getText().toString());
        assertEquals("48", ((TextView) climate.findViewById(R.id.gw_list_item_humidity_tv)).getText().toString());
        assertNotNull(text(page().findViewById(R.id.door_window_rv), "Front door"));
        // Back door shows the low-battery icon and Front door does not.
        assertEquals(View.VISIBLE, row("Back door").findViewById(R.id.low_battery_icon).getVisibility());
        assertEquals(View.GONE, row("Front door").findViewById(R.id.low_battery_icon).getVisibility());
        assertNotNull(text(page().findViewById(R.id.pir_motion_rv), "Hallway motion"));
    }

    @Test
    public void renamingASensorIsCheckedAgainstTheAccountThenSavedInTheCloudAndDatabase() throws Exception {
        // A tap (dx 0) on the row opens the rename dialog, tagged "dialog".
        touch(row("Front door"), 0);
        Dialog rename = dialog("dialog");
        ((EditText) rename.findViewById(R.id.m_own_dialog_new_name_et)).setText("Back door");
        ok(rename);
        // Back door already names another sensor, so the duplicated_name toast appears.
        await(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).equals(page().getContext().getString(R.string.duplicated_name)));
        // The refused name never reaches the cloud.
        assertEquals("Front door", inAccount(GW + "10").getHubName());

        touch(row("Front door"), 0);
        rename = dialog("dialog");
        ((EditText) rename.findViewById(R.id.m_own_dialog_new_name_et)).setText("Garage door");
        ok(rename);
        // The row is found under its new name only after the rename went through; the cloud and
        // the database record must then both hold it.
        await(() -> row("Garage door") != null);
        assertEquals("Garage door", inAccount(GW + "10").getHubName());
        assertEquals("Garage door", stored(GW + "10").getHubName());
    }

    @Test
    public void removingASensorEmptiesItsSlotAndDropsItFromTheAccountAndDatabase() throws Exception {
        // Dragging 300 px to the left uncovers the row's remove view.
        touch(row("Back door"), -300);
        row("Back door").findViewById(R.id.gw_list_remove_view).performClick();
        // The row is gone from the list.
        await(() -> row("Back door") == null);
        // The other door sensor is untouched.
        assertNotNull(row("Front door"));
        assertNull(inAccount(GW + "12"));
        assertNull(stored(GW + "12"));
        assertNotNull(stored(GW + "10"));
        // Asks the gateway for its slots through a custom CGI get; the assert message is that
        // JSON, so a failure shows the whole answer.
        String slots = gateway.answer(LifeManager.LIFE_JOB_CUSTOM_CGI, "{\"cmd\":[{\"id\":\"get\"},{\"gateway\":{}}]}").json;
        assertTrue(slots, slots.contains("\"dwsensor\":[{\"index\":0,\"value\":\"0\",\"status\":1,\"battery\":0}]"));
    }

    @Test
    public void removingTheSlotZeroClimateSensorWithoutItsUidDropsItFromTheAccount() throws Exception {
        // its slot not yet matched to the account's entry
        AppSession.getInstance().gatewayDevice.getTempHumidityStatus().getSensorList().get(0).setUID(null);
        // Removal has to find the account's entry without the UID, by devid GW+"00".
        touch(row("Living room climate"), -300);
        row("Living room climate").findViewById(R.id.gw_list_remove_view).performClick();
        await(() -> row("Living room climate") == null);
        assertNull(inAccount(GW + "00"));
        assertNull(stored(GW + "00"));
    }

    /** Add sensor -> pair: the gateway's new sensor joins the account and its list, beside the others. */
    private void pair(int kind, String devid) throws Exception {
        // pairKind decides which kind of sensor the gateway reports next: 1 gives GW+"11" and 2
        // gives GW+"21" in the test below.
        gateway.pairKind = kind;
        page().findViewById(R.id.gw_add_device_tv).performClick();
        await(() -> page() instanceof PairingPage);
        page().findViewById(R.id.gw_pairing_rl).performClick();
        // The new devid must reach the cloud before the success toast is awaited.
        await(() -> inAccount(devid) != null);
        await(() -> page().getContext().getString(R.string.gw_ap_mode_success).equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        // Clears the toast so a second pair call cannot match the earlier success message.
        ShadowToast.reset();
        // btnLeft leads back from the pairing page to the sensor list.
        fragment.btnLeft.performClick();
        await(() -> page() instanceof SensorListPage);
    }

    /** Every one of the names shows in that list. */
    private void assertListed(int list, String... names) throws InterruptedException {
        // All the names must be present in that list at the same time; order is not checked.
        await(() -> Arrays.stream(names).allMatch(name -> text(page().findViewById(list), name) != null));
    }

    @Test
    public void pairingANewSensorAddsItToTheListAndTheAccount() throws Exception {
        pair(1, GW + "11");
        // A newly paired door/window sensor gets the default name "Door/Window Sensor 1".
        assertEquals("Door/Window Sensor 1", inAccount(GW + "11").getHubName());
        assertListed(R.id.door_window_rv, "Front door", "Door/Window Sensor 1", "Back door");
        // After returning, the flipper holds only the sensor list; the pairing page was removed.
        assertEquals(1, fragment.flipper.getChildCount());

        pair(2, GW + "21");
        assertEquals("PIR Sensor 1", inAccount(GW + "21").getHubName());
        assertListed(R.id.pir_motion_rv, "Hallway motion", "PIR Sensor 1");
        assertListed(R.id.door_window_rv, "Front door", "Door/Window Sensor 1", "Back door");

        // the screen opened again
        controller.pause().stop().destroy();
        // The device list comes back to the front, and openGateway taps the gateway's row again,
        // as in setUp.
        main.restart().resume();
        openGateway();
        // The reopened screen loads its lists again and still shows both paired sensors.
        assertListed(R.id.pir_motion_rv, "Hallway motion", "PIR Sensor 1");
        assertListed(R.id.door_window_rv, "Front door", "Door/Window Sensor 1", "Back door");
    }

    private void openSettings() throws InterruptedException {
        // btnRight opens the settings page.
        fragment.btnRight.performClick();
        await(() -> page() instanceof GateWaySettingsPage);
    }

    @Test
    public void renamingTheGatewaySavesItsNameInTheCloudAndDatabase() throws Exception {
        openSettings();
        page().findViewById(R.id.gw_settings_name).performClick();
        Dialog rename = dialog("changeName");
        ((EditText) rename.findViewById(R.id.sp_own_dialog_change_name_new_name)).setText("HallGateway");
        ok(rename);
        // The settings page shows the new name once the change is done; the cloud keeps it as the
        // nickname and the database as the name.
        await(() -> "HallGateway".equals(((TextView) page().findViewById(R.id.gw_settings_name)).getText().toString()));
        assertEquals("HallGateway", inAccount(GW).getNickname());
        assertEquals("HallGateway", stored(GW).getName());
    }

    @Test
    public void firmwareCheckOffersTheNewFirmwareAndYesUpgradesTheGateway() throws Exception {
        openSettings();
        page().findViewById(R.id.gw_advance_check_update_btn).performClick();
        // The update check shows a yes/no dialog, and yes starts the upgrade.
        ok(dialog("yesno"));
        // The gateway then reports LIFE_ERR_DEVICE_FW_UPGRADING when connected to.
        await(() -> gateway.connectResult() == LifeManager.LIFE_ERR_DEVICE_FW_UPGRADING);
    }

    @Test
    public void changingThePasswordSetsItInTheGatewayCloudAndDatabaseAndTheAppLogsInWithIt() throws Exception {
        openSettings();
        TextView password = page().findViewById(R.id.gw_settings_password);
        // The current password is shown masked as four stars.
        assertEquals("****", password.getText().toString());
        password.performClick();
        Dialog change = dialog("changePass");
        ((EditText) change.findViewById(R.id.plug_settings_new_password)).setText("Gate123");
        ((EditText) change.findViewById(R.id.plug_settings_cnew_password)).setText("Gate123");
        // The 7-character "Gate123" is refused.
        ok(change);
        TextView error = change.findViewById(R.id.sp_own_dialog_change_pw_password_error);
        assertEquals(page().getContext().getString(R.string.m_err_password_len), error.getText().toString());
        // The length error shows inside the dialog, and the dialog stays open for another try.
        assertTrue(change.isShowing());

        ((EditText) change.findViewById(R.id.plug_settings_new_password)).setText("Gate1234");
        ((EditText) change.findViewById(R.id.plug_settings_cnew_password)).setText("Gate1234");
        // The 8-character "Gate1234" is accepted.
        ok(change);
        // The mask then shows eight stars, one for each character of the new password.
        await(() -> "********".equals(password.getText().toString()));
        await(() -> inAccount(GW) != null && "Gate1234".equals(inAccount(GW).getPassword()));
        assertEquals("Gate1234", stored(GW).getPassword());
        // Changing the password leaves the gateway's nickname as it was in the cloud.
        assertEquals("WS2000PK-A00010", inAccount(GW).getNickname());
        // The gateway itself now holds the new password.
        assertEquals("Gate1234", gateway.device().password);

        // the screen opened again logs in with the new password
        controller.pause().stop().destroy();
        // Brings the device list back before tapping the gateway again.
        main.restart().resume();
        openGateway();
        // Back door appears only after the reopened screen has logged in to the gateway with the
        // new password.
        await(() -> text(door(), "Back door") != null);
    }
}
