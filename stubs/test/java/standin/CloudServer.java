/*
 * Stand-in for the vendor's cloud, which cannot be had here: one HTTPS server on 127.0.0.1:443 that
 * answers every host name the app names (the JVM hosts file and trust store made by
 * build/cloud-certs.sh point them here):
 *  - /pluguser and /plugdev (com.garmetra.edismart.CloudApi): accounts (register with a mailed
 *    verification link, request_token, forget_password with a mailed temporary password,
 *    change_password), tokens that expire, and each account's device list (list, add, del);
 *  - /GetSchedule and /SetSchedule (schedule.client.ScheduleClient): a schedule per device;
 *  - /epns (app.cloud.CloudClient): a phone's push subscriptions and its devices' unread events.
 * State is in memory, seeded from DeviceRegistry. Each reply is one line of JSON.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import okhttp3.internal.tls.OkHostnameVerifier;

public final class CloudServer {

    /** How long a token from request_token stays valid, and the time to change a reset password. */
    static final long TOKEN_TTL_MS = 5 * 60 * 1000;

    private static final class Account {
        String passHash;
        /** "active", "pending" (e-mail not verified yet) or "reset" (temporary password mailed). */
        String state;
        String verifyCode;
        long resetUntil;
        final Map<String, JsonObject> devices = new LinkedHashMap<>();
    }

    private static final class Session {
        final String user;
        final long until;

        Session(String user, long until) {
            this.user = user;
            this.until = until;
        }
    }

    private static final Map<String, Account> accounts = new HashMap<>();
    private static final Map<String, Session> sessions = new HashMap<>();
    private static final Map<String, String> mailbox = new HashMap<>();
    private static final Map<String, JsonObject> schedules = new HashMap<>();
    /** phone id -> device id -> subscription (the 9010 request). */
    private static final Map<String, Map<String, JsonObject>> subscriptions = new HashMap<>();
    /** phone id -> device id -> events not read yet. */
    private static final Map<String, Map<String, Integer>> unread = new HashMap<>();
    private static final SecureRandom random = new SecureRandom();
    private static HttpsServer server;

    private CloudServer() {
    }

    /** Starts the server once per class loader, with the seeded account and its devices. */
    public static synchronized void start() throws Exception {
        if (server != null) return;
        seed();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        // Next to the trust store that build/cloud-certs.sh made (javax.net.ssl.trustStore).
        File dir = new File(System.getProperty("javax.net.ssl.trustStore")).getParentFile();
        try (InputStream in = new FileInputStream(new File(dir, "server.p12"))) {
            keys.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, "changeit".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        // Android's platform default verifier; the JVM's rejects every host, and ScheduleClient
        // asks the platform's after its own check.
        HttpsURLConnection.setDefaultHostnameVerifier(OkHostnameVerifier.INSTANCE);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        https.createContext("/pluguser", CloudServer::handle);
        https.createContext("/plugdev", CloudServer::handle);
        https.createContext("/GetSchedule", CloudServer::handle);
        https.createContext("/SetSchedule", CloudServer::handle);
        https.createContext("/epns", CloudServer::handle);
        https.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "cloud-standin");
            t.setDaemon(true);
            return t;
        }));
        https.start();
        server = https;
    }

    /** The last mail the cloud sent to the address (verification link or temporary password). */
    public static synchronized String mailTo(String email) {
        return mailbox.get(email);
    }

    /** A device reports an event: one more unread event for every phone subscribed to it. */
    public static synchronized void deviceEvent(String devid) {
        for (Map.Entry<String, Map<String, JsonObject>> phone : subscriptions.entrySet()) {
            if (phone.getValue().containsKey(devid)) {
                unread.computeIfAbsent(phone.getKey(), k -> new HashMap<>()).merge(devid, 1, Integer::sum);
            }
        }
    }

    /** The sound of the last push subscription (9010) to the device, or null when none. */
    public static synchronized String pushSound(String devid) {
        String sound = null;
        for (Map<String, JsonObject> phone : subscriptions.values()) {
            JsonObject sub = phone.get(devid);
            if (sub != null) sound = str(sub, "sound");
        }
        return sound;
    }

    private static void seed() {
        Account owner = new Account();
        owner.passHash = sha256(DeviceRegistry.ACCOUNT_PASSWORD);
        owner.state = "active";
        for (DeviceRegistry.Device d : DeviceRegistry.all()) {
            if (d.type.equals("camera")) continue;
            JsonObject dev = new JsonObject();
            dev.addProperty("devid", d.mac);
            dev.addProperty("mac", d.mac);
            dev.addProperty("nickname", d.name);
            dev.addProperty("passwd", d.password);
            dev.addProperty("model", d.model);
            if (d.type.equals("gateway")) {
                dev.addProperty("hubname", d.model);
                dev.addProperty("ix", 99);
            }
            owner.devices.put(d.mac, dev);
        }
        accounts.put(DeviceRegistry.ACCOUNT, owner);
    }

    private static void handle(HttpExchange ex) {
        String reply;
        try {
            String path = ex.getRequestURI().getPath();
            String query = ex.getRequestURI().getQuery();
            synchronized (CloudServer.class) {
                if ("GET".equals(ex.getRequestMethod())) {
                    reply = verify(query == null ? "" : query.replace("verify=", "")).toString();
                } else {
                    JsonObject body = JsonParser.parseString(new String(ex.getRequestBody().readAllBytes(),
                            StandardCharsets.UTF_8)).getAsJsonObject();
                    if (path.equals("/epns")) {
                        reply = push(body).toString();
                    } else if (path.endsWith("Schedule")) {
                        reply = schedule(path.equals("/SetSchedule"), body).toString();
                    } else if (body.has("requests")) {
                        reply = deviceList(body).toString();
                    } else {
                        reply = account(body).toString();
                    }
                }
            }
        } catch (Exception e) {
            reply = status("fail", "bad request", 400).toString();
        }
        try {
            byte[] out = (reply + "\n").getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json");
            ex.sendResponseHeaders(200, out.length);
            ex.getResponseBody().write(out);
        } catch (Exception ignored) {
        } finally {
            ex.close();
        }
    }

    // ---- accounts: /pluguser, /plugdev with "request" ----

    private static JsonObject account(JsonObject req) {
        String user = str(req, "user_id");
        String passwd = str(req, "passwd");
        Account acc = user == null ? null : accounts.get(user);
        switch (String.valueOf(str(req, "request"))) {
            case "register":
                if (acc != null) return status("fail", "Duplicated account", 1001);
                if (user == null || passwd == null) return status("fail", "missing user or password", 1002);
                acc = new Account();
                acc.passHash = passwd;
                acc.state = "pending";
                acc.verifyCode = hex(16);
                accounts.put(user, acc);
                mail(user, "https://assistant.vendorcloud.example/pluguser?verify=" + acc.verifyCode);
                return status("ok", "Success", 0);
            case "request_token":
                if (acc != null && acc.state.equals("pending") && acc.passHash.equalsIgnoreCase(passwd)) {
                    return status("fail", "pending account", 2001);
                }
                if (acc == null || !acc.passHash.equalsIgnoreCase(passwd)) {
                    return status("fail", "incorrect account information", 2000);
                }
                if (acc.state.equals("reset")) {
                    // The temporary password opens the window in which change_password needs no token.
                    acc.resetUntil = System.currentTimeMillis() + TOKEN_TTL_MS;
                    return status("fail", "reset password", 2002);
                }
                String token = hex(32);
                sessions.put(token, new Session(user, System.currentTimeMillis() + TOKEN_TTL_MS));
                JsonObject ok = status("ok", "Success", 0);
                ok.addProperty("token", token);
                return ok;
            case "forget_password":
                if (acc == null) return status("fail", "incorrect account information", 2000);
                String temporary = hex(4);
                acc.passHash = sha256(temporary);
                acc.state = "reset";
                mail(user, "temporary password: " + temporary);
                return status("ok", "Success", 0);
            case "change_password":
                if (acc == null) return status("fail", "incorrect account information", 2000);
                if (!user.equals(sessionUser(str(req, "token"))) && acc.resetUntil < System.currentTimeMillis()) {
                    return status("fail", "invalid token", 3000);
                }
                acc.passHash = passwd;
                acc.state = "active";
                acc.resetUntil = 0;
                return status("ok", "Success", 0);
            default:
                return status("fail", "unknown request", 400);
        }
    }

    private static JsonObject verify(String code) {
        for (Account acc : accounts.values()) {
            if (acc.state.equals("pending") && acc.verifyCode.equals(code)) {
                acc.state = "active";
                return status("ok", "Success", 0);
            }
        }
        return status("fail", "unknown link", 404);
    }

    private static String sessionUser(String token) {
        Session s = token == null ? null : sessions.get(token);
        if (s == null || s.until < System.currentTimeMillis()) {
            sessions.remove(token);
            return null;
        }
        return s.user;
    }

    // ---- device list: {"token", "requests":[{"request":"list"|"add"|"del", "device_list", "type"}]} ----

    private static JsonArray deviceList(JsonObject req) {
        JsonArray replies = new JsonArray();
        String user = sessionUser(str(req, "token"));
        if (user == null) {
            replies.add(status("fail", "invalid token", 3000));
            return replies;
        }
        Map<String, JsonObject> devices = accounts.get(user).devices;
        for (JsonElement e : req.getAsJsonArray("requests")) {
            JsonObject r = e.getAsJsonObject();
            String request = str(r, "request");
            JsonArray list = r.has("device_list") ? r.getAsJsonArray("device_list") : new JsonArray();
            JsonObject reply;
            if ("list".equals(request)) {
                reply = status("ok", "Success", 0);
                JsonArray out = new JsonArray();
                devices.values().forEach(out::add);
                reply.add("device_list", out);
            } else if ("add".equals(request)) {
                reply = add(devices, list, str(r, "type"));
            } else if ("del".equals(request)) {
                int removed = 0;
                for (JsonElement d : list) {
                    if (devices.remove(str(d.getAsJsonObject(), "devid")) != null) removed++;
                }
                reply = removed > 0 || list.size() == 0 ? status("ok", "Success", 0) : status("fail", "not found", 4004);
            } else {
                reply = status("fail", "unknown request", 400);
            }
            reply.addProperty("request", request);
            replies.add(reply);
        }
        return replies;
    }

    /** All or nothing: a MAC already in any account refuses the whole list. */
    private static JsonObject add(Map<String, JsonObject> devices, JsonArray list, String type) {
        Set<String> taken = new HashSet<>();
        for (Account acc : accounts.values()) {
            for (JsonObject d : acc.devices.values()) taken.add(String.valueOf(str(d, "mac")).toUpperCase());
        }
        for (JsonElement e : list) {
            String mac = str(e.getAsJsonObject(), "mac");
            if (mac == null || mac.isEmpty()) return status("fail", "missing mac", 4002);
            if (!taken.add(mac.toUpperCase())) return status("fail", "duplicated device", 4001);
        }
        for (JsonElement e : list) {
            JsonObject d = e.getAsJsonObject().deepCopy();
            String devid = str(d, "devid");
            if (devid == null || devid.isEmpty()) d.addProperty("devid", devid = str(d, "mac"));
            d.addProperty("type", type);
            devices.put(devid, d);
        }
        return status("ok", "Success", 0);
    }

    // ---- schedules: {"token", "uid" (or "uuid"), "mac", ...} ----

    private static JsonObject schedule(boolean set, JsonObject req) {
        if (str(req, "token") == null || str(req, "token").isEmpty()) return status("fail", "invalid token", 401);
        String uid = str(req, req.has("uid") ? "uid" : req.has("uuid") ? "uuid" : "mac");
        if (uid == null) return status("fail", "missing device", 400);
        JsonObject stored = schedules.computeIfAbsent(uid, k -> defaultSchedule(0, 0));
        if (!set) {
            JsonObject reply = status("ok", "Success", 200);
            reply.add("result", stored);
            return reply;
        }
        if (req.has("scheduleBody")) {
            // The default schedule: all off, in the phone's time zone.
            JsonObject zone = req.getAsJsonObject("scheduleBody").getAsJsonObject("timeZoneInfo");
            schedules.put(uid, defaultSchedule(zone.get("utcOffsetHours").getAsInt(), zone.get("daylightSaving").getAsInt()));
        } else {
            for (Map.Entry<String, JsonElement> e : req.entrySet()) {
                if (e.getValue().isJsonObject()) merge(stored, e.getValue().getAsJsonObject());
            }
        }
        return status("ok", "Success", 200);
    }

    private static JsonObject defaultSchedule(int timezone, int daylight) {
        JsonObject time = new JsonObject();
        time.addProperty("timezone", timezone);
        time.addProperty("daylightEnable", daylight);
        JsonObject config = new JsonObject();
        // Seven days of 96 quarter hours in hex, Sunday first.
        config.addProperty("switching", "0".repeat(7 * 24));
        config.addProperty("deviceTimezone", timezone);
        config.addProperty("daylightEnable", daylight);
        JsonObject result = new JsonObject();
        result.add("config", config);
        result.add("timeSetting", time);
        return result;
    }

    private static void merge(JsonObject into, JsonObject from) {
        for (Map.Entry<String, JsonElement> e : from.entrySet()) {
            JsonElement old = into.get(e.getKey());
            if (old != null && old.isJsonObject() && e.getValue().isJsonObject()) {
                merge(old.getAsJsonObject(), e.getValue().getAsJsonObject());
            } else {
                into.add(e.getKey(), e.getValue().deepCopy());
            }
        }
    }

    // ---- push: {"request":"90x0", "phone", "type", "devid", "user", "passwd", "sound", "devices"} ----

    private static JsonObject push(JsonObject req) {
        String phone = str(req, "phone");
        String devid = str(req, "devid");
        Map<String, JsonObject> subs = subscriptions.computeIfAbsent(phone, k -> new LinkedHashMap<>());
        Map<String, Integer> events = unread.computeIfAbsent(phone, k -> new HashMap<>());
        JsonObject reply = new JsonObject();
        String status = "200";
        switch (String.valueOf(str(req, "request"))) {
            case "9010":
                if (devid == null || devid.isEmpty()) status = "400";
                else subs.put(devid, req);
                break;
            case "9020":
                if (subs.remove(devid) == null) status = "5007";
                events.remove(devid);
                break;
            case "9040":
                if (!subs.containsKey(devid)) status = "404";
                events.remove(devid);
                break;
            case "9060":
                Set<String> keep = listed(req);
                if (keep != null) {
                    subs.keySet().retainAll(keep);
                    events.keySet().retainAll(keep);
                }
                JsonObject sub = subs.get(devid);
                if (sub == null) status = "5006";
                else for (String key : new String[] {"type", "user", "passwd"}) sub.add(key, req.get(key));
                break;
            case "9030":
                JsonArray ids = new JsonArray();
                Set<String> asked = listed(req);
                events.forEach((id, n) -> {
                    if (n > 0 && (asked == null || asked.contains(id))) ids.add(id);
                });
                reply.add("deviceIds", ids);
                break;
            case "9070":
                reply.addProperty("count", String.valueOf(events.values().stream().mapToInt(Integer::intValue).sum()));
                break;
            default:
                status = "400";
        }
        reply.addProperty("status", status);
        return reply;
    }

    private static Set<String> listed(JsonObject req) {
        if (!req.has("devices") || !req.get("devices").isJsonArray()) return null;
        Set<String> ids = new HashSet<>();
        req.getAsJsonArray("devices").forEach(e -> ids.add(e.getAsString()));
        return ids;
    }

    // ---- helpers ----

    private static JsonObject status(String status, String message, int code) {
        JsonObject o = new JsonObject();
        o.addProperty("status", status);
        o.addProperty("message", message);
        o.addProperty("code", code);
        return o;
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static void mail(String to, String text) {
        mailbox.put(to, text);
        System.out.println("[cloud stand-in] mail to " + to + ": " + text);
    }

    private static String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x));
        return s.toString();
    }

    static String sha256(String text) {
        try {
            StringBuilder s = new StringBuilder();
            for (byte x : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) {
                s.append(String.format("%02x", x));
            }
            return s.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
