package br.com.lordetia.esmeralda.manager.permissions;

import android.Manifest;

public class WriteExternalStorage extends Permission {

    public WriteExternalStorage() {
        super(Manifest.permission.WRITE_EXTERNAL_STORAGE, "Armazenamento");
    }
}
