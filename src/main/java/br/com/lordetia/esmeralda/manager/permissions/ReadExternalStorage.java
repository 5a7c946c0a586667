package br.com.lordetia.esmeralda.manager.permissions;

import android.Manifest;

public class ReadExternalStorage extends Permission {

    public ReadExternalStorage() {
        super(Manifest.permission.READ_EXTERNAL_STORAGE, "Armazenamento");
    }
}
