/*
 * Drives the smart-plug screen of HomeActivity under Robolectric against plugs from DeviceRegistry
 * and, for SP-2101W_V3, the CloudServer, checking that schedules flow between the screens and
 * where they are stored. Each test resets the registry, may write a schedule straight to the plug
 * with plugSet, then opens the screen through open, openWeek and openDay, which build on each
 * other in that order. addRule, pick and save then act on whichever page the flipper shows, and
 * plugRules reads back what the plug holds. The plug and the cloud answer on their own threads, so
 * every wait goes through waitFor, which runs the main looper and the page slides. The fields
 * controller, fragment and shown are shared by these helpers and reset by open.
 */
package com.garmetra.edismart.smartplug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import com.garmetra.edismart.MainApplication;
import com.garmetra.edismart.R;
import com.garmetra.edismart.common.db.DatabaseManager;
import com.garmetra.edismart.common.db.DeviceData;
import com.garmetra.edismart.smartplug.page.ScheduleListPage;
import com.garmetra.edismart.smartplug.page.SchedulePage;
import com.garmetra.edismart.smartplug.page.ScheduleSettingPage;
import com.garmetra.edismart.smartplug.page.ScheduleSettingsDetailPage;
import com.garmetra.sdk.LifeManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.Calendar;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import app.config.ScheduleConfig;
import app.data.DeviceConfig;
import app.data.SwitchItem;
import app.dialog.MainFragment2;
import app.net.json.DeviceStatus;
import app.net.json.JsonCodec;
import app.util2.EncodingHelper;
import app.util2.JsonUtil;
import app.util2.ScheduleUtil;
import schedule.ScheduleResultData;
import schedule.SetScheduleData;
import schedule.client.ScheduleClient;
import standin.CloudServer;
import standin.DeviceRegistry;
import standin.DeviceStandIn;
import standin.DeviceStandIns;

/** The plug's week schedule, its day rules and the cloud schedules of SP-2101W_V3, through the plug screen. */
@RunWith(RobolectricTestRunner.class)
public class ScheduleJobsTest {

    /**
     * Ids used as both mac and duid; plugRules always reads PLUG, so only tests on PLUG check the
     * plug's stored rules through it.
     */
    private static final String PLUG = "74DA38A00002", METER = "74DA38A00001", V3 = "74DA38A00003";

    /**
     * Set by open; a test that reopens the screen destroys the old controller itself, and tearDown
     * handles the last one.
     */
    private ActivityController<HomeActivity> controller;
    /**
     * Index of the flipper child whose slide was last run; open resets it to 0 so the first page
     * counts as already shown.
     */
    private int shown;
    private MainFragment2 fragment;

    @After
    public void tearDown() {
        // Null when a test fails before open has built the activity.
        if (controller != null) controller.pause().stop().destroy();
    }

    @Test
    public void weekViewIsLoadedFromThePlug() {
        DeviceRegistry.reset();
        // Written at the plug before the screen opens, so the week view can only show it by
        // loading it from the plug; slot 1 is Monday.
        plugSet(PLUG, "{\"feature\":{\"schedule.1.state.switch\":1,\"schedule.1.rules.list\":\"80901\"}}");
        openWeek(PLUG, "SP-1101W", 0);

        // Monday's switch is on, so its off cover is hidden, while Sunday has no switch set and
        // stays covered.
        assertEquals(View.GONE, view(R.id.sp_schedule_main_form_mon_off_cover).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.sp_schedule_main_form_sun_off_cover).getVisibility());
        view(R.id.sp_schedule_main_form_mon_schedule_bar).performClick();
        idle();
        // The bar opens a dialog fragment tagged "menu"; the test expects the rule at adapter
        // position 1 of its list.
        DialogFragment menu = (DialogFragment) controller.get().getSupportFragmentManager().findFragmentByTag("menu");
        ListView list = menu.getDialog().findViewById(R.id.sp_own_dialog_schedule_list_content);
        SwitchItem on = (SwitchItem) list.getAdapter().getItem(1);
        assertEquals("08:00:00 ~ 08:59:59", on.getLabel());
        assertTrue(on.isPowerOn());
    }

    @Test
    public void todaysListShowsTodaysRules() {
        DeviceRegistry.reset();
        // the plug's day slots run Sunday (0) to Saturday (6)
        int today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1;
        plugSet(METER, "{\"feature\":{\"schedule." + today + ".state.switch\":1,\"schedule." + today + ".rules.list\":\"80901\"}}");
        // A cloudSchedule of 0 keeps the schedule on the plug itself.
        open(METER, "SP-2101W", 0);

        view(R.id.sp_home_schedule_button).performClick();
        waitFor(() -> current() instanceof ScheduleListPage && view(R.id.schedule_list).getVisibility() == View.VISIBLE);
        SwitchItem on = (SwitchItem) ((ListView) view(R.id.schedule_list)).getAdapter().getItem(1);
        assertEquals("08:00:00 ~ 08:59:59", on.getLabel());
        assertTrue(on.isPowerOn());
    }

    @Test
    public void ruleIsAddedEditedAndDeletedOnThePlug() {
        DeviceRegistry.reset();
        // A fresh registry, so Monday starts with no rules.
        openDay(PLUG, "SP-1101W", 0);

        addRule(8, 0, 9, 0);
        save();
        // Read back from the plug, not from the app's state; saving the first rule also turns the
        // day's switch on.
        assertEquals("80901", plugRules().feature.schedule1Rules);
        assertEquals(1, plugRules().feature.schedule1Switch);

        fragment.editButton.performClick();
        idle();
        View row = ((ListView) view(R.id.sp_schedule_setting_schedule_list_content)).getChildAt(0);
        // The row's settings button is driven with a touch-down event rather than performClick.
        row.findViewById(R.id.sp_schedule_setting_list_content_schedule_settings)
                .dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        waitFor(() -> current() instanceof ScheduleSettingsDetailPage);
        // Only the end time changes; the start stays as added.
        pick(R.id.sp_schedule_setting_detail_end_time, "endPicker", 10, 30);
        save();
        assertEquals("80AU1", plugRules().feature.schedule1Rules);

        row = ((ListView) view(R.id.sp_schedule_setting_schedule_list_content)).getChildAt(0);
        row.findViewById(R.id.sp_schedule_setting_list_content_confirm_delete_schedule).performClick();
        // Waits for both the plug's empty list and the hidden waiting page before counting the
        // rows, since the list is refreshed after the plug answers.
        waitFor(() -> plugRules().feature.schedule1Rules.isEmpty() && fragment.waitingPage.getVisibility() != View.VISIBLE);
        assertEquals(0, ((ListView) view(R.id.sp_schedule_setting_schedule_list_content)).getCount());
    }

    @Test
    public void aRuleBridgingTwoRulesMergesThemAll() {
        DeviceRegistry.reset();
        // Two separate Monday rules on the plug before the new one is added.
        plugSet(PLUG, "{\"feature\":{\"schedule.1.state.switch\":1,\"schedule.1.rules.list\":\"80901-B0C01\"}}");
        openDay(PLUG, "SP-1101W", 0);

        addRule(9, 0, 11, 0);
        save();
        // The new rule touches both, so the test expects a single rule to be saved.
        assertEquals("80C01", plugRules().feature.schedule1Rules);
    }

    @Test
    public void dayIsSwitchedOffOnThePlug() {
        DeviceRegistry.reset();
        plugSet(PLUG, "{\"feature\":{\"schedule.1.state.switch\":1,\"schedule.1.rules.list\":\"80901\"}}");
        openDay(PLUG, "SP-1101W", 0);

        view(R.id.sp_schedule_setting_schedule_table_switch).performClick();
        // The switch is waited on until it is enabled again, so the plug's answer has come back
        // before the rules are checked.
        waitFor(() -> plugRules().feature.schedule1Switch == 0 && view(R.id.sp_schedule_setting_schedule_table_switch).isEnabled());
        // Turning the day off leaves its rules on the plug.
        assertEquals("80901", plugRules().feature.schedule1Rules);
        fragment.leftButton.performClick();
        waitFor(() -> current() instanceof SchedulePage);
        // The week view, shown again, reflects the day now switched off.
        assertEquals(View.VISIBLE, view(R.id.sp_schedule_main_form_mon_off_cover).getVisibility());
    }

    @Test
    public void v3RuleIsSavedToAndReadBackFromTheCloud() throws Exception {
        DeviceRegistry.reset();
        // Cloud schedules need the cloud server running before the screen opens.
        CloudServer.start();
        // the plug's time zone as the date-time page sends it: in the schedule's config
        schedule.ScheduleConfig zone = new schedule.ScheduleConfig();
        zone.setSwitching("0".repeat(7 * 360));
        zone.setDeviceTimezone(8);
        zone.setDaylightEnable(1);
        CountDownLatch stored = new CountDownLatch(1);
        // Seeds the cloud with a schedule carrying the time zone, using the Base64 of
        // mac:admin:1234 as the token.
        ScheduleClient.Companion.getInstance(MainApplication.environment).setSchedule(JsonUtil.toJsonPlain(new SetScheduleData(
                EncodingHelper.Base64Encoder.encode(V3 + ":admin:1234"), V3, V3, new ScheduleResultData(-540, zone.getSwitching(), zone))),
                (body, status, e) -> stored.countDown());
        // The callback counts down on any answer, so this only checks that one came within 10
        // seconds.
        assertTrue(stored.await(10, TimeUnit.SECONDS));
        // A cloudSchedule of 1 makes the screen keep the schedule in the cloud.
        openDay(V3, "SP-2101W_V3", 1);

        addRule(7, 15, 8, 0);
        save();

        // a new plug screen knows only what the cloud keeps
        controller.pause().stop().destroy();
        openWeek(V3, "SP-2101W_V3", 1);
        assertEquals(View.GONE, view(R.id.sp_schedule_main_form_mon_off_cover).getVisibility());
        assertEquals("7F801", ScheduleUtil.encodeRules(DeviceConfig.getInstance().mondayRules));
        // The time zone sent in the seed is still there after the rule save, so saving keeps the
        // schedule's config.
        assertEquals(8, fragment.getDeviceController().getCloudScheduleData().getResult().getConfig().getDeviceTimezone());
    }

    @Test
    public void v3SaveTheCloudRefusesIsUndone() throws Exception {
        DeviceRegistry.reset();
        CloudServer.start();
        openDay(V3, "SP-2101W_V3", 1);
        // Taken after the week has loaded, as the value a refused save must return to.
        String before = ScheduleUtil.encodeRules(DeviceConfig.getInstance().mondayRules);
        // the plug's password changed from another phone: the cloud refuses this phone's token
        DeviceRegistry.find(V3).password = "5678";

        addRule(9, 0, 10, 0);
        // The right button saves; the wait ends once the message dialog is up and the waiting page
        // is hidden.
        fragment.rightButton.performClick();
        waitFor(() -> controller.get().getSupportFragmentManager().findFragmentByTag("onlyMessage") != null
                && fragment.waitingPage.getVisibility() != View.VISIBLE);
        // A refused save leaves the user on the detail page, and Monday's rules in DeviceConfig
        // are back to what they were.
        assertTrue(current() instanceof ScheduleSettingsDetailPage);
        assertEquals(before, ScheduleUtil.encodeRules(DeviceConfig.getInstance().mondayRules));
    }

    @Test
    public void v3DaySwitchTheCloudRefusesIsUndone() throws Exception {
        DeviceRegistry.reset();
        CloudServer.start();
        openDay(V3, "SP-2101W_V3", 1);
        boolean monday = DeviceConfig.getInstance().mondayOn; // Monday's switch
        DeviceRegistry.find(V3).password = "5678";

        view(R.id.sp_schedule_setting_schedule_table_switch).performClick();
        waitFor(() -> controller.get().getSupportFragmentManager().findFragmentByTag("onlyMessage") != null
                && view(R.id.sp_schedule_setting_schedule_table_switch).isEnabled());
        // The refused switch leaves Monday's switch as it was before the click.
        assertEquals(monday, DeviceConfig.getInstance().mondayOn);
    }

    /** The plug screen as the device list starts it, once logged in to the plug. */
    private void open(String mac, String model, int cloudSchedule) {
        DeviceData device = new DeviceData();
        device.setMac(mac);
        device.setDuid(mac);
        device.setModel(model);
        device.setDeviceType(2);
        device.setName(model);
        device.setUsername("admin");
        device.setPassword("1234");
        // Stored with the same admin and 1234 credentials the registry's plug expects.
        DatabaseManager.getInstance().addDevice(device);
        DeviceStatus status = new DeviceStatus();
        status.setDuid(mac);
        status.setPower(0);
        status.setNameMaxLen(31);
        status.setCloudSchedule(cloudSchedule);
        // The intent the device list sends, carrying the device's status as JSON; its
        // cloudSchedule decides between plug and cloud.
        Intent intent = new Intent("com.garmetra.edilife.mainactivity.callback.action.show.smartplug")
                .putExtra("com.garmetra.edilife.mainactivity.switch.data", JsonCodec.toJson(status));
        // setup runs the activity through create, start and resume, so the plug fragment exists
        // right after.
        controller = Robolectric.buildActivity(HomeActivity.class, intent).setup();
        shown = 0;
        fragment = (MainFragment2) controller.get().getSupportFragmentManager().findFragmentByTag(MainFragment2.class.getName());
        // Login has finished once the firmware version from the plug is no longer empty.
        waitFor(() -> !fragment.getDeviceController().getLoginData().basic.firmwareVersion.isEmpty());
    }

    /** Then settings (the meter page's right button leads there), then the week view once loaded. */
    private void openWeek(String mac, String model, int cloudSchedule) {
        open(mac, model, cloudSchedule);
        // SP-1101W opens straight on its settings page; the other models reach it through the
        // right button.
        if (!model.equals("SP-1101W")) {
            fragment.rightButton.performClick();
            idle();
        }
        waitFor(() -> fragment.pageFlipper.getCurrentView().findViewById(R.id.sp_plug_settings_schedule) != null);
        view(R.id.sp_plug_settings_schedule).performClick();
        // Also waits for DeviceConfig to hold a loaded schedule and the waiting page to be gone,
        // so tests can read the week at once.
        waitFor(() -> current() instanceof SchedulePage && DeviceConfig.getInstance().isScheduleValid()
                && fragment.waitingPage.getVisibility() != View.VISIBLE);
    }

    private void openDay(String mac, String model, int cloudSchedule) {
        openWeek(mac, model, cloudSchedule);
        // Monday's detail button leads to that day's list.
        view(R.id.sp_schedule_main_form_mon_detail).performClick();
        waitFor(() -> current() instanceof ScheduleSettingPage);
    }

    /** The add page of the day's list with its start and end picked. */
    private void addRule(int startHour, int startMinute, int endHour, int endMinute) {
        view(R.id.sp_schedule_setting_add_schedule).performClick();
        waitFor(() -> current() instanceof ScheduleSettingsDetailPage);
        // Start is picked before end, each through its own picker dialog.
        pick(R.id.sp_schedule_setting_detail_start_time, "startPicker", startHour, startMinute);
        pick(R.id.sp_schedule_setting_detail_end_time, "endPicker", endHour, endMinute);
    }

    /** A time chosen in the page's picker dialog. */
    private void pick(int button, String tag, int hour, int minute) {
        view(button).performClick();
        idle();
        // The picker is a dialog fragment found by the tag the page gives it.
        DialogFragment picker = (DialogFragment) controller.get().getSupportFragmentManager().findFragmentByTag(tag);
        TimePickerDialog dialog = (TimePickerDialog) picker.getDialog();
        dialog.updateTime(hour, minute);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Save, and back on the day's list once the plug has it. */
    private void save() {
        fragment.rightButton.performClick();
        // Returns once the day's list is back and idle; tests check the plug's copy themselves.
        waitFor(() -> current() instanceof ScheduleSettingPage && fragment.waitingPage.getVisibility() != View.VISIBLE);
    }

    private View current() {
        return fragment.pageFlipper.getCurrentView();
    }

    private View view(int id) {
        return current().findViewById(id);
    }

    private static DeviceStandIn plug(String mac) {
        return DeviceStandIns.of(DeviceRegistry.find(mac));
    }

    private static void plugSet(String mac, String payload) {
        // Puts the payload after a set entry in the cmd array and hands it to the plug directly,
        // without the app.
        plug(mac).answer(LifeManager.LIFE_JOB_CUSTOM_CGI, "{\"cmd\":[{\"id\":\"set\"}," + payload + "]}");
    }

    /** The schedule the plug holds, read as the app reads it. */
    private static ScheduleConfig plugRules() {
        // Builds the get request from an empty ScheduleConfig and parses the plug's reply into the
        // same type.
        String get = JsonCodec.toRequestJson("EXAMPLECO", PLUG, PLUG, "get", new ScheduleConfig());
        return JsonUtil.parseCommand(plug(PLUG).answer(LifeManager.LIFE_JOB_CUSTOM_CGI, get).json, ScheduleConfig.class);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The page slide the display would run (Robolectric's ViewFlipper switches pages without one):
     * forward the in-animation's, back the out-animation's start and end, as MainFragment2 listens.
     */
    private void slide() {
        int now = fragment.pageFlipper.getDisplayedChild();
        // Nothing to do when the flipper still shows the page last slid to.
        if (now == shown) return;
        // A higher index means moving forward and runs inFromLeftAnim; a lower one runs
        // outToLeftAnim. From shown 0 to child 2, the in-animation runs and shown becomes 2.
        Animation slide = now > shown ? fragment.inFromLeftAnim : fragment.outToLeftAnim;
        shown = now;
        // START_ON_FIRST_FRAME makes the first getTransformation call fix the start time at that
        // moment.
        slide.setStartTime(Animation.START_ON_FIRST_FRAME);
        slide.getTransformation(SystemClock.uptimeMillis(), new Transformation());
        // A second call one duration later ends the animation, so its start and end listeners both
        // fire.
        slide.getTransformation(SystemClock.uptimeMillis() + slide.getDuration(), new Transformation());
    }

    /**
     * Runs the main looper and the page slides until the condition holds: the plug and the cloud
     * answer on their own threads.
     */
    private void waitFor(BooleanSupplier condition) {
        // A ten-second deadline in real time.
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            // Each round runs 20 ms of main-looper time, then the slides, and sleeps 10 ms so the
            // other threads can answer.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (fragment != null) slide();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // After the deadline, one last idle and an assertion make a timeout fail the test.
        idle();
        assertTrue(condition.getAsBoolean());
    }
}
