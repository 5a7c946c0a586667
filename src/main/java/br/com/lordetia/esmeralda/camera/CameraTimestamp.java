/*
 * Reads the model id from the launching intent and loads that model's photo text area and logo
 * from the local database into the inherited fields.
 */
package br.com.lordetia.esmeralda.camera;

import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import br.com.lordetia.esmeralda.data.DBHelper;
import br.com.lordetia.esmeralda.data.TMOSModelPhotoLogo;
import br.com.lordetia.esmeralda.data.TMOSModelPhotoTextarea;

public class CameraTimestamp extends BaseCameraTimestamp {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Defaults to -1 when the intent has no "modelId" extra; that value is passed to both
        // lookups unchanged.
        int modelId = getIntent().getIntExtra("modelId", -1);
        SQLiteDatabase db = DBHelper.getInstance(this).getReadableDatabase();

        textarea = TMOSModelPhotoTextarea.getPhotoTextarea(db, modelId);
        logo = TMOSModelPhotoLogo.getPhotoLogo(db, modelId);
    }
}
