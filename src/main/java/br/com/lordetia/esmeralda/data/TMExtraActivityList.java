/*
 * Keeps the extra activity items of an OS record in extra_activity, where os_id and name together
 * identify a row. Bulk writes go through DatabaseUtils.sync with a callback controlled by
 * updateEverything. Single writes and deletes go through DatabaseUtils.save and delete with the
 * same key columns. deleteAll reuses the sync path with an empty list.
 */
package br.com.lordetia.esmeralda.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import br.com.lordetia.esmeralda.temp_rory.os.info.ExtraItemData;
import br.com.lordetia.esmeralda.utils.DatabaseUtils;

import java.util.ArrayList;
import java.util.List;

public class TMExtraActivityList {

    /**
     * Key columns shared by sync, save and delete. Index 0 is the parent os_id column and index 1
     * the item's name.
     */
    private static final String[] primaryKeyColumns = new String[] {"os_id", "name"};

    public static void insert(SQLiteDatabase db, int osId, List<ExtraItemData> values,
                              boolean updateEverything) {
        // When updateEverything is false, the callback refuses every update and delete, so stored
        // rows stay as they are and only new items are written.
        DatabaseUtils.sync(db, "extra_activity",
                osId, primaryKeyColumns[0], primaryKeyColumns[1], values, ExtraItemData.class,
                new DatabaseUtils.ChangeCallback<ExtraItemData>() {
                    @Override
                    public boolean canUpdate(ExtraItemData oldValue, ExtraItemData newValue) {
                        return updateEverything;
                    }

                    @Override
                    public boolean canDelete(ExtraItemData value) {
                        return updateEverything;
                    }
                },
                null);
    }

    public static void insert(Context context, int osId, ExtraItemData in) {
        SQLiteDatabase database = DBHelper.getInstance(context).getWritableDatabase();
        insert(database, osId, in);
    }

    public static void insert(SQLiteDatabase database, int osId, ExtraItemData in) {
        // Stores the OS id in the item first, so that save finds it under the os_id key column.
        in.setOSId(osId);
        DatabaseUtils.save(database, "extra_activity", in, null, primaryKeyColumns, true);
    }

    /**
     * Update the name and quantity of the activity with the given OSId and name
     * @param context
     * @param osId
     * @param originalName
     * @param updatedName
     * @param updatedQuantity
     */
    public static void updateActivity(Context context, int osId, String originalName, String updatedName, float updatedQuantity) {
        SQLiteDatabase database = DBHelper.getInstance(context).getWritableDatabase();

        // Finds the row by its old name, so after the update the new name is what identifies the
        // item.
        ContentValues contentValues = new ContentValues();
        contentValues.put("name", updatedName);
        contentValues.put("quantity", updatedQuantity);

        database.update("extra_activity", contentValues, "os_id=? AND name=?",
                new String[] { String.valueOf(osId), originalName });
    }

    public static List<ExtraItemData> getExtraActivityList(SQLiteDatabase database, int osId) {
        Cursor cursor = database.query("extra_activity", null,
                "os_id=?", new String[] { Integer.toString(osId) },
                null, null, null);
        return DatabaseUtils.getObjects(cursor, ExtraItemData.class);
    }

    public static void delete(Context context, int osId, String name) {
        // Builds an item carrying only the two key values, name and osId, for DatabaseUtils.delete
        // to match on.
        ExtraItemData in = new ExtraItemData(name, -1.0F);
        in.setOSId(osId);
        DatabaseUtils.delete(context, in, "extra_activity", null, primaryKeyColumns);
    }

    public static void deleteAll(Context context, int osId) {
        SQLiteDatabase db = DBHelper.getInstance(context).getWritableDatabase();
        // Syncing an empty list with updateEverything true lets canDelete approve every stored
        // item of the OS.
        insert(db, osId, new ArrayList<>(), true);
    }
}
