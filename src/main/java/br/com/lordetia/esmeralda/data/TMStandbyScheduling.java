package br.com.lordetia.esmeralda.data;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import br.com.lordetia.esmeralda.rest.models.StandbySchedulingEntity;
import br.com.lordetia.esmeralda.utils.DatabaseUtils;
import br.com.lordetia.esmeralda.utils.DateTimeUtils;

import java.util.List;

/**
 * Standby schedules per employee, with start and end datetimes stored as text.
 */
public class TMStandbyScheduling {

    /**
     * Syncs the employee's stored schedules with the given list, matched by standby_scheduling_id.
     * The callback overrides nothing.
     */
    public static void sync(Context context, int employeeId, List<StandbySchedulingEntity> list) {
        SQLiteDatabase db = DBHelper.getInstance(context).getWritableDatabase();

        DatabaseUtils.sync(
                db,
                "standby_scheduling",
                employeeId,
                "employee_id",
                "standby_scheduling_id",
                list,
                StandbySchedulingEntity.class,
                new DatabaseUtils.ChangeCallback<StandbySchedulingEntity>() {},
                null
        );
    }

    /**
     * Get the active standby scheduling in a given time for a user.
     * If there's more than one, then the one which ends first (sooner).
     * @param time time to check
     * @return active standby scheduling
     */
    public static StandbySchedulingEntity getStandbySchedulingInGivenTime(Context context, int employeeId, long time) {
        StandbySchedulingEntity standbyScheduling = null;

        SQLiteDatabase db = DBHelper.getInstance(context).getReadableDatabase();

        // The query compares strings. This works only because this zero-padded 24-hour format
        // sorts in time order, e.g. "09:05:00" < "10:00:00". Stored values must use the same
        // format.
        String datetime = DateTimeUtils.format(time, "yyyy-MM-dd HH:mm:ss");

        // Both bounds are inclusive, so a schedule that ends exactly at the given time still
        // matches.
        Cursor c = db.query(
                "standby_scheduling",
                null,
                "employee_id = ? AND start_datetime <= ? AND end_datetime >= ? ",
                new String[]{String.valueOf(employeeId), datetime, datetime},
                null,
                null,
                "end_datetime ASC");

        List<StandbySchedulingEntity> standbySchedulingList = DatabaseUtils.getObjects(c, StandbySchedulingEntity.class);
        if (!standbySchedulingList.isEmpty()) {
            // end_datetime ASC puts the schedule that ends soonest first. The method returns null
            // when nothing matches.
            standbyScheduling = standbySchedulingList.get(0);
        }

        return standbyScheduling;
    }

    /**
     * Get the current active standby scheduling for a user.
     * If there's more than one, then the one which ends first (sooner).
     * @return current standby scheduling
     */
    public static StandbySchedulingEntity getCurrentStandbyScheduling(Context context, int employeeId) {
        return getStandbySchedulingInGivenTime(context, employeeId, DateTimeUtils.now(context));
    }

    /**
     * Check if a user should be in standby scheduling right at the moment.
     * @return true if in standby scheduling mode; false otherwise
     */
    public static boolean isInStandbySchedulingRightNow(Context context, int employeeId) {
        return getCurrentStandbyScheduling(context, employeeId) != null;
    }

    private static final class Table extends DBContract.StandbySchedulingEntry {}
}
