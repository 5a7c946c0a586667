/*
 * Manages the postscripts attached to an OS in the postscripts table, each identified by os_id and
 * time. Rows are written through DatabaseUtils sync and save and are edited or deleted by that
 * key. updatePostscriptsSent flags the unsent ones, and deleteAll reuses the list sync with an
 * empty list.
 */
package br.com.lordetia.esmeralda.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import br.com.lordetia.esmeralda.temp_rory.os.info.PostscriptData;
import br.com.lordetia.esmeralda.utils.DatabaseUtils;

import java.util.ArrayList;
import java.util.List;

public class TMPostscriptList {

    private static final String[] primaryKeyColumns = new String[] {
            "os_id", "time"
    };

    public static void insert(SQLiteDatabase db, int parentId, final List<PostscriptData> PostscriptDataList,
                              final boolean updateEverything) {
        // The callback allows updates and deletes together, and only when updateEverything is
        // true.
        DatabaseUtils.sync(db, "postscripts", parentId, primaryKeyColumns[0], primaryKeyColumns[1],
                PostscriptDataList, PostscriptData.class,
                new DatabaseUtils.ChangeCallback<PostscriptData>() {

            @Override
            public boolean canUpdate(PostscriptData item, PostscriptData newItem) {
                return updateEverything;
            }

            @Override
            public boolean canDelete(PostscriptData item) {
                return updateEverything;
            }

        }, null);
    }

    public static void insert(Context context, int parentId, PostscriptData PostscriptData) {
        SQLiteDatabase db = DBHelper.getInstance(context).getWritableDatabase();
        insert(db, parentId, PostscriptData);
    }

    public static void insert(SQLiteDatabase db, int parentId, PostscriptData PostscriptData) {
        // Setting the OS id fills the first key column before save matches the row by os_id and
        // time.
        PostscriptData.setOSId(parentId);
        DatabaseUtils.save(db, "postscripts", PostscriptData, null, primaryKeyColumns, true);
    }

    public static void update(Context c, int osId, long time, PostscriptData postscriptData) {
        SQLiteDatabase db = DBHelper.getInstance(c).getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("text", postscriptData.getText());
        values.put("time", postscriptData.getTime());
        // The row is found by the time argument, while the values may carry a different time, so
        // this can move a postscript to a new key; for example, time 100 with data time 200
        // rewrites the row keyed 100 to 200.
        db.update("postscripts", values, "os_id=? AND time=?",
                new String[] { Integer.toString(osId), Long.toString(time) });
    }

    public static List<PostscriptData> getPostscriptList(SQLiteDatabase db, int osId) {
        Cursor cursor = db.query("postscripts", null, "os_id=?",
                new String[] { Integer.toString(osId) }, null, null, null);
        return DatabaseUtils.getObjects(cursor, PostscriptData.class);
    }

    public static void updatePostscriptsSent(Context context, int osId) {
        DBHelper helper = DBHelper.getInstance(context);
        SQLiteDatabase db = helper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("sent", 1);
        // Only rows still at sent=0 are touched, so repeated calls change nothing further.
        db.update("postscripts", values, "os_id=? AND sent=?",
                new String[] { Integer.toString(osId), Integer.toString(0) });
    }

    public static void delete(Context c, int osId, long time) {
        // The object carries just the key values the delete needs: the given time here and osId
        // set next.
        PostscriptData data = new PostscriptData("", time, false);
        data.setOSId(osId);
        DatabaseUtils.delete(c, data, "postscripts", null, primaryKeyColumns);
    }

    public static void deleteAll(Context c, int osId) {
        SQLiteDatabase db = DBHelper.getInstance(c)
                .getWritableDatabase();
        // An empty list with updateEverything true makes the callback approve deleting every
        // existing postscript of this OS; the removal itself happens inside DatabaseUtils.sync.
        insert(db, osId, new ArrayList<PostscriptData>(), true);
    }

}
