/*
 * Stand-in for a smart plug in access-point (setup) mode at the far end of the LifeAPI tunnel (see
 * ShadowLifeManager): a new plug, out of the box, that opens its own Wi-Fi "EdiPlug.Setup XX" (XX
 * the last two MAC digits) with itself at 192.168.20.3. A plug is in setup mode when its
 * DeviceRegistry entry has type TYPE (DeviceRegistry.add(mac, model, TYPE, "1234")).
 * It answers the search of the phone that is on its Wi-Fi (ShadowPhoneWifi), connectByIP, the login
 * and the clock as the plug it is (a PlugStandIn of its own), and the setup's network CGIs: the
 * Wi-Fi survey of the networks in range (NETWORKS), the Wi-Fi settings, and their result
 * ("wifi.settings.result": 100 while it joins, then 0 joined, 2 joined but no internet, 4 the
 * network refused the key or is not there, 6 it needs a static address: a network without DHCP, until
 * the settings bring address, mask, gateway and DNS). Once joined it leaves
 * setup mode: its registry entry becomes an ordinary plug (type "plug", a PlugStandIn) that the
 * app reaches through connect. Its web server (SetupPlugWebServer) takes a firmware image.
 */
package standin;

import com.garmetra.sdk.LifeManager;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.List;

import app.net.json.JsonCodec;
import app.net.json.SearchResult;

public class SetupPlugStandIn implements DeviceStandIn {

    /** The DeviceRegistry type of a plug in setup mode. */
    public static final String TYPE = "plug.setup";
    /** Its address on its own Wi-Fi, and its web server's port there. */
    static final String ADDRESS = "192.168.20.3";
    static final int WEB_PORT = 10000;

    /** A Wi-Fi network in range of the plug and the phone. */
    public static final class Network {
        public final String ssid, bssid, auth, encryption, key;
        public final int channel, signal;
        /** Whether it hands out addresses, and whether it reaches the internet. */
        public final boolean dhcp, internet;

        public Network(String ssid, String bssid, String auth, String encryption, String key, int channel, int signal,
                       boolean dhcp, boolean internet) {
            this.ssid = ssid;
            this.bssid = bssid;
            this.auth = auth;
            this.encryption = encryption;
            this.key = key;
            this.channel = channel;
            this.signal = signal;
            this.dhcp = dhcp;
            this.internet = internet;
        }
    }

    /**
     * The networks in range; the first is the home network the phone is on. The workshop's hands out no
     * addresses: a plug joins it only with a static address.
     */
    public static final List<Network> NETWORKS = List.of(
            new Network("HomeNet", "74:DA:38:5E:10:01", "WPA2PSK", "AES", "home-secret-1", 6, 82, true, true),
            new Network("Neighbour", "00:1D:7E:22:41:09", "WPAPSK", "TKIP", "not-yours-42", 11, 31, true, true),
            new Network("Workshop", "00:24:01:7C:3A:55", "WPA2PSK", "AES", "workshop-77", 1, 64, false, true));

    /** How long joining a network takes. */
    private static final long JOIN_MILLIS = 2_000;

    private final DeviceRegistry.Device device;
    private final PlugStandIn plug;
    private int joinResult = -1;
    private long joinedAt;
    private boolean joined;
    private byte[] firmwareImage;

    SetupPlugStandIn(DeviceRegistry.Device device) {
        this.device = device;
        this.plug = new PlugStandIn(device);
    }

    public String ssid() {
        return "EdiPlug.Setup " + device.mac.substring(device.mac.length() - 2);
    }

    /** Whether its setup Wi-Fi is on: until it has joined a network. */
    public synchronized boolean inSetupMode() {
        return !joined;
    }

    /** The last firmware image its web server took, or null. */
    public synchronized byte[] firmwareImage() {
        return firmwareImage;
    }

    /** The web server's upload: the image is flashed and the plug restarts. */
    synchronized void flash(byte[] image) {
        firmwareImage = image;
        plug.answer(LifeManager.LIFE_JOB_CUSTOM_CGI, "{\"cmd\":[{\"id\":\"do\"},{\"feature\":{\"reboot\":null}}]}");
    }

    @Override
    public DeviceRegistry.Device device() {
        return device;
    }

    @Override
    public boolean checkLogin(String username, String password) {
        return plug.checkLogin(username, password);
    }

    @Override
    public int connectResult() {
        return plug.connectResult();
    }

    @Override
    public int boots() {
        return plug.boots();
    }

    @Override
    public String firmware() {
        return plug.firmware();
    }

    @Override
    public synchronized String searchEntry() {
        if (joined || !ssid().equals(ShadowPhoneWifi.setupNetwork())) return null;
        SearchResult entry = new SearchResult();
        entry.macAddress = device.mac;
        entry.uid = device.mac;
        entry.deviceName = device.name;
        entry.model = device.model;
        entry.fwVersion = plug.firmware();
        entry.ip = ADDRESS;
        entry.gateway = ADDRESS;
        entry.subnet = "255.255.255.0";
        entry.webPort = WEB_PORT;
        entry.vendor = "GARMETRA";
        entry.pnv = 1;
        entry.protocolVersion = String.valueOf(LifeManager.LIFE_DEV_PTL_VER_PNV_V3);
        return JsonCodec.toJson(entry);
    }

    @Override
    public synchronized Reply answer(int job, String body) {
        Command command = Command.parse(job, body);
        JsonObject network = command.error == null && command.payload.has("network")
                ? command.payload.getAsJsonObject("network") : null;
        if (job != LifeManager.LIFE_JOB_CUSTOM_CGI || network == null) return plug.answer(job, body);
        String action = command.action;
        JsonObject out = new JsonObject();
        int result = 1;
        if (network.has("wifi.survey")) {
            out.add("wifi.survey", survey());
        } else if ("set".equals(action) && network.has("wifi.ssid")) {
            joinResult = settle(network);
            joinedAt = System.currentTimeMillis() + JOIN_MILLIS;
        } else if (network.has("wifi.settings.result")) {
            out.addProperty("wifi.settings.result", settingsResult());
        } else {
            result = 0;
        }
        JsonObject section = new JsonObject();
        section.add("network", out);
        return command.reply(result, section);
    }

    private static JsonArray survey() {
        JsonArray list = new JsonArray();
        for (Network n : NETWORKS) {
            JsonObject entry = new JsonObject();
            entry.addProperty("mac", n.bssid);
            entry.addProperty("ssid", n.ssid);
            entry.addProperty("bssid", n.bssid);
            entry.addProperty("mode", "Infra");
            entry.addProperty("auth", n.auth);
            entry.addProperty("channel", n.channel);
            entry.addProperty("signal", n.signal);
            entry.addProperty("encryption", n.encryption);
            list.add(entry);
        }
        return list;
    }

    /** What joining the network of these settings will come to. */
    private static int settle(JsonObject settings) {
        Network target = null;
        for (Network n : NETWORKS) {
            if (n.ssid.equals(string(settings, "wifi.ssid"))) target = n;
        }
        String encryption = string(settings, "wifi.encryption");
        String key = "WEP".equalsIgnoreCase(encryption)
                ? string(settings, "wifi.wepkey" + string(settings, "wifi.wepkeyIndex")) : string(settings, "wifi.wpakey");
        if (target == null || !target.auth.equalsIgnoreCase(string(settings, "wifi.auth"))
                || !target.encryption.equalsIgnoreCase(encryption)
                || !("NONE".equals(target.encryption) || target.key.equals(key))) {
            return 4;
        }
        boolean staticAddress = "1".equals(string(settings, "ip.type")) && string(settings, "ip.static.ip") != null
                && string(settings, "ip.static.netmask") != null && string(settings, "ip.static.gateway") != null
                && string(settings, "ip.static.dns1") != null;
        if (!target.dhcp && !staticAddress) return 6;
        return target.internet ? 0 : 2;
    }

    /** -1 before any settings, 100 while joining; once joined (0) it is an ordinary plug of the registry. */
    private int settingsResult() {
        if (joinResult < 0) return -1;
        if (System.currentTimeMillis() < joinedAt) return 100;
        if (joinResult == 0 && !joined) {
            joined = true;
            DeviceRegistry.add(new DeviceRegistry.Device(device.mac, device.model, "plug", device.name, device.password));
        }
        return joinResult;
    }

    private static String string(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }
}
