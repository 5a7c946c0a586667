package br.com.lordetia.esmeralda.manager.permissions;

import android.Manifest;

public class ReadSMS extends Permission {

    public ReadSMS() {
        super(Manifest.permission.READ_SMS, "SMS");
    }
}
