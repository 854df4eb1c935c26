/*
 * Stand-in for one physical device at the far end of the LifeAPI tunnel (native library behind
 * com.garmetra.sdk.LifeManager). ShadowLifeManager opens the tunnel, checks the login and hands
 * each request body to the device's DeviceStandIn; DeviceStandIns makes one per registry device.
 */
package standin;

import com.garmetra.sdk.LifeManager;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import app.net.json.DeviceInfo;
import app.net.json.JsonCodec;

public interface DeviceStandIn {

    /** A device's answer: a LifeManager result code (LIFE_ERR_*) and the reply JSON, or null. */
    final class Reply {
        public final int result;
        public final String json;

        public Reply(int result, String json) {
            this.result = result;
            this.json = json;
        }
    }

    /**
     * A login or custom CGI body, {"cmd":[{"id": action}, payload]}, taken apart; error is the reply
     * when the job is neither or the body is no such envelope.
     */
    final class Command {
        public final JsonObject root;
        public final String action;
        public final JsonObject payload;
        public final Reply error;

        private Command(JsonObject root, String action, JsonObject payload, Reply error) {
            this.root = root;
            this.action = action;
            this.payload = payload;
            this.error = error;
        }

        public static Command parse(int job, String body) {
            if (job != LifeManager.LIFE_JOB_LOGIN && job != LifeManager.LIFE_JOB_CUSTOM_CGI) {
                return new Command(null, null, null, new Reply(LifeManager.LIFE_ERR_CMD_NOT_SUPPORT, null));
            }
            JsonObject root;
            try {
                root = JsonParser.parseString(body).getAsJsonObject();
            } catch (RuntimeException e) {
                return new Command(null, null, null, new Reply(LifeManager.LIFE_ERR_PARSER, null));
            }
            JsonArray cmd = root.getAsJsonArray("cmd");
            if (cmd == null) return new Command(null, null, null, new Reply(LifeManager.LIFE_ERR_FORMAT, null));
            String action = null;
            JsonObject payload = null;
            for (JsonElement entry : cmd) {
                JsonObject object = entry.getAsJsonObject();
                if (object.has("id")) action = object.get("id").getAsString();
                else if (payload == null) payload = object;
            }
            return new Command(root, action, payload == null ? new JsonObject() : payload, null);
        }

        /** The answer: the same envelope with the id entry, the filled payload and cmd_result. */
        public Reply reply(int result, JsonObject filled) {
            JsonObject id = new JsonObject();
            id.addProperty("id", action);
            JsonObject done = new JsonObject();
            done.addProperty("cmd_result", result);
            JsonArray reply = new JsonArray();
            reply.add(id);
            reply.add(filled);
            reply.add(done);
            root.add("cmd", reply);
            return new Reply(LifeManager.LIFE_ERR_SUCCESS, root.toString());
        }
    }

    /** The registry entry this stand-in is. */
    DeviceRegistry.Device device();

    /**
     * Answers one request: job 10 (login, after checkLogin passed) or 11 (custom CGI) with the JSON
     * body the app sent, or a media job (100 snapshot, 101/102 RTSP, 110 pan/tilt, 111/112 events,
     * 150-152 audio) with the argument the app passed.
     */
    Reply answer(int job, String body);

    default boolean checkLogin(String username, String password) {
        return device().password.equals(password);
    }

    /** LIFE_ERR_SUCCESS when a tunnel can be opened now, else e.g. LIFE_ERR_DEVICE_FW_UPGRADING. */
    default int connectResult() {
        return LifeManager.LIFE_ERR_SUCCESS;
    }

    /** Counts the device's restarts (reboot, reset, upgrade): a restart closes its open tunnels. */
    default int boots() {
        return 0;
    }

    default String firmware() {
        return "";
    }

    /** The tunnel data a connect answers with (app.net.json.DeviceInfo). */
    default String connectInfo(String tunnelType) {
        DeviceInfo info = new DeviceInfo();
        info.ipAddress = "127.0.0.1";
        info.alias = device().name;
        info.model = device().model;
        info.deviceType = device().type;
        info.firmwareVersion = firmware();
        info.protocolVersion = LifeManager.LIFE_DEV_PTL_VER_PNV_V3;
        info.tunnelType = tunnelType;
        info.port = 80;
        return JsonCodec.toJson(info);
    }

    /** Its entry in a LAN search reply (app.net.json.SearchResult JSON), or null if it does not answer. */
    default String searchEntry() {
        return null;
    }
}
