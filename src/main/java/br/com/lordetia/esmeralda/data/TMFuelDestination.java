/*
 * Keeps the destinations of a fuel request in fuel_request_destination, one row per destination
 * under the request's id. The public insert replaces the whole set: it deletes every row for the
 * request, then inserts the given list in order, so an empty list clears them. Reading builds a
 * new FuelDestinationItem from each row, in the order the query returns them.
 */
package br.com.lordetia.esmeralda.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import br.com.lordetia.esmeralda.temp_rory.fuel.FuelDestinationItem;

import java.util.ArrayList;
import java.util.List;

public class TMFuelDestination {

    private static long insert(SQLiteDatabase db, int requestId, String address, double latitude,
                               double longitude, boolean is_edited){
        ContentValues values = new ContentValues();
        values.put("request_id", requestId);
        values.put("address", address);
        values.put("latitude", latitude);
        values.put("longitude", longitude);
        // SQLite has no boolean column type, so the flag is stored as 1 or 0 and read back by
        // comparing with 1.
        values.put("is_edited", is_edited ? 1 : 0);
        return db.insert("fuel_request_destination", null, values);
    }

    public static void insert(Context context, int requestId, List<FuelDestinationItem> destinationList){
        SQLiteDatabase db = DBHelper.getInstance(context).getWritableDatabase();
        // Deleting first makes this a full replace, so calling it twice with the same list leaves
        // one copy of each destination instead of two.
        delete(db, requestId);
        for (int i = 0; i < destinationList.size(); i++) {
            FuelDestinationItem item = destinationList.get(i);
            insert(db, requestId, item.getAddress(), item.getLatitude(), item.getLongitude(), item.isEdited());
        }
    }

    /**
     * Unlike insert's int, the id is taken as a long and converted to text for the request_id
     * match.
     */
    public static List<FuelDestinationItem> getFuelDestinationList(Context context, long requestId){
        SQLiteDatabase db = DBHelper.getInstance(context).getReadableDatabase();
        List<FuelDestinationItem> destinationList = new ArrayList<>();
        Cursor cursor = db.query(
                "fuel_request_destination",
                new String[]{"address", "latitude", "longitude", "is_edited"},
                "request_id=?", new String[]{Long.toString(requestId)}, null, null, null);
        while (cursor.moveToNext()) {
            FuelDestinationItem i = new FuelDestinationItem();
            i.setAddress(cursor.getString(0));
            i.setLatitude(cursor.getDouble(1));
            i.setLongitude(cursor.getDouble(2));
            i.setEdited(cursor.getInt(3) == 1);
            destinationList.add(i);
        }
        cursor.close();
        return destinationList;
    }

    private static void delete(SQLiteDatabase db, int requestId){
        db.delete("fuel_request_destination", "request_id=?", new String[]{Integer.toString(requestId)});
    }
}
