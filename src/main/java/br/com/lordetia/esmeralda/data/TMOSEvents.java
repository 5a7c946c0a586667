/*
 * Stores and queries the events of each OS in the os_events table, keyed by os_internal_id and
 * time. The list reads share one ordering from getOrderBy, and the return-travel checks depend on
 * it. An OS has an open return travel when its last return-travel event in that order is a start.
 * getOpenReturnTravelOSInternalId applies the same rule across all OS at once, and
 * hasOtherOSTravelOrCheckInAfter looks for later travel or check-in events on other OS.
 */
package br.com.lordetia.esmeralda.data;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import br.com.lordetia.esmeralda.rest.models.OSTeamEventEntity;
import br.com.lordetia.esmeralda.temp_rory.os.info.Event;
import br.com.lordetia.esmeralda.utils.DatabaseUtils;

import java.util.List;

public class TMOSEvents {

    /**
     * os_internal_id and time together identify an event row; both sync and save use them as the
     * key.
     */
    private static final String[] primaryKeyColumns = new String[] {
            "os_internal_id", "time"
    };

    public static void insert(SQLiteDatabase db, int parentId, final List<OSTeamEventEntity> OSTeamEventEntityList,
                              final boolean updateEverything) {
        // The callback lets sync update existing events only when updateEverything is true and
        // refuses every delete request.
        DatabaseUtils.sync(db, "os_events", parentId, primaryKeyColumns[0], primaryKeyColumns[1],
                OSTeamEventEntityList,
                OSTeamEventEntity.class, new DatabaseUtils.ChangeCallback<OSTeamEventEntity>() {

                    @Override
                    public boolean canUpdate(OSTeamEventEntity item, OSTeamEventEntity newItem) {
                        return updateEverything;
                    }

                    @Override
                    public boolean canDelete(OSTeamEventEntity item) {
                        return false;
                    }

                }, null);
    }

    public static void insert(Context context, int parentId, OSTeamEventEntity OSTeamEventEntity) {
        // The parent id is written onto the entity first, so the key columns used by save are
        // filled.
        OSTeamEventEntity.setOSInternalId(parentId);
        DatabaseUtils.save(context, "os_events", OSTeamEventEntity, null, primaryKeyColumns, true);
    }

    public static List<OSTeamEventEntity> getList(SQLiteDatabase db, int internalOSId) {
        Cursor cursor = db.query("os_events", null, "os_internal_id = ?",
                new String[] { String.valueOf(internalOSId) }, null, null, getOrderBy());
        return DatabaseUtils.getObjects(cursor, OSTeamEventEntity.class);
    }
    public static List<OSTeamEventEntity> getReturnTravelList(SQLiteDatabase db, int internalOSId) {
        Cursor cursor = db.query("os_events", null, "os_internal_id = ? AND type IN (?, ?)",
                new String[] { String.valueOf(internalOSId), String.valueOf(Event.RETURN_TRAVEL_STARTED), String.valueOf(Event.RETURN_TRAVEL_FINISHED) }, null, null, getOrderBy());
        return DatabaseUtils.getObjects(cursor, OSTeamEventEntity.class);
    }

    public static OSTeamEventEntity getOpenReturnTravelEvent(SQLiteDatabase db, int internalOSId) {
        List<OSTeamEventEntity> OSTeamEventEntityList = getReturnTravelList(db, internalOSId);
        if (OSTeamEventEntityList.isEmpty()) {
            return null;
        }
        // The list is in getOrderBy order, so the last element is the latest return-travel event;
        // for example start then finish gives null, while start, finish, start returns the second
        // start.
        OSTeamEventEntity OSTeamEventEntity = OSTeamEventEntityList.get(OSTeamEventEntityList.size() - 1);
        if (!Event.isReturnTravelStart(OSTeamEventEntity.getType())) {
            return null;
        }
        return OSTeamEventEntity;
    }

    public static boolean hasOpenReturnTravel(SQLiteDatabase db, int internalOSId) {
        OSTeamEventEntity OSTeamEventEntity = getOpenReturnTravelEvent(db, internalOSId);
        return OSTeamEventEntity != null;
    }

    public static boolean hasOpenReturnTravel(Context context, int internalOSId) {
        return hasOpenReturnTravel(DBHelper.getInstance(context).getReadableDatabase(), internalOSId);
    }

    public static boolean hasOtherOSTravelOrCheckInAfter(SQLiteDatabase db, int currentOSInternalId, long currentOSFrom) {
        // The limit of 1 stops the query at the first match, since only whether such a row exists
        // matters.
        Cursor cursor = db.query("os_events", new String[] {"os_internal_id"},
                "os_internal_id != ? AND type IN (?, ?) AND time > ?",
                new String[] { String.valueOf(currentOSInternalId), String.valueOf(Event.TRAVEL_STARTED),
                        String.valueOf(Event.CHECKED_IN), String.valueOf(currentOSFrom) },
                null, null, null, "1");
        boolean result = cursor.moveToNext();
        cursor.close();
        return result;
    }

    public static int getOpenReturnTravelOSInternalId(SQLiteDatabase db) {
        Cursor cursor = db.query("os_events", null, "type IN (?, ?)",
                new String[] { String.valueOf(Event.RETURN_TRAVEL_STARTED), String.valueOf(Event.RETURN_TRAVEL_FINISHED) },
                null, null, "os_internal_id ASC, " + getOrderBy());
        int osInternalId;
        int type;
        int lastOSInternalId = -1;
        int lastType = -1;
        boolean found = false;
        // Rows are grouped by OS and ordered within each group; when the OS id changes, lastType
        // is the final return-travel type of the previous OS, and if it is a start that OS is
        // taken. Example: OS 3 with start and finish, then OS 5 with start: the step from 3 to 5
        // sees a finish and goes on, the loop ends on OS 5 with a start, and the check below
        // returns 5.
        while (cursor.moveToNext()) {
            osInternalId = cursor.getInt(cursor.getColumnIndexOrThrow("os_internal_id"));

            // the previous OS ended with an open return travel
            if (lastOSInternalId != -1 && osInternalId != lastOSInternalId && Event.isReturnTravelStart(lastType)) {
                found = true;
                break;
            }

            type = cursor.getInt(cursor.getColumnIndexOrThrow("type"));
            lastOSInternalId = osInternalId;
            lastType = type;
        }
        int result = -1;
        if (found) {
            result = lastOSInternalId;
        }
        // Covers the last OS in the result, which the in-loop test never reaches because no later
        // row changes the id.
        if (result == -1 && Event.isReturnTravelStart(lastType)) {
            result = lastOSInternalId;
        }
        cursor.close();
        return result;
    }

    private static String getOrderBy() {
        // Orders by time; at equal time, type 27 comes after every other type, and rowid then
        // keeps rows with equal keys in insertion order.
        return "time ASC, CASE WHEN type = 26 THEN 0 WHEN type = 27 THEN 1 ELSE 0 END ASC, rowid ASC";
    }

}
