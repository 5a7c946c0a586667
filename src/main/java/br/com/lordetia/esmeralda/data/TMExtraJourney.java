/*
 * Stores extra journey periods per member in extra_journey as start and end date strings. Periods
 * can be looked up by id, by the period covering a given moment, or as the next unfinished period.
 * Every lookup goes through the private getExtraJourney, which takes the matching row with the
 * earliest start_date. It converts both dates with DateTimeUtils.convertToUTCTime into a
 * TeamMembersEntity.SpecialJourney.
 */
package br.com.lordetia.esmeralda.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import br.com.lordetia.esmeralda.rest.models.TeamMembersEntity;
import br.com.lordetia.esmeralda.utils.DateTimeUtils;

import java.text.ParseException;

import org.acra.ACRA;

public class TMExtraJourney {
    private static final String TAG = "br.com.lordetia.esmeralda.data.TMExtraJourney";

    public static void insert(Context context, int member_id, String start_date, String end_date) {
        SQLiteDatabase db = DBHelper.getInstance(context).getWritableDatabase();

        ContentValues v = new ContentValues();
        v.put("member_id", member_id);
        v.put("start_date", start_date);
        v.put("end_date", end_date);
        db.insert("extra_journey", null, v);
    }

    /**
     * Returns null when no row matches, and also when either date fails to parse, after reporting
     * the ParseException to ACRA.
     */
    private static TeamMembersEntity.SpecialJourney getExtraJourney(Context context, String selection, String[] selectionArgs) {
        SQLiteDatabase db = DBHelper.getInstance(context).getReadableDatabase();
        Cursor c = db.query("extra_journey",
                new String[] {"id", "start_date", "end_date"},
                selection, selectionArgs, null, null, "start_date ASC", "1");

        TeamMembersEntity.SpecialJourney special_journey = null;
        if(c.moveToNext()) {
            try {
                special_journey = new TeamMembersEntity.SpecialJourney(c.getInt(c.getColumnIndex("id")),
                        DateTimeUtils.convertToUTCTime(c.getString(c.getColumnIndex("start_date"))),
                        DateTimeUtils.convertToUTCTime(c.getString(c.getColumnIndex("end_date"))));
            } catch (ParseException e) {
                // The exception is reported, and special_journey stays null for the caller.
                ACRA.getErrorReporter().handleException(e);
            }
        }

        c.close();

        return special_journey;
    }

    public static TeamMembersEntity.SpecialJourney getExtraJourney(Context context, int journey_id) {
        return getExtraJourney(context, "id=?", new String[] { Integer.toString(journey_id) });
    }

    public static TeamMembersEntity.SpecialJourney getCurrentExtraJourney(Context context, int member_id, long timestamp) {
        // Divides the millisecond timestamp by 1000 and turns it into SQLite DATETIME text
        // (yyyy-mm-dd hh:mm:ss, UTC). That text is compared against the stored bounds, so the
        // match needs start_date and end_date stored in that same form.
        return getExtraJourney(context, "member_id=? AND DATETIME(?/1000, 'unixepoch') BETWEEN start_date AND end_date",
                new String[] { Integer.toString(member_id), Long.toString(timestamp) });
    }

    public static TeamMembersEntity.SpecialJourney getNextExtraJourney(Context context, int member_id) {
        // In SQLite, CURRENT_TIMESTAMP is UTC text in that same form. A period qualifies while its
        // end is still ahead, whether or not it has started, and the earliest start wins.
        String select = "member_id=? AND CURRENT_TIMESTAMP < end_date";
        return getExtraJourney(context, select, new String[] { Integer.toString(member_id) });
    }


    /**
     * True when the member has a period that is running now or lies in the future.
     */
    public static boolean hasFutureExtraJourney(Context context, int member_id) {
        TeamMembersEntity.SpecialJourney specialJourney = getNextExtraJourney(context, member_id);
        return specialJourney != null;
    }

    public static void delete(Context context, int journey_id) {
        SQLiteDatabase db = DBHelper.getInstance(context).getReadableDatabase();
        db.delete("extra_journey", "id=" + journey_id, null);
    }
}
