package br.com.lordetia.esmeralda.manager.permissions;

import android.Manifest;

public class GetAccounts extends Permission {

    public GetAccounts() {
        super(Manifest.permission.GET_ACCOUNTS, "Contas do dispositivo");
    }
}
