/*
 * Persists timed requests in "timed_message_queue" as JSON together with their class name, so they
 * can be rebuilt later. Each entry is keyed by type, by subtype (stored in the "id" column) and by
 * time. Reads return RequestManager.TimedTaskInfo entries, either full or reduced to distinct
 * type/subtype pairs. Deletes remove either one exact entry or every entry for a type/subtype
 * pair.
 */
package br.com.lordetia.esmeralda.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import br.com.lordetia.esmeralda.gson.GsonUtils;
import br.com.lordetia.esmeralda.rest.RequestManager;
import br.com.lordetia.esmeralda.rest.requests.TimedRequest;

import java.util.ArrayList;
import java.util.List;

public class TMTimedMessageQueue {

    public static long insert(Context context, int type, int subtype, long timeMillis, TimedRequest request) {
        SQLiteDatabase db = DBHelper.getInstance(context).getWritableDatabase();
        return insert(db, type, subtype, timeMillis, request);
    }

    public static long insert(SQLiteDatabase db, int type, int subtype, long timeMillis, TimedRequest request) {
        ContentValues values = new ContentValues();

        values.put("type", type);
        // The subtype lives in the "id" column, and the read and delete methods rely on that
        // mapping.
        values.put("id", subtype);
        values.put("time", timeMillis);
        values.put("request", GsonUtils.object2json(request));
        // The concrete class name is stored so that get can deserialize the JSON into the right
        // TimedRequest subclass. Returns the row id, or -1 on failure.
        values.put("class", request.getClass().getName());

        return db.insert("timed_message_queue", null, values);
    }

    public static List<RequestManager.TimedTaskInfo> getAll(SQLiteDatabase db) {
        return get(db, false);
    }

    public static List<RequestManager.TimedTaskInfo> getDistinctSubtypes(SQLiteDatabase db) {
        return get(db, true);
    }

    /**
     * In distinct mode only type and id are selected under DISTINCT. For example, three rows with
     * type 2 and id 5 at different times collapse into a single entry whose time and request stay
     * unset.
     */
    private static List<RequestManager.TimedTaskInfo> get(SQLiteDatabase db, boolean selectDistinctSubtypesOnly) {
        Cursor c = db.query(
                selectDistinctSubtypesOnly,
                "timed_message_queue",
                selectDistinctSubtypesOnly ? new String[]{
                        "type",
                        "id"
                } : null,
                null,
                null, null, null,
                "time ASC",
                null
        );

        List<RequestManager.TimedTaskInfo> timedTaskList = new ArrayList<>();

        // The finally block closes the cursor even if reading a column or deserializing throws.
        try {
        while (c.moveToNext()) {
            RequestManager.TimedTaskInfo timedTaskInfo = new RequestManager.TimedTaskInfo();
            timedTaskInfo.type = c.getInt(c.getColumnIndexOrThrow("type"));
            timedTaskInfo.subtype = c.getInt(c.getColumnIndexOrThrow("id"));

            // This guard is needed because time, request and class are not selected in distinct
            // mode, so getColumnIndexOrThrow would throw for them.
            if (!selectDistinctSubtypesOnly) {
                timedTaskInfo.time = c.getLong(c.getColumnIndexOrThrow("time"));

                String json = c.getString(c.getColumnIndexOrThrow("request"));
                String className = c.getString(c.getColumnIndexOrThrow("class"));
                // The cast succeeds only if the stored class is a TimedRequest.
                timedTaskInfo.request = (TimedRequest) GsonUtils.json2Object(json, className);
            }

            timedTaskList.add(timedTaskInfo);
        }
        } finally {
            c.close();
        }

        return timedTaskList;
    }

    /**
     * Deletes a single element
     * @param context context
     * @param type request type
     * @param subtype request subtype
     * @param timeMillis time since epoch in millis
     */
    public static void delete(Context context, int type, int subtype, long timeMillis) {
        SQLiteDatabase db = DBHelper.getInstance(context).getReadableDatabase();

        // time must equal exactly the millisecond value passed to insert; otherwise no row is
        // removed.
        db.delete(
                "timed_message_queue",
                "type=? AND id=? AND time=?",
                new String[] { Integer.toString(type), Integer.toString(subtype), Long.toString(timeMillis) }
        );
    }

    /**
     * Deletes all elements with the given type and subtype
     *
     * @param context context
     * @param type request type
     * @param subtype request subtype
     */
    public static void delete(Context context, int type, int subtype) {
        SQLiteDatabase db = DBHelper.getInstance(context).getReadableDatabase();

        db.delete(
                "timed_message_queue",
                "type=? AND id=?",
                new String[]{ Integer.toString(type), Integer.toString(subtype) }
        );
    }
}
