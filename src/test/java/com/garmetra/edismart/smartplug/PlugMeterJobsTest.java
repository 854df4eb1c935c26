/*
 * Opens HomeActivity with the intent the device list sends for a plug row, then checks its meter,
 * history, budget and alarm pages against a PlugStandIn looked up in DeviceRegistry by one MAC.
 * setUp resets the registry and stores the plug's DeviceData. open() builds the activity and waits
 * for the meter page. ask() sends app-format JSON straight to the plug, which state() and
 * switchOn() use to read or change the plug outside the UI. Later tests draw FormView and the
 * ripple layouts directly, and tearDown destroys any activity and releases LifeManager.
 */
package com.garmetra.edismart.smartplug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.EditText;
import android.widget.TextView;

import com.garmetra.edismart.R;
import com.garmetra.edismart.common.db.DatabaseManager;
import com.garmetra.edismart.common.db.DeviceData;
import com.garmetra.edismart.smartplug.page.*;
import com.garmetra.edismart.smartplug.widget.FormView;
import com.garmetra.edismart.smartplug.widget.RippleLinLayout;
import com.garmetra.edismart.smartplug.widget.RippleReLayout;
import com.garmetra.edismart.smartplug.widget.RippleReLayoutFix;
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
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.function.BooleanSupplier;

import app.config.DeviceState;
import app.config.PowerSwitchConfig;
import app.data.DeviceConfig;
import app.dialog.MainFragment2;
import app.net.json.DeviceStatus;
import app.net.json.JsonCodec;
import app.util2.AppUtil;
import standin.DeviceRegistry;
import standin.DeviceStandIns;
import standin.PlugStandIn;

/** The meter pages of an SP-2101W plug, opened as the device list opens them, against the plug stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PlugMeterJobsTest {

    /**
     * One MAC ties together the registry lookup, the database row, the intent's row and every
     * request ask() sends.
     */
    private static final String MAC = "74DA38A00001";

    private ActivityController<HomeActivity> controller;
    private HomeActivity activity;
    private PlugStandIn plug;

    @Before
    public void setUp() {
        DeviceRegistry.reset();
        // The cast fails if the registry entry for MAC is not a PlugStandIn.
        plug = (PlugStandIn) DeviceStandIns.of(DeviceRegistry.find(MAC));
        DeviceData device = new DeviceData();
        device.setDuid(MAC);
        device.setMac(MAC);
        device.setModel("SP-2101W");
        device.setDeviceType(2);
        device.setName("Living room");
        device.setUsername("admin");
        device.setPassword("1234");
        DatabaseManager.getInstance().addDevice(device);
    }

    @After
    public void tearDown() {
        // controller stays null in tests that never call open(), such as the chart and ripple
        // ones.
        if (controller != null) controller.pause().stop().destroy();
        LifeManager.getInstance().releaseInstance();
    }

    /** HomeActivity as MainActivity starts it for the device list's plug row. */
    private void open() throws InterruptedException {
        DeviceStatus row = new DeviceStatus();
        row.setDuid(MAC);
        // The row's power is read from the plug itself, so the page starts in the plug's actual
        // switch state.
        row.setPower(state().status.switchState);
        row.setNameMaxLen(31);
        Intent intent = new Intent("com.garmetra.edilife.mainactivity.callback.action.show.smartplug");
        intent.setClass(RuntimeEnvironment.getApplication(), HomeActivity.class);
        intent.putExtra("com.garmetra.edilife.mainactivity.switch.data", JsonCodec.toJson(row));
        controller = Robolectric.buildActivity(HomeActivity.class, intent).setup();
        activity = controller.get();
        // The switch being clickable marks the meter page as ready to use.
        await(() -> page() instanceof MeterPage && page().findViewById(R.id.sp_home_power_switch).isClickable());
    }

    private MainFragment2 fragment() {
        // Found by its class-name tag. A null or a failed cast here means the activity has not
        // added it.
        return (MainFragment2) activity.getSupportFragmentManager().findFragmentByTag(MainFragment2.class.getName());
    }

    private View page() {
        return fragment().pageFlipper.getCurrentView();
    }

    private String text(int id) {
        return ((TextView) page().findViewById(id)).getText().toString();
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Up to 1500 rounds of 50 ms main-looper time plus 10 ms real sleep: 75 s of looper time
        // and at least 15 s of wall time. The final check fails the test if the condition never
        // held.
        for (int i = 0; i < 1500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    /** A request straight to the plug, in the app's wire form. */
    private String ask(String action, Object payload) {
        // Goes around the app: the request is built with JsonCodec.toRequestJson and answered by
        // the plug's own handler for LIFE_JOB_CUSTOM_CGI, returning the reply's JSON.
        return plug.answer(LifeManager.LIFE_JOB_CUSTOM_CGI, JsonCodec.toRequestJson("EXAMPLECO", MAC, MAC, action, payload)).json;
    }

    private DeviceState state() {
        // Sends a get with an empty DeviceState and parses the reply back into DeviceState.
        return (DeviceState) JsonCodec.parseCommandObject(ask("get", new DeviceState()), DeviceState.class);
    }

    private void switchOn() {
        PowerSwitchConfig on = new PowerSwitchConfig();
        on.feature.powerSwitch = 1;
        ask("set", on);
    }

    @Test
    public void homePageShowsThePlugsPowerAndItsSwitchTurnsThePlugOn() throws Exception {
        open();
        // Right after the registry reset the page shows 0.0 W, before the switch is clicked.
        assertEquals("0.0", text(R.id.sp_home_info_txt_w));
        page().findViewById(R.id.sp_home_power_switch).performClick();
        // 60.0 W is what the plug reports once on, with its watts left unchanged.
        await(() -> "60.0".equals(text(R.id.sp_home_info_txt_w)));
        assertEquals(1, state().status.switchState);
    }

    @Test
    public void meterInfoShowsThePlugsReadingsAndCosts() throws Exception {
        // Turned on before open(), so the pages load a plug that is already drawing power.
        switchOn();
        open();
        page().findViewById(R.id.sp_home_info_button).performClick();
        await(() -> page() instanceof MeterInfoPage && "60.0".equals(text(R.id.sp_info_power_info)));
        DeviceState plugState = state();
        double month = plugState.storage.energyMonth; // the plug's meter may have moved on by 1 Wh since
        assertEquals("0.3", text(R.id.sp_info_current_ampe));
        assertEquals(month + " kWh", month, Double.parseDouble(text(R.id.sp_info_plug_month_power).replace(" kWh", "")), 0.0011);
        // The cost is the month's kWh at the unit price 0.15. For example, 2.4 kWh gives 0.36,
        // within the same 0.0011 allowance.
        assertEquals(month * 0.15, Double.parseDouble(text(R.id.sp_info_plug_month_money).replace("$", "")), 0.0011);
        String since = plugState.status.lastToggleTime;
        // lastToggleTime is read with the hour at characters 8–9 and the minute at 10–11. For
        // 20260615120000 that gives 12:00.
        assertEquals(since.substring(8, 10) + ":" + since.substring(10, 12), text(R.id.sp_info_on_from_time));
    }

    /** The usage history page, as the home page's usage button opens it, turned to landscape, with its days in. */
    private void openHistory() throws InterruptedException {
        open();
        page().findViewById(R.id.sp_home_usage_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        Configuration landscape = new Configuration(activity.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // Robolectric does not rotate on the activity's request, so the test applies a landscape
        // configuration through the controller.
        controller.configurationChange(landscape);
        // More than one entry in the first series means the daily history has been loaded.
        await(() -> page() instanceof MeterHistoryPage && DeviceConfig.getInstance().chartData.getFirstSeries().size() > 1);
    }

    @Test
    public void historyChartGetsTheDaysAndShowsCostAtTheUnitPrice() throws Exception {
        openHistory();

        // yesterday: the plug ran from 18:00 to 23:00 at 60 W
        Float[] yesterday = new Float[24];
        Arrays.fill(yesterday, 0f);
        // fill's end index is exclusive, so hours 18 to 22 each hold 0.06 kWh, which is 60 W for
        // one hour.
        Arrays.fill(yesterday, 18, 23, 0.06f);
        // Entry 1 of the first series must hold exactly those 24 hourly values.
        assertEquals(Arrays.asList(yesterday), DeviceConfig.getInstance().chartData.getFirstSeries().get(1));

        fragment().switchButton.performClick();
        FormView chart = ReflectionHelpers.getField(page(), "currentForm");
        assertEquals(1, MeterHistoryPage.getFormType());
        // The chart's price matches the 0.15 unit price used for the cost on the meter info page.
        assertEquals(0.15f, (float) ReflectionHelpers.getField(chart, "price"), 0f);
    }

    @Test
    public void aLoneDecimalPointAsUsageLimitKeepsTheLimit() throws Exception {
        open();
        // Target 1 opens BudgetPage, as the route table in eachTargetOpensItsPage also shows.
        AppUtil.sendNextPage(activity, 1);
        await(() -> page() instanceof BudgetPage);
        page().findViewById(R.id.sp_budget_usage_control).performClick();
        await(() -> page() instanceof UsageControlPage);
        TextView daily = page().findViewById(R.id.sp_usage_daily_usage);
        String before = daily.getText().toString();

        daily.performClick();
        await(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog limit = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) limit.findViewById(R.id.sp_own_dialog_input_usagecontrol_kwh_price)).setText(".");
        // A lone decimal point is entered, and after OK the shown limit must be unchanged.
        limit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(before, daily.getText().toString());
    }

    @Test
    public void aDayUsageLimitSavedReachesThePlugWhichTurnsOffAndTheUsageAlarmShows() throws Exception {
        // At 3000 W the plug uses 0.001 kWh in 1.2 seconds (3600 J), so the limit set below is
        // soon passed.
        plug.watts = 3000;
        switchOn();
        open();
        AppUtil.sendNextPage(activity, 1);
        await(() -> page() instanceof BudgetPage);
        page().findViewById(R.id.sp_budget_usage_control).performClick();
        await(() -> page() instanceof UsageControlPage);

        page().findViewById(R.id.sp_usage_daily_usage).performClick();
        await(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog limit = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) limit.findViewById(R.id.sp_own_dialog_input_usagecontrol_kwh_price)).setText("0.001");
        limit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Turns on the turn-off-at-limit option before the right button saves the usage settings.
        page().findViewById(R.id.sp_usage_daily_usage_turnoff).performClick();
        fragment().rightButton.performClick();

        await(() -> page() instanceof PlugUsageAlarm);
        // The day layout is shown and the current layout hidden on the alarm page.
        assertEquals(View.VISIBLE, page().findViewById(R.id.day_layout).getVisibility());
        assertEquals(View.GONE, page().findViewById(R.id.current_layout).getVisibility());
        DeviceState plugState = state();
        // The plug has switched itself off, and its nextToggle now reads -32.
        assertEquals(0, plugState.status.switchState);
        assertEquals(-32, plugState.status.nextToggle);
    }

    @Test
    public void anOverCurrentTripShowsTheCurrentAlarmWhichOkClearsOnThePlug() throws Exception {
        plug.watts = 460; // 2 A
        switchOn();
        open();
        AppUtil.sendNextPage(activity, 1);
        await(() -> page() instanceof BudgetPage);
        page().findViewById(R.id.sp_budget_over_control).performClick();
        await(() -> page() instanceof OverControlPage);
        ((EditText) page().findViewById(R.id.sp_budget_over_a_txt)).setText("1");
        // Saves a 1 A limit, below the plug's 2 A draw, and returns to the budget page.
        fragment().rightButton.performClick();
        await(() -> page() instanceof BudgetPage);
        fragment().leftButton.performClick();

        await(() -> page() instanceof PlugUsageAlarm);
        assertEquals(View.VISIBLE, page().findViewById(R.id.current_layout).getVisibility());
        // The trip leaves nextToggle at -2 on the plug. OK then sets it to -1 and returns to the
        // meter page.
        assertEquals(-2, state().status.nextToggle);
        page().findViewById(R.id.ok).performClick();
        await(() -> page() instanceof MeterPage);
        assertEquals(-1, state().status.nextToggle);
    }

    @Test
    public void eachTargetOpensItsPage() throws Exception {
        open();
        // Each pair is a target number for AppUtil.sendNextPage and the page class it must reach.
        // They are visited in this order, each one from the page the previous target opened.
        Object[][] routes = {{0, AdvancedPage.class}, {1, BudgetPage.class}, {2, DateTimePage.class}, {3, EmailNotifyPage.class},
                {5, MeterInfoPage.class}, {7, OverControlPage.class}, {8, PlugSettingsPage.class}, {9, PlugUsageAlarm.class},
                {10, PushNotifyPage.class}, {11, PushSoundPage.class}, {12, ScheduleListPage.class}, {16, TimeZonePage.class},
                {17, UsageControlPage.class}, {18, PlugQRCodeSharePage.class}, {13, SchedulePage.class}};
        for (Object[] route : routes) {
            AppUtil.sendNextPage(activity, (Integer) route[0]);
            // The class must match exactly, so a subclass of the expected page does not pass.
            await(() -> page().getClass() == route[1]);
        }
    }

    private static FormView chart(int width, int height) {
        // The chart is built outside any activity, and layout() alone gives it its size, so
        // chart(0, 0) yields one with no size.
        FormView chart = new FormView(RuntimeEnvironment.getApplication(), 24, 8);
        chart.setXUnit("h");
        chart.setYUnit("(kWh)");
        chart.layout(0, 0, width, height);
        return chart;
    }

    @Test
    public void chartOfAPeriodWithNoReadingsDrawsItsGrid() {
        FormView chart = chart(1000, 600);
        chart.setDataList(new ArrayList<>());
        // Passes as long as drawing an empty series does not throw.
        chart.draw(new Canvas(Bitmap.createBitmap(1000, 600, Bitmap.Config.ARGB_8888)));
    }

    @Test
    public void chartNotLaidOutYetSkipsTheFrame() {
        // Zero width and height: the test passes if draw returns without throwing.
        chart(0, 0).draw(new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)));
    }

    @Test
    public void chartAxisReachesTheLargestReading() {
        // The form type is static on MeterHistoryPage and the cost test sets it to 1, so it is put
        // back to 0 before scaling.
        MeterHistoryPage.setFormType(0);
        FormView chart = chart(1000, 600);
        chart.setDataList(new ArrayList<>(Arrays.asList(0.5f, 7.5f, 2f)));
        chart.computeYScale();
        // The axis top must reach 7.5, the largest of 0.5, 7.5 and 2.
        assertTrue((float) ReflectionHelpers.getField(chart, "maxY") >= 7.5f);
    }

    @Test
    public void rippleLayoutsWithoutABackgroundShowTheRippleOnPress() {
        for (ViewGroup ripple : new ViewGroup[]{new RippleLinLayout(RuntimeEnvironment.getApplication()),
                new RippleReLayout(RuntimeEnvironment.getApplication()), new RippleReLayoutFix(RuntimeEnvironment.getApplication())}) {
            FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
            parent.addView(ripple, 200, 100);
            parent.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
            parent.layout(0, 0, 200, 100);
            ripple.setFocusableInTouchMode(true);
            // A press at (30, 20) inside the layout. The frame drawn after it must contain a
            // circle.
            ripple.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 30, 20, 0));
            Canvas frame = new Canvas(Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888));
            parent.draw(frame);
            // The class name is the failure message, so a failing layout names itself.
            assertTrue(ripple.getClass().getSimpleName(), shadowOf(frame).hasDrawnCircle());
        }
    }

    /** The history page's menu, week, month or year view: that view is synced and a new chart drawn. */
    private void showView(int view) throws InterruptedException {
        // The current chart and latest dialog are recorded first so both waits can compare against
        // them: a newer dialog means the menu opened, and a different chart object means the view
        // was redrawn.
        Object chart = ReflectionHelpers.getField(page(), "currentForm");
        Dialog menu = ShadowDialog.getLatestDialog();
        fragment().rightButton.performClick();
        await(() -> ShadowDialog.getLatestDialog() != menu);
        ShadowDialog.getLatestDialog().findViewById(view).performClick();
        await(() -> ReflectionHelpers.getField(page(), "currentForm") != chart);
    }

    @Test
    public void monthViewSyncedMonthsLaterInTheYearPutsTheNewMonthsFirst() throws Exception {
        openHistory();
        // The plug's clock is set to noon on 15 June 2026 before the first sync and to 15
        // September before the second.
        ask("set", Map.of("status", Map.of("systemtime", "20260615120000")));
        showView(R.id.sp_history_menu_month_mode);
        ask("set", Map.of("status", Map.of("systemtime", "20260915120000")));
        showView(R.id.sp_history_menu_month_mode);
        ArrayList<Integer> days = new ArrayList<>();
        // Third-series entry sizes are days per month. After the second sync June appears only
        // once, with its full 30 days.
        for (ArrayList<Float> month : DeviceConfig.getInstance().chartData.getThirdSeries()) days.add(month.size());
        // September so far, August, July, June, then the months loaded in June back to June 2025
        assertEquals(Arrays.asList(15, 31, 31, 30, 31, 30, 31, 28, 31, 31, 30, 31, 30, 31, 31, 30), days);
    }

    @Test
    public void yearViewSyncedAgainInTheYearKeepsOneEntryPerYear() throws Exception {
        openHistory();
        ask("set", Map.of("status", Map.of("systemtime", "20260615120000")));
        showView(R.id.sp_history_menu_year_mode);
        ask("set", Map.of("status", Map.of("systemtime", "20260915120000")));
        showView(R.id.sp_history_menu_year_mode);
        ArrayList<Integer> months = new ArrayList<>();
        // Fourth-series entry sizes are months per year. The second sync updates 2026's entry to 9
        // months rather than adding a second 2026 entry.
        for (ArrayList<Float> year : DeviceConfig.getInstance().chartData.getFourthSeries()) months.add(year.size());
        // 2026 to September, then 2025 back to 2022
        assertEquals(Arrays.asList(9, 12, 12, 12, 12), months);
    }

    @Test
    public void weekViewSyncedAgainInGermanReplacesThisWeek() throws Exception {
        openHistory();
        // The default locale is saved here and restored in finally, so later tests keep the
        // phone's locale.
        Locale phone = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY); // weeks start on Monday there
        try {
            // 17 June 2026 is a Wednesday and 18 June a Thursday, so both syncs fall in the same
            // week.
            ask("set", Map.of("status", Map.of("systemtime", "20260617120000")));
            showView(R.id.sp_history_menu_week_mode);
            ask("set", Map.of("status", Map.of("systemtime", "20260618120000")));
            showView(R.id.sp_history_menu_week_mode);
            ArrayList<Integer> days = new ArrayList<>();
            // The second sync replaces this week's entry instead of adding one, so there are
            // thirteen entries in all.
            for (ArrayList<Float> week : DeviceConfig.getInstance().chartData.getSecondSeries()) days.add(week.size());
            // Sunday 14 June to Thursday, then twelve whole weeks back
            assertEquals(Arrays.asList(5, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7), days);
        } finally {
            Locale.setDefault(phone);
        }
    }
}
