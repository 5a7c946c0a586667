package br.com.lordetia.esmeralda.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import br.com.lordetia.esmeralda.temp_rory.os.info.UsedMaterialData;
import br.com.lordetia.esmeralda.temp_rory.os.info.UsedSerialNumber;
import br.com.lordetia.esmeralda.utils.DatabaseUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Persists the used materials of a service order (os_id) and passes their serial numbers to
 * TMUsedSerialNumber. The twin of TMRecoveredMaterialList.
 */
public class TMMaterialList {
    private static final String TAG = TMMaterialList.class.getSimpleName();

    /**
     * Synchronizes a list of UsedMaterialData in a given database.
     *
     * @param db               database to insert in
     * @param osId             FK for material list
     * @param list             UsedMaterialData list
     * @param updateEverything if true, existing items may be updated and deleted;
     *                         if false, only items with zero quantity may be deleted
     */
    public static void insert(SQLiteDatabase db, int osId, List<UsedMaterialData> list, boolean updateEverything) {
        // Rows are matched by material_id; the local ids of the caller's objects are cleared.
        for (UsedMaterialData data : list) {
            data.setId(0);
        }

        DatabaseUtils.sync(
                db,
                "materials",
                osId,
                "os_id",
                "material_id",
                list,
                UsedMaterialData.class,
                new DatabaseUtils.ChangeCallback<UsedMaterialData>() {
                    @Override
                    public boolean canUpdate(UsedMaterialData oldData, UsedMaterialData newData) {
                        return updateEverything;
                    }

                    @Override
                    public boolean canDelete(UsedMaterialData data) {
                        return updateEverything || data.getQuantity() == 0;
                    }

                    @Override
                    public void onItemCreated(UsedMaterialData data) {
                        TMUsedSerialNumber.insert(db, data);
                    }
                },
                null
        );
    }

    /**
     * Adds materials (e.g. the team's materials in hand) to the OS. Materials the OS already
     * lists, by material_id, keep their rows, quantities and serial numbers. A null list adds
     * nothing.
     */
    public static void insert(Context context, int osId, List<UsedMaterialData> list) {
        if (list == null || list.isEmpty()) {
            return;
        }

        SQLiteDatabase db = DBHelper.getInstance(context).getWritableDatabase();

        Set<Integer> stored = new HashSet<>();
        for (UsedMaterialData data : getMaterialList(db, osId)) {
            stored.add(data.getMaterialId());
        }

        db.beginTransaction();
        try {
            for (UsedMaterialData data : list) {
                if (!stored.add(data.getMaterialId())) {
                    continue;
                }

                data.setId(0);
                data.setOSId(osId);
                DatabaseUtils.save(db, "materials", data);
                TMUsedSerialNumber.insert(db, data);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Updates material quantity and its serial numbers
     *
     * @param c    context
     * @param data material data, whose id must be the stored row id
     */
    public static void updateQuantity(Context c, UsedMaterialData data) {
        SQLiteDatabase db = DBHelper.getInstance(c).getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("quantity", data.getQuantity());

        db.update("materials", values, "id=?", new String[]{Integer.toString(data.getId())});

        // Replaces every serial number of the row, so an empty serial list clears them.
        TMUsedSerialNumber.insert(db, data);
    }

    public static List<UsedMaterialData> getMaterialList(Context context, int osId) {
        SQLiteDatabase db = DBHelper.getInstance(context).getReadableDatabase();

        return getMaterialList(db, osId);
    }

    /**
     * Returns the material list ordered by name, including its serial numbers
     */
    public static List<UsedMaterialData> getMaterialList(SQLiteDatabase db, int osId) {
        Cursor c = db.query(
                "materials",
                null,
                "os_id = ?",
                new String[]{String.valueOf(osId)},
                null,
                null,
                "name ASC"
        );

        List<UsedMaterialData> dataList = DatabaseUtils.getObjects(c, UsedMaterialData.class);
        TMUsedSerialNumber.eagerLoad(db, dataList);
        return dataList;
    }

    /**
     * Sets every material of the OS to quantity 0 and removes their serial numbers. The rows
     * stay.
     */
    public static void clearQuantity(Context context, int osId) {
        SQLiteDatabase db = DBHelper.getInstance(context).getWritableDatabase();
        String[] args = new String[]{Integer.toString(osId)};

        db.delete("used_material_serial_numbers",
                "used_material_id IN (SELECT id FROM materials WHERE os_id = ?)", args);

        ContentValues values = new ContentValues();
        values.put("quantity", 0);

        db.update("materials", values, "os_id=?", args);
    }

    /**
     * Copies the materials of one OS to another, with quantity 0 and no serial numbers.
     */
    public static void copy(SQLiteDatabase db, int fromOsId, int osId) {
        List<UsedMaterialData> list = getMaterialList(db, fromOsId);

        for (UsedMaterialData data : list) {
            data.setQuantity(0);
            data.setSerialNumberList(new ArrayList<UsedSerialNumber>());
        }

        insert(db, osId, list, true);
    }
}
