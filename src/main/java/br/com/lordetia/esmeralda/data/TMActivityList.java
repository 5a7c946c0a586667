/*
 * Keeps the activities of each order in the "activities" table, keyed by os_id and activity_id.
 * insert hands a list to DatabaseUtils.sync and uses callbacks to decide which rows may change or
 * be removed. copy builds on getActivityList and insert to clone one order's activities, with
 * quantities reset, into another order. The quantity and update methods write straight to the
 * table, and their Context overloads open the writable database through DBHelper.
 */
package br.com.lordetia.esmeralda.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import br.com.lordetia.esmeralda.temp_rory.os.info.ActivityData;
import br.com.lordetia.esmeralda.utils.DatabaseUtils;

import java.util.List;

public class TMActivityList {

    public static void insert(SQLiteDatabase db, int osId, List<ActivityData> activityList,
                              boolean updateEverything) {
        // When updateEverything is false, canUpdate refuses every change and canDelete agrees only
        // for items whose quantity is 0. When it is true, both callbacks always agree.
        DatabaseUtils.sync(db, "activities", osId, "os_id", "activity_id",
                activityList, ActivityData.class,
                new DatabaseUtils.ChangeCallback<ActivityData>() {
                    @Override
                    public boolean canUpdate(ActivityData oldItem, ActivityData newItem) {
                        return updateEverything;
                    }

                    @Override
                    public boolean canDelete(ActivityData item) {
                        return item.getQuantity() == 0 || updateEverything;
                    }
                }, null);
    }

    public static void updateQuantity(Context context, int osId, ActivityData activity) {
        SQLiteDatabase db = DBHelper.getInstance(context).getWritableDatabase();

        ContentValues cv = new ContentValues();

        cv.put("quantity", activity.getQuantity());

        db.update("activities", cv, "os_id=? AND activity_id=?",
                new String[]{Integer.toString(osId), Integer.toString(activity.getActivityId())});
    }

    /**
     * A null osId leaves selection and args null, so the query returns the activities of every
     * order; either way rows are sorted by formatted_name.
     */
    public static List<ActivityData> getActivityList(SQLiteDatabase db, Integer osId) {
        String selection = null;
        String[] selectionArgs = null;

        if (osId != null) {
            selectionArgs = new String[]{osId.toString()};
            selection = "os_id=?";
        }

        Cursor c = db.query("activities", null, selection, selectionArgs, null,
                null, "formatted_name ASC");

        return DatabaseUtils.getObjects(c, ActivityData.class);
    }

    /**
     * Sets quantity to 0 on every activity row of the order but keeps the rows.
     */
    public static void clearQuantity(Context context, int osId) {
        SQLiteDatabase db = DBHelper.getInstance(context).getWritableDatabase();

        ContentValues cv = new ContentValues();

        cv.put("quantity", 0);

        db.update("activities", cv, "os_id=?", new String[]{Integer.toString(osId)});
    }

    /**
     * Quantities are zeroed before the insert, so the target order gets the same activities
     * starting empty. Passing true lets sync update and delete rows of the target freely.
     */
    public static void copy(SQLiteDatabase db, int fromOsId, int osId) {
        List<ActivityData> list = getActivityList(db, fromOsId);

        for (ActivityData activityData : list) {
            activityData.setQuantity(0);
        }

        insert(db, osId, list, true);
    }

    public static void update(Context context, int osId, int activityId, ContentValues cv) {
        update(DBHelper.getInstance(context).getWritableDatabase(), osId, activityId, cv);
    }

    public static void update(SQLiteDatabase db, int osId, int activityId, ContentValues cv) {
        db.update("activities", cv, "os_id= ? AND activity_id = ?",
                new String[]{Integer.toString(osId), Integer.toString(activityId)});
    }
}
