package br.com.lordetia.esmeralda.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import br.com.lordetia.esmeralda.temp_rory.os.info.PhotoData;
import br.com.lordetia.esmeralda.utils.DatabaseUtils;

import java.util.List;

/**
 * Photos and videos of a service order (table photo_description). A photo is identified by os_id
 * plus time, its capture time. editable 1 means it was not sent yet.
 */
public class TMListPhotoList {
    private static final String TAG = TMListPhotoList.class.getSimpleName();

    /**
     * The order matters: index 0 is the parent column and index 1 the item key passed to sync.
     */
    private static final String[] primaryKeyColumns = new String[]{"os_id", "time"};

    /**
     * Syncs the photos of one OS, matched by time. Existing photos are updated and missing ones
     * deleted only when updateEverything is true. Each new photo fetches its file when it is not
     * on the device yet.
     */
    public static void insert(final Context context, SQLiteDatabase db, int osId,
                              List<PhotoData> photoList, final boolean updateEverything) {
        DatabaseUtils.sync(db, "photo_description", osId, primaryKeyColumns[0], primaryKeyColumns[1],
                photoList, PhotoData.class,
                new DatabaseUtils.ChangeCallback<PhotoData>() {
                    @Override
                    public boolean canUpdate(PhotoData item, PhotoData newItem) {
                        return updateEverything;
                    }

                    @Override
                    public boolean canDelete(PhotoData item) {
                        return updateEverything;
                    }

                    @Override
                    public void onItemCreated(PhotoData item) {
                        if (context == null) return;

                        item.downloadFile(context);
                    }
                }, null);
    }

    /**
     * Stores one photo taken on the device, under the os id it carries.
     */
    public static void insert(Context context, PhotoData photoData) {
        SQLiteDatabase db = DBHelper.getInstance(context).getWritableDatabase();

        DatabaseUtils.save(db, "photo_description", photoData, null, primaryKeyColumns, true);
    }

    /**
     * The OS's photos in capture order.
     */
    public static List<PhotoData> getPhotoDataList(SQLiteDatabase db, int osId) {
        Cursor cursor = db.query("photo_description", null, "os_id=?",
                new String[]{Integer.toString(osId)}, null, null, "time ASC");

        return DatabaseUtils.getObjects(cursor, PhotoData.class);
    }

    /**
     * Marks every photo of the OS as sent, which makes it read-only.
     */
    public static void updatePhotosSent(Context context, int osId) {
        SQLiteDatabase db = DBHelper.getInstance(context).getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("editable", 0);

        db.update("photo_description", values, "os_id=? AND editable=?",
                new String[]{Integer.toString(osId), Integer.toString(1)});
    }

    public static void updateDescription(Context context, int osId, long time, String description) {
        SQLiteDatabase db = DBHelper.getInstance(context).getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("description", description);

        db.update("photo_description", values, "os_id=? AND time=?",
                new String[]{Integer.toString(osId), Long.toString(time)});
    }

    public static void delete(Context context, int osId, long time) {
        SQLiteDatabase db = DBHelper.getInstance(context).getWritableDatabase();

        db.delete("photo_description", "os_id=? AND time=?",
                new String[]{Integer.toString(osId), Long.toString(time)});
    }

    /**
     * Removes every photo row of the OS. The files are left on disk.
     */
    public static void deleteAll(Context context, int osId) {
        SQLiteDatabase db = DBHelper.getInstance(context).getWritableDatabase();

        db.delete("photo_description", "os_id=?", new String[]{Integer.toString(osId)});
    }
}
