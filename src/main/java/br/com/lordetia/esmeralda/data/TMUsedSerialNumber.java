package br.com.lordetia.esmeralda.data;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import br.com.lordetia.esmeralda.temp_rory.os.info.UsedMaterialData;
import br.com.lordetia.esmeralda.temp_rory.os.info.UsedSerialNumber;
import br.com.lordetia.esmeralda.utils.DatabaseUtils;

import java.util.List;

/**
 * Child rows of used materials, linked by used_material_id.
 */
public class TMUsedSerialNumber {

    /**
     * Insert all used material serial numbers for a given used material.<br> Previous serial numbers for
     * the used material are deleted before inserting them.
     *
     * <b>Database is not closed after using it.</b>
     *
     * @param db   database to query the data
     * @param data used material data
     */
    public static void insert(SQLiteDatabase db, UsedMaterialData data) {
        //Delete previous serial numbers
        db.delete("used_material_serial_numbers",
                "used_material_id=?",
                new String[]{Integer.toString(data.getId())});

        //For each serial number
        for (UsedSerialNumber s : data.getSerialNumberList()) {
            // One row per serial number. If insertOrThrow fails partway, the delete and earlier
            // inserts stay in place unless the caller holds a transaction. An empty list clears
            // all serial numbers.
            ContentValues values = new ContentValues();
            values.put("used_material_id", data.getId());
            values.put("serial_number", s.serialNumber);
            db.insertOrThrow("used_material_serial_numbers", null, values);
        }
    }

    /**
     * Fills each item's serial numbers from rows whose used_material_id equals the item's id.
     */
    public static void eagerLoad(SQLiteDatabase db, List<UsedMaterialData> list) {
        DatabaseUtils.eagerLoad(
                db,
                list,
                "used_material_serial_numbers",
                "used_material_id",
                UsedSerialNumber.class
        );
    }
}
