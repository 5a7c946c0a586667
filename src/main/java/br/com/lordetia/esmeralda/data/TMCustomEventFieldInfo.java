/*
 * Stores and reads the latitude, longitude and time recorded for event-type custom fields in the
 * custom_event_field_info table, keyed by field_id. Methods that take a Context fetch a database
 * from the DBHelper singleton and pass it to the SQLiteDatabase overloads. Readers build
 * CustomEventFieldInfoData objects from cursor rows, and getEventLocation turns one such row into
 * an android Location. When TMCustomFields syncs a field, it calls delete and then insert on the
 * same database handle, so a re-sync replaces the field's row instead of adding another.
 */
package br.com.lordetia.esmeralda.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;

import br.com.lordetia.esmeralda.temp_rory.os.Constants;
import br.com.lordetia.esmeralda.temp_rory.os.info.CustomEventFieldInfoData;
import br.com.lordetia.esmeralda.temp_rory.os.info.CustomFieldData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import java9.util.stream.StreamSupport;

public class TMCustomEventFieldInfo {

    /**
     * Writes one row. The key is getInternalFieldId, which get and getList later match against a
     * CustomFieldData id. This is a plain insert with no conflict rule; the sync path in
     * TMCustomFields clears the field's row with delete before calling it.
     */
    public static void insert(SQLiteDatabase database, CustomEventFieldInfoData customEventFieldInfo) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("field_id", customEventFieldInfo.getInternalFieldId());
        contentValues.put("lat", customEventFieldInfo.getEventLat());
        contentValues.put("lng", customEventFieldInfo.getEventLng());
        contentValues.put("time", customEventFieldInfo.getEventTime());

        database.insert("custom_event_field_info", null, contentValues);
    }

    public static void insert(Context context, CustomEventFieldInfoData customEventFieldInfo) {
        SQLiteDatabase database = DBHelper.getInstance(context).getWritableDatabase();
        insert(database, customEventFieldInfo);
    }

    /**
     * Removes every row whose field_id equals the field's id, passing the id as a bound argument.
     */
    public static void delete(SQLiteDatabase database, CustomFieldData customField) {
        database.delete("custom_event_field_info", "field_id=?",
                new String[]{Integer.toString(customField.getId())});
    }

    /**
     * Returns the first row stored for the field, or null when there is none. Column indexes are
     * looked up in the same array that is handed to query, so reordering that array stays
     * consistent. The field id in the result comes from the argument, not from the row.
     */
    public static CustomEventFieldInfoData get(SQLiteDatabase database, CustomFieldData osField) {
        String[] columns = new String[] { "lat", "lng", "time"};
        List<String> columnsList = Arrays.asList(columns);
        Cursor cursor = database.query("custom_event_field_info",
                columns, "field_id=?", new String[] {
                        Integer.toString(osField.getId())
                }, null, null, null);

        CustomEventFieldInfoData customEventFieldInfoData = null;

        if(cursor.moveToNext()) {
            customEventFieldInfoData =
                    new CustomEventFieldInfoData(osField.getId(),
                            cursor.getLong(columnsList.indexOf("time")),
                            cursor.getDouble(columnsList.indexOf("lat")),
                            cursor.getDouble(columnsList.indexOf("lng")));
        }
        // Closed on both paths, whether or not a row was found, before the result is returned.
        cursor.close();

        return customEventFieldInfoData;
    }

    /**
     * Returns null when the field has no stored event info. Otherwise it returns a Location with
     * only latitude and longitude set; the stored time is not carried over.
     */
    public static Location getEventLocation(Context context, CustomFieldData customField) {
        SQLiteDatabase db = DBHelper.getInstance(context).getReadableDatabase();
        CustomEventFieldInfoData customEventFieldInfo = get(db, customField);

        if(customEventFieldInfo == null)
            return null;

        // The provider string is only a label on the Location.
        final Location l = new Location("Internal Database");
        l.setLatitude(customEventFieldInfo.getEventLat());
        l.setLongitude(customEventFieldInfo.getEventLng());
        return l;
    }

    /**
     * Reads many fields in one query, using only fields whose type is Constants.EVENT. For
     * example, fields with ids 4 (event), 7 (other type) and 9 (event) give the clause field_id IN
     * (4,9). Fields with no row get no entry, and the list follows the database's row order.
     */
    public static List<CustomEventFieldInfoData> getList(SQLiteDatabase database,
                                                         List<CustomFieldData> customFields) {
        List<CustomEventFieldInfoData> customEventFieldInfoList = new ArrayList<>();

        String[] fieldsId = StreamSupport.stream(customFields)
                .filter(field -> field.getType() == Constants.EVENT)
                .map(field -> String.valueOf(field.getId()))
                .toArray(String[]::new);
        // An empty id list would produce IN (), so the empty list is returned before any query
        // runs.
        if(fieldsId.length == 0)
            return customEventFieldInfoList;

        // The ids are integers rendered as strings, so they are joined straight into the clause;
        // that is why the selection arguments array is empty.
        String fieldsIdInString = String.join(",", fieldsId);
        String[] columns = new String[] { "field_id", "lat", "lng", "time"};
        List<String> columnsList = Arrays.asList(columns);
        Cursor cursor = database.query("custom_event_field_info",
                columns, "field_id IN (" + fieldsIdInString + ")", new String[] {},
                null, null, null);

        while(cursor.moveToNext()) {
            customEventFieldInfoList.add(new CustomEventFieldInfoData(
                    cursor.getInt(columnsList.indexOf("field_id")),
                    cursor.getLong(columnsList.indexOf("time")),
                    cursor.getDouble(columnsList.indexOf("lat")),
                    cursor.getDouble(columnsList.indexOf("lng"))
            ));
        }
        cursor.close();

        return customEventFieldInfoList;
    }

}
