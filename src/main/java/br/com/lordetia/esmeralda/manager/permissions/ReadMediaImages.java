package br.com.lordetia.esmeralda.manager.permissions;

import android.Manifest;

public class ReadMediaImages extends Permission {

    public ReadMediaImages() {
        super(Manifest.permission.READ_MEDIA_IMAGES, "Fotos");
    }
}
