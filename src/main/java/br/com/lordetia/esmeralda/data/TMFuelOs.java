/*
 * Stores the service-order numbers linked to a fuel request in fuel_request_os, one row per number
 * under request_id. insert replaces the set by deleting the request's rows and then inserting the
 * list in order. getRequestsOs returns the numbers as strings, in query order.
 */
package br.com.lordetia.esmeralda.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

public class TMFuelOs {
    private static long insert(SQLiteDatabase db, int requestId, String osNumber){
        ContentValues values = new ContentValues();
        // Numbers are trimmed before they are stored, so " 1234 " is saved as "1234"; a null
        // number stays null.
        String name = osNumber == null ? null : osNumber.trim();
        values.put("request_id", requestId);
        values.put("os_number", name);
        return db.insert("fuel_request_os", null, values);
    }

    public static void insert(Context context, int requestId, List<String> osNumberList){
        SQLiteDatabase db = DBHelper.getInstance(context).getWritableDatabase();
        // Clearing first means repeated calls do not duplicate numbers, and an empty list leaves
        // the request with none.
        delete(db, requestId);
        for (int i = 0; i < osNumberList.size(); i++) {
            String osNumber = osNumberList.get(i);
            insert(db, requestId, osNumber);
        }
    }

    public static List<String> getRequestsOs(Context context, long requestId) {
        SQLiteDatabase db = DBHelper.getInstance(context).getReadableDatabase();
        List<String> osNumberList = new ArrayList<>();
        Cursor cursor = db.query("fuel_request_os", new String[]{"os_number"}, "request_id=?",
                new String[]{Long.toString(requestId)}, null, null, null);
        while (cursor.moveToNext()) {
            String osNumber = cursor.getString(0);
            osNumberList.add(osNumber);
        }
        cursor.close();
        return osNumberList;
    }

    private static void delete(SQLiteDatabase db, int requestId){
        db.delete("fuel_request_os", "request_id=?", new String[]{Integer.toString(requestId)});
    }
}
