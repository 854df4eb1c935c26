package app.cloud;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import com.garmetra.sdk.LifeManager;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

/**
 * The phone's push subscriptions for its devices at the push service
 * (https://CloudEnvironment.getPushDomain()/epns): register (9010), deregister (9020), devices with
 * unread events (9030), mark a device's events read (9040), sync the phone's device list (9060)
 * and the count of unread events (9070). Each request is one JSON POST, sent one at a time in
 * order; each answer reaches the listener on the main thread as a CloudEvent.
 */
public class CloudClient {

    public interface CloudEventListener {
        void onEvent(CloudEvent event);
    }

    private final String phoneId;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final ThreadPoolExecutor worker = new ThreadPoolExecutor(0, 1, 30, TimeUnit.SECONDS, new LinkedBlockingQueue<>());
    private volatile CloudEventListener listener;
    private volatile List<String> syncList;

    public CloudClient(Context context) {
        phoneId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID)
                + context.getPackageName();
    }

    public void setEventListener(CloudEventListener listener) {
        this.listener = listener;
    }

    /** type is "EPNS" for plugs and cameras, "^" for gateways; sound is the notification sound. */
    public void register(String type, String id, String user, String password, String sound, String extra) {
        JsonObject body = device(type, id, user, password);
        body.addProperty("sound", sound);
        body.addProperty("extra", extra);
        send("9010", body);
    }

    public void deregister(String type, String id, String user, String password) {
        send("9020", device(type, id, user, password));
    }

    /** Marks the device's events read. */
    public void subscribe(String type, String id, String user, String password) {
        send("9040", device(type, id, user, password));
    }

    /** Asks for the count of unread events. */
    public void reconnect() {
        send("9070", new JsonObject());
    }

    /** The phone's device list for syncPush; null when it has none. */
    public void setSyncList(List<String> ids) {
        syncList = ids;
    }

    /**
     * Syncs one device of the sync list: the service drops the phone's subscriptions of devices
     * not in the list and updates this one's. After the list's last device, asks which of the
     * list's devices have unread events (9030).
     */
    public void syncPush(String type, String id, String user, String password) {
        List<String> ids = syncList;
        JsonObject body = device(type, id, user, password);
        body.add("devices", new Gson().toJsonTree(ids));
        send("9060", body);
        if (ids != null && !ids.isEmpty() && ids.get(ids.size() - 1).equals(id)) {
            JsonObject query = new JsonObject();
            query.add("devices", new Gson().toJsonTree(ids));
            send("9030", query);
        }
    }

    /** Drops the requests not yet sent. */
    public void stop() {
        worker.getQueue().clear();
    }

    // The call forms of the callers.
    public void setListener(CloudEventListener listener) { setEventListener(listener); }
    public void setCallback(CloudEventListener listener) { setEventListener(listener); }
    public void registerPush(String type, String id, String user, String password) { register(type, id, user, password, null, null); }
    public void registerPushWithSound(String type, String id, String user, String password, String sound, String extra) { register(type, id, user, password, sound, extra); }
    public void sendPush(String type, String id, String user, String password, String sound, String extra) { register(type, id, user, password, sound, extra); }
    public void sendRequest(String type, String id, String user, String password, String sound, String extra) { register(type, id, user, password, sound, extra); }
    public void updateDevice(String type, String id, String user, String password, String sound, String extra) { register(type, id, user, password, sound, extra); }
    public void unregisterPush(String type, String id, String user, String password) { deregister(type, id, user, password); }
    public void requestEvents(String type, String id, String user, String password) { subscribe(type, id, user, password); }
    public void queryStatus() { reconnect(); }

    private static JsonObject device(String type, String id, String user, String password) {
        JsonObject body = new JsonObject();
        body.addProperty("type", type);
        body.addProperty("devid", id);
        body.addProperty("user", user);
        body.addProperty("passwd", password);
        return body;
    }

    private void send(String code, JsonObject body) {
        body.addProperty("request", code);
        body.addProperty("phone", phoneId);
        worker.execute(() -> post(code, body));
    }

    private void post(String code, JsonObject body) {
        CloudEvent event = new CloudEvent();
        event.code = code;
        event.content = body.has("devid") ? body.get("devid").getAsString() : null;
        HttpsURLConnection conn = null;
        try {
            URL url = new URL("https://" + LifeManager.environment.getPushDomain() + "/epns");
            conn = (HttpsURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json");
            try (OutputStream os = conn.getOutputStream()) {
                os.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            if (conn.getResponseCode() != 200) {
                event.status = String.valueOf(conn.getResponseCode());
            } else {
                try (BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8))) {
                    CloudEvent answer = new Gson().fromJson(in.readLine(), CloudEvent.class);
                    event.status = answer.status;
                    event.count = answer.count;
                    event.deviceIds = answer.deviceIds;
                }
            }
        } catch (Exception e) {
            event.status = "-1";
        } finally {
            if (conn != null) conn.disconnect();
        }
        CloudEventListener l = listener;
        if (l != null) mainHandler.post(() -> l.onEvent(event));
    }
}
