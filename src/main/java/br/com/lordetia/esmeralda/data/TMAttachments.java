/*
 * Keeps attachment rows per order (os_id) in the "attachments" table. insert syncs a list through
 * DatabaseUtils.sync and downloads the file of each item the sync creates, but only when a Context
 * is given. copy reads one order's attachments and inserts them under another id with a null
 * Context, so no download runs. switchAttachments and delete change rows directly through the
 * writable database from DBHelper.
 */
package br.com.lordetia.esmeralda.data;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import br.com.lordetia.esmeralda.temp_rory.os.info.AttachmentData;
import br.com.lordetia.esmeralda.utils.DatabaseUtils;

import java.util.List;

public class TMAttachments {
    public static void insert(final Context context, SQLiteDatabase db, int osID,
                              final List<AttachmentData> attachmentData) {
        DatabaseUtils.sync(db, "attachments", osID, "os_id", "attachment_id",
                attachmentData, AttachmentData.class,
                new DatabaseUtils.ChangeCallback<AttachmentData>() {
                    @Override
                    public void onItemCreated(AttachmentData attachmentData) {
                        // copy passes a null context and relies on this return to skip
                        // downloading.
                        if (context == null) return;

                        attachmentData.downloadFile(context);
                    }
                }, null);
    }

    protected static List<AttachmentData> getAttachmentList(SQLiteDatabase db, int osID) {
        Cursor c = db.query("attachments", null, "os_id=?",
                new String[]{Integer.toString(osID)}, null, null, null);

        return DatabaseUtils.getObjects(c, AttachmentData.class);
    }

    public static void switchAttachments(Context context, int fromOsId, int toOsId) {
        SQLiteDatabase db = DBHelper.getInstance(context).getWritableDatabase();

        // Swaps the attachments of two orders in one statement, so no step sees both sets under
        // the same id. Example: fromOsId 5 and toOsId 9 turn rows with 5 into 9 and rows with 9
        // into 5. The five arguments fill the placeholders in order: the CASE test, its THEN, its
        // ELSE, then the two IN values.
        db.execSQL("UPDATE attachments SET os_id = (CASE WHEN os_id = ? THEN ? ELSE ? END) " +
                        "WHERE os_id IN (?, ?);",
                new String[]{
                        Integer.toString(fromOsId),
                        Integer.toString(toOsId),
                        Integer.toString(fromOsId),
                        Integer.toString(fromOsId),
                        Integer.toString(toOsId)});
    }

    public static void delete(Context context, int osId) {
        SQLiteDatabase db = DBHelper.getInstance(context).getWritableDatabase();

        db.delete("attachments", "os_id=?", new String[]{Integer.toString(osId)});
    }

    public static void copy(SQLiteDatabase db, int fromOsId, int osId) {
        List<AttachmentData> attachmentData = getAttachmentList(db, fromOsId);

        insert(null, db, osId, attachmentData);
    }
}
