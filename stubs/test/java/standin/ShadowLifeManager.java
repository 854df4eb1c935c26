/*
 * Stand-in for the native library LifeAPI behind com.garmetra.sdk.LifeManager (the P2P/LAN/relay
 * tunnel to every device), as a Robolectric shadow of LifeManager's native methods. Like the
 * library, it answers on one worker thread, in order, through the instance's LifeMainCallback,
 * each request after a network round trip (ROUND_TRIP_MS), as a device on a network would.
 * No address is contacted: the device at the other end is its DeviceStandIn, found in
 * DeviceRegistry by MAC or duid.
 */
package standin;

import com.garmetra.sdk.LifeManager;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

@Implements(LifeManager.class)
public class ShadowLifeManager {

    @RealObject
    private LifeManager manager;

    /** How long each request takes to reach the device and its answer to come back. */
    private static final long ROUND_TRIP_MS = 50;

    private ExecutorService worker;

    /** Open tunnels by duid; touched only on the worker thread. */
    private final Map<String, Session> sessions = new HashMap<>();

    /** The duid of the last tunnel opened: pan/tilt names no device. */
    private String lastDuid = "";

    private static final class Session {
        final DeviceStandIn device;
        final int boots;
        boolean loggedIn;

        Session(DeviceStandIn device) {
            this.device = device;
            this.boots = device.boots();
        }
    }

    @Implementation
    protected int init(String api, String mainCallback, String videoCallback, String audioCallback, String msgCallback) {
        worker = Executors.newSingleThreadExecutor(r -> {
            Thread thread = new Thread(r, "LifeAPI");
            thread.setDaemon(true);
            return thread;
        });
        return LifeManager.LIFE_ERR_SUCCESS;
    }

    @Implementation
    protected void release() {
        post(sessions::clear);
        worker.shutdown();
    }

    @Implementation
    protected void connect(String cameraDevice) {
        post(() -> open(cameraDevice, tunnelType(field(cameraDevice, "rule"))));
    }

    @Implementation
    protected void connectByIP(String networkDevice) {
        post(() -> open(networkDevice, "LAN"));
    }

    @Implementation
    protected void disconnect(String device) {
        post(() -> {
            String duid = field(device, "devid");
            sessions.remove(duid);
            callback(duid, LifeManager.LIFE_JOB_DISCONNECT, 0, LifeManager.LIFE_ERR_SUCCESS, null);
        });
    }

    @Implementation
    protected void login(String credentialDevice, String body) {
        post(() -> {
            String duid = field(credentialDevice, "devid");
            Session session = session(duid);
            if (session == null) {
                callback(duid, LifeManager.LIFE_JOB_LOGIN, 0, LifeManager.LIFE_ERR_TUNNEL_CLOSED, null);
            } else if (!session.device.checkLogin(field(credentialDevice, "username"), field(credentialDevice, "password"))) {
                session.loggedIn = false;
                callback(duid, LifeManager.LIFE_JOB_LOGIN, 0, LifeManager.LIFE_ERR_PASSWORD, null);
            } else {
                session.loggedIn = true;
                reply(duid, LifeManager.LIFE_JOB_LOGIN, 0, session.device.answer(LifeManager.LIFE_JOB_LOGIN, body));
            }
        });
    }

    @Implementation
    protected void customCGI(String customDevice, String body) {
        post(() -> {
            String duid = field(customDevice, "devid");
            String custom = field(customDevice, "custom");
            request(duid, LifeManager.LIFE_JOB_CUSTOM_CGI, custom == null ? 0 : Integer.parseInt(custom), body);
        });
    }

    @Implementation
    protected void search() {
        post(() -> searchJob(LifeManager.LIFE_JOB_SEARCH));
    }

    @Implementation
    protected void searchSmart() {
        post(() -> searchJob(LifeManager.LIFE_JOB_SEARCH_SMART));
    }

    @Implementation
    protected void getSnapshot(String duid) {
        media(LifeManager.LIFE_JOB_GET_SNAPSHOT, duid, duid);
    }

    @Implementation
    protected void startRTSP(String duid) {
        media(LifeManager.LIFE_JOB_START_RTSP, duid, duid);
    }

    @Implementation
    protected void stopRTSP(String duid) {
        media(LifeManager.LIFE_JOB_STOP_RTSP, duid, duid);
    }

    @Implementation
    protected void panTilt(String command) {
        media(LifeManager.LIFE_JOB_PAN_TILT, null, command);
    }

    @Implementation
    protected void getEventList(String duid) {
        media(LifeManager.LIFE_JOB_GET_EVENT_LIST, duid, duid);
    }

    @Implementation
    protected void getEventFile(String duid) {
        media(LifeManager.LIFE_JOB_GET_EVENT_FILE, duid, duid);
    }

    @Implementation
    protected void startSendAudio(String duid, byte[] data, int size) {
        media(LifeManager.LIFE_JOB_START_SEND_AUDIO, duid, null);
    }

    @Implementation
    protected void sendAudio(String duid, byte[] data, int size) {
        media(LifeManager.LIFE_JOB_SEND_AUDIO, duid, null);
    }

    @Implementation
    protected void stopSendAudio(String duid) {
        media(LifeManager.LIFE_JOB_STOP_SEND_AUDIO, duid, null);
    }

    private void media(int job, String device, String argument) {
        post(() -> request(device == null ? lastDuid : field(device, "devid"), job, 0, argument));
    }

    private void open(String device, String tunnelType) {
        String duid = field(device, "devid");
        DeviceRegistry.Device found = DeviceRegistry.find(field(device, "mac"));
        if (found == null) found = find(duid);
        if (found == null) {
            callback(duid, LifeManager.LIFE_JOB_CONNECT, 0, LifeManager.LIFE_ERR_DEVICE_NOT_FOUND, null);
            return;
        }
        DeviceStandIn standIn = DeviceStandIns.of(found);
        int result = standIn.connectResult();
        if (result != LifeManager.LIFE_ERR_SUCCESS) {
            callback(duid, LifeManager.LIFE_JOB_CONNECT, 0, result, null);
            return;
        }
        sessions.put(duid, new Session(standIn));
        lastDuid = duid;
        callback(duid, LifeManager.LIFE_JOB_CONNECT, 0, result, standIn.connectInfo(tunnelType));
    }

    /** A job on an open tunnel that a login has passed. */
    private void request(String duid, int job, int customId, String body) {
        Session session = session(duid);
        if (session == null) {
            callback(duid, job, customId, LifeManager.LIFE_ERR_TUNNEL_CLOSED, null);
        } else if (!session.loggedIn) {
            callback(duid, job, customId, LifeManager.LIFE_ERR_PASSWORD, null);
        } else {
            reply(duid, job, customId, session.device.answer(job, body));
        }
    }

    private void searchJob(int job) {
        JsonArray found = new JsonArray();
        for (DeviceRegistry.Device device : DeviceRegistry.all()) {
            String entry = DeviceStandIns.of(device).searchEntry();
            if (entry != null) found.add(JsonParser.parseString(entry));
        }
        JsonObject reply = new JsonObject();
        reply.add("search", found);
        callback("", job, 0, LifeManager.LIFE_ERR_SUCCESS, reply.toString());
    }

    /** The open tunnel to duid, or null; a tunnel from before the device's last restart is closed. */
    private Session session(String duid) {
        Session session = sessions.get(duid);
        if (session != null && session.device.boots() != session.boots) {
            sessions.remove(duid);
            return null;
        }
        return session;
    }

    /** A device by duid: its MAC, or a duid made of its MAC and a number (DatabaseManager's). */
    private static DeviceRegistry.Device find(String duid) {
        if (duid == null) return null;
        for (DeviceRegistry.Device device : DeviceRegistry.all()) {
            if (duid.toUpperCase().startsWith(device.mac)) return device;
        }
        return null;
    }

    private static String tunnelType(String rule) {
        if (String.valueOf(LifeManager.LIFE_TUNNEL_RULE_P2P_ONLY).equals(rule)) return "P2P";
        if (String.valueOf(LifeManager.LIFE_TUNNEL_RULE_RELAY_ONLY).equals(rule)) return "RELAY";
        return "LAN";
    }

    /** A field of the device JSON the app passes; a plain string is taken as the duid itself. */
    private static String field(String json, String name) {
        try {
            JsonObject object = JsonParser.parseString(json).getAsJsonObject();
            return object.has(name) && !object.get(name).isJsonNull() ? object.get(name).getAsString() : null;
        } catch (RuntimeException notJson) {
            return "devid".equals(name) ? json : null;
        }
    }

    private void reply(String duid, int job, int customId, DeviceStandIn.Reply reply) {
        callback(duid, job, customId, reply.result, reply.json);
    }

    private void callback(String duid, int job, int customId, int result, String json) {
        byte[] data = json == null ? new byte[0] : json.getBytes(StandardCharsets.UTF_8);
        manager.LifeMainCallback(duid, job, customId, data, data.length, result);
    }

    private void post(Runnable job) {
        try {
            worker.execute(() -> {
                try {
                    Thread.sleep(ROUND_TRIP_MS);
                    job.run();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
            });
        } catch (RejectedExecutionException released) {
            // after release() the library answers nothing
        }
    }
}
