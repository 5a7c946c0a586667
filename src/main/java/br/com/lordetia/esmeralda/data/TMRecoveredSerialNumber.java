package br.com.lordetia.esmeralda.data;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import br.com.lordetia.esmeralda.temp_rory.os.info.RecoveredMaterialData;
import br.com.lordetia.esmeralda.temp_rory.os.info.RecoveredSerialNumber;
import br.com.lordetia.esmeralda.utils.DatabaseUtils;

import java.util.List;

/**
 * Child rows of recovered_materials, linked by recovered_material_id.
 */
public class TMRecoveredSerialNumber {

    /**
     * Insert all recovered material serial numbers for a given recovered material.<br>
     * Previous serial numbers for
     * the recovered material are deleted before inserting them.
     *
     * <b>Database is not closed after using it.</b>
     *
     * @param db   database to query the data
     * @param data recovered material data
     */
    public static void insert(SQLiteDatabase db, RecoveredMaterialData data) {
        //Delete previous serial numbers
        db.delete("recovered_material_serial_numbers",
                "recovered_material_id=?",
                new String[]{Integer.toString(data.getId())});

        //For each serial number
        for (RecoveredSerialNumber s : data.getSerialNumberList()) {
            // One row per serial number. If insertOrThrow fails partway, the delete and earlier
            // inserts have already run unless the caller holds a transaction. An empty list leaves
            // no serial rows.
            ContentValues values = new ContentValues();
            values.put("recovered_material_id", data.getId());
            values.put("serial_number", s.serialNumber);
            db.insertOrThrow("recovered_material_serial_numbers", null, values);
        }
    }

    /**
     * Fills each item's serial numbers from rows whose recovered_material_id equals the item's id.
     */
    public static void eagerLoad(SQLiteDatabase db, List<RecoveredMaterialData> list) {
        DatabaseUtils.eagerLoad(
                db,
                list,
                "recovered_material_serial_numbers",
                "recovered_material_id",
                RecoveredSerialNumber.class
        );
    }
}
