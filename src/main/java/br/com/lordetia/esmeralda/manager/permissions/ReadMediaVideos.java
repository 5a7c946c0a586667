package br.com.lordetia.esmeralda.manager.permissions;

import android.Manifest;

public class ReadMediaVideos extends Permission {

    public ReadMediaVideos() {
        super(Manifest.permission.READ_MEDIA_VIDEO, "Vídeos");
    }
}
