/*
 * Stores one road distance per custom field id in the "custom_distance_field_info" table. insert
 * replaces any existing row and getRoadDistance reads a single value. getList batch-reads the
 * entries for the DISTANCE-type fields in a CustomFieldData list.
 */
package br.com.lordetia.esmeralda.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import br.com.lordetia.esmeralda.temp_rory.os.Constants;
import br.com.lordetia.esmeralda.temp_rory.os.info.CustomDistanceFieldInfoData;
import br.com.lordetia.esmeralda.temp_rory.os.info.CustomFieldData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import java9.util.stream.StreamSupport;

public class TMCustomDistanceFieldInfo {
    public static void insert(Context context, int fieldId, int roadDistance) {
        SQLiteDatabase db = DBHelper.getInstance(context).getWritableDatabase();

        ContentValues cv = new ContentValues();

        cv.put("field_id", fieldId);
        cv.put("road_distance", roadDistance);

        db.insertWithOnConflict("custom_distance_field_info", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public static void delete(Context context, int fieldId) {
        SQLiteDatabase db = DBHelper.getInstance(context).getWritableDatabase();

        db.delete("custom_distance_field_info", "field_id = ?",
                new String[]{Integer.toString(fieldId)});
    }

    /**
     * Returns null when the field has no row; indexOf turns the column name into its cursor index.
     */
    public static Integer getRoadDistance(Context context, int fieldId) {
        SQLiteDatabase db = DBHelper.getInstance(context).getReadableDatabase();

        String[] columns = new String[]{
                "road_distance"
        };

        List<String> columnsList = Arrays.asList(columns);

        Cursor c = db.query("custom_distance_field_info", columns, "field_id = ?",
                new String[]{Integer.toString(fieldId)}, null, null, null);

        Integer roadDistance = null;

        if (c.moveToNext()) {
            roadDistance = c.getInt(columnsList.indexOf("road_distance"));
        }

        c.close();

        return roadDistance;
    }

    public static List<CustomDistanceFieldInfoData> getList(SQLiteDatabase db,
                                                            List<CustomFieldData> fieldList) {
        List<CustomDistanceFieldInfoData> list = new ArrayList<>();

        // Keeps only DISTANCE fields and turns their ids into strings. Example: ids 4 (distance),
        // 7 (other) and 9 (distance) give ["4", "9"].
        String[] fieldIds = StreamSupport.stream(fieldList)
                .filter(o -> o.getType() == Constants.DISTANCE)
                .map(o -> String.valueOf(o.getId()))
                .toArray(String[]::new);

        // A lista possui campos do tipo distance?
        if (fieldIds.length == 0) return list;

        // This is reached only with at least one id, because an empty list returned above; an
        // empty IN () would not be valid SQL. The ids are ints, so the joined text holds only
        // digits and commas, e.g. "4,9".
        String joined = String.join(",", fieldIds);

        String[] columns = new String[]{
                "field_id",
                "road_distance"
        };

        List<String> columnsList = Arrays.asList(columns);

        // The ids are written into the clause itself, so the argument array is empty.
        Cursor c = db.query("custom_distance_field_info", columns, "field_id IN " +
                        "(" + joined + ")", new String[]{}, null, null, null);

        while (c.moveToNext()) {
            list.add(new CustomDistanceFieldInfoData(
                    c.getInt(columnsList.indexOf("field_id")),
                    c.getInt(columnsList.indexOf("road_distance"))
            ));
        }

        c.close();

        return list;
    }

    /**
     * Inherits the declarations of DBContract.CustomDistanceFieldEntry and adds no members.
     */
    private final static class Table extends DBContract.CustomDistanceFieldEntry {
    }
}
