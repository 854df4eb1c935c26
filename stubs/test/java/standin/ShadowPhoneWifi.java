/*
 * Stand-in for the phone's Wi-Fi radio, as a Robolectric shadow of ConnectivityManager on top of
 * Robolectric's own (whose network state it sets, with the WifiManager's connection info). The
 * phone starts on the home network (atHome: the first of SetupPlugStandIn.NETWORKS, with internet).
 * A network request with a WifiNetworkSpecifier (the app's join of a plug's setup Wi-Fi, API 29+)
 * joins the matching access point of a plug in setup mode, answering on the radio's own thread as
 * Android does (onAvailable, onLinkPropertiesChanged), or onUnavailable when none is in range; the
 * phone then has that Wi-Fi without internet, address 192.168.20.100. Unregistering that request
 * leaves it, and the phone is back on the home network. Named in robolectric.properties; other requests,
 * and the network state until a test calls atHome(), are Robolectric's own.
 */
package standin;

import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSpecifier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;

import java.net.InetAddress;
import java.net.UnknownHostException;

@Implements(ConnectivityManager.class)
public class ShadowPhoneWifi extends ShadowConnectivityManager {

    private static final Network WIFI = ShadowNetwork.newInstance(1);
    private static volatile String setupNetwork;
    private static volatile ConnectivityManager.NetworkCallback setupRequest;

    /** Puts the phone on the home network, with nothing else joined. */
    public static void atHome() {
        ShadowPhoneWifi radio = Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class));
        radio.setNetworkCallbacksEnabled(false);
        radio.onWifi(SetupPlugStandIn.NETWORKS.get(0).ssid, 23, true);
    }

    /** The setup Wi-Fi the phone is on, or null. */
    public static String setupNetwork() {
        return setupNetwork;
    }

    @Implementation
    @Override
    protected void requestNetwork(NetworkRequest request, ConnectivityManager.NetworkCallback callback) {
        super.requestNetwork(request, callback);
        if (!(request.getNetworkSpecifier() instanceof WifiNetworkSpecifier)) return;
        WifiNetworkSpecifier wanted = (WifiNetworkSpecifier) request.getNetworkSpecifier();
        String found = null;
        for (DeviceRegistry.Device device : DeviceRegistry.all()) {
            DeviceStandIn standIn = DeviceStandIns.of(device);
            if (standIn instanceof SetupPlugStandIn && ((SetupPlugStandIn) standIn).inSetupMode()
                    && wanted.ssidPatternMatcher.match(((SetupPlugStandIn) standIn).ssid())) {
                found = ((SetupPlugStandIn) standIn).ssid();
            }
        }
        String ssid = found;
        Thread radio = new Thread(() -> {
            try {
                Thread.sleep(100); // the join takes a moment
            } catch (InterruptedException e) {
                return;
            }
            if (ssid == null) {
                callback.onUnavailable();
                return;
            }
            setupRequest = callback;
            onWifi(ssid, 100, false);
            callback.onAvailable(WIFI);
            callback.onLinkPropertiesChanged(WIFI, new LinkProperties());
        }, "wifi-radio");
        radio.setDaemon(true);
        radio.start();
    }

    @Implementation
    @Override
    protected void unregisterNetworkCallback(ConnectivityManager.NetworkCallback callback) {
        super.unregisterNetworkCallback(callback);
        if (callback != null && callback == setupRequest) atHome();
    }

    /** Connected to ssid: the home network (address 192.168.1.x, internet) or a setup one (192.168.20.x). */
    private void onWifi(String ssid, int host, boolean home) {
        setupRequest = home ? null : setupRequest;
        setupNetwork = home ? null : ssid;
        WifiInfo info = ShadowWifiInfo.newInstance();
        ShadowWifiInfo shadowInfo = Shadow.extract(info);
        shadowInfo.setSSID(ssid);
        shadowInfo.setNetworkId(home ? 1 : 2);
        shadowInfo.setSupplicantState(SupplicantState.COMPLETED);
        try {
            shadowInfo.setInetAddress(InetAddress.getByAddress(new byte[] {(byte) 192, (byte) 168, (byte) (home ? 1 : 20), (byte) host}));
        } catch (UnknownHostException e) {
            throw new IllegalStateException(e);
        }
        ShadowWifiManager wifi = Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(WifiManager.class));
        wifi.setWifiState(WifiManager.WIFI_STATE_ENABLED);
        wifi.setConnectionInfo(info);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        ShadowNetworkCapabilities shadowCapabilities = Shadow.extract(capabilities);
        shadowCapabilities.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        if (home) {
            shadowCapabilities.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            shadowCapabilities.addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        }
        setNetworkCapabilities(WIFI, capabilities);
        setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }
}
