/*
 * Keeps the latitude and longitude recorded for file-bearing custom fields in
 * custom_field_photo_infos, keyed by cf_id. Rows are written with replace-on-conflict, read singly
 * as a Location or in bulk for a list of fields, and deleted per field. Context overloads fetch
 * the DBHelper database and delegate to the SQLiteDatabase versions. getPhotoInfoFromExternalList
 * searches an in-memory list instead of the table; TMCustomFields uses it while syncing photo and
 * signature fields.
 */
package br.com.lordetia.esmeralda.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;

import br.com.lordetia.esmeralda.temp_rory.os.info.CustomFieldData;
import br.com.lordetia.esmeralda.temp_rory.os.info.CustomPhotoFieldInfoData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import java9.util.stream.StreamSupport;

public class TMCustomFieldPhotoInfos {

    public static void insert(Context context, CustomFieldData custom_field,
                              double local_lat, double local_lng) {
        SQLiteDatabase database = DBHelper.getInstance(context).getWritableDatabase();
        insert(database, custom_field, local_lat, local_lng);
    }

    /**
     * The coordinates are passed separately from the field, so a caller can store a location taken
     * from anywhere. Only the field's id is read from the field.
     */
    public static void insert(SQLiteDatabase database, CustomFieldData custom_field,
                              double local_lat, double local_lng) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("cf_id", custom_field.getId());
        contentValues.put("lat", local_lat);
        contentValues.put("lng", local_lng);
        // With CONFLICT_REPLACE, an insert that breaks a unique or primary key constraint deletes
        // the clashing row and writes this one, instead of failing.
        database.insertWithOnConflict("custom_field_photo_infos",
                null, contentValues, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Works like the event bulk read. Only fields for which hasFile is true take part, and their
     * integer ids are joined into an IN list. For example, ids 3 and 8 give cf_id IN (3,8).
     */
    public static List<CustomPhotoFieldInfoData> getList(SQLiteDatabase database,
                                                         List<CustomFieldData> customFields) {
        List<CustomPhotoFieldInfoData> customPhotoFieldInfoList = new ArrayList<>();

        String[] fieldsId = StreamSupport.stream(customFields)
                .filter(CustomFieldData::hasFile)
                .map(field -> String.valueOf(field.getId()))
                .toArray(String[]::new);
        // Returns early so that the clause never becomes IN ().
        if(fieldsId.length == 0)
            return customPhotoFieldInfoList;

        String fieldsIdInString = String.join(",", fieldsId);
        String[] columns = new String[] { "cf_id", "lat", "lng" };
        List<String> columnsList = Arrays.asList(columns);
        Cursor cursor = database.query("custom_field_photo_infos",
                columns, "cf_id IN (" + fieldsIdInString + ")", new String[] {},
                null, null, null);

        while(cursor.moveToNext()) {
            customPhotoFieldInfoList.add(new CustomPhotoFieldInfoData(
                    cursor.getInt(columnsList.indexOf("cf_id")),
                    cursor.getDouble(columnsList.indexOf("lat")),
                    cursor.getDouble(columnsList.indexOf("lng"))
            ));
        }
        cursor.close();

        return customPhotoFieldInfoList;
    }

    /**
     * Reads by position: index 0 is lat and index 1 is lng, following the order of the columns
     * array. Returns null when no row exists for cf_id.
     */
    public static Location getPhotoLocation(Context context,
                                           int cf_id) {
        SQLiteDatabase database = DBHelper.getInstance(context).getReadableDatabase();

        String[] columns = new String[] {"lat", "lng"};
        Cursor cursor = database.query("custom_field_photo_infos",
                columns, "cf_id = ?", new String[] {Integer.toString(cf_id)}, null, null, null);

        Location l = null;
        if (cursor.moveToNext()) {
            l = new Location("Internal Database");
            // The positional getDouble calls depend on the order lat, lng in the columns array
            // above.
            l.setLatitude(cursor.getDouble(0));
            l.setLongitude(cursor.getDouble(1));
        }

        cursor.close();

        return l;
    }

    public static void delete(Context context, CustomFieldData fieldData) {
        SQLiteDatabase database = DBHelper.getInstance(context).getWritableDatabase();
        delete(database, fieldData);
    }

    public static void delete(SQLiteDatabase database, CustomFieldData fieldData) {
        database.delete("custom_field_photo_infos", "cf_id = ?",
                new String[]{Integer.toString(fieldData.getId())});
    }

    /**
     * Matches on the field's getModelId, whereas the table methods key on getId. A null list or no
     * match yields null. If several entries share the id, the first in list order is returned.
     */
    public static CustomPhotoFieldInfoData getPhotoInfoFromExternalList(List<CustomPhotoFieldInfoData> customFieldPhotoInfos, CustomFieldData customField) {
        if (customFieldPhotoInfos == null)
            return null;

        return StreamSupport.stream(customFieldPhotoInfos)
                .filter(fieldPhotoInfo -> fieldPhotoInfo.getFieldId() == customField.getModelId())
                .findFirst()
                .orElse(null);
    }
}
