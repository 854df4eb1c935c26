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
        /** A gateway's sensors when the world starts (paired and in the account). */
        public final List<Sensor> sensors = new ArrayList<>();

        Device(String mac, String model, String type, String name, String password) {
            this.mac = mac;
            this.model = model;
            this.type = type;
            this.name = name;
            this.password = password;
        }
    }

    /** A gateway's sensor: kind 0 temperature/humidity, 1 door/window, 2 PIR; its slot 0 to 7. */
    public static final class Sensor {
        public final int kind;
        public final int slot;
        public final String name;
        /** Its reading: "temperature,humidity", or 1 open / 0 closed, 1 motion / 0 none. */
        public final String value;
        public final int lowBattery;

        Sensor(int kind, int slot, String name, String value, int lowBattery) {
            this.kind = kind;
            this.slot = slot;
            this.name = name;
            this.value = value;
            this.lowBattery = lowBattery;
        }

        /** Its device id in the account: the gateway's MAC and the two digits kind, slot. */
        public String id(Device gateway) {
            return String.format("%s%d%d", gateway.mac, kind, slot);
        }
    }

    private static final Map<String, Device> DEVICES = new LinkedHashMap<>();

    static {
        reset();
    }

    private DeviceRegistry() {
    }

    /**
     * Back to the seeded world: three plugs, a gateway with four sensors (door/window slot 1 left
     * empty) and a camera, all with password 1234.
     */
    public static synchronized void reset() {
        DEVICES.clear();
        add(new Device("74DA38A00001", "SP-2101W", "plug", "Living room", "1234"));
        add(new Device("74DA38A00002", "SP-1101W", "plug", "Desk lamp", "1234"));
        add(new Device("74DA38A00003", "SP-2101W_V3", "plug", "Heater", "1234"));
        Device gateway = new Device("74DA38A00010", "WS2000PK", "gateway", "WS2000PK-A00010", "1234");
        gateway.sensors.add(new Sensor(0, 0, "Living room climate", "22,48", 0));
        gateway.sensors.add(new Sensor(1, 0, "Front door", "0", 0));
        gateway.sensors.add(new Sensor(1, 2, "Back door", "1", 1));
        gateway.sensors.add(new Sensor(2, 0, "Hallway motion", "0", 0));
        add(gateway);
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
