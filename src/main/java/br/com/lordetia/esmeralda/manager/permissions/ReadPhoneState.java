package br.com.lordetia.esmeralda.manager.permissions;

import android.Manifest;

public class ReadPhoneState extends Permission {

    public ReadPhoneState() {
        super(Manifest.permission.READ_PHONE_STATE, "Telefone");
    }
}
