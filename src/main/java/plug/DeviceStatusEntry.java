package plug;

import java.util.concurrent.atomic.AtomicBoolean;

import app.net.json.DeviceData;
import app.net.json.DeviceInfo;
import app.net.json.UpgradeInfo;

/**
 * What the device list knows of one device between polls: the tunnel of its last connect, the
 * data of its last login, its last upgrade report, and the polling state.
 */
public class DeviceStatusEntry {
    public DeviceInfo deviceInfo;
    public DeviceData deviceData;
    public UpgradeInfo upgradeInfo;
    public final State state = new State();

    public static class State {
        public boolean loggedIn;
        /** Time (ms) from which the poll timer may connect again. */
        public long nextUpdateTime;
        /** What the next connect result is for: 0 a status poll, 1 power, 2 time settings, 3 upgrade. */
        public int job;
        /** Shown while not logged in: 0 nothing, 1 connecting, 2 unable to connect, 3 incorrect login, 4 upgrading, 5 restarting. */
        public int statusCode;
        /** Set while a power switch is on its way. */
        public final AtomicBoolean busy = new AtomicBoolean();
        public boolean alarmPassword;
        /** 0 none, 1 the device's time settings differ from the phone's, 2 put off by the user. */
        public int alarmState;
        public boolean alarmToggle;
        public boolean upgradeNeeded;
        public boolean pushPending;
        public int retries;
        public long lastLoginTime;
    }
}
