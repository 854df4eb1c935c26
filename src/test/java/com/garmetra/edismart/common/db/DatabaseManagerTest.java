/*
 * Tests DatabaseManager on a Robolectric application. Each test runs init and then getInstance,
 * and tearDown calls destroy, so every test re-initialises the singleton before using it. The
 * tests check three things: devices kept by MAC (adding one whose MAC is already stored replaces
 * it), the type filter in replaceAllDevices, and the round trip of the QR account text through
 * encryptQrString and decryptQrString.
 */
package com.garmetra.edismart.common.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

/** The encrypted device table the device list keeps (KeyJNI keys from the stand-in), and the account QR text. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseManagerTest {

    private DatabaseManager db;

    @Before
    public void setUp() {
        // init has to run before getInstance; tearDown's destroy means the next test's init runs
        // again.
        DatabaseManager.init(RuntimeEnvironment.getApplication());
        db = DatabaseManager.getInstance();
    }

    @After
    public void tearDown() {
        DatabaseManager.destroy();
    }

    /**
     * The duid is set to the MAC as well, so the record is the same whether it is looked up by MAC
     * or by duid.
     */
    private static DeviceData device(String mac, String model, int type, String name) {
        DeviceData device = new DeviceData();
        device.setMac(mac);
        device.setDuid(mac);
        device.setModel(model);
        device.setDeviceType(type);
        device.setName(name);
        return device;
    }

    @Test
    public void devicesAreAddedFoundReplacedByMacAndRemoved() {
        db.addDevice(device("74DA38A00001", "SP-2101W", 2, "Living room"));
        db.addDevice(device("74DA38A00010", "WS2000PK", 4, "Gateway"));
        assertEquals("Gateway", db.findDevice("74DA38A00010").getName());

        // Same MAC as the first add: the stored device is replaced rather than appended, so the
        // returned full list still holds 2 and the name read back is Lamp.
        List<DeviceData> all = db.addDevice(device("74DA38A00001", "SP-2101W", 2, "Lamp"));
        assertEquals(2, all.size());
        DeviceData plug = db.findDevice("74DA38A00001");
        assertEquals("Lamp", plug.getName());

        // removeDevice returns what is left: of the two devices, only the gateway remains.
        assertEquals(1, db.removeDevice(plug).size());
        assertNull(db.findDevice("74DA38A00001"));
    }

    @Test
    public void replacingTheListKeepsOnlyDevicesOfAKnownType() {
        // Type 2 is kept and type 0 is dropped, so only the first device comes back.
        List<DeviceData> kept = db.replaceAllDevices(Arrays.asList(
                device("74DA38A00002", "SP-1101W", 2, "Desk lamp"),
                device("74DA38A00020", "IC-7113W", 0, "Front door")));
        assertEquals(1, kept.size());
        assertEquals("74DA38A00002", kept.get(0).getMac());
    }

    @Test
    public void qrTextRoundTrips() {
        String account = "{\"username\":\"owner@mail.example\",\"password\":\"Owner1234\",\"time\":\"1\"}";
        // The encrypted text must differ from the JSON and must decrypt back to exactly the same
        // string.
        String qr = db.encryptQrString(account);
        assertNotEquals(account, qr);
        assertEquals(account, db.decryptQrString(qr));
    }
}
