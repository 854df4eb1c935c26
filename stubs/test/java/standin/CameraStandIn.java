/*
 * Stand-in for a plain IP camera (IC-7113W and the like) at the far end of the LifeAPI tunnel (see
 * ShadowLifeManager), as the ipcam screens talk to it through /edilife.cgi. It keeps its settings in
 * the sections of the app's ipcam.model.DeviceConfig: system (id, name, name.maxlen,
 * password.maxlen, password), push (push, sound, vibrate), timezone (daylight, offset in minutes,
 * city) and clock (time, yyyyMMddHHmmss, its own wall clock). It answers the app's envelope
 * {"customer.name", uid, mac, "cmd":[{"id"}, payload]} with the same envelope: the payload's keys
 * filled from its state (the password is never told), then {"cmd_result"} (1 done, 0 refused).
 * "get" only reads; "set" stores each key given, a null leaving it unchanged, and refuses keys it
 * does not have and values out of its limits. Its login user is "admin" with the device's password.
 */
package standin;

import com.garmetra.sdk.LifeManager;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Map;

public class CameraStandIn implements DeviceStandIn {

    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");
    /** Name buffer of 33 bytes (32 characters and the terminating byte), password of 16. */
    private static final int NAME_BUFFER = 33, PASSWORD_MAX = 16;

    private final DeviceRegistry.Device device;
    private final JsonObject push = new JsonObject();
    private final JsonObject timezone = new JsonObject();
    /** Its clock's distance from the true time, from the last time set. */
    private long clockSkew;

    CameraStandIn(DeviceRegistry.Device device) {
        this.device = device;
        // factory settings
        push.addProperty("push", 1);
        push.addProperty("sound", 1);
        push.addProperty("vibrate", 0);
        timezone.addProperty("daylight", 0);
        timezone.addProperty("offset", 0);
        timezone.addProperty("city", "Greenwich Mean Time");
    }

    @Override
    public DeviceRegistry.Device device() {
        return device;
    }

    @Override
    public boolean checkLogin(String username, String password) {
        return "admin".equals(username) && device.password.equals(password);
    }

    @Override
    public synchronized Reply answer(int job, String body) {
        Command command = Command.parse(job, body);
        if (command.error != null) return command.error;
        String action = command.action;
        JsonObject payload = command.payload;
        int result = "get".equals(action) ? 1 : "set".equals(action) ? set(payload) : 0;
        return command.reply(result, fill(payload));
    }

    /** Checks every key first, then stores them all: a refused set changes nothing. */
    private int set(JsonObject payload) {
        for (int pass = 0; pass < 2; pass++) {
            for (Map.Entry<String, JsonElement> part : payload.entrySet()) {
                if (!part.getValue().isJsonObject()) return 0;
                for (Map.Entry<String, JsonElement> key : part.getValue().getAsJsonObject().entrySet()) {
                    JsonElement value = key.getValue();
                    if (value.isJsonNull()) continue;
                    if (!store(part.getKey() + "." + key.getKey(), value, pass == 1)) return 0;
                }
            }
        }
        return 1;
    }

    /** Checks one value against the camera's limits, and stores it if store is set. */
    private boolean store(String key, JsonElement value, boolean store) {
        try {
            switch (key) {
                case "system.name":
                    String name = value.getAsString();
                    if (name.isEmpty() || name.length() >= NAME_BUFFER) return false;
                    if (store) device.name = name;
                    return true;
                case "system.password":
                    String password = value.getAsString();
                    if (password.isEmpty() || password.length() > PASSWORD_MAX) return false;
                    if (store) device.password = password;
                    return true;
                case "push.push":
                case "push.sound":
                case "push.vibrate":
                case "timezone.daylight":
                    int flag = value.getAsInt();
                    if (flag != 0 && flag != 1) return false;
                    if (store) (key.startsWith("push.") ? push : timezone).addProperty(key.substring(key.indexOf('.') + 1), flag);
                    return true;
                case "timezone.offset":
                    int offset = value.getAsInt();
                    if (offset < -720 || offset > 840) return false;
                    if (store) timezone.addProperty("offset", offset);
                    return true;
                case "timezone.city":
                    if (store) timezone.addProperty("city", value.getAsString());
                    return true;
                case "clock.time":
                    // the time given is its wall clock in its zone
                    long set = LocalDateTime.parse(value.getAsString(), TIME).toInstant(zone()).toEpochMilli();
                    if (store) clockSkew = set - System.currentTimeMillis();
                    return true;
                default:
                    return false;
            }
        } catch (RuntimeException wrongType) {
            return false;
        }
    }

    /** The payload with every key the camera holds set to its value; keys it lacks keep the app's. */
    private JsonObject fill(JsonObject payload) {
        JsonObject out = new JsonObject();
        for (Map.Entry<String, JsonElement> part : payload.entrySet()) {
            if (!part.getValue().isJsonObject()) {
                out.add(part.getKey(), part.getValue());
                continue;
            }
            JsonObject section = new JsonObject();
            for (Map.Entry<String, JsonElement> key : part.getValue().getAsJsonObject().entrySet()) {
                JsonElement have = value(part.getKey() + "." + key.getKey());
                section.add(key.getKey(), have != null ? have : key.getValue());
            }
            out.add(part.getKey(), section);
        }
        return out;
    }

    private JsonElement value(String key) {
        switch (key) {
            case "system.id":
                return new JsonPrimitive(device.mac);
            case "system.name":
                return new JsonPrimitive(device.name);
            case "system.name.maxlen":
                return new JsonPrimitive(NAME_BUFFER);
            case "system.password.maxlen":
                return new JsonPrimitive(PASSWORD_MAX);
            case "clock.time":
                return new JsonPrimitive(LocalDateTime.ofInstant(Instant.ofEpochMilli(System.currentTimeMillis() + clockSkew), zone()).format(TIME));
            default:
                JsonObject section = key.startsWith("push.") ? push : key.startsWith("timezone.") ? timezone : null;
                return section == null ? null : section.get(key.substring(key.indexOf('.') + 1));
        }
    }

    /** Its zone offset with daylight saving. */
    private ZoneOffset zone() {
        return ZoneOffset.ofTotalSeconds((timezone.get("offset").getAsInt() + 60 * timezone.get("daylight").getAsInt()) * 60);
    }
}
