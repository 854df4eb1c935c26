/*
 * Process-wide singleton holding the current device session as public mutable fields. getInstance
 * creates it lazily; reset drops it so the next call builds an empty one.
 */
package app.session;

import app.net.json.DeviceInfo;

import com.garmetra.edismart.common.db.DeviceData;

public class AppSession {
    /**
     * volatile makes the double-checked locking in getInstance publish a fully built object.
     */
    private static volatile AppSession instance = null;
    public DeviceData gatewayDevice;
    public String model;
    public String username;
    public String password;
    public String mac;
    public String nickname;
    public int upgradeStatus;
    
    private AppSession() {}
    
    public static AppSession getInstance() {
        if (instance == null) {
            synchronized (AppSession.class) {
                if (instance == null) {
                    instance = new AppSession();
                }
            }
        }
        return instance;
    }
    
    public static void reset() {
        instance = null;
    }
    
    public void applyTunnelData(DeviceInfo tunnelData) {
    }
}
