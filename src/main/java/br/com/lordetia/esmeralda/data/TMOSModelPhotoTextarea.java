/*
 * Stores at most one photo text-area setting per OS model in os_model_photo_textarea and reads it
 * back. insert syncs the model's single entry, and getPhotoTextarea rebuilds a PhotoTextareaData
 * from the first stored row.
 */
package br.com.lordetia.esmeralda.data;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import br.com.lordetia.esmeralda.temp_rory.os.info.PhotoTextareaData;
import br.com.lordetia.esmeralda.utils.DatabaseUtils;

import java.util.ArrayList;
import java.util.List;

public class TMOSModelPhotoTextarea {

    public static final String TAG = "TMOSModelPhotoTextarea";

    public static void insert(SQLiteDatabase db, int modelId, PhotoTextareaData photo) {
        // A null argument syncs the model against an empty list.
        final List<PhotoTextareaData> photoList = new ArrayList<>();
        if (photo != null) {
            photoList.add(photo);
        }
        // model_id serves as both the parent key and the item key, so each model maps to one
        // text-area row; the empty callback keeps the default sync decisions.
        DatabaseUtils.sync(db, "os_model_photo_textarea", modelId, "model_id", "model_id",
                photoList, PhotoTextareaData.class,
                new DatabaseUtils.ChangeCallback<PhotoTextareaData>() {

                }, null);
    }

    /**
     * Cuidado: se o Model tem mais de uma área de texto (não deveria)
     * será retornada apenas a primeira.
     * @param db SQLiteDatabase
     * @param modelId ID do Model
     * @return PhotoTextareaData ou null
     */
    public static PhotoTextareaData getPhotoTextarea(SQLiteDatabase db, int modelId) {
        // Ids of zero or below return null without querying.
        if (modelId <= 0) {
            return null;
        }
        Cursor cursor = db.query("os_model_photo_textarea",
                new String[] { "id", "font_size", "font_color", "has_latitude_longitude",
                        "has_name_position", "position", "width","opacity" },
                "model_id=?", new String[] { Integer.toString(modelId) }, null, null, null);
        PhotoTextareaData logo = null;
        if (cursor.moveToFirst()) {
            int id = cursor.getInt(cursor.getColumnIndexOrThrow("id"));
            int fontSize = cursor.getInt(cursor.getColumnIndexOrThrow("font_size"));
            String fontColor = cursor.getString(cursor.getColumnIndexOrThrow("font_color"));
            // Flags are stored as integers; only 1 reads as true, and any other value reads as
            // false.
            boolean hasLatitudeLongitude = cursor.getInt(cursor.getColumnIndexOrThrow("has_latitude_longitude")) == 1;
            boolean hasNamePosition = cursor.getInt(cursor.getColumnIndexOrThrow("has_name_position")) == 1;
            int position = cursor.getInt(cursor.getColumnIndexOrThrow("position"));
            int width = cursor.getInt(cursor.getColumnIndexOrThrow("width"));
            int opacity = cursor.getInt(cursor.getColumnIndexOrThrow("opacity"));
            // The constructor order differs from the column order: position comes before the
            // flags, and hasNamePosition precedes hasLatitudeLongitude, so keep the arguments
            // aligned when editing.
            logo = new PhotoTextareaData(id, modelId, position, hasNamePosition,
                    hasLatitudeLongitude, fontSize, fontColor, width, opacity);
        }
        cursor.close();
        return logo;
    }
}
