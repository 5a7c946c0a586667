package br.com.lordetia.esmeralda.manager.permissions;

import android.Manifest;

public class AccessWifiState extends Permission {

    public AccessWifiState() {
        super(Manifest.permission.ACCESS_WIFI_STATE, "Estado do Wi-Fi");
    }
}
