/*
 * Persists fuel requests in fuel_request, together with their destinations and linked
 * service-order numbers, which TMFuelDestination and TMFuelOs keep in child tables under
 * request_id. insert writes the parent row first and uses its generated row id as the request_id
 * for the children. The three readers share one projection, and its column positions are passed by
 * position to the FuelEntity constructor, so the array and the constructor arguments must change
 * together. update and updateStatus post an UpdateFuelRequest on the application bus after
 * writing, while updateExternalId and delete write without any event.
 */
package br.com.lordetia.esmeralda.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import br.com.lordetia.esmeralda.MyApplication;
import br.com.lordetia.esmeralda.events.UpdateFuelRequest;
import br.com.lordetia.esmeralda.rest.models.FuelEntity;
import br.com.lordetia.esmeralda.temp_rory.fuel.FuelDestinationItem;

import java.util.ArrayList;
import java.util.List;

public class TMFuel {

    public static long insert(Context context, FuelEntity fuel){
        SQLiteDatabase db = DBHelper.getInstance(context).getWritableDatabase();
        // insert leaves external_id, request_date, approved_value, refusal_reason and status_date
        // unset; only update writes them.
        ContentValues values = new ContentValues();

        values.put("edited_from_id", fuel.getEditedFromId()); // O ID do meu pedido editado caso seja o insert de uma solicitação editada, lembre-se que caso um pedido original seja editada que o ID do original é o editedFromID do editado.
        values.put("vehicle_type", fuel.getVehicle_type());
        values.put("fleet", fuel.getFleet());
        values.put("odometer", fuel.getOdometer());
        values.put("odometer_photo", fuel.getOdometerPhoto());
        values.put("plate", fuel.getPlate());
        values.put("description", fuel.getDescription());
        values.put("status", fuel.getStatus());
        values.put("photo_time", fuel.getPhoto_time());
        values.put("photo_latitude", fuel.getPhoto_latitude());
        values.put("photo_longitude", fuel.getPhoto_longitude());
        // db.insert returns the new row id, or -1 if the row could not be inserted. The id is
        // narrowed to int because the child-table helpers take an int request id.
        long faKey = db.insert("fuel_request", null, values);

        List<FuelDestinationItem> destinationList = fuel.getDestinationList();
        // Child rows are written only for non-empty lists. Both lists must be non-null, since
        // size() is called on them.
        if(destinationList.size()>0){
            TMFuelDestination.insert(context, (int) faKey, destinationList);
        }

        List<String> osList = fuel.getOsList();
        if(osList.size()>0){
            TMFuelOs.insert(context, (int) faKey, osList);
        }
        return faKey;
    }

    public static List<FuelEntity> getRequests(Context context){
        SQLiteDatabase db = DBHelper.getInstance(context).getReadableDatabase();
        List<FuelEntity> requestList = new ArrayList<>();
        // Rows come newest first by request_date. The projection order fixes the cursor indexes:
        // for example, index 9 is request_date read as int and index 14 is photo_time read as
        // long.
        Cursor cursor = db.query(
                "fuel_request",
                new String[]{"id", "external_id", "edited_from_id", "vehicle_type", "fleet", "odometer",
                        "odometer_photo", "plate", "description","request_date", "approved_value", "refusal_reason",
                        "status", "status_date",
                        "photo_time", "photo_latitude", "photo_longitude"},
                null, null, null, null, "request_date DESC");
        while (cursor.moveToNext()) {
            FuelEntity i = new FuelEntity(cursor.getInt(0), cursor.getInt(1),
                    cursor.getInt(2), cursor.getInt(3), cursor.getInt(4), cursor.getInt(5), cursor.getString(6),
                    cursor.getString(7), cursor.getString(8), cursor.getInt(9), cursor.getFloat(10), cursor.getString(11),
                    cursor.getInt(12), cursor.getInt(13), cursor.getLong(14), cursor.getDouble(15), cursor.getDouble(16), context);
            requestList.add(i);
        }
        cursor.close();
        return requestList;
    }

    public static FuelEntity getItem(Context context, int id){
        SQLiteDatabase db = DBHelper.getInstance(context).getReadableDatabase();
        Cursor cursor = db.query("fuel_request",
                new String[]{"id", "external_id", "edited_from_id", "vehicle_type", "fleet", "odometer",
                "odometer_photo", "plate", "description","request_date", "approved_value", "refusal_reason",
                "status", "status_date", "photo_time", "photo_latitude", "photo_longitude"},
                "id=?", new String[]{Integer.toString(id)}, null, null, null);
        FuelEntity fuel = null;
        // Only the first row is used, and null is returned when no row has this id.
        if (cursor.moveToNext()) {
            fuel = new FuelEntity(cursor.getInt(0), cursor.getInt(1),
                    cursor.getInt(2), cursor.getInt(3), cursor.getInt(4), cursor.getInt(5),
                    cursor.getString(6), cursor.getString(7), cursor.getString(8), cursor.getInt(9),
                    cursor.getFloat(10), cursor.getString(11), cursor.getInt(12), cursor.getInt(13),
                    cursor.getLong(14), cursor.getDouble(15), cursor.getDouble(16), context);
        }
        cursor.close();
        return fuel;
    }

    public static FuelEntity getItemExternalId(Context context, int externalId){
        SQLiteDatabase db = DBHelper.getInstance(context).getReadableDatabase();
        // Looks the request up by external_id instead of the local id. If several rows share that
        // value, only the first one returned is used; null means none matched.
        Cursor cursor = db.query("fuel_request",
                new String[]{"id", "external_id", "edited_from_id", "vehicle_type", "fleet", "odometer",
                        "odometer_photo", "plate", "description","request_date", "approved_value", "refusal_reason",
                        "status", "status_date", "photo_time", "photo_latitude", "photo_longitude"},
                "external_id=?", new String[]{Integer.toString(externalId)}, null, null, null);
        FuelEntity fuel = null;
        if (cursor.moveToNext()) {
            fuel = new FuelEntity(cursor.getInt(0), cursor.getInt(1),
                    cursor.getInt(2), cursor.getInt(3), cursor.getInt(4), cursor.getInt(5),
                    cursor.getString(6), cursor.getString(7), cursor.getString(8), cursor.getInt(9),
                    cursor.getFloat(10), cursor.getString(11), cursor.getInt(12), cursor.getInt(13),
                    cursor.getLong(14), cursor.getDouble(15), cursor.getDouble(16), context);
        }
        cursor.close();
        return fuel;
    }

    public static void update(Context context, FuelEntity fuel){
        SQLiteDatabase db = DBHelper.getInstance(context).getWritableDatabase();

        // Every editable column, external_id and request_date included, is overwritten from the
        // entity, so a field left unset in the entity replaces the stored value. edited_from_id is
        // never changed here.
        ContentValues values = new ContentValues();
        values.put("vehicle_type", fuel.getVehicle_type());
        values.put("fleet", fuel.getFleet());
        values.put("odometer", fuel.getOdometer());
        values.put("odometer_photo", fuel.getOdometerPhoto());
        values.put("plate", fuel.getPlate());
        values.put("description", fuel.getDescription());
        values.put("external_id", fuel.getExternalId());
        values.put("approved_value", fuel.getApproved_value());
        values.put("refusal_reason", fuel.getRefusal_reason());
        values.put("status", fuel.getStatus());
        values.put("status_date", fuel.getStatus_date());
        values.put("request_date", fuel.getRequest_date());
        values.put("photo_time", fuel.getPhoto_time());
        values.put("photo_latitude", fuel.getPhoto_latitude());
        values.put("photo_longitude", fuel.getPhoto_longitude());
        // The row is matched by the entity's local id, so an entity with no id set updates
        // nothing.
        db.update("fuel_request", values, "id=?", new String[]{Integer.toString(fuel.getId())});
        // The event is posted only after the write, so listeners that reload requests read the new
        // values.
        MyApplication.bus.post(new UpdateFuelRequest());
    }

    public static void updateStatus(Context context, int id, int status){
        SQLiteDatabase db = DBHelper.getInstance(context).getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("status", status);
        db.update("fuel_request", values, "id=?", new String[]{Integer.toString(id)});
        MyApplication.bus.post(new UpdateFuelRequest());
    }

    public static void updateExternalId(Context context, int id, int externalId){
        SQLiteDatabase db = DBHelper.getInstance(context).getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("external_id", externalId);
        // Unlike update and updateStatus, no bus event is posted, so listeners are not told that
        // the external id changed.
        db.update("fuel_request", values, "id=?", new String[]{Integer.toString(id)});
    }

    public static void delete(Context context, int id){
        SQLiteDatabase db = DBHelper.getInstance(context).getWritableDatabase();
        // Removes only the parent row. This method does not delete the destination and OS rows
        // stored under this request_id.
        db.delete("fuel_request", "id=?", new String[]{Integer.toString(id)});
    }

}
