/*
 * Accumulates data usage per day and uid in data_usage and reads back per-uid totals over a range
 * of days. Dates are stored as java.sql.Date strings in yyyy-mm-dd form, which compare correctly
 * as text, so BETWEEN works by whole days.
 */
package br.com.lordetia.esmeralda.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;

import java.sql.Date;

import org.json.JSONException;

public class TMData {

    public static void insert(Context context, long date, int uid, long data) {
        SQLiteDatabase db = DBHelper.getInstance(context).getWritableDatabase();

        // Truncates the millisecond timestamp to its local calendar day, so all usage within one
        // day for a uid goes to one row.
        String date_string = new Date(date).toString();

        ContentValues v = new ContentValues();
        v.put("date", date_string);
        v.put("uid", uid);
        v.put("data", data);
        try {
            // If the insert breaks a constraint, for example an existing row for the same date and
            // uid, the catch adds data to the stored amount instead.
            db.insertOrThrow("data_usage", null, v);
        }
        catch (SQLiteConstraintException e) {
            db.execSQL("UPDATE data_usage SET data = data + ? WHERE date = ? AND uid = ?",
                        new String[] {Long.toString(data), date_string, Integer.toString(uid)});
        }
    }

    public static Cursor getDataUsage(Context context, long start_date, long end_date) throws JSONException {
        SQLiteDatabase db = DBHelper.getInstance(context).getReadableDatabase();
        // Groups by uid and sums data, including both end days. The caller receives the open
        // cursor and is responsible for closing it.
        return db.query("data_usage", new String[] {"uid", "SUM (data) AS data"},
                "date BETWEEN ? AND ?", new String[] {new Date(start_date).toString(), new Date(end_date).toString()}, "uid", null, null);
    }
}
