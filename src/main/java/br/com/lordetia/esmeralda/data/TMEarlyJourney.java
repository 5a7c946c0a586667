/*
 * Marks members as having an early journey by storing their member_id in early_journey. The
 * presence of any row is the flag, and delete removes all rows for that member.
 */
package br.com.lordetia.esmeralda.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class TMEarlyJourney {
    /**
     * Returns true whatever db.insert reports.
     */
    public static boolean insert(Context context, int memberId) {
        SQLiteDatabase db = DBHelper.getInstance(context).getWritableDatabase();

        ContentValues v = new ContentValues();
        v.put("member_id", memberId);
        db.insert("early_journey", null, v);

        return true;
    }

    public static boolean hasEarlyJourney(Context context, int member_id) {
        SQLiteDatabase db = DBHelper.getInstance(context).getReadableDatabase();
        Cursor c = db.query("early_journey", new String[] {"member_id"}, "member_id=" + member_id, null, null, null, null);

        // Any number of rows for the member, one or more, gives true.
        int count = c.getCount();
        c.close();

        return count > 0;
    }

    public static void delete(Context context, int member_id) {
        SQLiteDatabase db = DBHelper.getInstance(context).getReadableDatabase();
        db.delete("early_journey", "member_id=" + member_id, null);
    }
}
