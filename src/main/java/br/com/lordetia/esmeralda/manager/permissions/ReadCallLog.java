package br.com.lordetia.esmeralda.manager.permissions;

import android.Manifest;

public class ReadCallLog extends Permission {

    public ReadCallLog() {
        super(Manifest.permission.READ_CALL_LOG, "Registro de chamadas");
    }
}
