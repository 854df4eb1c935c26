/*
 * Stand-in for the real world behind the app: the physical devices that exist (smart plugs, the
 * gateway with its sensors, an IP camera) and the cloud account that owns them. It is the one
 * source of that data for the device stand-ins (behind the LifeManager shadow) and for the cloud
 * stand-in server, so that the account's device list and the devices that answer agree.
 */
package standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class DeviceRegistry {

    /** The account that owns the seeded devices, and its password (plain; the cloud hashes it). */
    public static final String ACCOUNT = "owner@mail.example";
    public static final String ACCOUNT_PASSWORD = "Owner1234";

    /** One physical device. */
    public static final class Device {
        public final String mac;
        public final String model;
        /** "plug", "gateway" or "camera". */
        public final String type;
        public volatile String name;
        /** The device's own login password (user "admin"). */
        public volatile String password;

        Device(String mac, String model, String type, String name, String password) {
            this.mac = mac;
            this.model = model;
            this.type = type;
            this.name = name;
            this.password = password;
        }
    }

    private static final Map<String, Device> DEVICES = new LinkedHashMap<>();

    static {
        reset();
    }

    private DeviceRegistry() {
    }

    /** Back to the seeded world: three plugs, a gateway and a camera, all with password 1234. */
    public static synchronized void reset() {
        DEVICES.clear();
        add(new Device("74DA38A00001", "SP-2101W", "plug", "Living room", "1234"));
        add(new Device("74DA38A00002", "SP-1101W", "plug", "Desk lamp", "1234"));
        add(new Device("74DA38A00003", "SP-2101W_V3", "plug", "Heater", "1234"));
        add(new Device("74DA38A00010", "WS2000PK", "gateway", "WS2000PK-A00010", "1234"));
        add(new Device("74DA38A00020", "IC-7113W", "camera", "Front door", "1234"));
    }

    public static synchronized void add(Device device) {
        DEVICES.put(device.mac.toUpperCase(), device);
    }

    /** Adds a device that is not seeded (e.g. a new plug for the access-point setup). */
    public static synchronized Device add(String mac, String model, String type, String password) {
        Device device = new Device(mac.toUpperCase(), model, type, model + "-" + mac.substring(mac.length() - 6), password);
        add(device);
        return device;
    }

    public static synchronized Device find(String mac) {
        return mac == null ? null : DEVICES.get(mac.toUpperCase());
    }

    public static synchronized List<Device> all() {
        return new ArrayList<>(DEVICES.values());
    }
}
