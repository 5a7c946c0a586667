package br.com.lordetia.esmeralda.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import br.com.lordetia.esmeralda.temp_rory.jornada.journey_call.JourneyCallItem;
import br.com.lordetia.esmeralda.utils.DatabaseUtils;
import br.com.lordetia.esmeralda.utils.DateTimeUtils;

import java.util.List;

/**
 * Journey calls (convocações) per employee, table journey_call. A call is identified by
 * journey_call_id plus employee_id.
 */
public class TMJourneyCall {
    private static final String TAG = TMJourneyCall.class.getSimpleName();

    /**
     * Stores one call. receiptTimestamp is when the call reached the device; insert_time_millis
     * records when this row was written. A call already stored for the employee is replaced.
     */
    public static void insert(Context context, int journeyCallId, int employeeId, String date,
                              int status, long receiptTimestamp) {
        SQLiteDatabase db = DBHelper.getInstance(context).getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("journey_call_id", journeyCallId);
        values.put("employee_id", employeeId);
        values.put("date", date);
        values.put("status", status);
        values.put("receipt_timestamp", receiptTimestamp);
        values.put("insert_time_millis", DateTimeUtils.now(context));

        db.insertWithOnConflict("journey_call", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Writes the answer given to a call, on the device or automatically.
     */
    public static void updateStatus(Context context, int journeyCallId, int employeeId, int status) {
        SQLiteDatabase db = DBHelper.getInstance(context).getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("status", status);
        db.update("journey_call", values, "journey_call_id = ? AND employee_id = ?",
                new String[]{Integer.toString(journeyCallId), Integer.toString(employeeId)});
    }

    /**
     * Removes every call of the employee.
     */
    public static void delete(Context context, int employeeId) {
        SQLiteDatabase db = DBHelper.getInstance(context).getWritableDatabase();

        db.delete("journey_call", "employee_id = ?", new String[]{Integer.toString(employeeId)});
    }

    /**
     * The employee's calls, newest first. Never null.
     */
    public static List<JourneyCallItem> getList(Context context, int employeeId) {
        SQLiteDatabase db = DBHelper.getInstance(context).getReadableDatabase();

        Cursor cursor = db.query("journey_call", null, "employee_id = ?",
                new String[]{Integer.toString(employeeId)}, null, null,
                "receipt_timestamp DESC, journey_call_id DESC");

        return DatabaseUtils.getObjects(cursor, JourneyCallItem.class);
    }

    /**
     * Never null. When the call is not stored, the item returned has id 0, employee 0 and no
     * status (getStatus() gives null), so it matches no real call and is not WAITING.
     */
    public static JourneyCallItem getItem(Context context, int journeyCallId, int employeeId) {
        SQLiteDatabase db = DBHelper.getInstance(context).getReadableDatabase();

        Cursor cursor = db.query("journey_call", null, "journey_call_id = ? AND employee_id = ?",
                new String[]{Integer.toString(journeyCallId), Integer.toString(employeeId)},
                null, null, null, "1");

        List<JourneyCallItem> list = DatabaseUtils.getObjects(cursor, JourneyCallItem.class);

        return list.isEmpty() ? new JourneyCallItem(0, 0, null, -1, 0) : list.get(0);
    }
}
