/*
 * Robolectric tests of the AP-mode setup pages. The hidden-SSID page must turn each security and
 * channel label into the auth, encryption and channel values it reports. The result page must show
 * a message for each device result code and broadcast a retry action when its button is pressed.
 * ChangeDefaultPage must give a registered plug a new name and password once LifeManager has
 * connected and logged in. Each page is built straight on the application context, with no hosting
 * activity.
 */
package com.garmetra.edismart.main.page;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.garmetra.edismart.R;
import com.garmetra.sdk.LifeManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.device2.CameraDevice;
import app.device2.CredentialDevice;
import app.net.json.DeviceConfig;
import app.net.json.JsonCodec;
import standin.DeviceRegistry;

/** What the AP-mode pages send to the device and make of its Wi-Fi result codes. */
@RunWith(RobolectricTestRunner.class)
public class APModeSetupRulesTest {

    /**
     * Application context from Robolectric; every page in these tests is built on it directly.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void hiddenSsidListsNameWhatIsSent() {
        // the 2110W/2101W_V3 list is another list, so both must agree with getAuth/getEncry
        for (String model : new String[] {"SP-1101W", "SP-2101W_V3"}) {
            // A fresh page per model, because the spinner contents are read back from each page
            // and checked for that model.
            APMode_HiddenSSIDPage page = new APMode_HiddenSSIDPage(context, model);
            Spinner security = page.findViewById(R.id.m_ap_mode_hidden_spn_security);
            for (int p = 0; p < security.getCount(); p++) {
                // Calls the spinner's own listener for position p, the same path a user's choice
                // takes, so the page updates the values read just below.
                security.getOnItemSelectedListener().onItemSelected(security, null, p, p);
                String label = security.getItemAtPosition(p).toString().toUpperCase();
                // The expected auth comes from the label. WPA2 is tested before WPA because "WPA2"
                // also contains "WPA". For example, "WPA2-PSK AES" gives WPA2PSK/AES, and a label
                // with neither gives OPEN.
                String sent = label.contains("WPA2") ? "WPA2PSK" : label.contains("WPA") ? "WPAPSK" : "OPEN";
                // The cipher is checked in the order AES, TKIP, WEP, falling back to NONE when the
                // label names none of them.
                String cipher = label.contains("AES") ? "AES" : label.contains("TKIP") ? "TKIP" : label.contains("WEP") ? "WEP" : "NONE";
                assertEquals(model + " " + label, sent + "/" + cipher, page.getAuth() + "/" + page.getEncry());
            }
            Spinner channels = page.findViewById(R.id.m_ap_mode_hidden_spn_channel);
            for (int p = 0; p < channels.getCount(); p++) {
                channels.getOnItemSelectedListener().onItemSelected(channels, null, p, p);
                // Strips every non-digit from the label, so "Channel 11" becomes "11" and must
                // equal getChannel as text.
                assertEquals(channels.getItemAtPosition(p).toString().replaceAll("\\D", ""), String.valueOf(page.getChannel()));
            }
        }
    }

    @Test
    public void wifiResultCodesPickMessageAndRetry() {
        // Records the action of each local broadcast in arrival order, so the last entry is the
        // newest retry.
        List<String> sent = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.garmetra.edilife.mainframe.callback.action.ap.scan.retry");
        filter.addAction("com.garmetra.edilife.mainframe.callback.action.retry");
        filter.addAction("com.garmetra.edilife.addfragment.callback.action.backadd");
        // Only the three actions in the filter are recorded, so any other broadcast the page sent
        // would not count toward the total checked at the end.
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context c, Intent intent) { sent.add(intent.getAction()); }
        }, filter);
        // device result 2: joined but no internet; 4: wrong Wi-Fi password; 6: needs a static IP
        int[][] cases = {{2, R.string.m_ap_mode_no_internet}, {4, R.string.m_ap_mode_password_error},
                {6, R.string.m_ap_mode_static_ip}, {203, R.string.gw_ap_mode_failure}};
        // retry[i] is the expected action suffix for cases[i]. Codes 4 and 6 share the plain retry
        // action, 2 goes back to the AP scan, and 203 goes back to adding.
        String[] retry = {"mainframe.callback.action.ap.scan.retry", "mainframe.callback.action.retry",
                "mainframe.callback.action.retry", "addfragment.callback.action.backadd"};
        for (int i = 0; i < cases.length; i++) {
            APMode_ResultPage page = new APMode_ResultPage(context);
            // The first argument stays 2 in every case; only the second, the device result code,
            // changes.
            page.setResult(2, cases[i][0]);
            TextView message = page.findViewById(R.id.m_ap_mode_result_txt_message);
            assertEquals(context.getString(cases[i][1]), message.getText().toString());
            page.findViewById(R.id.m_ap_mode_retry_button).performClick();
            // LocalBroadcastManager delivers through the main thread's handler, so the looper must
            // run before the receiver has seen the broadcast.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("com.garmetra.edilife." + retry[i], sent.get(sent.size() - 1));
        }
        // Exactly one broadcast per retry press: four cases give four recorded actions.
        assertEquals(cases.length, sent.size());
    }

    @Test
    public void changeDefaultSetsTheNewNameAndPassword() throws Exception {
        // The plug is registered with password "1234", which both the connect and the login below
        // present.
        DeviceRegistry.Device plug = DeviceRegistry.add("74DA38A0D4E5", "SP-2101W", "plug", "1234");
        // Each onMain result is queued, and each poll waits up to 10 s for the next one, so
        // connect, login and setup are checked strictly in that order.
        BlockingQueue<Integer> results = new LinkedBlockingQueue<>();
        LifeManager.getInstance().setLifeCallbackListener(new LifeManager.LifeCallback() {
            @Override public void onMain(String duid, int job, int id, byte[] data, int size, int result) { results.add(result); }
            @Override public void onVideo(String duid, byte[] data, int size, int format, int iFrame, int w, int h, long time) { }
            @Override public void onAudio(String duid, byte[] data, int size, int format, long time) { }
        });
        // Connect must report result 0 before the login is sent; the login then must report 0
        // before setup runs.
        LifeManager.getInstance().connect(new CameraDevice(plug.mac, "GARMETRA", "", plug.mac, "admin", "1234", 5).toJson());
        assertEquals(0, (int) results.poll(10, TimeUnit.SECONDS));
        LifeManager.getInstance().login(new CredentialDevice(plug.mac, "admin", "1234", "/edilife.cgi").toJson(),
                JsonCodec.toRequestJson("GARMETRA", plug.mac, plug.mac, "get", new DeviceConfig()));
        assertEquals(0, (int) results.poll(10, TimeUnit.SECONDS));

        // setup sends the new name and password; the third result, 0, must arrive before the
        // plug's record is checked.
        new ChangeDefaultPage(context, 32, 16).setup("GARMETRA", plug.mac, plug.mac, "Porch", "Secret77", "/edilife.cgi");
        assertEquals(0, (int) results.poll(10, TimeUnit.SECONDS));
        // LifeManager is a shared instance, so the listener is removed to stop this queue from
        // capturing later callbacks.
        LifeManager.getInstance().setLifeCallbackListener(null);
        assertEquals("Porch", plug.name);
        assertEquals("Secret77", plug.password);
    }
}
