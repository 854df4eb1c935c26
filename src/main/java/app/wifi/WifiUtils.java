/*
 * Answers Wi-Fi questions for device setup: whether the phone is joined to a setup access point
 * and which one, whether it is joined to a given SSID, which open setup networks the last scan
 * saw, and whether any network is usable. The SSID checks accept both the bare form and the
 * double-quoted form that WifiInfo.getSSID can return. On API 21 and later they walk every network
 * and consult isWifiConnected before reading the connection info; older releases use the active
 * NetworkInfo instead.
 */
package app.wifi;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.widget.Toast;

import app.data.AppLog;

import java.util.ArrayList;
import java.util.List;

public class WifiUtils {

    /**
     * Looks up the Wi-Fi manager from the application context and delegates to getDeviceSsid.
     */
    public static String getConnectedSsid(Context ctx) {
        AppLog.log("getConnectedDevWiFiSSID");
        final WifiManager wm = (WifiManager) ctx.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return getDeviceSsid(ctx, wm);
    }

    /**
     * Returns the current SSID, quotes included when present, only if it starts with the setup
     * prefix; any other SSID, disabled Wi-Fi or a missing service yields null.
     */
    public static String getDeviceSsid(Context ctx, WifiManager wm) {
        WifiInfo wifiInfo;

        if (wm == null) {
            wm = (WifiManager) ctx.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        }

        if (wm != null && wm.isWifiEnabled()) {
            ConnectivityManager connectivityManager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager == null) {
                return null;
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Every network with Wi-Fi transport triggers the same check of the single current
                // connection, so a matching SSID returns on the first such network and a
                // non-matching one just lets the loop continue.
                Network[] network = connectivityManager.getAllNetworks();
                for (Network net : network) {
                    NetworkCapabilities nwc = connectivityManager.getNetworkCapabilities(net);
                    if (nwc != null && nwc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                        if (isWifiConnected(wm)) {
                            wifiInfo = wm.getConnectionInfo();
                            if (wifiInfo != null) {
                                String ssid = wifiInfo.getSSID();

                                AppLog.log("21+ check dev ssid = " + ssid);
                                // The first test takes the bare prefix at index 0; the second
                                // takes the same prefix after the leading quote that WifiInfo adds
                                // to UTF-8 SSIDs.
                                if (wifiInfo.getSSID().indexOf("EdiPlug.Setup ") == 0) {
                                    return wifiInfo.getSSID();
                                } else if (wifiInfo.getSSID().indexOf("\"EdiPlug.Setup ") == 0) {
                                    return wifiInfo.getSSID();
                                }
                            }
                        } else {
                            AppLog.log("21+ check dev isWifiConnected =false ");
                        }
                    }
                }
            } else //if building version is lower than lollipop 5.0
            {
                // Before API 21 only the active network is examined, and it must be Wi-Fi and
                // connected.
                NetworkInfo mWifi = connectivityManager.getActiveNetworkInfo();
                if (mWifi != null && mWifi.getType() == ConnectivityManager.TYPE_WIFI && mWifi.isConnected())
                {
                    wifiInfo = wm.getConnectionInfo();
                    if (wifiInfo != null) {
                        String ssid = wifiInfo.getSSID();
                        if (wifiInfo.getSSID().indexOf("EdiPlug.Setup ") == 0) {
                            return wifiInfo.getSSID();
                        } else if (wifiInfo.getSSID().indexOf("\"EdiPlug.Setup ") == 0) {
                            return wifiInfo.getSSID();
                        }
                    }
                }
            }
        }
        return null;
    }
    /**
     * True only when Wi-Fi is enabled, the connection has a configured network ID and the
     * supplicant has reached ASSOCIATED or COMPLETED.
     */
    public static boolean isWifiConnected(WifiManager wifiManager) {
        if (wifiManager != null && wifiManager.isWifiEnabled()) {
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            AppLog.log("  isWifiConnected wifiInfo.getNetworkId() =" + (wifiInfo == null ? "null" : wifiInfo.getNetworkId() + ",getSupplicantState=" + wifiInfo.getSupplicantState()));
            // A network ID of -1 means the connection is not tied to any configured network, which
            // counts as not connected.
            if (wifiInfo != null && wifiInfo.getNetworkId() != -1) {
                return (wifiInfo.getSupplicantState() == SupplicantState.ASSOCIATED || wifiInfo.getSupplicantState() == SupplicantState.COMPLETED) ? true : false;
            }
            return false;
        }
        return false;
    }
    /**
     * Compares the current SSID with ssid both as given and wrapped in double quotes, e.g. ssid
     * Home matches Home or "Home".
     */
    public static boolean isConnectedToSsid(Context ctx, String ssid) {
        WifiManager wm = (WifiManager) ctx.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        if (wm != null && wm.isWifiEnabled()) {
            ConnectivityManager mgrConn = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Network[] network = mgrConn.getAllNetworks();
                for (Network net : network) {
                    NetworkCapabilities nwc = mgrConn.getNetworkCapabilities(net);
                    if (nwc != null && nwc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                        if (isWifiConnected(wm)) {
                            WifiInfo wifiInfo = wm.getConnectionInfo();
                            if (wifiInfo != null &&
                                    (wifiInfo.getSSID().equals(ssid) || wifiInfo.getSSID().equals("\"" + ssid + "\""))) {
                                return true;
                            }
                        }
                    }
                }
            } else //if building version is lower than lollipop 5.0
            {
                // The pre-21 path needs the active network to be Wi-Fi and isWifiConnected to pass
                // before comparing.
                NetworkInfo netInfo = mgrConn.getActiveNetworkInfo();
                if (netInfo != null && netInfo.getType() == ConnectivityManager.TYPE_WIFI && WifiUtils.isWifiConnected(wm)) {
                    WifiInfo wifiInfo = wm.getConnectionInfo();
                    if (wifiInfo != null &&
                            (wifiInfo.getSSID().equals(ssid) || wifiInfo.getSSID().equals("\"" + ssid + "\""))) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
    /**
     * Filters the manager's latest scan results into a new list of open setup networks; it is
     * empty when Wi-Fi is off or nothing matches, and no scan is started here.
     */
    public static List<ScanResult> getSetupNetworks(Context ctx) {
        List<ScanResult> result = new ArrayList();
        WifiManager wm = (WifiManager) ctx.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wm != null && wm.isWifiEnabled()) {
            List<ScanResult> scanResults = wm.getScanResults();
            for (int count = 0; count < scanResults.size(); count++) {
                ScanResult result1 = scanResults.get(count);
                // Lowercase "setup" must occur at index 6 or later, e.g. a seven-letter prefix
                // plus a dot puts it at index 8 and passes, while an SSID starting with "setup"
                // fails.
                if (result1.SSID != null && result1.SSID.toLowerCase().indexOf("setup") > 5) { //ex “EdiPlug.Setup 0001”
                    if ((result1.SSID.indexOf("EdiPlug") == 0) || (result1.SSID.indexOf("\"EdiPlug") == 0)) {
                        // Networks whose capability string mentions WPA or WEP are dropped, so
                        // only unsecured access points are returned.
                        if (!result1.capabilities.toLowerCase().contains("wpa") && !result1.capabilities.toLowerCase().contains("wep")) {
                            result.add(result1);
                        }
                    }
                }
            }
        }

        return result;
    }
    // Returns 2 for an EdiPlug SSID, 0 otherwise.
    public static int getSsidKind(String SSID) {
        // The match is case-sensitive and anchored at index 0 or just after a leading quote.
        if ((SSID.indexOf("EdiPlug") == 0 ) || (SSID.indexOf("\"EdiPlug") == 0)) {
            return 2;
        }
        return 0;
    }

    /**
     * Returns the ConnectivityManager type constant of the active network, or -1 when there is
     * none.
     */
    public static int getActiveNetworkType(Context context) {
        ConnectivityManager cm = (ConnectivityManager)context
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo netInfo = cm.getActiveNetworkInfo();

        if (netInfo == null)
            return -1;

        return netInfo.getType();
    }

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);

        // From API 25 the active network must report both internet and validated capabilities, so
        // a link whose internet access the system has not validated returns false; older releases
        // only need isConnected.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            Network nw = cm.getActiveNetwork();
            NetworkCapabilities actNw = cm.getNetworkCapabilities(nw);
            return actNw != null && (actNw.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) && actNw.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED));
        } else {
            NetworkInfo netInfo = cm.getActiveNetworkInfo();
            return netInfo != null && netInfo.isConnected();
        }
    }

    /**
     * Shows a fixed English long toast asking the user to turn Wi-Fi on; call it on a thread with
     * a Looper, normally the main thread.
     */
    public static void showWifiDisabledToast(Context ctx) {
        Toast.makeText(ctx, "Please enable your Wi-Fi.", Toast.LENGTH_LONG).show();
    }
}
