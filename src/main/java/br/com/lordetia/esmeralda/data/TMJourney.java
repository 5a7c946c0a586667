package br.com.lordetia.esmeralda.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import br.com.lordetia.esmeralda.rest.models.TeamMembersEntity;
import br.com.lordetia.esmeralda.rest.models.TeamMembersEntity.JourneyData;
import br.com.lordetia.esmeralda.utils.DateTimeUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Journey markings of the team members (table journey). date_time holds epoch milliseconds. The
 * table has no id, so the latest marking is the one with the highest date_time, ties broken by
 * insertion order.
 */
public class TMJourney {
    private static final String TAG = TMJourney.class.getSimpleName();

    private static final String LATEST_FIRST = "date_time DESC, rowid DESC";

    public static void insert(Context context, int memberId, JourneyData journeyData) {
        SQLiteDatabase db = DBHelper.getInstance(context).getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("member_id", memberId);
        values.put("status", journeyData.getStatus());
        values.put("type_id", journeyData.getTypeId());
        values.put("date_time", journeyData.getEpoch());

        db.insert("journey", null, values);
    }

    /**
     * Removes every marking of the member.
     */
    public static void delete(Context context, int memberId) {
        SQLiteDatabase db = DBHelper.getInstance(context).getWritableDatabase();

        db.delete("journey", "member_id = ?", new String[]{Integer.toString(memberId)});
    }

    /**
     * The member's latest marking, or null when none is stored.
     */
    public static JourneyData getLastJourneyData(Context context, int memberId) {
        return getLast(context, "member_id = ?", new String[]{Integer.toString(memberId)});
    }

    /**
     * Time of the member's latest marking, or null when none is stored.
     */
    public static Date getLastJourney(Context context, int memberId) {
        JourneyData last = getLastJourneyData(context, memberId);

        return last == null ? null : new Date(last.getEpoch());
    }

    /**
     * Time of the member's latest marking with the given status, or null when there is none.
     */
    public static Date getLastSpecificJourneyStatusTime(Context context, int memberId, int status) {
        JourneyData last = getLast(context, "member_id = ? AND status = ?",
                new String[]{Integer.toString(memberId), Integer.toString(status)});

        return last == null ? null : new Date(last.getEpoch());
    }

    /**
     * Epoch of the member's latest marking, or null when none is stored.
     */
    public static Long getStatusDateEpoch(Context context, int memberId) {
        JourneyData last = getLastJourneyData(context, memberId);

        return last == null ? null : last.getEpoch();
    }

    /**
     * Milliseconds since the member's latest marking, or -1 when none is stored.
     */
    public static long getTimeSinceLastJourney(Context context, int memberId) {
        JourneyData last = getLastJourneyData(context, memberId);

        return last == null ? -1 : DateTimeUtils.now(context) - last.getEpoch();
    }

    /**
     * Milliseconds since the member's latest marking of the standard journey (statuses 0 to 3),
     * or -1 when there is none.
     */
    public static long getTimeSinceLastConventionalJourney(Context context, int memberId) {
        JourneyData last = getLast(context, "member_id = ? AND status BETWEEN ? AND ?",
                new String[]{
                        Integer.toString(memberId),
                        Integer.toString(TeamMembersEntity.OUT_OF_JOURNEY),
                        Integer.toString(TeamMembersEntity.BACK_FROM_LUNCH)
                });

        return last == null ? -1 : DateTimeUtils.now(context) - last.getEpoch();
    }

    /**
     * Working time since the member's last journey start (1, 11 or 21), in milliseconds. Lunches
     * and breaks (from status 2 or 12 to the next marking) are left out, and the count stops at
     * an end marking (0, 10 or 20). While the journey is open, the last stretch runs up to now.
     * Returns 0 when no start is stored.
     */
    public static long getElapsedTime(Context context, int memberId) {
        SQLiteDatabase db = DBHelper.getInstance(context).getReadableDatabase();
        String member = Integer.toString(memberId);

        JourneyData start = getLast(db, "member_id = ? AND status IN (?, ?, ?)", new String[]{
                member,
                Integer.toString(TeamMembersEntity.IN_JOURNEY),
                Integer.toString(TeamMembersEntity.EXTRA_IN_JOURNEY),
                Integer.toString(TeamMembersEntity.IN_STANDBY)
        });

        if (start == null) {
            return 0;
        }

        List<JourneyData> markings = getList(db, "member_id = ? AND date_time >= ?",
                new String[]{member, Long.toString(start.getEpoch())}, "date_time ASC, rowid ASC");

        // Markings at the start's own time but stored before it belong to the previous journey.
        int first = 0;
        for (int i = 0; i < markings.size(); i++) {
            if (markings.get(i).getStatus() == start.getStatus()
                    && markings.get(i).getEpoch() == start.getEpoch()) {
                first = i;
            }
        }

        long now = DateTimeUtils.now(context);
        long elapsed = 0;

        for (int i = first; i < markings.size(); i++) {
            JourneyData marking = markings.get(i);

            if (isEnd(marking.getStatus())) {
                break;
            }

            if (marking.isIntervalStart()) {
                continue;
            }

            long end = i + 1 < markings.size() ? markings.get(i + 1).getEpoch() : now;
            elapsed += Math.max(0, end - marking.getEpoch());
        }

        return elapsed;
    }

    /**
     * Days of the current month, before today, on which the member started a standby (status
     * 21). Days are counted in the device time zone, each at most once.
     */
    public static int getStandbyDaysInCurrentMonthExcludingToday(Context context, int memberId) {
        SQLiteDatabase db = DBHelper.getInstance(context).getReadableDatabase();

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(DateTimeUtils.now(context));
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        long startOfToday = calendar.getTimeInMillis();

        calendar.set(Calendar.DAY_OF_MONTH, 1);
        long startOfMonth = calendar.getTimeInMillis();

        List<JourneyData> standbys = getList(db, "member_id = ? AND status = ? AND date_time >= ? AND date_time < ?",
                new String[]{
                        Integer.toString(memberId),
                        Integer.toString(TeamMembersEntity.IN_STANDBY),
                        Long.toString(startOfMonth),
                        Long.toString(startOfToday)
                }, "date_time ASC");

        Set<Integer> days = new HashSet<>();
        for (JourneyData standby : standbys) {
            calendar.setTimeInMillis(standby.getEpoch());
            days.add(calendar.get(Calendar.DAY_OF_MONTH));
        }

        return days.size();
    }

    private static boolean isEnd(int status) {
        return status == TeamMembersEntity.OUT_OF_JOURNEY
                || status == TeamMembersEntity.EXTRA_OUT_OF_JOURNEY
                || status == TeamMembersEntity.OUT_OF_STANDBY;
    }

    private static JourneyData getLast(Context context, String selection, String[] selectionArgs) {
        return getLast(DBHelper.getInstance(context).getReadableDatabase(), selection, selectionArgs);
    }

    private static JourneyData getLast(SQLiteDatabase db, String selection, String[] selectionArgs) {
        Cursor cursor = db.query("journey", new String[]{"status", "date_time", "type_id"},
                selection, selectionArgs, null, null, LATEST_FIRST, "1");

        JourneyData journeyData = null;
        if (cursor.moveToNext()) {
            journeyData = new JourneyData(cursor.getInt(0), cursor.getLong(1), cursor.getInt(2));
        }
        cursor.close();

        return journeyData;
    }

    private static List<JourneyData> getList(SQLiteDatabase db, String selection, String[] selectionArgs, String orderBy) {
        Cursor cursor = db.query("journey", new String[]{"status", "date_time", "type_id"},
                selection, selectionArgs, null, null, orderBy);

        List<JourneyData> list = new ArrayList<>();
        while (cursor.moveToNext()) {
            list.add(new JourneyData(cursor.getInt(0), cursor.getLong(1), cursor.getInt(2)));
        }
        cursor.close();

        return list;
    }
}
