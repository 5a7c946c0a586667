/*
 * Stores one blocking end time per member in the "blocked_journey" table. Rows are written in
 * seconds and read back in milliseconds. getEndTime returns -1 when the member has no row, and the
 * date and "blocked now" checks are built on it.
 */
package br.com.lordetia.esmeralda.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import br.com.lordetia.esmeralda.utils.DateTimeUtils;

import java.util.Date;

public class TMBlockedJourney {
    public static void insert(Context context, int memberId, int endDate) {
        SQLiteDatabase db = DBHelper.getInstance(context).getWritableDatabase();

        ContentValues values = new ContentValues();

        values.put("member_id", memberId);
        values.put("end_date", endDate);

        db.insert("blocked_journey", null, values);
    }

    public static long getEndTime(Context context, int memberId) {
        SQLiteDatabase db = DBHelper.getInstance(context).getReadableDatabase();

        Cursor cursor = db.query("blocked_journey", new String[]{"end_date"},
                "member_id=" + memberId, null, null, null, null);

        // -1 marks "no row". isJourneyBlockedRightNow then yields false for any non-negative
        // current time, and getEndDate yields null.
        long endTime = -1;

        // Only the first matching row is read if a member has several.
        if (cursor.moveToNext()) {
            // stored in seconds, returned in milliseconds
            endTime = cursor.getLong(cursor.getColumnIndex("end_date")) * 1000;
        }

        cursor.close();

        return endTime;
    }

    public static boolean isJourneyBlockedRightNow(Context context, int memberId) {
        // now is compared with the millisecond value, e.g. a stored 90 seconds becomes 90000 ms.
        return DateTimeUtils.now(context) < getEndTime(context, memberId);
    }

    public static Date getEndDate(Context context, int memberId) {
        long endTime = getEndTime(context, memberId);

        return endTime != -1 ? new Date(endTime) : null;
    }

    public static void delete(Context context, int memberId) {
        SQLiteDatabase db = DBHelper.getInstance(context).getReadableDatabase();

        db.delete("blocked_journey", "member_id=" + memberId, null);
    }
}
