package com.garmetra.edismart.ipcam;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.garmetra.edismart.R;
import com.garmetra.edismart.common.db.DatabaseManager;
import com.garmetra.edismart.common.db.DeviceData;
import com.garmetra.edismart.ipcam.model.DeviceConfig;
import com.garmetra.edismart.ipcam.page.IpcamSetting;
import com.garmetra.edismart.ipcam.page.MainFrame;
import com.garmetra.edismart.ipcam.state.AppState;
import com.garmetra.edismart.ipcam.state.DeviceSession;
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
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import standin.CloudServer;
import standin.DeviceRegistry;
import standin.DeviceStandIns;

/** The camera screen started by its host with the device extra, against the camera stand-in. */
@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    private static final String MAC = "74DA38A00020";

    private final TimeZone phoneZone = TimeZone.getDefault();
    private ActivityController<HomeActivity> controller;
    private HomeActivity activity;
    private DeviceData camera;

    @Before
    public void setUp() throws Exception {
        CloudServer.start();
        DeviceRegistry.reset();
        // the host's record of the camera (the device list gives cameras no type of their own)
        camera = new DeviceData();
        camera.setMac(MAC);
        camera.setDuid(MAC);
        camera.setModel("IC-7113W");
        camera.setDeviceType(3);
        camera.setName("Front door");
        camera.setUsername("admin");
        camera.setPassword("1234");
        DatabaseManager.getInstance().addDevice(camera);
        startScreen();
        // the login answer replaces the empty configuration the screen starts with
        waitFor(() -> DeviceSession.deviceConfig.system.nameLength > 0);
    }

    /** The camera screen as the device list starts it for the camera. */
    private void startScreen() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class)
                .putExtra("com.garmetra.edilife.mainactivity.switch.data", "{\"mac\":\"" + MAC + "\"}");
        controller = Robolectric.buildActivity(HomeActivity.class, intent).setup();
        activity = controller.get();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    @After
    public void tearDown() {
        LifeManager.getInstance().releaseInstance();
        controller.pause().stop().destroy();
        DatabaseManager.destroy();
        TimeZone.setDefault(phoneZone);
    }

    @Test
    public void connectsAndLogsInWithTheCamerasConfiguration() {
        assertEquals("LAN", DeviceSession.tunnelType);
        assertEquals(MAC, DeviceSession.deviceConfig.system.id);
        assertEquals(33, DeviceSession.deviceConfig.system.nameLength);
        assertEquals(1, DeviceSession.deviceConfig.pushConfig.push);
        assertEquals("Greenwich Mean Time", DeviceSession.deviceConfig.zoneInfo.cityName);
    }

    @Test
    public void backLeavesTheScreenAndAWrongPasswordIsRetriedThenTheTunnelClosed() {
        // Back from the settings page closes it; Back with no page open leaves for the device list
        openSettings();
        activity.onBackPressed();
        idle();
        assertEquals(0, ((ViewFlipper) activity.findViewById(R.id.ic_main_frame_lay_page)).getChildCount());
        assertTrue(activity.findViewById(R.id.m_main_frame_top_btn_right).isEnabled());
        activity.onBackPressed();
        idle();
        assertTrue(activity.isFinishing());
        controller.pause().stop().destroy();

        // the camera's password was changed from another phone; the screen opened again
        DeviceRegistry.find(MAC).password = "Other123";
        startScreen();
        // each refused login reconnects and logs in again until the retries run out, then the
        // tunnel is closed; the settings gear stays disabled and no waiting overlay is left up
        waitFor(() -> AppState.retryCount > 3 && DeviceSession.connectState == 2);
        assertFalse(activity.findViewById(R.id.m_main_frame_top_btn_right).isEnabled());
        assertEquals(0, DeviceSession.deviceConfig.system.nameLength);
        assertEquals(View.GONE, waitingOverlay().getVisibility());
    }

    @Test
    public void settingsRenameAndNewPasswordReachCameraAndDatabase() {
        openSettings();
        Dialog dialog = openDialog(R.id.ic_edit_ipcam_name);
        ((EditText) dialog.findViewById(R.id.ic_settings_new_name)).setText("Back door");
        dialog.findViewById(R.id.ic_done).performClick();
        waitFor(() -> "Back door".equals(DeviceRegistry.find(MAC).name));
        assertEquals("Back door", DatabaseManager.getInstance().findDevice(MAC).getName());
        // the camera's answer hides the waiting overlay; a second rename shows the new name as the old
        View waiting = waitingOverlay();
        waitFor(() -> waiting.getVisibility() == View.GONE);
        dialog = openDialog(R.id.ic_edit_ipcam_name);
        assertEquals("Back door", ((TextView) dialog.findViewById(R.id.ic_settings_old_name)).getText().toString());
        ((EditText) dialog.findViewById(R.id.ic_settings_new_name)).setText("Side door");
        dialog.findViewById(R.id.ic_done).performClick();
        waitFor(() -> "Side door".equals(DeviceRegistry.find(MAC).name));
        waitFor(() -> waiting.getVisibility() == View.GONE);

        dialog = openDialog(R.id.ic_edit_ipcam_passwd);
        ((EditText) dialog.findViewById(R.id.ic_settings_new_password)).setText("Secret12");
        ((EditText) dialog.findViewById(R.id.ic_settings_cnew_password)).setText("Secret12");
        dialog.findViewById(R.id.ic_done).performClick();
        waitFor(() -> DeviceSession.connectState == 2);
        assertEquals("Secret12", DeviceRegistry.find(MAC).password);
        assertEquals("Secret12", DatabaseManager.getInstance().findDevice(MAC).getPassword());
        // 5 s after the tunnel closed the app logs in again, with the new password
        DeviceConfig before = DeviceSession.deviceConfig;
        waitFor(() -> {
            shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
            return DeviceSession.deviceConfig != before;
        });
        // the name dialog again shows the name now held
        dialog = openDialog(R.id.ic_edit_ipcam_name);
        assertEquals("Side door", ((TextView) dialog.findViewById(R.id.ic_settings_old_name)).getText().toString());
    }

    @Test
    public void dateTimePageSetsDaylightSavingAndThePhonesZone() {
        openSettings();
        activity.findViewById(R.id.ic_layout_advance).performClick();
        idle();
        TextView clock = activity.findViewById(R.id.ic_system_time);
        assertTrue(clock.getText().toString().contains("GMT +00:00"));
        // another phone moves the camera to GMT+1; the page's refresh logs in again and shows it
        DeviceStandIns.of(DeviceRegistry.find(MAC)).answer(LifeManager.LIFE_JOB_CUSTOM_CGI,
                "{\"cmd\":[{\"id\":\"set\"},{\"timezone\":{\"offset\":60}}]}");
        activity.findViewById(R.id.m_main_frame_top_btn_right).performClick();
        waitFor(() -> clock.getText().toString().contains("GMT +01:00"));

        activity.findViewById(R.id.ic_daylight).performClick();
        // the page reads the camera's time settings back after each set
        waitFor(() -> DeviceSession.deviceConfig.zoneInfo.daylight == 1);

        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        activity.findViewById(R.id.ic_sync_time).performClick();
        waitFor(() -> DeviceSession.deviceConfig.zoneInfo.offset == 330);
        assertEquals(0, DeviceSession.deviceConfig.zoneInfo.daylight);
        assertEquals("India Standard Time", DeviceSession.deviceConfig.zoneInfo.cityName);
        assertTrue(clock.getText().toString().contains("GMT +05:30"));
    }

    @Test
    public void pushSettingReachesTheCamera() {
        openSettings();
        activity.findViewById(R.id.ic_layout_push).performClick();
        idle();
        // the row shows push on, as the camera has it; a tap turns it off
        ImageButton pushSwitch = activity.findViewById(R.id.ic_push_switch);
        assertEquals(R.drawable.m_on, shadowOf(pushSwitch.getDrawable()).getCreatedFromResId());
        activity.findViewById(R.id.ic_layout_push_switch).performClick();
        idle();
        assertEquals(R.drawable.m_off, shadowOf(pushSwitch.getDrawable()).getCreatedFromResId());
        activity.findViewById(R.id.m_main_frame_top_btn_right).performClick();
        // the camera took it: the page stores it and slides back to the settings page
        ViewFlipper pages = activity.findViewById(R.id.ic_main_frame_lay_page);
        waitFor(() -> {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
            return pages.getChildCount() == 1;
        });
        assertEquals(0, DeviceSession.deviceConfig.pushConfig.push);

        // back on the screen, the app logs in again and reads the camera's push settings
        controller.pause();
        waitFor(() -> DeviceSession.connectState == 2);
        DeviceConfig before = DeviceSession.deviceConfig;
        controller.resume();
        waitFor(() -> DeviceSession.deviceConfig != before);
        assertEquals(0, DeviceSession.deviceConfig.pushConfig.push);
    }

    @Test
    public void pushSoundOfAnIc3210wReachesDatabaseAndPushClient() throws InterruptedException {
        // the settings page has the push sound row for an IC-3210W
        controller.pause().stop().destroy();
        camera.setModel("IC-3210W");
        DatabaseManager.getInstance().addDevice(camera);
        startScreen();
        waitFor(() -> DeviceSession.deviceConfig.system.nameLength > 0);
        openSettings();
        View soundRow = activity.findViewById(R.id.ic_layout_sound);
        assertEquals(View.VISIBLE, soundRow.getVisibility());
        soundRow.performClick();
        idle();
        // the phone's media player knows the sounds, which the page previews on its own thread
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        ListView sounds = activity.findViewById(R.id.ic_sound_list);
        sounds.performItemClick(null, 3, 3);
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getClass().getSimpleName().equals("SoundPreviewThread")) thread.join(5000);
        }
        activity.findViewById(R.id.m_main_frame_top_btn_right).performClick();
        waitFor(() -> "3".equals(CloudServer.pushSound(MAC)));
        assertEquals("3", DatabaseManager.getInstance().findDevice(MAC).getPushSound());
    }

    /** The settings page, from the gear that the login enables. */
    private void openSettings() {
        View gear = activity.findViewById(R.id.m_main_frame_top_btn_right);
        waitFor(gear::isEnabled);
        gear.performClick();
        idle();
        assertTrue(((ViewFlipper) activity.findViewById(R.id.ic_main_frame_lay_page)).getCurrentView() instanceof IpcamSetting);
    }

    /** The screen's waiting overlay ("Please wait..."). */
    private View waitingOverlay() {
        return ((MainFrame) ((ViewGroup) activity.findViewById(R.id.ic_lay_root)).getChildAt(0)).waitingPage;
    }

    private Dialog openDialog(int button) {
        activity.findViewById(button).performClick();
        idle();
        return ShadowDialog.getLatestDialog();
    }

    private static void idle() {
        shadowOf(getMainLooper()).idle();
    }

    /** Runs the main looper until done holds: the LifeAPI answers come on its worker thread. */
    private static void waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle();
            Thread.yield();
        }
        idle();
    }
}
