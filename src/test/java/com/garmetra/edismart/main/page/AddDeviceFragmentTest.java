/*
 * Robolectric tests that drive AddDeviceFragment through its add-device flows: a plug in setup
 * mode, a gateway by QR code, a firmware upload, and resuming a setup. setUp starts CloudServer,
 * logs CloudApi into the test account, hosts the fragment, and forwards LifeManager's main
 * callbacks to fragment.onDeviceCallback. Each test taps views, then uses waitFor to run the main
 * looper until the expected page (the ViewFlipper's current view), dialog or device state appears.
 * It then checks DeviceRegistry records and the account's list, fetched with accountDevice.
 * tearDown resets the shared callback listener, camera image and phone Wi-Fi.
 */
package com.garmetra.edismart.main.page;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.wifi.WifiNetworkSpecifier;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.garmetra.edismart.CloudApi;
import com.garmetra.edismart.R;
import com.garmetra.edismart.main.page.gateway.Gateway_CheckPage;
import com.garmetra.edismart.main.page.gateway.Gateway_ScanPage;
import com.garmetra.sdk.LifeManager;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.time.Duration;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import api.model.DeviceListRequest;
import app.executor.JobExecutor;
import app.net.json.WifiSurveyResponse;
import dialogs.ChangePasswordDialog;
import standin.CloudServer;
import standin.DeviceRegistry;
import standin.DeviceStandIns;
import standin.PhoneCamera;
import standin.SetupPlugStandIn;
import standin.SetupPlugWebServer;
import standin.ShadowPhoneWifi;
import utils.FragmentUtil;

/**
 * Adding devices through AddDeviceFragment, against the device, cloud and phone stand-ins. The
 * fragment is added the way MainActivity.showAddPage adds it and gets LifeManager's callbacks as
 * MainActivity.onJobCallback hands them on; until MainActivity is in the build it is hosted in a
 * plain FragmentActivity (switch to MainActivity when it enters).
 */
@RunWith(RobolectricTestRunner.class)
public class AddDeviceFragmentTest {

    /**
     * Kept so tearDown can run the host through pause, stop and destroy.
     */
    private ActivityController<FragmentActivity> host;
    private FragmentActivity activity;
    private AddDeviceFragment fragment;

    @Before
    public void setUp() throws Exception {
        // CloudServer has to run before the login just below, which waits up to 10 s for it to
        // answer.
        CloudServer.start();
        ShadowPhoneWifi.atHome();
        CompletableFuture<Boolean> in = new CompletableFuture<>();
        // The login must succeed first, since accountDevice later lists devices with
        // CloudApi.getToken().
        new CloudApi().login(DeviceRegistry.ACCOUNT, DeviceRegistry.ACCOUNT_PASSWORD, (ok, msg) -> in.complete(ok));
        assertTrue(in.get(10, TimeUnit.SECONDS));
        host = Robolectric.buildActivity(FragmentActivity.class).setup();
        activity = host.get();
        // Added into android.R.id.content; the idle that follows lets the transaction commit so
        // findFragment can return the fragment.
        FragmentUtil.begin(android.R.id.content, activity.getSupportFragmentManager()).add(AddDeviceFragment.class).commit();
        shadowOf(getMainLooper()).idle();
        fragment = FragmentUtil.findFragment(activity.getSupportFragmentManager(), AddDeviceFragment.class);
        // Only main-channel callbacks are forwarded, as onDeviceCallback with the same arguments;
        // video and audio are dropped.
        LifeManager.getInstance().setLifeCallbackListener(new LifeManager.LifeCallback() {
            @Override public void onMain(String duid, int job, int id, byte[] data, int size, int result) {
                fragment.onDeviceCallback(duid, job, id, data, size, result);
            }
            @Override public void onVideo(String duid, byte[] data, int size, int format, int iFrame, int w, int h, long time) { }
            @Override public void onAudio(String duid, byte[] data, int size, int format, long time) { }
        });
    }

    @After
    public void tearDown() {
        LifeManager.getInstance().setLifeCallbackListener(null);
        // Destroying the host ends the fragment, so each test starts with a new one.
        host.pause().stop().destroy();
        // Clears the camera image so a QR code shown in one test cannot be scanned in the next.
        PhoneCamera.show(null);
        ShadowPhoneWifi.atHome();
    }

    @Test
    public void plugInSetupModeJoinsAWifiWithoutDhcpAndEntersTheAccount() throws Exception {
        // The MAC ends in "D2", which enterMacDigits below types in to pick this plug.
        DeviceRegistry.Device plug = DeviceRegistry.add("74DA38A0C1D2", "SP-2101W", SetupPlugStandIn.TYPE, "1234");
        // The network at index 2 supplies both the SSID picked from the survey and the key typed
        // on the password page.
        SetupPlugStandIn.Network workshop = SetupPlugStandIn.NETWORKS.get(2);
        enterMacDigits("D2");

        // Returns null until the scan page is current, then that page's survey list.
        ListView survey = waitFor(() -> page(APMode_ScanPage.class) == null ? null : page(APMode_ScanPage.class).findViewById(R.id.m_ap_mode_add_dev_lsv_survey));
        // rowOf returns null until the SSID is listed, so waitFor keeps running the looper while
        // the scan fills in.
        int row = waitFor(() -> rowOf(survey, workshop.ssid));
        survey.performItemClick(null, row, row);
        APMode_WiFiPasswordPage password = waitFor(() -> page(APMode_WiFiPasswordPage.class));
        ((EditText) password.findViewById(R.id.m_ap_mode_password_edt_password)).setText(workshop.key);
        // The main frame's top-right button submits the page that is currently shown.
        activity.findViewById(R.id.m_main_frame_top_btn_right).performClick();

        // the network hands out no address: the result page says so, and its retry opens the IP page
        APMode_ResultPage result = waitFor(() -> page(APMode_ResultPage.class));
        assertEquals(activity.getString(R.string.m_ap_mode_static_ip),
                ((TextView) result.findViewById(R.id.m_ap_mode_result_txt_message)).getText().toString());
        result.findViewById(R.id.m_ap_mode_retry_button).performClick();
        APMode_IPPage ip = waitFor(() -> page(APMode_IPPage.class));
        ((EditText) ip.findViewById(R.id.m_ap_mode_ip_edt_ipaddr)).setText("10.20.0.40");
        ((EditText) ip.findViewById(R.id.m_ap_mode_ip_edt_mask)).setText("255.255.255.0");
        ((EditText) ip.findViewById(R.id.m_ap_mode_ip_edt_gateway)).setText("10.20.0.1");
        ((EditText) ip.findViewById(R.id.m_ap_mode_ip_edt_dns)).setText("10.20.0.1");
        // Submits the static address typed above; the expected message before it was the static-IP
        // one, for result code 6.
        activity.findViewById(R.id.m_main_frame_top_btn_right).performClick();

        // with its address the plug joins, the phone is back on the home network and asks for the plug's name
        ChangePasswordDialog dialog = waitFor(() -> ShadowDialog.getLatestDialog() instanceof ChangePasswordDialog
                ? (ChangePasswordDialog) ShadowDialog.getLatestDialog() : null);
        ((EditText) dialog.findViewById(R.id.m_dialog_default_edt_name)).setText("Garage");
        dialog.findViewById(R.id.ic_done).performClick();
        // Waiting for the result page again lets the naming step finish before the records are
        // read.
        waitFor(() -> page(APMode_ResultPage.class));

        DeviceRegistry.Device joined = DeviceRegistry.find(plug.mac);
        assertEquals("Garage", joined.name);
        // The setup must have replaced the factory password "1234".
        assertNotEquals("1234", joined.password);
        JsonObject listed = accountDevice(plug.mac);
        assertEquals("Garage", listed.get("nickname").getAsString());
        // The account's record must carry the same new password the plug now has.
        assertEquals(joined.password, listed.get("passwd").getAsString());
    }

    @Test
    public void gatewayQrCodeAddsItToTheAccount() throws Exception {
        // The gateway's MAC is also the QR code's text, shown to the camera below.
        String mac = DeviceRegistry.add("74DA38A0E5F6", "WS2000PK", "gateway", "1234").mac;
        // Camera permission is granted before the manual option opens the scan page, which reads
        // from the camera.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        activity.findViewById(R.id.m_add_dev_lay_manually).performClick();
        waitFor(() -> page(Gateway_ScanPage.class));

        // PhoneCamera.show hands the scan page a bitmap of the MAC's QR code.
        PhoneCamera.show(qrCode(mac));
        Gateway_CheckPage check = waitFor(() -> page(Gateway_CheckPage.class));
        TextView title = check.findViewById(R.id.gw_ap_mode_checking_title_tv);
        // Waits for any title text to appear, then checks which title it is.
        waitFor(() -> title.getText().length() > 0);

        assertEquals(activity.getString(R.string.gw_ap_mode_register_successful), title.getText().toString());
        // The expected nickname is the model, a dash, and the MAC's last two digits: "WS2000PK"
        // plus "F6" gives "WS2000PK-F6".
        assertEquals("WS2000PK-F6", accountDevice(mac).get("nickname").getAsString());
    }

    @Test
    public void oldFirmwareIsUploadedToThePlugInSetupMode() throws Exception {
        // Starts SetupPlugWebServer for this test before picking the plug.
        SetupPlugWebServer.start();
        DeviceRegistry.Device plug = DeviceRegistry.add("74DA38A0B3C4", "SP-1101W", SetupPlugStandIn.TYPE, "1234");
        enterMacDigits("C4");
        // its firmware 2.09 is below 3.0: the fragment offers the upgrade
        DialogFragment ask = waitFor(() -> (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("ask.upgrade"));

        // Yes there uploads the firmware
        ((AlertDialog) ask.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The expected upload is the raw firmware resource, compared byte for byte with what the
        // plug received.
        byte[] image = activity.getResources().openRawResource(R.raw.sp1101w_3_00c_upg).readAllBytes();
        SetupPlugStandIn device = (SetupPlugStandIn) DeviceStandIns.of(plug);
        // Returns as soon as the plug holds a non-null image.
        waitFor(() -> device.firmwareImage());
        assertArrayEquals(image, device.firmwareImage());

        // the fragment now waits 200 s for the plug to restart: the test ends that wait as the
        // app's exit does (JobExecutor.destroy) and closes the waiting page
        TextView message = activity.findViewById(R.id.m_progress_txt_msg);
        waitFor(() -> message.getText().toString().equals("Upgrading..."));
        // Ends the restart wait the same way the app's exit does.
        JobExecutor.destroy();
        ((WaitingPage) ReflectionHelpers.getField(fragment, "waitingPage")).hideAsync();
        // Runs the hide that hideAsync posted, so no waiting page is left on screen.
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void inputMacOptionOpensTheMacPageAfterTheUpgradeIsDeclined() throws Exception {
        DeviceRegistry.add("74DA38A0B3C5", "SP-1101W", SetupPlugStandIn.TYPE, "1234");
        // the phone is on the plug's setup Wi-Fi (joined outside the app) and the app resumes the setup
        activity.getSystemService(ConnectivityManager.class).requestNetwork(new NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .setNetworkSpecifier(new WifiNetworkSpecifier.Builder().setSsid("EdiPlug.Setup C5").build()).build(),
                new ConnectivityManager.NetworkCallback());
        // ShadowPhoneWifi.setupNetwork acts as the supplier here; waitFor returns once it gives a
        // value other than null or false.
        waitFor(ShadowPhoneWifi::setupNetwork);
        // Called directly, as the app would when it resumes on the setup network.
        fragment.resumeSetup();
        DialogFragment ask = waitFor(() -> (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("ask.upgrade"));
        ((AlertDialog) ask.getDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        // Even after the upgrade is declined, the input-MAC option must still open its page.
        activity.findViewById(R.id.m_add_dev_lay_input_mac_digit).performClick();
        waitFor(() -> page(InputMacLastDigitPage.class));
    }

    /**
     * Opens the MAC-digit page, types the digits and confirms; it returns without waiting for what
     * follows.
     */
    private void enterMacDigits(String digits) throws Exception {
        activity.findViewById(R.id.m_add_dev_lay_input_mac_digit).performClick();
        InputMacLastDigitPage page = waitFor(() -> page(InputMacLastDigitPage.class));
        ((EditText) page.findViewById(R.id.device_mac_digit)).setText(digits);
        page.findViewById(R.id.confirm_mac_txt).performClick();
    }

    /**
     * Returns the ViewFlipper's current child only when it has the requested type, otherwise null,
     * which is the shape waitFor polls for.
     */
    private <T extends View> T page(Class<T> type) {
        View current = ((ViewFlipper) activity.findViewById(R.id.m_main_frame_lay_page)).getCurrentView();
        return type.isInstance(current) ? type.cast(current) : null;
    }

    /**
     * Each list item is a SurveyEntry. Returns the first row whose SSID matches, or null so
     * waitFor keeps trying.
     */
    private static Integer rowOf(ListView list, String ssid) {
        for (int row = 0; row < list.getCount(); row++) {
            if (ssid.equals(((WifiSurveyResponse.SurveyEntry) list.getItemAtPosition(row)).ssid)) return row;
        }
        return null;
    }

    /** Runs the UI thread until found gives a value (or true), for up to 20 s. */
    private static <T> T waitFor(Supplier<T> found) throws InterruptedException {
        // Each round advances the main looper by 100 ms of simulated time, then sleeps 20 ms of
        // real time so background threads can answer. The deadline is 20 s of real time.
        for (long end = System.currentTimeMillis() + 20_000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
            T value = found.get();
            // Boolean.FALSE counts as not found, so the same helper serves suppliers that give a
            // page and suppliers that give a boolean.
            if (value != null && !Boolean.FALSE.equals(value)) return value;
        }
        throw new AssertionError("timed out");
    }

    private static Bitmap qrCode(String text) throws Exception {
        // A 240×240 matrix; each dark module becomes a black pixel and every other pixel is white.
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240);
        Bitmap bitmap = Bitmap.createBitmap(240, 240, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 240; x++) {
            for (int y = 0; y < 240; y++) bitmap.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
        }
        return bitmap;
    }

    private static JsonObject accountDevice(String mac) throws Exception {
        CompletableFuture<String> json = new CompletableFuture<>();
        // The reply is a JSON array whose first object holds device_list; the record whose "mac"
        // matches is returned.
        new CloudApi().send(new DeviceListRequest(CloudApi.getToken()), (s, e) -> json.complete(s));
        for (JsonElement device : JsonParser.parseString(json.get(10, TimeUnit.SECONDS)).getAsJsonArray()
                .get(0).getAsJsonObject().getAsJsonArray("device_list")) {
            if (mac.equals(device.getAsJsonObject().get("mac").getAsString())) return device.getAsJsonObject();
        }
        throw new AssertionError(mac + " is not in the account");
    }
}
