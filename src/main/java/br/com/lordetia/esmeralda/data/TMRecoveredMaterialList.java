package br.com.lordetia.esmeralda.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import br.com.lordetia.esmeralda.temp_rory.os.info.RecoveredMaterialData;
import br.com.lordetia.esmeralda.utils.DatabaseUtils;

import java.util.List;

/**
 * Persists the recovered materials of a service order (os_id) and passes their serial numbers to
 * TMRecoveredSerialNumber.
 */
public class TMRecoveredMaterialList {
    /**
     * Synchronizes a list of RecoveredMaterialData in a given database.
     *
     * @param db              database to insert in
     * @param osId            FK for recovered material list
     * @param list            RecoveredMaterialData list
     * @param updateEverything if true, existing items may be updated and deleted;
     *                        if false, only items with zero quantity may be deleted
     */
    public static void insert(SQLiteDatabase db, int osId, List<RecoveredMaterialData> list, boolean updateEverything) {
        // Reset IDs before syncing
        for (RecoveredMaterialData recoveredMaterial : list) {
            // This changes the caller's objects: every item leaves this method with id 0, even if
            // it was loaded from the database.
            recoveredMaterial.setId(0);
        }

        // Rows belong to osId through os_id and are matched to list items by material_id, not by
        // the local id cleared above.
        DatabaseUtils.sync(
                db,
                "recovered_materials",
                osId,
                "os_id",
                "material_id",
                list,
                RecoveredMaterialData.class,
                new DatabaseUtils.ChangeCallback<RecoveredMaterialData>() {
                    @Override
                    public boolean canUpdate(RecoveredMaterialData oldData, RecoveredMaterialData newData) {
                        // When false, rows already stored keep their old values even if the
                        // incoming item differs.
                        return updateEverything;
                    }

                    @Override
                    public boolean canDelete(RecoveredMaterialData data) {
                        return updateEverything || data.getQuantity() == 0;
                    }

                    @Override
                    public void onItemCreated(RecoveredMaterialData data) {
                        // Serial numbers are written only for newly created rows; this callback
                        // does not touch the serial rows of updated items.
                        TMRecoveredSerialNumber.insert(db, data);
                    }
                },
                null
        );
    }

    /**
     * Updates recovered material quantity and its serial numbers
     *
     * @param c    context
     * @param data recovered material data
     */
    public static void updateQuantity(Context c, RecoveredMaterialData data) {
        // data.getId() must be the stored row id, because both the quantity update and the
        // serial-number rewrite key on it.
        SQLiteDatabase db = DBHelper.getInstance(c).getWritableDatabase();

        //Store the contentValues in the database
        ContentValues values = new ContentValues();
        values.put("quantity", data.getQuantity());

        db.update("recovered_materials", values, "id=?",
                new String[]{Integer.toString(data.getId())});

        // Runs after the quantity update and replaces every serial number of the row, so an empty
        // serial list clears them.
        TMRecoveredSerialNumber.insert(db, data);
    }

    /**
     * Returns recovered material list, including its serial numbers
     * @param db database to read from
     * @param osId os identifier
     * @return list
     */
    public static List<RecoveredMaterialData> getList(SQLiteDatabase db, int osId) {
        Cursor c = db.query(
                "recovered_materials",
                null,
                "os_id = ?",
                new String[]{String.valueOf(osId)},
                null,
                null,
                "name ASC"
        );

        // Items are ordered by name, and serial numbers are then attached in one pass instead of
        // one query per item.
        List<RecoveredMaterialData> dataList = DatabaseUtils.getObjects(c, RecoveredMaterialData.class);
        TMRecoveredSerialNumber.eagerLoad(db, dataList);
        return dataList;
    }

    /**
     * local contract for RecoveredMaterialsEntry
     */
    private static final class Table extends DBContract.RecoveredMaterialsEntry {
    }
}
