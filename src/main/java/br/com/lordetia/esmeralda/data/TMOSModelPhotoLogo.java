/*
 * Stores at most one logo photo per OS model in os_model_photo_logo and reads it back. insert
 * syncs the model's logo and downloads the image file when sync reports a new item. getPhotoLogo
 * rebuilds a PhotoLogoData from the first stored row.
 */
package br.com.lordetia.esmeralda.data;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import br.com.lordetia.esmeralda.temp_rory.os.info.PhotoLogoData;
import br.com.lordetia.esmeralda.utils.DatabaseUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class TMOSModelPhotoLogo {

    public static final String TAG = "TMOSModelPhotoLogo";

    public static void insert(final Context context, SQLiteDatabase db, int modelId, PhotoLogoData photo) {
        final List<PhotoLogoData> photoList = new ArrayList<>();
        // A null photo becomes an empty list, so the model is synced against no logo.
        if (photo != null) {
            photoList.add(photo);
        }
        // model_id is passed as both the parent key and the item key, so the model itself
        // identifies its logo row, which is why one row per model is expected.
        DatabaseUtils.sync(db, "os_model_photo_logo", modelId, "model_id", "model_id",
                photoList, PhotoLogoData.class,
                new DatabaseUtils.ChangeCallback<PhotoLogoData>() {

                    @Override
                    public void onItemCreated(PhotoLogoData item) {
                        // The target directory is created before downloading so downloadFile has
                        // somewhere to write; the result of mkdirs is not checked.
                        File dir = PhotoLogoData.getDir(context);
                        if (!dir.exists()) {
                            dir.mkdirs();
                        }
                        item.downloadFile(context);
                    }
                }, null);
    }

    /**
     * Cuidado: se a O.S. tem mais de uma foto de Logo (não deveria)
     * será retornada apenas a primeira.
     * @param db SQLiteDatabase
     * @param modelId ID do Model
     * @return PhotoLogoData ou null
     */
    public static PhotoLogoData getPhotoLogo(SQLiteDatabase db, int modelId) {
        // Ids of zero or below skip the query and return null.
        if (modelId <= 0) {
            return null;
        }
        Cursor cursor = db.query("os_model_photo_logo",
                new String[] { "id", "position", "width", "height", "opacity", "filename", "filesize" },
                "model_id=?", new String[] { Integer.toString(modelId) }, null, null, null);
        PhotoLogoData logo = null;
        if (cursor.moveToFirst()) {
            int id = cursor.getInt(cursor.getColumnIndexOrThrow("id"));
            int position = cursor.getInt(cursor.getColumnIndexOrThrow("position"));
            int width = cursor.getInt(cursor.getColumnIndexOrThrow("width"));
            int height = cursor.getInt(cursor.getColumnIndexOrThrow("height"));
            int opacity = cursor.getInt(cursor.getColumnIndexOrThrow("opacity"));
            String filename = cursor.getString(cursor.getColumnIndexOrThrow("filename"));
            long filesize = cursor.getLong(cursor.getColumnIndexOrThrow("filesize"));
            // The constructor receives modelId from the argument, not from the row.
            logo = new PhotoLogoData(id, modelId, position, width, height, opacity, filename, filesize);
        }
        cursor.close();
        return logo;
    }
}
