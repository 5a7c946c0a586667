/*
 * Adds, finds, removes and connects to saved Wi-Fi configurations, scans for nearby networks, and
 * labels scan results with a status and a security string. Security is reduced to three string
 * constants, read either from a scan result's capabilities text or from a configuration's key
 * settings. Matching a configuration to a scan compares the quoted SSID, that security string and
 * the BSSID. Methods that change networks first pass throwChangeNetworkException, and canScan
 * gates both scanning and reading configured networks with rules that differ by Android version.
 */
package br.com.lordetia.esmeralda.socket;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.ACCESS_WIFI_STATE;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import br.com.lordetia.esmeralda.general.Device;
import br.com.lordetia.esmeralda.manager.permissions.AccessFineLocation;
import br.com.lordetia.esmeralda.manager.permissions.AccessWifiState;
import br.com.lordetia.esmeralda.manager.permissions.Permission;
import br.com.lordetia.esmeralda.throwable.ErrorException;
import br.com.lordetia.esmeralda.throwable.PermissionNotGrantedException;

import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.List;

public class WifiUtil {

    /**
     * The WEP and WPA values also serve as substring tokens searched for in scan capability text.
     */
    public final static String SECURITY_NONE = "Nenhuma", SECURITY_WPA = "WPA", SECURITY_WEP = "WEP";

    public final static String STATUS_UNREGISTERED = "unregistered"
            , STATUS_NOT_IN_RANGE = "not_in_range", STATUS_CONNECTED = "connected"
            , STATUS_CONNECTING = "connecting", STATUS_DISCONNECTTED = "disconnected"
            , STATUS_UNSPECIFIED = "unspecified";

    /**
     * A configuration whose BSSID equals this value, or is null, matches a scan result with any
     * BSSID.
     */
    public final static String BSSID_ANY = "any";

    /**
     * Builds a configuration for the given security type and hands it to the system, wrapping the
     * SSID and keys in double quotes, the form WifiConfiguration uses for text values. A security
     * value other than the three constants leaves key management unset. Returns true only if the
     * network was added (id not -1) and then enabled; enableNetwork with false leaves other saved
     * networks enabled.
     */
    public static boolean addNetwork(@NotNull Context context, @NotNull String ssid, String password, @NotNull String security) {

        throwChangeNetworkException(context);

        WifiConfiguration configuration = new WifiConfiguration();
        configuration.SSID = "\"" + ssid + "\"";
        configuration.hiddenSSID = true;

        switch (security) {

            case SECURITY_NONE:
                configuration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                break;

            case SECURITY_WEP:
                configuration.wepKeys[0] = "\"" + password + "\"";
                configuration.wepTxKeyIndex = 0;
                configuration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                configuration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
                break;

            case SECURITY_WPA:
                configuration.preSharedKey = "\"" + password + "\"";
                configuration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
                break;

        }

        WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
        int id = wifiManager.addNetwork(configuration);
        return (id != -1 && wifiManager.enableNetwork(id, false));

    }

    /**
     * Returns the first saved configuration whose quoted SSID and derived security both match, or
     * null when none matches or the system returns no list; both permission checks run first and
     * may throw.
     */
    public static WifiConfiguration getWifiConfiguration(@NotNull Context context, @NotNull String ssid, @NotNull String security) {

        throwChangeNetworkException(context);
        throwListAccessException(context);

        WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
        List<WifiConfiguration> configurations = wifiManager.getConfiguredNetworks();

        if (configurations == null)
            return null;

        for (WifiConfiguration configuration : configurations)
            if (isCorrespondentConf(configuration, ssid, security))
                return configuration;

        return null;

    }

    private static void throwListAccessException(@NotNull Context context) {
        // Checked before configured networks or scan results are read.
        PermissionNotGrantedException.throwPermissionException(context, new ArrayList<Permission>() {{
            add(new AccessWifiState());
            add(new AccessFineLocation());
        }});
    }

    private static void throwChangeNetworkException(@NotNull Context context) {
        // From Android 10 on, changing saved networks is allowed here only for a device owner or a
        // system app; any other caller gets an ErrorException.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !Device.isDeviceOwnerSet(context) && !Device.isSystemApp(context))
            throw new ErrorException("Essa opção só está disponível para <b>aplicativos de sistema</b> ou <b>Device Owner</b>.");
    }

    public static boolean removeNetwork(@NotNull Context context, int networkId) {
        throwChangeNetworkException(context);
        WifiManager wifiManager = (WifiManager)context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return wifiManager.removeNetwork(networkId);
    }

    public static boolean connectToNetwork(@NotNull Context context, @NotNull WifiConfiguration wifiConfiguration) {
        throwChangeNetworkException(context);
        WifiManager wifiManager = (WifiManager)context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // The three calls are chained with &&, so a failing step stops the rest: disconnect,
        // enable this network while disabling the others, then reconnect.
        return (wifiManager.disconnect() && wifiManager.enableNetwork(wifiConfiguration.networkId, true) && wifiManager.reconnect());
    }

    /**
     * Requirements tighten by version. Below Android 8 this always returns true; on 8.x any one of
     * the three permissions is enough; on 9 it needs Wi-Fi state, either location permission and
     * location services on; from 10 it needs Wi-Fi state, fine location and location services. For
     * example, on Android 9 with Wi-Fi state and coarse location granted but location off, it
     * returns false.
     */
    private static boolean canScan(@NotNull Context context) {

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            return true;

        boolean hasWifPermission          = Device.isPermissionGranted(context, ACCESS_WIFI_STATE);
        boolean hasFineLocationPermission = Device.isPermissionGranted(context, ACCESS_FINE_LOCATION);
        boolean hasLocation               = Device.isPermissionGranted(context, ACCESS_COARSE_LOCATION);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P)
            return  (hasWifPermission || hasFineLocationPermission || hasLocation);

        boolean isLocalEnabled = Device.isLocalEnabled(context);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
            return  (hasWifPermission && (hasFineLocationPermission || hasLocation) && isLocalEnabled);

        return (hasWifPermission && hasFineLocationPermission && isLocalEnabled);

    }

    public static List<WifiConfiguration> getConfiguredNetworks(@NotNull Context context) {

        // Returns null instead of throwing when scanning is not allowed, and on Android 10+ unless
        // a device owner is set; getNetworkStatus reads that null as an unspecified status.
        if (canScan(context) && (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || Device.isDeviceOwnerSet(context)))
            return ((WifiManager)context.getApplicationContext().
                    getSystemService(Context.WIFI_SERVICE)).getConfiguredNetworks();
        else
            return null;
    }

    public static void getWifiList(@NotNull Context context, @NotNull OnWifiListReceivedListener listener) {

        // The permission check here may throw before canScan runs; when canScan fails, the
        // listener is called at once with null.
        throwListAccessException(context);

        if (!canScan(context)) {
            listener.onWifiListReceived(null);
            return;
        }

        WifiManager wifiManager = (WifiManager)context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        BroadcastReceiver wifiScanReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                // Unregistering on the first broadcast makes the listener fire at most once per
                // call and keeps the receiver from staying registered.
                context.unregisterReceiver(this);
                listener.onWifiListReceived(wifiManager.getScanResults());
            }

        };

        if (!wifiManager.isWifiEnabled())
            wifiManager.setWifiEnabled(true);

        // The receiver is registered before startScan, so the results broadcast cannot arrive
        // before anything is listening.
        context.registerReceiver(wifiScanReceiver,
                new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));

        wifiManager.startScan();

    }

    /**
     * Returns connected or connecting when the device's current BSSID equals the scan's BSSID,
     * depending on whether a non-zero IP address has been assigned. Otherwise it returns
     * unspecified when configured networks cannot be read, disconnected when a saved configuration
     * matches, and unregistered when none matches.
     */
    @NotNull
    public static String getNetworkStatus(@NotNull Context context, @NotNull ScanResult scanResult) {

        WifiManager wifiManager = (WifiManager)context.getApplicationContext().
                getSystemService(Context.WIFI_SERVICE);

        WifiInfo wifiInfo = wifiManager.getConnectionInfo();

        if (wifiInfo != null && wifiInfo.getBSSID() != null && wifiInfo.getBSSID().equals(scanResult.BSSID))
            return (wifiManager.getConnectionInfo().getIpAddress() != 0) ? STATUS_CONNECTED : STATUS_CONNECTING;

        List<WifiConfiguration> configurations = getConfiguredNetworks(context);

        if (configurations == null)
            return STATUS_UNSPECIFIED;

        return (find(configurations, scanResult) == null) ? STATUS_UNREGISTERED : STATUS_DISCONNECTTED;

    }

    public static WifiConfiguration find(@NotNull List<WifiConfiguration> configurations, @NotNull ScanResult scanResult) {

        for (int i = 0; i < configurations.size(); i++)
            if (isCorrespondentConf(configurations.get(i), scanResult))
                return configurations.get(i);

        return null;

    }

    /**
     * Matches on quoted SSID and on security derived from the capabilities text. A configuration
     * BSSID that is null or equal to BSSID_ANY accepts any access point; any other value must
     * equal the scan's BSSID exactly.
     */
    public static boolean isCorrespondentConf(WifiConfiguration wifiConfiguration
            , @NotNull ScanResult scanResults) {

        return (isCorrespondentConf(wifiConfiguration, scanResults.SSID,
                getNetworkSecurity(scanResults.capabilities))
                && (wifiConfiguration.BSSID == null || wifiConfiguration.BSSID.equals(BSSID_ANY)
                || wifiConfiguration.BSSID.equals(scanResults.BSSID)));
    }

    public static boolean isCorrespondentConf(WifiConfiguration wifiConfiguration, String ssid
            , String security) {

        // Saved SSIDs carry surrounding quotes, so the plain ssid is quoted before comparing; for
        // example, Home is compared against "Home" with the quotes included.
        return (wifiConfiguration.SSID.equals("\"" + ssid + "\"") &&
                getNetworkSecurity(wifiConfiguration).equals(security));

    }

    /**
     * WEP is tested before WPA, and both are substring tests. Capabilities such as
     * [WPA2-PSK-CCMP][ESS] map to WPA because they contain WPA, and text with neither token maps
     * to SECURITY_NONE.
     */
    public static String getNetworkSecurity(String capabilities) {

        if (capabilities.contains(SECURITY_WEP))
            return SECURITY_WEP;

        if (capabilities.contains(SECURITY_WPA))
            return SECURITY_WPA;

        return SECURITY_NONE;

    }

    /**
     * Mirrors the settings addNetwork writes: a WPA_PSK key bit means WPA, a first WEP key means
     * WEP, and anything else means none. A network added with a given security therefore reads
     * back as the same constant.
     */
    public static String getNetworkSecurity(WifiConfiguration wifiConfiguration) {

        if (wifiConfiguration.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK))
            return SECURITY_WPA;

        if (wifiConfiguration.wepKeys[0] != null)
            return SECURITY_WEP;

        return SECURITY_NONE;

    }

    /**
     * Receives the scan results, or null when scanning is not allowed.
     */
    public interface OnWifiListReceivedListener {
        void onWifiListReceived(List<ScanResult> scanResults);
    }

}
