/*
 * Stand-in for the gateway WS2000PK at the far end of the LifeAPI tunnel (see ShadowLifeManager).
 * It keeps its 3 x 8 sensor slots (temperature/humidity "htsensor", door/window "dwsensor", PIR
 * "pirsensor"), first filled from the sensors DeviceRegistry gives it, and answers the app's
 * envelope {"customer.name", uid, mac, "cmd":[{"id"}, payload]} with the same envelope: the payload
 * filled, then {"cmd_result"} (1 done, 0 refused).
 *  - "get" of {"gateway", "basic", "status"} (the login and the sensor list, app.protocol
 *    DeviceStateReport): each kind's sensors [{"index", "value", "status", "battery"}], its
 *    "fwversion" and "upgrade.status" (the firmware check asks for "status" alone);
 *  - "do" {"gateway":{"command":"pair"}}: it listens for a new sensor, which joins the first free
 *    slot of kind `pairKind` pairMillis later;
 *  - "do" {"gateway":{"command":"remove", "type", "index"}}: the slot is emptied;
 *  - "do" {"basic":{"username", "password"}} (Base64): it takes the new password, so the next login
 *    needs it (DeviceStandIn.checkLogin) and the old one is refused;
 *  - "do" {"feature":{"upgrade"}}: it upgrades to the firmware the vendor's server offers (LATEST),
 *    refusing tunnels meanwhile, and restarts.
 * Its name lives in the account only: the app renames a gateway or a sensor in the cloud.
 */
package standin;

import com.garmetra.sdk.LifeManager;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Arrays;
import java.util.Map;

public class GatewayStandIn implements DeviceStandIn {

    static final String[] KINDS = {"htsensor", "dwsensor", "pirsensor"};
    private static final String SHIPPED = "1.02", LATEST = "1.05";

    /** How long after a pair request the new sensor joins, and how long an upgrade takes. */
    public static volatile long pairMillis = 3_000, upgradeMillis = 30_000;

    /** The kind of sensor that joins when pairing: 0 temperature/humidity, 1 door/window, 2 PIR. */
    public volatile int pairKind = 1;

    private final DeviceRegistry.Device device;
    /** slots[kind][slot]: {value, battery}, or null when empty. */
    private final String[][][] slots = new String[3][8][];
    private String firmware = SHIPPED;
    private long pairAt, upgradeEnd;
    private int boots;

    GatewayStandIn(DeviceRegistry.Device device) {
        this.device = device;
        for (DeviceRegistry.Sensor sensor : device.sensors) {
            slots[sensor.kind][sensor.slot] = new String[]{sensor.value, String.valueOf(sensor.lowBattery)};
        }
    }

    @Override
    public DeviceRegistry.Device device() {
        return device;
    }

    @Override
    public synchronized int connectResult() {
        tick();
        return upgradeEnd > 0 ? LifeManager.LIFE_ERR_DEVICE_FW_UPGRADING : LifeManager.LIFE_ERR_SUCCESS;
    }

    @Override
    public synchronized int boots() {
        tick();
        return boots;
    }

    @Override
    public synchronized String firmware() {
        return firmware;
    }

    @Override
    public synchronized Reply answer(int job, String body) {
        Command command = Command.parse(job, body);
        if (command.error != null) return command.error;
        String action = command.action;
        JsonObject payload = command.payload;
        tick();
        int result = "get".equals(action) ? 1 : "do".equals(action) ? act(payload) : 0;
        return command.reply(result, fill(payload));
    }

    /** The sections asked for, filled from the gateway's state; other sections stay as sent. */
    private JsonObject fill(JsonObject payload) {
        JsonObject out = new JsonObject();
        for (Map.Entry<String, JsonElement> part : payload.entrySet()) {
            switch (part.getKey()) {
                case "gateway":
                    out.add("gateway", part.getValue().getAsJsonObject().has("command") ? part.getValue() : sensors());
                    break;
                case "basic":
                    JsonObject basic = new JsonObject();
                    basic.addProperty("fwversion", firmware);
                    basic.addProperty("model", device.model);
                    basic.addProperty("mac", device.mac);
                    out.add("basic", basic);
                    break;
                case "status":
                    JsonObject status = new JsonObject();
                    status.addProperty("upgrade.status", upgradeStatus());
                    status.addProperty("upgrade.fwversion", LATEST);
                    status.addProperty("upgrade.releasenote.url", "");
                    out.add("status", status);
                    break;
                default:
                    out.add(part.getKey(), part.getValue());
            }
        }
        return out;
    }

    private JsonObject sensors() {
        JsonObject gateway = new JsonObject();
        for (int kind = 0; kind < 3; kind++) {
            JsonArray list = new JsonArray();
            for (int slot = 0; slot < 8; slot++) {
                if (slots[kind][slot] == null) continue;
                JsonObject sensor = new JsonObject();
                sensor.addProperty("index", slot);
                sensor.addProperty("value", slots[kind][slot][0]);
                sensor.addProperty("status", 1);
                sensor.addProperty("battery", Integer.parseInt(slots[kind][slot][1]));
                list.add(sensor);
            }
            gateway.add(KINDS[kind], list);
        }
        return gateway;
    }

    private int act(JsonObject payload) {
        if (payload.has("feature") && payload.getAsJsonObject("feature").has("upgrade")) {
            if (upgradeStatus() != 1) return 0;
            upgradeEnd = System.currentTimeMillis() + upgradeMillis;
            return 1;
        }
        if (payload.has("basic") && payload.getAsJsonObject("basic").has("password")) {
            String password = PlugStandIn.decode(payload.getAsJsonObject("basic").get("password").getAsString());
            if (password == null) return 0;
            device.password = password;
            return 1;
        }
        JsonObject gateway = payload.has("gateway") ? payload.getAsJsonObject("gateway") : new JsonObject();
        String command = gateway.has("command") ? gateway.get("command").getAsString() : "";
        if (command.equals("pair")) {
            pairAt = System.currentTimeMillis() + pairMillis;
            return 1;
        }
        if (command.equals("remove")) {
            int kind = Arrays.asList(KINDS).indexOf(gateway.has("type") ? gateway.get("type").getAsString() : "");
            int slot = gateway.has("index") ? gateway.get("index").getAsInt() : -1;
            if (kind < 0 || slot < 0 || slot > 7 || slots[kind][slot] == null) return 0;
            slots[kind][slot] = null;
            return 1;
        }
        return 0;
    }

    /** 0 up to date, 1 a newer firmware is offered, 3 upgrading. */
    private int upgradeStatus() {
        if (upgradeEnd > 0) return 3;
        return firmware.equals(LATEST) ? 0 : 1;
    }

    /** Brings the gateway up to now: a sensor that paired, an upgrade that ended. */
    private void tick() {
        long now = System.currentTimeMillis();
        if (pairAt > 0 && now >= pairAt) {
            pairAt = 0;
            int kind = pairKind;
            for (int slot = 0; slot < 8; slot++) {
                if (slots[kind][slot] == null) {
                    slots[kind][slot] = new String[]{kind == 0 ? "21,50" : "0", "0"};
                    break;
                }
            }
        }
        if (upgradeEnd > 0 && now >= upgradeEnd) {
            upgradeEnd = 0;
            firmware = LATEST;
            boots++;
        }
    }
}
