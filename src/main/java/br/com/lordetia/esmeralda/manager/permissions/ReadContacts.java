package br.com.lordetia.esmeralda.manager.permissions;

import android.Manifest;

public class ReadContacts extends Permission {

    public ReadContacts() {
        super(Manifest.permission.READ_CONTACTS, "Contatos");
    }
}
