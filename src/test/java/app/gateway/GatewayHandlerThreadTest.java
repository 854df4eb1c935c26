/*
 * Feeds hand-built gateway login replies to GatewayHandlerThread.parseLogin and checks how the
 * reported sensor slots are matched with the gateway's cloud sensors. The first test works offline
 * on a gateway holding three cloud sensors and passes no callback. The second logs in to the local
 * CloudServer, sets the session's gateway and waits for the SensorCallback to report that a sensor
 * missing from the account was added, then reads the account's device list to find it.
 */
package app.gateway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.garmetra.edismart.CloudApi;
import com.garmetra.edismart.common.db.DatabaseManager;
import com.garmetra.edismart.common.db.DeviceData;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import api.model.DeviceListRequest;
import api.model.DeviceListResponse;
import api.model.HubDeviceInfo;
import app.model.HubStatus;
import app.session.AppSession;
import standin.CloudServer;
import standin.DeviceRegistry;

/** The gateway's sensor slots reconciled with the account's sensors (GatewayHandlerThread.parseLogin). */
@RunWith(RobolectricTestRunner.class)
public class GatewayHandlerThreadTest {

    @Test
    public void reportedSlotsTakeTheAccountsNamesAndUnreportedOnesStayEmpty() {
        DeviceData gateway = gateway("74DA38A00010");
        gateway.setCloudSensors(new ArrayList<>(Arrays.asList(sensor(gateway, 0, "Living room climate"),
                sensor(gateway, 12, "Back door"), sensor(gateway, 21, "Old motion"))));

        // The reply reports a climate sensor at index 0, a door sensor at index 2 and no motion
        // sensors.
        parse(gateway, "{\"htsensor\":[{\"index\":0,\"value\":\"22,48\",\"status\":1,\"battery\":0}],"
                + "\"dwsensor\":[{\"index\":2,\"value\":\"1\",\"status\":1,\"battery\":1}],\"pirsensor\":[]}", null);

        // The assertions tie door slot 2 to the cloud sensor with index 12: it takes that sensor's
        // name and its UID, the MAC plus "12".
        HubStatus.SensorStatusBean back = gateway.getDoorStatus().getSensorList().get(2);
        assertEquals("Back door", back.getHubName());
        assertEquals("74DA38A0001012", back.getUID());
        // The slot's status is the reported value string "1".
        assertEquals("1", back.getSensorStatus());
        // Slots the reply leaves out stay at status -1: door slot 0 and motion slot 1, the motion
        // list being empty.
        assertEquals(-1, gateway.getDoorStatus().getSensorList().get(0).getStatus());
        assertEquals(-1, gateway.getPirStatus().getSensorList().get(1).getStatus());
        // an account sensor the gateway no longer reports is kept unless the caller allows removal
        assertEquals(3, gateway.getCloudSensors().size());
    }

    @Test
    public void aSensorTheAccountLacksIsAddedUnderTheGatewaysMacAndTwoDigits() throws Exception {
        CloudServer.start();
        CloudApi.init();
        CompletableFuture<Boolean> login = new CompletableFuture<>();
        // Logs in first, since the added sensor is read back from this account's device list;
        // waits up to 10 s for the result.
        new CloudApi().login(DeviceRegistry.ACCOUNT, DeviceRegistry.ACCOUNT_PASSWORD, (ok, msg) -> login.complete(ok));
        assertTrue(login.get(10, TimeUnit.SECONDS));
        DatabaseManager.init(RuntimeEnvironment.getApplication());
        DeviceData gateway = gateway("74DA38A0FFFF");
        AppSession.getInstance().gatewayDevice = gateway;
        CompletableFuture<Boolean> added = new CompletableFuture<>();

        // The reply reports a climate sensor at index 3, while this gateway's cloud sensor list
        // was never set.
        parse(gateway, "{\"htsensor\":[{\"index\":3,\"value\":\"21,50\",\"status\":1,\"battery\":0}],\"dwsensor\":[],\"pirsensor\":[]}",
                new GatewayHandlerThread.SensorCallback() {
                    public void onRemoveResult(boolean success) {
                    }

                    // Removal is refused, so only the add path is exercised.
                    public boolean isRemoveAllowed() {
                        return false;
                    }

                    public void onAddResult(boolean success) {
                        added.complete(success);
                    }
                });

        // Waits for onAddResult, then looks for DUID 74DA38A0FFFF03: the gateway MAC plus the
        // index zero-padded to two digits.
        assertTrue(added.get(10, TimeUnit.SECONDS));
        HubDeviceInfo sensor = devices().stream().filter(d -> d.getDevId().equals("74DA38A0FFFF03")).findFirst().get();
        // The new sensor's name is the sensor type followed by its index, and its index is kept as
        // 3.
        assertEquals("Temp&Humidity Sensor 3", sensor.getHubName());
        assertEquals(3, sensor.getIndex());
    }

    private static DeviceData gateway(String mac) {
        DeviceData gateway = new DeviceData();
        gateway.setMac(mac);
        gateway.setDuid(mac);
        gateway.setModel("WS2000PK");
        gateway.setPassword("1234");
        gateway.setIx(99);
        return gateway;
    }

    private static DeviceData sensor(DeviceData gateway, int ix, String name) {
        DeviceData sensor = new DeviceData();
        // %02d pads single-digit indexes: index 0 on 74DA38A00010 gives 74DA38A0001000 and index
        // 12 gives 74DA38A0001012, the UID the first test expects.
        sensor.setDuid(String.format("%s%02d", gateway.getMac(), ix));
        sensor.setIx(ix);
        sensor.setHubName(name);
        return sensor;
    }

    private static void parse(DeviceData gateway, String sensors, GatewayHandlerThread.SensorCallback callback) {
        // Wraps the sensors object into a full reply: a cmd array of the id entry, the gateway
        // payload with firmware version and upgrade status, and a cmd_result of 1, as UTF-8 bytes
        // whose full length is passed as the count.
        byte[] reply = ("{\"cmd\":[{\"id\":\"get\"},{\"gateway\":" + sensors + ",\"basic\":{\"fwversion\":\"1.02\"},"
                + "\"status\":{\"upgrade.status\":1}},{\"cmd_result\":1}]}").getBytes(StandardCharsets.UTF_8);
        GatewayHandlerThread.parseLogin(reply, reply.length, gateway, callback);
    }

    private static List<HubDeviceInfo> devices() throws Exception {
        CompletableFuture<String> json = new CompletableFuture<>();
        // Fetches the device list with the current token, parses it with Gson and returns the
        // devices of the first response entry.
        new CloudApi().send(new DeviceListRequest(CloudApi.getToken()), (s, e) -> json.complete(s));
        List<DeviceListResponse> list = new Gson().fromJson(json.get(10, TimeUnit.SECONDS), new TypeToken<List<DeviceListResponse>>() {}.getType());
        return list.get(0).getDevices();
    }
}
