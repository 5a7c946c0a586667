/*
 * Stores and reads the extra materials attached to a service order in the extra_materials table,
 * where a row is identified by the pair os_id and name. Bulk writes go through DatabaseUtils.sync
 * and single writes through DatabaseUtils.save, and both get the same key columns. Single updates
 * and deletes match on that same pair. The methods that take a Context get the writable database
 * from DBHelper and then run the same work as the SQLiteDatabase overloads.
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

public class TMExtraMaterialList {
    /**
     * Order matters here: sync receives index 0 as the parent-id column and index 1 as the item
     * key column, while save and delete receive the whole array.
     */
    private static final String[] primaryKeyColumns = {"os_id", "name"}; // Chave da tabela

    public static void insert(SQLiteDatabase db, int idOS,
                              final List<ExtraItemData> objs, final boolean willDelete) {
        DatabaseUtils.sync(db, "extra_materials", idOS, primaryKeyColumns[0], primaryKeyColumns[1],
                objs, ExtraItemData.class, new DatabaseUtils.ChangeCallback<ExtraItemData>() {
                    @Override
                    public boolean canUpdate(ExtraItemData existingObj, ExtraItemData obj) {
                        // Both callback answers return willDelete. With false, existing rows may
                        // be neither overwritten nor removed by the sync; with true, both are
                        // allowed.
                        return willDelete;
                    }

                    @Override
                    public boolean canDelete(ExtraItemData existingObj) {
                        return willDelete;
                    }
                }, null);
    }


    public static void insert(Context context, int idOS, ExtraItemData item){
        SQLiteDatabase db = DBHelper.getInstance(context).getWritableDatabase();
        insert(db, idOS, item);
    }

    public static void insert(SQLiteDatabase db, int idOS, ExtraItemData item) {
        // The order id is set on the caller's own object before saving, so the os_id key always
        // comes from idOS and not from whatever the item held.
        item.setOSId(idOS);
        DatabaseUtils.save(db, "extra_materials", item, null, primaryKeyColumns, true);
    }

    public static void updateMaterial(Context context, int idOs, String oldDescription, String newDescription, float qtd){
        SQLiteDatabase db = DBHelper.getInstance(context).getWritableDatabase();
        // Both names are trimmed. The row is matched on the trimmed old name, so " Cabo " looks
        // for a row named "Cabo", and its name becomes the trimmed new one.
        String newName = newDescription == null ? null : newDescription.trim();
        String oldName = oldDescription == null ? null : oldDescription.trim();

        ContentValues values = new ContentValues();
        values.put("name", newName);
        values.put("quantity", qtd);

        db.update("extra_materials", values, "os_id=? AND name=?", new String[]{Integer.toString(idOs), oldName});
    }

    public static List<ExtraItemData> getExtraMaterialList(SQLiteDatabase db, int idOS) {
        Cursor c = db.query("extra_materials", null, "os_id=?",
                new String[]{Integer.toString(idOS)}, null, null, null);
        return DatabaseUtils.getObjects(c, ExtraItemData.class);
    }

    public static void delete(Context context, int idOs, String description){
        // Only the key fields, order id and description, matter for the match, because
        // primaryKeyColumns lists just os_id and name and leaves quantity out.
        ExtraItemData material = new ExtraItemData(description, -1.0F);
        material.setOSId(idOs);

        DatabaseUtils.delete(context, material, "extra_materials", null, primaryKeyColumns);
    }

    public static void deleteAll(Context context, int idOS){
        SQLiteDatabase db = DBHelper.getInstance(context).getWritableDatabase();
        // Runs sync with an empty list and willDelete set to true, so the callback allows every
        // existing row for this order to be deleted.
        insert(db, idOS, new ArrayList<ExtraItemData>(), true);
    }
}
