/*
 * Stand-in for the smart plugs SP-1101W, SP-2101W and SP-2101W_V3 at the far end of the LifeAPI
 * tunnel (see ShadowLifeManager). It keeps the plug's settings as the wire keys of the app's
 * request classes (app/config, app/net/json: "power.switch", "smtp.server", "schedule.0.rules.list"
 * ...), grouped in their sections (status, basic, properties, datetime, storage, events, feature),
 * and answers the app's envelope {"customer.name", uid, mac, "cmd":[{"id"}, payload]} with the same
 * envelope: the payload's keys filled from its state, then {"cmd_result"} (1 done, else the
 * failure). "set" stores and acts, "do" only acts (reboot, reset, upgrade, test mail, alarm seen).
 * Its own logic: a relay and a meter (a load of `watts`, energy from the on-times, history in
 * AppLog.ENCODE_CHARS base-62 Wh), the day schedules it follows (rules in AppLog.timeChars), the
 * over-current/over-power and usage limits that switch it off (power.nexttoggle -2/-4 until the
 * app's power.off.alarm, -32/-16/-8 for day/week/month usage while that limit applies), its clock
 * and time zone, a test mail checked and put in `outbox`, and a firmware upgrade to the version the
 * vendor's server offers (LATEST). SP-1101W has no meter.
 */
package standin;

import com.garmetra.sdk.LifeManager;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeSet;

import app.data.AppLog;

public class PlugStandIn implements DeviceStandIn {

    static final double VOLTS = 230;
    private static final long WEEK = 7 * 24 * 3600_000L;
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");
    private static final Map<String, String> SHIPPED = Map.of("SP-1101W", "2.09", "SP-2101W", "3.02", "SP-2101W_V3", "1.06", "SP-2110W", "1.00");
    /** The firmware the vendor's update server offers for each model. */
    private static final Map<String, String> LATEST = Map.of("SP-1101W", "3.01", "SP-2101W", "3.05", "SP-2101W_V3", "1.06", "SP-2110W", "1.00");

    /** How long an upgrade takes; tests may shorten it. */
    public static volatile long upgradeMillis = 30_000;

    /** The load plugged in, in watts, taken at each switch-on. */
    public volatile double watts = 60;

    /** Recipients of the test mails sent. */
    public final List<String> outbox = new ArrayList<>();

    private final DeviceRegistry.Device device;
    private final boolean meter;
    private final Map<String, JsonObject> sections = new LinkedHashMap<>();
    /** On-times {start, end, watts} in epoch ms; end is Double.MAX_VALUE while on. */
    private final List<double[]> onTimes = new ArrayList<>();
    private String username;
    private long clockSkew;
    private long lastTick;
    private int tripped;
    private long upgradeEnd;
    private int boots;

    PlugStandIn(DeviceRegistry.Device device) {
        this.device = device;
        this.meter = !device.model.startsWith("SP-1101W");
        defaults();
        // the evenings it ran before the app first saw it
        LocalDateTime today = local(lastTick).truncatedTo(ChronoUnit.DAYS);
        for (int day = 400; day > 0; day--) {
            LocalDateTime evening = today.minusDays(day).withHour(18);
            onTimes.add(new double[]{epoch(evening), epoch(evening.plusHours(5)), watts});
        }
    }

    private void defaults() {
        sections.clear();
        onTimes.clear();
        username = "admin";
        clockSkew = 0;
        tripped = 0;
        lastTick = System.currentTimeMillis();
        TimeZone zone = TimeZone.getDefault();
        put("basic", "model", device.model, "mac", device.mac, "name", device.name, "cgiversion", "1.0",
                "name.maxlen", 32, "password.maxlen", 16, "usergroup", 0, "cloud.enable", 1,
                "model.id", device.model.startsWith("SP-1101W") ? 1 : device.model.endsWith("V3") ? 3 : 2,
                "fwversion", SHIPPED.get(device.model), "protocolversion", String.valueOf(LifeManager.LIFE_DEV_PTL_VER_PNV_V3),
                "produce.country.code", 2);
        put("properties", "support.schedule", 1, "support.push", 1, "support.meter", meter ? 1 : 0,
                "support.meter.history", meter ? 1 : 0, "support.cloud.schedule", device.model.endsWith("V3") ? 1 : 0);
        put("status", "power.switch", 0, "power.last.toggle.time", "", "online.number", 1, "temperature", 0, "moisture", 0);
        put("datetime", "tzminute", zone.getRawOffset() / 60_000, "tzcity", zone.getDisplayName(Locale.ENGLISH),
                "daylight.enable", zone.inDaylightTime(new java.util.Date()) ? 1 : 0, "mode", 1);
        put("storage", "smtp.server", "", "smtp.port", 25, "smtp.rcpt", "", "smtp.retn", "", "smtp.usessl", 0,
                "smtp.auth", 0, "smtp.username", "", "smtp.password", "", "smtp.notify.enable", 0,
                "smtp.toggle.notify.enable", 0, "smtp.report.day.notify.enable", 0,
                "smtp.report.week.notify.enable", 0, "smtp.report.month.notify.enable", 0);
        put("events", "push.enable", 1, "power.switch.push", 1, "power.overtime.push", 0, "power.overtime", 0,
                "reconnect.push", 1, "reconnect.notify", 0, "power.budget.unitprice", 0.15,
                "power.over.a.upperlimit", 15.0, "power.over.w.upperlimit", 3450.0, "power.off.alarm", 0,
                "power.occur.over.a.value", 0.0, "power.occur.over.a.time", "",
                "power.occur.over.w.value", 0.0, "power.occur.over.w.time", "");
        for (String period : new String[]{"day", "week", "month"}) {
            put("events", "power.budget." + period + ".push", 0, "power.budget." + period + ".notify", 0,
                    "power.budget." + period + ".enable", 0, "power.budget." + period + ".upperlimit", 0.0);
        }
        for (int day = 0; day < 7; day++) {
            put("feature", "schedule." + day + ".state.switch", 0, "schedule." + day + ".state", daySchedule(""),
                    "schedule." + day + ".rules.list", "");
        }
        put("feature", "nightlight.enable", 0, "nightlight.color", "0"); // the app reads "0" (green), "r", "g", "b"
        tick();
    }

    @Override
    public DeviceRegistry.Device device() {
        return device;
    }

    @Override
    public synchronized boolean checkLogin(String user, String password) {
        return username.equals(user) && device.password.equals(password);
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
        return str("fwversion");
    }

    @Override
    public synchronized Reply answer(int job, String body) {
        Command command = Command.parse(job, body);
        if (command.error != null) return command.error;
        String action = command.action;
        JsonObject payload = command.payload;
        tick();
        int result = "get".equals(action) ? 1 : act(action, payload);
        tick();
        return command.reply(result, fill(payload));
    }

    /** The payload with every key the plug holds set to its value; keys it lacks keep the app's. */
    private JsonObject fill(JsonObject payload) {
        JsonObject out = new JsonObject();
        for (Map.Entry<String, JsonElement> part : payload.entrySet()) {
            String name = part.getKey();
            if (part.getValue().isJsonObject()) {
                JsonObject asked = part.getValue().getAsJsonObject();
                JsonObject section = new JsonObject();
                for (Map.Entry<String, JsonElement> key : asked.entrySet()) {
                    JsonElement have = key.getKey().equals("password") ? null : find(name, key.getKey());
                    if (key.getKey().equals("power.energy.history")) {
                        have = new JsonPrimitive(history(string(asked, "power.energy.history.date"), string(asked, "power.energy.history.unit")));
                    }
                    section.add(key.getKey(), have != null ? have : key.getValue());
                }
                out.add(name, section);
            } else if (part.getValue().isJsonNull() && sections.containsKey(name)) {
                out.add(name, sections.get(name).deepCopy());
            } else {
                out.add(name, part.getValue());
            }
        }
        return out;
    }

    private int act(String action, JsonObject payload) {
        boolean set = "set".equals(action);
        if (!set && !"do".equals(action)) return 0;
        long now = System.currentTimeMillis();
        int result = 1;
        boolean reboot = false, reset = false;
        String time = null;
        Set<Integer> ruleDays = new TreeSet<>();
        for (Map.Entry<String, JsonElement> part : payload.entrySet()) {
            if (!part.getValue().isJsonObject()) continue;
            String section = part.getKey();
            JsonObject values = part.getValue().getAsJsonObject();
            if (!set && values.has("smtp.server")) return testMail(values);
            for (Map.Entry<String, JsonElement> entry : values.entrySet()) {
                String key = entry.getKey();
                JsonElement value = entry.getValue();
                if (key.equals("reboot")) reboot = true;
                else if (key.equals("reset")) reset = true;
                else if (key.equals("upgrade")) result = startUpgrade(now);
                else if (key.equals("schedule.update")) continue; // V3 schedules live in the cloud's schedule service
                else if (key.equals("power.off.alarm")) tripped = 0; // the app acknowledges the alarm with "do"
                else if (!set || value.isJsonNull()) continue;
                else if (section.equals("basic") && key.equals("password")) {
                    String password = decode(value.getAsString());
                    if (password == null) result = 0;
                    else device.password = password;
                } else if (section.equals("basic") && key.equals("username")) {
                    String user = decode(value.getAsString());
                    if (user == null) result = 0;
                    else username = user;
                } else if (key.equals("power.switch")) {
                    if (value.getAsInt() == 1) tripped = 0;
                    setPower(value.getAsInt() == 1, now);
                } else if (key.equals("systemtime")) {
                    time = value.getAsString();
                } else {
                    if (key.equals("name")) device.name = value.getAsString();
                    if (key.matches("schedule\\.\\d\\.rules\\.list")) ruleDays.add(key.charAt(9) - '0');
                    store(section, key, value);
                }
            }
        }
        // the plug runs what the rules say, whatever day state came with them
        for (int day : ruleDays) store("feature", "schedule." + day + ".state", new JsonPrimitive(daySchedule(str("schedule." + day + ".rules.list"))));
        if (time != null && !time.equals("-1")) {
            try {
                // the app sends standard time; the plug adds daylight saving itself
                clockSkew = LocalDateTime.parse(time, TIME).toInstant(ZoneOffset.ofTotalSeconds(num("tzminute") * 60)).toEpochMilli() - now;
            } catch (RuntimeException e) {
                result = 0;
            }
        }
        if (reset) {
            device.password = "1234";
            device.name = device.model + "-" + device.mac.substring(device.mac.length() - 6);
            defaults();
        }
        if (reset || reboot) boots++;
        return result;
    }

    /** Result codes the app shows: -1 bad server name, -2 no connection, -3 account, -4 data. */
    private int testMail(JsonObject asked) {
        JsonObject mail = sections.get("storage").deepCopy();
        for (Map.Entry<String, JsonElement> entry : asked.entrySet()) {
            if (!entry.getValue().isJsonNull()) mail.add(entry.getKey(), entry.getValue());
        }
        String server = string(mail, "smtp.server"), recipient = string(mail, "smtp.rcpt");
        int port = mail.get("smtp.port").getAsInt();
        if (server == null || !server.matches("[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)+")) return -1;
        if (port < 1 || port > 65535) return -2;
        if (mail.get("smtp.auth").getAsInt() == 1 && (isEmpty(decode(string(mail, "smtp.username"))) || isEmpty(decode(string(mail, "smtp.password"))))) {
            return -3;
        }
        if (recipient == null || !recipient.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return -4;
        outbox.add(recipient);
        return 1;
    }

    private int startUpgrade(long now) {
        if (upgradeStatus() != 1) return 0;
        upgradeEnd = now + upgradeMillis;
        return 1;
    }

    /** 0 up to date, 1 a newer firmware is offered, 3 upgrading. */
    private int upgradeStatus() {
        if (upgradeEnd > 0) return 3;
        String[] have = str("fwversion").split("\\."), offered = LATEST.get(device.model).split("\\.");
        for (int i = 0; i < Math.max(have.length, offered.length); i++) {
            int a = i < have.length ? Integer.parseInt(have[i]) : 0, b = i < offered.length ? Integer.parseInt(offered[i]) : 0;
            if (a != b) return b > a ? 1 : 0;
        }
        return 0;
    }

    /** Brings the plug up to now: upgrade, schedule, limits, and the readings it reports. */
    private void tick() {
        long now = System.currentTimeMillis();
        if (upgradeEnd > 0 && now >= upgradeEnd) {
            upgradeEnd = 0;
            store("basic", "fwversion", new JsonPrimitive(LATEST.get(device.model)));
            boots++;
        }
        followSchedule(lastTick, now);
        lastTick = now;
        if (tripped <= -8 && usageAlarm(now) == 0) tripped = 0;
        if (on()) enforceLimits(now);
        double load = on() && meter ? onTimes.get(onTimes.size() - 1)[2] : 0;
        put("status", "systemtime", local(now).format(TIME), "power.current.watt", round(load), "power.current.ampere", round(load / VOLTS),
                "power.nexttoggle", tripped != 0 ? tripped : nextToggle(now), "upgrade.status", upgradeStatus(),
                "upgrade.fwversion", LATEST.get(device.model), "upgrade.releasenote.url", "");
        LocalDateTime today = local(now).truncatedTo(ChronoUnit.DAYS);
        put("storage", "power.energy.day", kwh(today, now), "power.energy.week", kwh(today.minusDays(today.getDayOfWeek().getValue() % 7), now),
                "power.energy.month", kwh(today.withDayOfMonth(1), now));
    }

    private void enforceLimits(long now) {
        double load = meter ? onTimes.get(onTimes.size() - 1)[2] : 0;
        double limitA = dbl("power.over.a.upperlimit"), limitW = dbl("power.over.w.upperlimit");
        if (limitA > 0 && load / VOLTS > limitA) {
            trip(-2, now);
            put("events", "power.occur.over.a.value", round(load / VOLTS), "power.occur.over.a.time", local(now).format(TIME));
        } else if (limitW > 0 && load > limitW) {
            trip(-4, now);
            put("events", "power.occur.over.w.value", round(load), "power.occur.over.w.time", local(now).format(TIME));
        } else if (usageAlarm(now) != 0) {
            trip(usageAlarm(now), now);
        }
    }

    /** -32, -16 or -8 when the day's, week's or month's usage has reached its turn-off limit, else 0. */
    private int usageAlarm(long now) {
        LocalDateTime today = local(now).truncatedTo(ChronoUnit.DAYS);
        LocalDateTime[] starts = {today, today.minusDays(today.getDayOfWeek().getValue() % 7), today.withDayOfMonth(1)};
        String[] periods = {"day", "week", "month"};
        for (int i = 0; i < 3; i++) {
            double limit = dbl("power.budget." + periods[i] + ".upperlimit");
            if (num("power.budget." + periods[i] + ".enable") == 1 && limit > 0 && kwh(starts[i], now) >= limit) return -32 >> i;
        }
        return 0;
    }

    private void trip(int alarm, long now) {
        setPower(false, now);
        tripped = alarm;
    }

    /** Switches at every schedule change (minute boundary) between the two times. */
    private void followSchedule(long from, long to) {
        if (!anySchedule()) return;
        for (LocalDateTime minute = local(Math.max(from, to - WEEK)).truncatedTo(ChronoUnit.MINUTES).plusMinutes(1);
             epoch(minute) <= to; minute = minute.plusMinutes(1)) {
            Boolean now = scheduled(minute), before = scheduled(minute.minusMinutes(1));
            if (now != null && before != null && !now.equals(before)) setPower(now, epoch(minute));
        }
    }

    /** Minutes to the next schedule change within a week, or -1. */
    private int nextToggle(long now) {
        if (!anySchedule()) return -1;
        LocalDateTime minute = local(now).truncatedTo(ChronoUnit.MINUTES);
        for (int ahead = 1; ahead <= 7 * 24 * 60; ahead++) {
            Boolean next = scheduled(minute.plusMinutes(ahead)), before = scheduled(minute.plusMinutes(ahead - 1));
            if (next != null && before != null && !next.equals(before)) return ahead;
        }
        return -1;
    }

    private boolean anySchedule() {
        for (int day = 0; day < 7; day++) {
            if (num("schedule." + day + ".state.switch") == 1) return true;
        }
        return false;
    }

    /** On or off at that minute by its day's schedule, or null when the day's schedule is off. */
    private Boolean scheduled(LocalDateTime minute) {
        int day = minute.getDayOfWeek().getValue() % 7;
        if (num("schedule." + day + ".state.switch") != 1) return null;
        int index = minute.getHour() * 60 + minute.getMinute();
        int nibble = Character.digit(str("schedule." + day + ".state").charAt(index / 4), 16);
        return (nibble >> (3 - index % 4) & 1) == 1;
    }

    /** The day's 360 hex digits (4 minutes each, first minute the high bit) from its rule text. */
    private static String daySchedule(String rules) {
        boolean[] on = new boolean[1440];
        for (String rule : rules.split("-")) {
            if (rule.length() < 5 || rule.charAt(4) != '1') continue;
            int sh = digit(rule.charAt(0)), sm = digit(rule.charAt(1)), eh = digit(rule.charAt(2)), em = digit(rule.charAt(3));
            if (sh < 0 || sm < 0 || eh < 0 || em < 0 || sh > 23 || eh > 23 || sm > 59 || em > 59) continue;
            int end = eh * 60 + em == 0 ? 1440 : eh * 60 + em;
            for (int m = sh * 60 + sm; m < end; m++) on[m] = true;
        }
        StringBuilder hex = new StringBuilder();
        for (int m = 0; m < 1440; m += 4) {
            int nibble = (on[m] ? 8 : 0) | (on[m + 1] ? 4 : 0) | (on[m + 2] ? 2 : 0) | (on[m + 3] ? 1 : 0);
            hex.append(Character.toUpperCase(Character.forDigit(nibble, 16)));
        }
        return hex.toString();
    }

    private static int digit(char c) {
        return new String(AppLog.timeChars).indexOf(c);
    }

    /** Meter history for the periods from start to end (inclusive), "=" for those not begun yet. */
    private String history(String date, String unit) {
        if (date == null || unit == null || !meter) return "";
        ChronoUnit step = unit.equals("HOUR") ? ChronoUnit.HOURS : unit.equals("DAY") ? ChronoUnit.DAYS : ChronoUnit.MONTHS;
        long now = System.currentTimeMillis();
        StringBuilder out = new StringBuilder();
        try {
            String[] range = date.split("-");
            LocalDateTime last = range.length > 1 ? period(range[1]) : local(now);
            for (LocalDateTime p = period(range[0]); !p.isAfter(last) && out.length() < 50_000; p = p.plus(1, step)) {
                if (out.length() > 0) out.append('-');
                if (epoch(p) > now) {
                    out.append('=');
                } else {
                    // hours count up from the day's start; the app takes the differences
                    long from = epoch(step == ChronoUnit.HOURS ? p.truncatedTo(ChronoUnit.DAYS) : p);
                    out.append(base62(Math.round(wh(from, Math.min(epoch(p.plus(1, step)), now)))));
                }
            }
        } catch (RuntimeException e) {
            return "";
        }
        return out.toString();
    }

    private static LocalDateTime period(String text) {
        return LocalDateTime.of(Integer.parseInt(text.substring(0, 4)), Integer.parseInt(text.substring(4, 6)),
                text.length() >= 8 ? Integer.parseInt(text.substring(6, 8)) : 1,
                text.length() >= 10 ? Integer.parseInt(text.substring(8, 10)) : 0, 0);
    }

    private static String base62(long value) {
        char[] digits = AppLog.ENCODE_CHARS;
        StringBuilder out = new StringBuilder();
        do {
            out.insert(0, digits[(int) (value % digits.length)]);
            value /= digits.length;
        } while (value > 0);
        return out.toString();
    }

    private void setPower(boolean turnOn, long at) {
        if (turnOn == on()) return;
        if (turnOn) onTimes.add(new double[]{at, Double.MAX_VALUE, watts});
        else onTimes.get(onTimes.size() - 1)[1] = at;
        put("status", "power.switch", turnOn ? 1 : 0, "power.last.toggle.time", local(at).format(TIME));
    }

    private boolean on() {
        return num("power.switch") == 1;
    }

    private double wh(long from, long to) {
        double sum = 0;
        for (double[] span : onTimes) {
            sum += Math.max(0, Math.min(to, span[1]) - Math.max(from, span[0])) * span[2] / 3_600_000;
        }
        return meter ? sum : 0;
    }

    private double kwh(LocalDateTime from, long to) {
        return Math.round(wh(epoch(from), to)) / 1000.0;
    }

    private static double round(double value) {
        return Math.round(value * 1000) / 1000.0;
    }

    /** The plug's wall clock: its own time set, its time zone, its daylight saving. */
    private ZoneOffset zone() {
        return ZoneOffset.ofTotalSeconds((num("tzminute") + 60 * num("daylight.enable")) * 60);
    }

    private LocalDateTime local(long time) {
        return LocalDateTime.ofInstant(Instant.ofEpochMilli(time + clockSkew), zone());
    }

    private long epoch(LocalDateTime time) {
        return time.toInstant(zone()).toEpochMilli() - clockSkew;
    }

    private void put(String section, Object... pairs) {
        for (int i = 0; i < pairs.length; i += 2) {
            Object value = pairs[i + 1];
            store(section, (String) pairs[i], value instanceof Number ? new JsonPrimitive((Number) value) : new JsonPrimitive(String.valueOf(value)));
        }
    }

    /** Stores a key in its section, and in any other section that holds the same key. */
    private void store(String section, String key, JsonElement value) {
        sections.computeIfAbsent(section, s -> new JsonObject()).add(key, value);
        for (JsonObject other : sections.values()) {
            if (other.has(key)) other.add(key, value);
        }
    }

    private JsonElement find(String section, String key) {
        JsonObject own = sections.get(section);
        if (own != null && own.has(key)) return own.get(key);
        for (JsonObject other : sections.values()) {
            if (other.has(key)) return other.get(key);
        }
        return null;
    }

    private int num(String key) {
        return find(null, key).getAsInt();
    }

    private double dbl(String key) {
        return find(null, key).getAsDouble();
    }

    private String str(String key) {
        return find(null, key).getAsString();
    }

    private static String string(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    static String decode(String base64) {
        try {
            return base64 == null ? null : new String(Base64.getDecoder().decode(base64), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }
}
