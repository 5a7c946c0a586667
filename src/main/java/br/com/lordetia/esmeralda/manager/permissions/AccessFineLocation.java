package br.com.lordetia.esmeralda.manager.permissions;

import android.Manifest;

public class AccessFineLocation extends Permission {

    public AccessFineLocation() {
        super(Manifest.permission.ACCESS_FINE_LOCATION, "Localização");
    }
}
