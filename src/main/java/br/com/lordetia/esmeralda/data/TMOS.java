/*
 * Stores and reads OS records in the SQLite "os" table and coordinates the child tables,
 * directories and reminders that hang off each record. Writes funnel into save(Context,
 * SQLiteDatabase, int, ContentValues), which inserts or updates the row, keeps the priority order
 * of open records gapless through updatePriorities, and resets start and end reminders when
 * status, start time or SLA time change. Single-row lookups through getMainData skip rows in
 * STATUS_HAS_CHANGED and build MainData from a full row, while list queries build it from a fixed
 * partial projection. Open, scheduled, pending and closed lists share static selection strings,
 * and return-travel state is read from TMOSEvents.
 */
package br.com.lordetia.esmeralda.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.text.TextUtils;

import br.com.lordetia.esmeralda.alarms.OSEndReminder;
import br.com.lordetia.esmeralda.alarms.OSStartReminder;
import br.com.lordetia.esmeralda.rest.RequestManager;
import br.com.lordetia.esmeralda.rest.models.OSTeamEventEntity;
import br.com.lordetia.esmeralda.temp_rory.os.Utils;
import br.com.lordetia.esmeralda.temp_rory.os.info.AttachmentData;
import br.com.lordetia.esmeralda.temp_rory.os.info.CustomFieldData;
import br.com.lordetia.esmeralda.temp_rory.os.info.MainData;
import br.com.lordetia.esmeralda.temp_rory.os.info.OSData;
import br.com.lordetia.esmeralda.temp_rory.os.info.PhotoData;
import br.com.lordetia.esmeralda.utils.DatabaseUtils;
import br.com.lordetia.esmeralda.utils.DateTimeUtils;
import br.com.lordetia.esmeralda.utils.FileUtils;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;

public class TMOS {

    private static final String TAG = TMOS.class.getName();

    /**
     * Pairs an OS record with its open return-travel event so a caller gets both from one lookup;
     * the id and text getters delegate to the MainData, and only getStartTime reads the event.
     */
    public static class OpenReturnTravel {
        private MainData os;
        private OSTeamEventEntity event;

        public OpenReturnTravel(MainData os, OSTeamEventEntity event) {
            this.os = os;
            this.event = event;
        }

        public MainData getOS() { return os; }
        public OSTeamEventEntity getEvent() { return event; }

        public int getOSInternalId() { return os.getId(); }
        public int getOSId() { return os.getOSId(); }
        public int getOSTeamId() { return os.getOSTeamId(); }
        public String getTicket() { return os.getTicket(); }
        public String getIdentifierText() { return os.getIdentifierText(); }
        /**
         * Joins the positive OS id, the trimmed ticket and the trimmed identifier text with " - ",
         * skipping parts that are absent. Example: OS id 0, ticket " A1 " and text "X" give "A1 -
         * X"; OS id 12 with a null ticket and text "X" gives "12 - X".
         */
        public String getIdentifier() {
            StringBuilder identifier = new StringBuilder();
            if (getOSId() > 0) {
                identifier.append(getOSId());
            }
            appendIdentifierPart(identifier, getTicket());
            appendIdentifierPart(identifier, getIdentifierText());

            return identifier.toString();
        }
        /**
         * Blank or null parts add nothing, and the separator is added only when something already
         * precedes the part, so the result never starts with " - ".
         */
        private void appendIdentifierPart(StringBuilder identifier, String part) {
            if (part == null || part.trim().isEmpty()) { return; }
            if (identifier.length() > 0) {
                identifier.append(" - ");
            }
            identifier.append(part.trim());
        }
        public long getStartTime() { return event.getTime(); }
    }

    /**
     * Opens the writable database and delegates; the row is updated when getId() names an existing
     * row that is not in STATUS_HAS_CHANGED and inserted otherwise.
     */
    public static int save(Context context, MainData mainData) throws SQLException {
        SQLiteDatabase db = DBHelper.getInstance(context).getWritableDatabase();
        return save(context, db, mainData);
    }
    /**
     * Copies the MainData fields that the os table holds into ContentValues and passes them to the
     * generic save with mainData.getId(); returns the internal id of the row written, which is new
     * on insert.
     */
    public static int save(Context context, SQLiteDatabase db, MainData mainData) throws SQLException {
        ContentValues values = new ContentValues();
        // A non-positive team id is left out, so an update keeps the external id already stored
        // instead of overwriting it with zero.
        if (mainData.getOSTeamId() > 0) {
            values.put("os_external_id", mainData.getOSTeamId());
        }
        values.put("os_id", mainData.getOSId());
        values.put("c_group", mainData.getGroup());
        // Address, latitude and longitude are written together and only when an address is
        // present, so an update with a null address leaves the stored location as it was.
        if (mainData.getAddress() != null) {
            values.put("address", mainData.getAddress());
            values.put("latitude", mainData.getLatitude());
            values.put("longitude", mainData.getLongitude());
        }
        values.put("designation", mainData.getDesignation());
        values.put("guidelines", mainData.getGuidelines());
        values.put("model_title", mainData.getCustomFieldTitle());
        values.put("out_of_bounds_location_sent", mainData.isOutOfBoundsLocationSent());
        values.put("phase_time", mainData.getPhaseTime());
        values.put("status", mainData.getStatus());
        values.put("status_time", mainData.getStatusTime());
        values.put("identifier_text", mainData.getIdentifierText());
        values.put("ticket", mainData.getTicket());
        values.put("type", mainData.getType());

        // start_time, status and sla_time are always included here, so the generic save compares
        // each against the stored row and resets the reminders when any of them differs.
        values.put("start_time", mainData.getStartTime());
        values.put("end_time", mainData.getEndTime());

        values.put("sla_time", mainData.getSlaTime());
        values.put("start_schedule_time", mainData.getStartScheduleTime());
        values.put("end_schedule_time", mainData.getEndScheduleTime());
        values.put("priority", mainData.getPriority());
        values.put("manual", mainData.isManual());
        values.put("unique_start_alert", mainData.getUniqueStartAlert());
        values.put("provisioning", mainData.getProvisioning());
        values.put("material_mandatory", mainData.isMaterialMandatory());
        values.put("serial_number_mandatory", mainData.isSerialNumberMandatory());
        values.put("pausable", mainData.isPausable());
        values.put("need_journey", mainData.isJourneyNeeded());
        values.put("allow_schedule_in_app", mainData.isAllowedToScheduleInApp());
        values.put("geofence_radius", mainData.getGeofenceRadius());
        values.put("has_priority", mainData.hasPriority());
        values.put("priority_and_schedule_restriction", mainData.hasPriorityAndScheduleRestriction());
        values.put("model_id", mainData.getModelId());
        values.put("travel", mainData.hasTravel());
        values.put("has_extra_activities", mainData.hasExtraActivities());
        values.put("has_extra_materials", mainData.hasExtraMaterials());
        values.put("fetch_materials_from_hand", mainData.canFetchMaterialsFromHand());
        values.put("team_phase_id", mainData.getTeamPhaseId());
        values.put("team_phase_name", mainData.getTeamPhaseName());
        values.put("activity_is_mandatory", mainData.isActivityMandatory());
        values.put("max_intervals", mainData.getMaxIntervals());
        values.put("can_cancel_os", mainData.isOSCancelable());

        return save(context, db, mainData.getId(), values);
    }

    /**
     * Carries neither status, start time, SLA time nor priority, so on an existing row the generic
     * save changes no priorities and leaves the reminders alone; when no live row has
     * osInternalId, a new row holding only this column is inserted.
     */
    public static void setExternalId(Context context, int osInternalId, int osExternalId) {
        ContentValues values = new ContentValues();
        values.put("os_external_id", osExternalId);
        save(context, osInternalId, values);
    }

    /**
     * Writes a whole OS record with all its child lists in one pass and returns the internal id.
     * When overrideEdittedFields is false, postscripts, extra materials, extra activities and team
     * events of an existing record are not rewritten, so local edits to those lists survive.
     */
    public static int save(Context context, OSData data, boolean overrideEdittedFields) throws SQLException {
        SQLiteDatabase db = DBHelper.getInstance(context).getWritableDatabase();

        MainData osData = data.getMainData();
        // A non-positive internal id marks data that has no local row yet.
        boolean insert = osData.getId() <= 0;

        if (insert) {
            // Before inserting, every local row with the same os_id (except STATUS_HAS_CHANGED
            // rows) is deleted through Utils, so receiving the same OS again replaces the old copy
            // instead of duplicating it.
            deleteHavingOSId(db, context, osData.getOSId());
        }

        // The main row must be saved first because every child table below is keyed by the
        // internal id this call returns.
        int osInternalId = save(context, db, osData);
        TMActivityList.insert(db, osInternalId, data.getActivityList(), overrideEdittedFields);
        TMMaterialList.insert(db, osInternalId, data.getMaterialList(), overrideEdittedFields);
        TMRecoveredMaterialList.insert(db, osInternalId, data.getRecoveredMaterialList(), overrideEdittedFields);
        TMAttachments.insert(context, db, osInternalId, data.getAttachmentList());
        TMListPhotoList.insert(context, db, osInternalId, data.getPhotoDataList(), overrideEdittedFields);
        TMCustomFields.saveFields(
                context, db, osInternalId,
                data.getCustomFieldsList(), data.getCustomPhotoFieldInfo(), data.getCustomEventFieldInfo(),
                overrideEdittedFields
        );
        // These three tables are keyed by the model id, not the internal id, so all OS records
        // sharing a model share these rows.
        TMOSModelPhotoTextarea.insert(db, data.getMainData().getModelId(), data.getPhotoTextarea());
        TMOSModelPhotoLogo.insert(context, db, data.getMainData().getModelId(), data.getPhotoLogo());
        TMOSModelIntervalReason.insert(db, data.getMainData().getModelId(), data.getIntervalReasons());
        // These lists are written only for a fresh insert or when overriding, so an update of an
        // existing record keeps what the user entered in them.
        if (insert || overrideEdittedFields) {
            TMPostscriptList.insert(db, osInternalId, data.getPostscriptList(), overrideEdittedFields);
            TMExtraMaterialList.insert(db, osInternalId, data.getExtraMaterialList(), overrideEdittedFields);
            TMExtraActivityList.insert(db, osInternalId, data.getExtraActivityList(), overrideEdittedFields);
            TMOSEvents.insert(db, osInternalId, data.getTeamEvents(), overrideEdittedFields);
        }

        return osInternalId;
    }

    /**
     * Shifts accumulated_sla by the difference between the old start_time still in the row and the
     * new start time. Example: accumulated 1000, stored start 200, new start 300 gives 1000 - 300
     * + 200 = 900. Rows whose accumulated_sla is 0 are left at 0. It must run before the row
     * update in save, or start_time would already hold the new value and the shift would be zero.
     */
    private static void setNewAccumulatedSLA(SQLiteDatabase db, int osInternalId, long startTime) {
        db.execSQL(
            "UPDATE os SET accumulated_sla=accumulated_sla - ? + start_time WHERE os_internal_id=? AND accumulated_sla!=0",
                new String[] {
                        Long.toString(startTime),
                        Integer.toString(osInternalId),
                }
        );
    }

    /**
     * Opens the writable database and delegates to the overload that does the work.
     */
    public static int save(Context context, int osInternalId, ContentValues values) {
        SQLiteDatabase db = DBHelper.getInstance(context).getWritableDatabase();
        return save(context, db, osInternalId, values);
    }

    /**
     * Inserts or updates one os row from a partial set of values and returns its internal id. Only
     * keys present in values are written. After the write it adjusts the priorities of other open
     * rows and, for a new row or a real change of status, start time or SLA time, cancels and
     * reschedules that row's start and end reminders.
     */
    public static int save(Context context, SQLiteDatabase db, int osInternalId, ContentValues values) {
        // A non-null start_time means the caller supplied one; whether it differs from the stored
        // value is decided below.
        Long startTime = values.getAsLong("start_time");
        boolean startTimeChanged = startTime != null;

        Integer status = values.getAsInteger("status");
        boolean statusChanged = status != null;

        // containsKey rather than a null check is used for sla_time, so an explicit null counts as
        // a change to 0 while an absent key counts as no change.
        Long slaTime = values.getAsLong("sla_time");
        boolean slaTimeChanged = values.containsKey("sla_time");
        if (slaTimeChanged && slaTime == null) {
            slaTime = 0L;
        }

        Integer uniqueStartAlert = values.getAsInteger("unique_start_alert");

        MainData osData = null;
        // The lookup skips STATUS_HAS_CHANGED rows, so an id of 0 or below, an unknown id or an id
        // whose row is in that state all lead to an insert.
        if (osInternalId > 0) {
            osData = getMainData(db, osInternalId);
        }

        boolean isNewOS;
        if (osData == null) {
            isNewOS = true;
            // insertOrThrow raises an exception instead of returning -1 when the insert fails, so
            // the cast id is a real row id from here on.
            osInternalId = (int)db.insertOrThrow("os", null, values);
            MainData newOS = new MainData();
            newOS.setId(osInternalId);
            File osDir = newOS.getOSDir(context);
            // mkdirs returns false when the directory already exists; the directory is then
            // deleted and recreated empty, so files left under the same path are not picked up by
            // the new row.
            if (!osDir.mkdirs()) {
                FileUtils.deleteDirectory(osDir);
                osDir.mkdirs();
            }
            File attachmentDir = AttachmentData.getAttachmentDir(osDir);
            File photoDir = PhotoData.getPhotoDir(osDir);
            attachmentDir.mkdir();
            photoDir.mkdir();
            // These defaults feed only the reminder setup below; values is not changed, so the
            // stored row gets no status or unique_start_alert from here.
            if (status == null) {
                statusChanged = true;
                status = MainData.STATUS_NEW;
            }
            if (uniqueStartAlert == null) {
                uniqueStartAlert = 0;
            }

        } else {
            isNewOS = false;

            // A supplied start time counts as changed only if it differs from the stored one.
            // Example: stored 500, supplied 500 gives no change and startTime keeps 500; supplied
            // 600 adjusts accumulated_sla and keeps 600.
            startTimeChanged = startTimeChanged && osData.getStartTime() != startTime;
            if (startTimeChanged) {
                setNewAccumulatedSLA(db, osInternalId, startTime);
            } else {
                startTime = osData.getStartTime();
            }
            // Status and SLA time follow the same rule: each is a change only if supplied and
            // different, and each falls back to the stored value otherwise, so the reminder setup
            // always sees the full current state.
            statusChanged = statusChanged && osData.getStatus() != status;
            if (status == null) {
                status = osData.getStatus();
            }
            if (!slaTimeChanged) {
                slaTime = osData.getSlaTime();
            } else {
                slaTimeChanged = slaTime != osData.getSlaTime();
            }

            if (uniqueStartAlert == null) {
                uniqueStartAlert = osData.getUniqueStartAlert();
            }

            // The update runs after setNewAccumulatedSLA, which needed the old start_time still in
            // the row.
            db.update(
                    "os",
                    values,
                    "os_internal_id= ?",
                    new String[]{
                            Integer.toString(osInternalId),
                    }
            );
        }

        // osData still holds the state read before the update (null for a new row), which
        // updatePriorities needs to know the previous status and priority.
        updatePriorities(db, osInternalId, osData, values);

        // An existing row whose status, start time and SLA time did not change keeps its reminders
        // as they are.
        if (!isNewOS && !slaTimeChanged && !statusChanged && !startTimeChanged) {
            return osInternalId;
        }

        // For an existing row the snapshot read before the update is reused; only the five fields
        // set below are refreshed, and the reminder setup works from them.
        if (osData == null) {
            osData = new MainData();
        }
        osData.setId(osInternalId);
        osData.setStatus(status);
        osData.setStartTime(startTime);
        osData.setUniqueStartAlert(uniqueStartAlert);
        osData.setSlaTime(slaTime);
        // Both reminders are cancelled before setAlarms so the row never keeps a reminder built
        // from its old times.
        OSStartReminder.cancelAlarm(context, osInternalId);
        OSEndReminder.cancelAlarm(context, osInternalId);
        osData.setAlarms(context);

        return osInternalId;
    }

    /**
     * Matches the four open statuses; the placeholders line up one-to-one, in order, with
     * openOSListSelectionArgs.
     */
    static String openOSListSelection = "status=? OR status=? OR status=? OR status=?";
    static String[] openOSListSelectionArgs = new String[]{
            Integer.toString(MainData.STATUS_NEW),
            Integer.toString(MainData.STATUS_EXECUTING),
            Integer.toString(MainData.STATUS_PAUSED),
            Integer.toString(MainData.STATUS_TRAVELING),
    };

    /**
     * Adds only literal conditions and no placeholders, so the open-status arguments can be reused
     * unchanged; a zero or null start_schedule_time means unscheduled.
     */
    static String scheduledOSListSelection = "(" + openOSListSelection + ") AND start_schedule_time IS NOT NULL AND start_schedule_time != 0 ";
    static String[] scheduledOSListSelectionArgs = openOSListSelectionArgs;


    /**
     * Keeps priorities of open rows gapless when one row's priority or open state changes, by
     * shifting the other open rows in the affected range by one. It reads the new status and
     * priority from values and the old ones from osData.
     */
    private static void updatePriorities(SQLiteDatabase db, int osInternalId, MainData osData, ContentValues values) {
        Object status = values.get("status");
        Object priority = values.get("priority");

        boolean isOpenStatus;
        // A missing status key counts as open.
        if (status != null) {
            isOpenStatus = ArrayUtils.contains(MainData.OPEN_STATUS, (int) status);
        } else {
            isOpenStatus = true;
        }

        int oldPriority;
        boolean wasOpenStatus;
        // A new row with an open status is treated as coming from priority -1; a new row with a
        // closed status has no place in the order and nothing is shifted.
        if (osData != null) {
            oldPriority = osData.getPriority();
            wasOpenStatus = ArrayUtils.contains(MainData.OPEN_STATUS, osData.getStatus());
        } else {
            if (isOpenStatus) {
                oldPriority = -1;
                wasOpenStatus = true;
            } else {
                return;
            }
        }

        // Leaving the open set is treated as moving to Integer.MAX_VALUE, so the rows behind move
        // up to close the gap; entering it is treated as coming from Integer.MAX_VALUE, so the
        // rows at or after the new priority move down to make room.
        if (isOpenStatus != wasOpenStatus) {
            if (wasOpenStatus) {
                priority = Integer.MAX_VALUE;
            } else {
                oldPriority = Integer.MAX_VALUE;
            }
        }

        if (!isOpenStatus && !wasOpenStatus) {
            return;
        }

        // Without a priority value nothing is shifted, which also covers calls such as
        // setExternalId.
        if (priority == null) {
            return;
        }

        int newPriority = (int) priority;
        if (newPriority == oldPriority) {
            return;
        }

        int start;
        int end;
        int factor;
        // Moving up shifts [new, old-1] by +1 and moving down shifts [old+1, new] by -1. Example:
        // moving from 5 to 2 turns rows 2, 3, 4 into 3, 4, 5; moving from 2 to 5 turns rows 3, 4,
        // 5 into 2, 3, 4.
        if (newPriority < oldPriority) {
            start = newPriority;
            end = oldPriority -1;
            factor = 1;
        } else {
            start = oldPriority + 1;
            end = newPriority;
            factor = -1;
        }

        // factor is only ever 1 or -1, so concatenating it is the only non-bound part; the row
        // being saved and rows outside the open statuses are excluded from the shift.
        db.execSQL(
                "UPDATE os SET priority=priority + "+factor+" WHERE priority BETWEEN ? AND ? AND os_internal_id != ? AND (" + openOSListSelection + ")",
                ArrayUtils.addAll(
                    new String[] {
                            Integer.toString(start),
                            Integer.toString(end),
                            Integer.toString(osInternalId),
                    },
                    openOSListSelectionArgs
                )
        );
    }

    /**
     * Returns the first row in STATUS_EXECUTING or STATUS_TRAVELING, or null when there is none.
     */
    public static MainData getRunningOS(Context context) {
        SQLiteDatabase db = DBHelper.getInstance(context).getReadableDatabase();

        // The query has no ORDER BY, so when several rows match, which one is returned is not
        // fixed.
        Cursor cursor = db.query(
                "os",
                null,
                "status IN ("+TextUtils.join(",", new String[]{
                        Integer.toString(MainData.STATUS_EXECUTING),
                        Integer.toString(MainData.STATUS_TRAVELING)
                })+")",
                null,
                null,
                null,
                null
        );

        MainData os = null;
        if (cursor.moveToNext()) {
            os = getMainData(cursor);
        }
        cursor.close();
        return os;
    }

    /**
     * Returns the open return travel with its OS record, or null when there is none, when either
     * the row or the event cannot be loaded, or when the OS is cancelled.
     */
    public static OpenReturnTravel getOpenReturnTravel(Context context) {
        SQLiteDatabase db = DBHelper.getInstance(context).getReadableDatabase();

        // TMOSEvents returns -1 here when no OS has an open return travel.
        int osInternalId = TMOSEvents.getOpenReturnTravelOSInternalId(db);
        if (osInternalId == -1) { return null; }

        MainData main = getMainData(db, osInternalId);
        OSTeamEventEntity travel = TMOSEvents.getOpenReturnTravelEvent(db, osInternalId);

        if (main == null || travel == null) { return null; }
        if (main.getStatus() == MainData.STATUS_CANCELED) { return null; }

        return new OpenReturnTravel(main, travel);
    }

    /**
     * Allows a return travel only for the finished OS that finished last, that has no open return
     * travel yet, and after whose status time no other OS has a travel or check-in event.
     */
    public static boolean canStartReturnTravel(Context context, MainData mainData) {
        if (mainData == null) { return false; }

        SQLiteDatabase db = DBHelper.getInstance(context).getReadableDatabase();

        // The row is read again so the checks use the stored status and status time, not the
        // possibly stale copy passed in.
        mainData = getMainData(db, mainData.getId());
        if (mainData == null || mainData.getStatus() != MainData.STATUS_FINISHED) { return false; }

        if (TMOSEvents.hasOpenReturnTravel(db, mainData.getId())) { return false; }

        // The latest finished OS is chosen by status_time, with the higher internal id winning a
        // tie.
        MainData lastFinishedOS = getLastFinishedOS(db);
        if (lastFinishedOS == null || lastFinishedOS.getId() != mainData.getId()) { return false; }

        return !TMOSEvents.hasOtherOSTravelOrCheckInAfter(db, mainData.getId(), mainData.getStatusTime());
    }

    /**
     * Returns false for null input; otherwise asks TMOSEvents using the record's internal id.
     */
    public static boolean hasOpenReturnTravel(Context context, MainData mainData) {
        if (mainData == null) { return false; }

        SQLiteDatabase db = DBHelper.getInstance(context).getReadableDatabase();
        return hasOpenReturnTravel(db, mainData);
    }

    /**
     * Collects the internal ids of the records in osList that have an open return travel, in the
     * list's order.
     */
    public static List<Integer> getOpenReturnTravelOSIds(Context context, List<MainData> osList) {
        SQLiteDatabase db = DBHelper.getInstance(context).getReadableDatabase();

        List<Integer> ids = new ArrayList<>();
        for (MainData mainData : osList) {
            if (hasOpenReturnTravel(db, mainData)) {
                ids.add(mainData.getId());
            }
        }
        return ids;
    }

    private static boolean hasOpenReturnTravel(SQLiteDatabase db, MainData mainData) {
        if (mainData == null) { return false; }
        return TMOSEvents.hasOpenReturnTravel(db, mainData.getId());
    }

    /**
     * Returns the finished OS with the latest status_time, breaking ties by the highest internal
     * id, or null when none is finished.
     */
    private static MainData getLastFinishedOS(SQLiteDatabase db) {
        Cursor cursor = db.query(
                "os",
                null,
                "status=?",
                new String[]{
                        Integer.toString(MainData.STATUS_FINISHED)
                },
                null,
                null,
                "status_time DESC, os_internal_id DESC",
                "1"
        );

        MainData os = null;
        if (cursor.moveToNext()) {
            os = getMainData(cursor);
        }
        cursor.close();
        return os;
    }

    /**
     * Reads phase_time for one row, passing -1 to DatabaseUtils as the fallback value.
     */
    public static long getPhaseTime(Context context, int osInternalId) {
        return (long) DatabaseUtils.querySingleColumn(
                context,
                "os",
                "phase_time",
                "os_internal_id = ?",
                new String[] {
                        Integer.toString(osInternalId)
                },
                -1l
        );
    }

    /**
     * Looks up os_external_id by os_internal_id; -1 when no row outside STATUS_HAS_CHANGED
     * matches.
     */
    public static int getExternalId (Context context, int internalId) {
        return getId(context, internalId, "os_external_id", "os_internal_id");
    }

    /**
     * Looks up os_internal_id by os_external_id; -1 when no row outside STATUS_HAS_CHANGED
     * matches.
     */
    public static int getInternalId (Context context, int externalId) {
        return getId(context, externalId, "os_internal_id", "os_external_id");
    }

    /**
     * Returns the searchKey column of the first row whose returnKey column equals keyValue,
     * skipping STATUS_HAS_CHANGED rows, or -1 when none matches. Example: getExternalId(context,
     * 7) selects os_external_id where os_internal_id = 7.
     */
    public static int getId(Context context, int keyValue, String searchKey, String returnKey) {
        SQLiteDatabase db = DBHelper.getInstance(context).getReadableDatabase();

        Cursor cursor = db.query(
                "os",
                new String[] {
                        searchKey,
                },
                returnKey + "=? AND status != ?",
                new String[] {
                        Integer.toString(keyValue),
                        Integer.toString(MainData.STATUS_HAS_CHANGED),
                },
                null,
                null,
                null
        );
        int internalId = -1;
        if (cursor.moveToNext()) {
            internalId = cursor.getInt(0);
        }
        cursor.close();
        return internalId;
    }

    /**
     * Like the overload above but the row must also match teamPhaseId, and rows in
     * STATUS_HAS_CHANGED are not excluded.
     */
    public static int getId(Context context, int teamPhaseId, int teamOSId, String searchKey, String returnKey) {
        SQLiteDatabase db = DBHelper.getInstance(context).getReadableDatabase();

        Cursor cursor = db.query(
                "os",
                new String[] {
                        searchKey,
                },
                "team_phase_id=? AND "+returnKey+"=?",
                new String[] {
                        Integer.toString(teamPhaseId),
                        Integer.toString(teamOSId),
                },
                null,
                null,
                null
        );
        int internalId = -1;
        if (cursor.moveToNext()) {
            internalId = cursor.getInt(0);
        }
        cursor.close();
        return internalId;
    }

    /**
     * Loads one OS record with every child list and returns null when the main row is missing or
     * in STATUS_HAS_CHANGED.
     */
    public static OSData getOSItem(Context context, int internalId) {
        SQLiteDatabase db = DBHelper.getInstance(context).getReadableDatabase();
        MainData mainData = getMainData(db, internalId);
        if (mainData == null) {
            return null;
        }
        int modelId = mainData.getModelId();

        // The custom field list is loaded once and reused, because the photo, event and distance
        // field infos are derived from it.
        List<CustomFieldData> customFieldDataList = TMCustomFields.getFields(db, internalId);

        OSData data = new OSData(
                mainData,
                TMActivityList.getActivityList(db, internalId),
                TMMaterialList.getMaterialList(db, internalId),
                TMPostscriptList.getPostscriptList(db, internalId),
                TMExtraMaterialList.getExtraMaterialList(db, internalId),
                TMAttachments.getAttachmentList(db, internalId),
                TMListPhotoList.getPhotoDataList(db, internalId),
                TMExtraActivityList.getExtraActivityList(db, internalId),
                customFieldDataList,
                TMCustomFieldPhotoInfos.getList(db, customFieldDataList),
                TMCustomEventFieldInfo.getList(db, customFieldDataList),
                TMCustomDistanceFieldInfo.getList(db, customFieldDataList),
                TMOSModelPhotoTextarea.getPhotoTextarea(db, modelId),
                TMOSModelPhotoLogo.getPhotoLogo(db, modelId),
                TMRecoveredMaterialList.getList(db, internalId),
                TMOSModelIntervalReason.getIntervalReasons(db, modelId),
                TMOSEvents.getList(db, internalId)
        );

        return data;
    }

    public static MainData getMainData(Context context, int internalId) {
        SQLiteDatabase db = DBHelper.getInstance(context).getReadableDatabase();
        return getMainData(db, internalId);
    }
    /**
     * Single-row lookup by internal id; like every getMainData lookup by key, it ignores
     * STATUS_HAS_CHANGED rows and returns null when nothing matches.
     */
    public static MainData getMainData(SQLiteDatabase db, int internalId) {
        return getMainData(db, internalId, "os_internal_id");
    }
    public static MainData getMainDataFromExternalId(Context context, int externalId) {
        return getMainData(context, externalId, "os_external_id");
    }

    private static MainData getMainData(Context context, int keyValue, String key) {
        SQLiteDatabase db = DBHelper.getInstance(context).getReadableDatabase();
        return getMainData(db, keyValue, key);
    }

    /**
     * Loads all columns, because getMainData(Cursor) reads every column by name and throws on a
     * missing one; only the first match is returned.
     */
    private static MainData getMainData(SQLiteDatabase db, int keyValue, String key) {
        Cursor cursor = db.query(
                "os",
                null,
                key + "=? AND status!=?",
                new String[] {
                        Integer.toString(keyValue),
                        Integer.toString(MainData.STATUS_HAS_CHANGED),
                },
                null,
                null,
                null
        );

        MainData os = null;
        if(cursor.moveToNext()) {
            os = getMainData(cursor);
        }
        cursor.close();
        return os;
    }


    /**
     * Returns open records with the partial set of fields that getOSList reads.
     */
    public static List<MainData> getOpenOSList(Context context) {
        return getOSList(context, openOSListSelection, openOSListSelectionArgs);
    }

    public static List<MainData> getOpenOSList(SQLiteDatabase db) {
        return getOSList(db, openOSListSelection, openOSListSelectionArgs);
    }

    /**
     * Returns the open records plus finished records that still have an open return travel, so a
     * finished OS stays listed until its return travel is closed.
     */
    public static List<MainData> getPendingOSList(Context context) {
        SQLiteDatabase db = DBHelper.getInstance(context).getReadableDatabase();

        List<MainData> osList = getOpenOSList(db);

        addOpenReturnTravelOSList(db, osList);

        return osList;
    }

    public static List<MainData> getScheduledOSList(Context context) {
        return getOSList(context, scheduledOSListSelection, scheduledOSListSelectionArgs);
    }

    /**
     * Returns finished records without an open return travel; with getPendingOSList, each finished
     * record is in exactly one of the two lists.
     */
    public static List<MainData> getClosedOSList(Context context) {
        SQLiteDatabase db = DBHelper.getInstance(context).getReadableDatabase();

        List<MainData> osList = getOSList(db, "status=?", new String[]{Integer.toString(MainData.STATUS_FINISHED)});
        List<MainData> filteredOSList = new ArrayList<>();

        for (MainData mainData : osList) {
            if (!hasOpenReturnTravel(db, mainData)) {
                filteredOSList.add(mainData);
            }
        }

        return filteredOSList;
    }

    /**
     * Appends finished records with an open return travel to openOSList, skipping any internal id
     * already in it.
     */
    private static void addOpenReturnTravelOSList(SQLiteDatabase db, List<MainData> openOSList) {
        List<MainData> osList = getOSList(db, "status=?", new String[]{Integer.toString(MainData.STATUS_FINISHED)});
        for (MainData mainData : osList) {
            if (hasOpenReturnTravel(db, mainData) && !containsOS(openOSList, mainData.getId())) {
                openOSList.add(mainData);
            }
        }
    }

    /**
     * Linear search by internal id.
     */
    private static boolean containsOS(List<MainData> osList, int osInternalId) {
        for (MainData mainData : osList) {
            if (mainData.getId() == osInternalId) {
                return true;
            }
        }
        return false;
    }

    private static List<MainData> getOSList(Context context, String selection, String[] selectionArgs) {
        SQLiteDatabase db = DBHelper.getInstance(context).getReadableDatabase();
        return getOSList(db, selection, selectionArgs);
    }

    /**
     * Builds light MainData objects from a fixed projection; fields outside it keep MainData's
     * defaults, so these objects must not be passed to save(MainData) as full records.
     */
    private static List<MainData> getOSList(SQLiteDatabase db, String selection, String[] selectionArgs) {
        List<MainData> osList = new ArrayList<>();
        Cursor cursor = db.query(
                "os",
                new String[] {
                        "os_internal_id",
                        "type",
                        "status",
                        "address",
                        "start_time",
                        "end_time",
                        "manual",
                        "unique_start_alert",
                        "identifier_text",
                        "os_id",
                        "os_external_id",
                        "status_time",
                        "latitude",
                        "longitude",
                        "sla_time",
                        "start_schedule_time",
                        "end_schedule_time",
                        "c_group",
                        "has_priority",
                        "priority_and_schedule_restriction",
                        "travel",
                        "priority",
                },
                selection,
                selectionArgs,
                null,
                null,
                null
        );
        // The setters read columns by position, so their order must match the projection above
        // exactly; adding or moving a column means changing both.
        int i;
        while (cursor.moveToNext()) {
            MainData os = new MainData();
            i = 0;
            os.setId(cursor.getInt(i++));
            os.setType(cursor.getString(i++));
            os.setStatus(cursor.getInt(i++));
            os.setAddress(cursor.getString(i++));
            os.setStartTime(cursor.getLong(i++));
            os.setEndTime(cursor.getLong(i++));
            // manual is read as any non-zero value, while the later flags are read as exactly 1.
            os.setManual(cursor.getInt(i++)!=0);
            os.setUniqueStartAlert(cursor.getInt(i++));
            os.setIdentifierText(cursor.getString(i++));
            os.setOSId(cursor.getInt(i++));
            os.setOSTeamId(cursor.getInt(i++));
            os.setStatusTime(cursor.getLong(i++));
            os.setLatitude(cursor.getDouble(i++));
            os.setLongitude(cursor.getDouble(i++));
            os.setSlaTime(cursor.getLong(i++));
            os.setStartScheduleTime(cursor.getLong(i++));
            os.setEndScheduleTime(cursor.getLong(i++));
            os.setGroup(cursor.getInt(i++));
            os.setHasPriority(cursor.getInt(i++) == 1);
            os.setPriorityAndScheduleRestriction(cursor.getInt(i++) == 1);
            os.setTravel(cursor.getInt(i++) == 1);
            os.setPriority(cursor.getInt(i++));
            osList.add(os);
        }
        cursor.close();
        return osList;
    }

    /**
     * Builds a full MainData from the current row by column name, so the cursor must have been
     * queried with all columns; a missing column makes getColumnIndexOrThrow throw.
     */
    private static MainData getMainData(Cursor cursor) {
        int osInternalId = cursor.getInt(cursor.getColumnIndexOrThrow("os_internal_id"));
        int osExternalId = cursor.getInt(cursor.getColumnIndexOrThrow("os_external_id"));
        int osId = cursor.getInt(cursor.getColumnIndexOrThrow("os_id"));
        int group = cursor.getInt(cursor.getColumnIndexOrThrow("c_group"));
        String ticket = cursor.getString(cursor.getColumnIndexOrThrow("ticket"));
        String designation = cursor.getString(cursor.getColumnIndexOrThrow("designation"));
        boolean manual = cursor.getInt(
                cursor.getColumnIndexOrThrow("manual")
        ) != 0;
        String type = cursor.getString(cursor.getColumnIndexOrThrow("type"));
        int status = cursor.getInt(cursor.getColumnIndexOrThrow("status"));
        long statusTime = cursor.getLong(cursor.getColumnIndexOrThrow("status_time"));
        long phaseTime = cursor.getLong(cursor.getColumnIndexOrThrow("phase_time"));

        long startTime = cursor.getLong(cursor.getColumnIndexOrThrow("start_time"));
        long endTime = cursor.getLong(cursor.getColumnIndexOrThrow("end_time"));

        long slaTime = cursor.getLong(cursor.getColumnIndexOrThrow("sla_time"));

        long startScheduleTime = cursor.getLong(cursor.getColumnIndexOrThrow("start_schedule_time"));
        long endScheduleTime = cursor.getLong(cursor.getColumnIndexOrThrow("end_schedule_time"));

        int priority = cursor.getInt(cursor.getColumnIndexOrThrow("priority"));

        String guidelines = cursor.getString(cursor.getColumnIndexOrThrow("guidelines"));
        String address = cursor.getString(cursor.getColumnIndexOrThrow("address"));

        double latitude = cursor.getDouble(cursor.getColumnIndexOrThrow("latitude"));
        double longitude = cursor.getDouble(cursor.getColumnIndexOrThrow("longitude"));

        boolean outOfBoundsLocationSent = cursor.getInt(cursor.getColumnIndexOrThrow("out_of_bounds_location_sent")) != 0;
        long accumulatedSLA = cursor.getLong(cursor.getColumnIndexOrThrow("accumulated_sla"));
        int uniqueStartAlert = cursor.getInt(cursor.getColumnIndexOrThrow("unique_start_alert"));
        String customTitle = cursor.getString(cursor.getColumnIndexOrThrow("model_title"));
        String identifierText = cursor.getString(cursor.getColumnIndexOrThrow("identifier_text"));
        int provisioning = cursor.getInt(cursor.getColumnIndexOrThrow("provisioning"));
        boolean materialMandatory = cursor.getInt(cursor.getColumnIndexOrThrow("material_mandatory"))!= 0;
        boolean pausable = cursor.getInt(cursor.getColumnIndexOrThrow("pausable"))!= 0;
        boolean needJourney = cursor.getInt(cursor.getColumnIndexOrThrow("need_journey"))== 1;
        boolean allowScheduleInApp = cursor.getInt(cursor.getColumnIndexOrThrow("allow_schedule_in_app"))== 1;
        int geofenceRadius = cursor.getInt(cursor.getColumnIndexOrThrow("geofence_radius"));
        boolean hasPriority = cursor.getInt(cursor.getColumnIndexOrThrow("has_priority"))== 1;
        boolean priorityAndScheduleRestriction = cursor.getInt(cursor.getColumnIndexOrThrow("priority_and_schedule_restriction"))== 1;
        int modelId = cursor.getInt(cursor.getColumnIndexOrThrow("model_id"));
        boolean travel = cursor.getInt(cursor.getColumnIndexOrThrow("travel"))== 1;
        boolean hasExtraActivities= cursor.getInt(cursor.getColumnIndexOrThrow("has_extra_activities"))== 1;
        boolean hasExtraMaterials= cursor.getInt(cursor.getColumnIndexOrThrow("has_extra_materials"))== 1;
        boolean fetchMaterialsFromHand= cursor.getInt(cursor.getColumnIndexOrThrow("fetch_materials_from_hand"))== 1;
        int teamPhaseId= cursor.getInt(cursor.getColumnIndexOrThrow("team_phase_id"));
        String teamPhaseName = cursor.getString(cursor.getColumnIndexOrThrow("team_phase_name"));
        boolean activityIsMandatory = cursor.getInt(cursor.getColumnIndexOrThrow("activity_is_mandatory"))== 1;
        int maxIntervals = cursor.getInt(cursor.getColumnIndexOrThrow("max_intervals"));
        boolean serialNumberMandatory = cursor.getInt(cursor.getColumnIndexOrThrow("serial_number_mandatory"))== 1;
        // can_cancel_os is read as an int and turned into a boolean only in the constructor call,
        // as exactly 1.
        int canCancelOS = cursor.getInt(cursor.getColumnIndexOrThrow("can_cancel_os"));



        return new MainData(
                osInternalId,
                osExternalId,
                osId,
                group,
                ticket,
                designation,
                manual,
                type,
                status,
                statusTime,
                phaseTime,
                startTime,
                endTime,
                slaTime,
                startScheduleTime,
                endScheduleTime,
                priority,
                guidelines,
                address,
                latitude,
                longitude,
                outOfBoundsLocationSent,
                accumulatedSLA,
                uniqueStartAlert,
                customTitle,
                identifierText,
                provisioning,
                materialMandatory,
                pausable,
                needJourney,
                allowScheduleInApp,
                geofenceRadius,
                hasPriority,
                priorityAndScheduleRestriction,
                modelId,
                travel,
                hasExtraActivities,
                hasExtraMaterials,
                fetchMaterialsFromHand,
                teamPhaseId,
                teamPhaseName,
                activityIsMandatory,
                maxIntervals,
                serialNumberMandatory,
                canCancelOS == 1
        );
    }

    /**
     * Goes through save so a status change adjusts priorities and reschedules reminders; the
     * out-of-bounds flag is reset with every status change.
     */
    public static void updateStatus(Context context, int osInternalId, int status, long statusTime) {
        ContentValues values = new ContentValues();
        values.put("status", status);
        values.put("status_time", statusTime);
        values.put("out_of_bounds_location_sent", false);
        save(context, osInternalId, values);
    }

    /**
     * Goes through save, so the other open rows are shifted to keep the order gapless.
     */
    public static void updatePriority(Context context, int osInternalId, int priority) {
        ContentValues values = new ContentValues();
        values.put("priority", priority);
        save(context, osInternalId, values);
    }

    /**
     * Written directly rather than through save, so it triggers no priority shift or reminder
     * reset.
     */
    public static void updateCheckinLocation(Context context, int osInternalID, Location location) {
        SQLiteDatabase db = DBHelper.getInstance(context).getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("checkin_latitude", location.getLatitude());
        values.put("checkin_longitude", location.getLongitude());
        db.update(
                "os",
                values,
                "os_internal_id=?",
                new String[] {
                        Integer.toString(osInternalID)
                }
        );
    }

    /**
     * Returns a Location with an empty provider; when no row matches it keeps its default
     * coordinates, and when several rows matched, the last row's values would remain.
     */
    public static Location getCheckinLocation(Context context, int osInternalID) {
        SQLiteDatabase db = DBHelper.getInstance(context).getWritableDatabase();
        Cursor cursor = db.query(
                "os",
                new String[] {
                        "checkin_latitude",
                        "checkin_longitude",
                },
                "os_internal_id=?",
                new String[] {
                        Integer.toString(osInternalID),
                },
                null,
                null,
                null
        );
        Location location = new Location("");
        while (cursor.moveToNext()) {
            location.setLatitude(cursor.getDouble(0));
            location.setLongitude(cursor.getDouble(1));
        }
        cursor.close();
        return location;
    }

    /**
     * Writes only the flag directly, without going through save.
     */
    public static void updateOutOfBoundsLocationSent(Context context, int osInternalID, boolean sent) {
        SQLiteDatabase db = DBHelper.getInstance(context).getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("out_of_bounds_location_sent", sent);
        db.update(
                "os",
                values,
                "os_internal_id=?",
                new String[] {
                        Integer.toString(osInternalID)
                }
        );
    }

    /**
     * Stores the new status and subtracts a reference time from accumulated_sla: the stored start
     * time for types "rec" and "at", otherwise the stored status time read before this update.
     * Example: accumulated 5000 and stored status time 1200 give 3800. It expects a live row for
     * osInternalID with a type set.
     */
    public static void updateAccumulatedSLA(Context context, int osInternalID, int status, long statusTime) {
        SQLiteDatabase db = DBHelper.getInstance(context).getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("status", status);
        values.put("status_time", statusTime);
        values.put("out_of_bounds_location_sent", false);

        MainData osInfoData = getMainData(db, osInternalID);
        long startTime = osInfoData.getStartTime();
        long endTime = osInfoData.getType().equals("rec") || osInfoData.getType().equals("at") ? startTime : osInfoData.getStatusTime();
        long accumulatedSLA = osInfoData.getAccumulatedSLA();
        long newAccumulatedSLA = accumulatedSLA - endTime;
        values.put("accumulated_sla", newAccumulatedSLA);
        // Saved through the same db handle so the status change also adjusts priorities and
        // reminders.
        save(context, db, osInternalID, values);
    }

    /**
     * Applies the status and SLA update, then marks the record's photos and postscripts as sent.
     */
    public static void updateOSSent(Context context, int osInternalID, int status, long statusTime) {
        updateAccumulatedSLA(context, osInternalID, status, statusTime);
        TMListPhotoList.updatePhotosSent(context, osInternalID);
        TMPostscriptList.updatePostscriptsSent(context, osInternalID);
    }

    /**
     * Deletes only the os row; this method itself removes no directories and calls no child-table
     * cleanup.
     */
    public static void delete(Context context, int osInternalId) {
        SQLiteDatabase db = DBHelper.getInstance(context).getWritableDatabase();
        db.delete(
                "os",
                "os_internal_id=?",
                new String[]{
                        Integer.toString(osInternalId)
                }
        );
    }

    /**
     * Deletes, through Utils, every row carrying this os_id except those in STATUS_HAS_CHANGED.
     */
    public static void deleteHavingOSId(SQLiteDatabase db, Context context, int osId) {
        List<MainData> osList = getOSList(
                db,
                "os_id=? AND status !=?",
                new String[]{
                        Integer.toString(osId),
                        Integer.toString(MainData.STATUS_HAS_CHANGED),
                }
        );

        for (MainData os : osList) {
            Utils.deleteOSWithoutWarning(context, os.getId());
        }
    }

    /**
     * Counts manual rows that are not cancelled by loading the rows and taking the cursor's count.
     */
    public static int getPendingExternalIdCount(Context context) {
        SQLiteDatabase db = DBHelper.getInstance(context).getReadableDatabase();
        Cursor cursor = db.query(
                "os",
                null,
                "manual=1 AND status!=?",
                new String[] {
                        Integer.toString(MainData.STATUS_CANCELED)
                },
                null, null, null
        );
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    /**
     * Sets os_id to SQL NULL on one row by direct update.
     */
    private static void removeOSId(Context context, int osInternalId) {
        SQLiteDatabase db = DBHelper.getInstance(context).getWritableDatabase();
        ContentValues values = new ContentValues();
        values.putNull("os_id");

        db.update(
                "os",
                values,
                "os_internal_id=?",
                new String[] {
                        Integer.toString(osInternalId)
                }
        );
    }

    /**
     * Swaps the data of two rows: the record read from attachOSInternalId is written into the
     * osInternalId row and the other way round, and attachments are swapped as well. Both rows
     * must exist and not be in STATUS_HAS_CHANGED. Columns that save(MainData) does not write,
     * such as accumulated_sla, check-in coordinates and project_id, stay with their rows.
     */
    public static void switchOS(Context context, int osInternalId, int attachOSInternalId) throws SQLException{
        SQLiteDatabase db = DBHelper.getInstance(context).getWritableDatabase();

        MainData mainOS = getMainData(db, osInternalId);
        MainData connectedOS = getMainData(db, attachOSInternalId);

        // The ids are swapped on the objects before saving, so each save updates the other row.
        connectedOS.setId(osInternalId);
        mainOS.setId(attachOSInternalId);

        TMAttachments.switchAttachments(context, osInternalId, attachOSInternalId);

        // mainOS.getId() is already attachOSInternalId here, so it is that row's os_id that is
        // cleared before both saves.
        removeOSId(context, mainOS.getId());
        save(context, connectedOS);
        save(context, mainOS);
    }

    /**
     * Clears quantities in activities and materials, keeping their rows, deletes extra materials,
     * postscripts and photos, and drops queued messages of OS type for the record.
     */
    public static void deleteAllInfo(Context context, int osInternalId) {
        TMActivityList.clearQuantity(context, osInternalId);
        TMMaterialList.clearQuantity(context, osInternalId);
        TMExtraMaterialList.deleteAll(context, osInternalId);
        TMPostscriptList.deleteAll(context, osInternalId);
        TMListPhotoList.deleteAll(context, osInternalId);
        TMTimedMessageQueue.delete(context, RequestManager.OS_TYPE, osInternalId);
    }

    /**
     * Creates a new row from an existing record, with status STATUS_NEW and the current time,
     * copies its activities, materials and attachments, and returns the new MainData with its new
     * id.
     */
    public static MainData copyOS(Context context, int osInternalId) throws SQLException {
        SQLiteDatabase db = DBHelper.getInstance(context).getWritableDatabase();
        MainData newOS = getMainData(db, osInternalId);
        // An id of 0 makes the generic save insert instead of update, which also creates the new
        // record's directories.
        newOS.setId(0);
        newOS.setStatus(MainData.STATUS_NEW);
        newOS.setStatusTime(DateTimeUtils.now(context));
        int newOSInternalId = save(context, db, newOS);
        newOS.setId(newOSInternalId);

        TMActivityList.copy(db, osInternalId, newOSInternalId);
        TMMaterialList.copy(db, osInternalId, newOSInternalId);
        TMAttachments.copy(db, osInternalId, newOSInternalId);

        return newOS;
    }

    /**
     * Deletes the record's attachments and then directly clears its address, coordinates and
     * guidelines and sets manual to true, without going through save.
     */
    public static void setBackToManual(Context context, int osInternalId) {
        TMAttachments.delete(context, osInternalId);

        SQLiteDatabase db = DBHelper.getInstance(context).getWritableDatabase();
        ContentValues values = new ContentValues();

        values.putNull("address");
        values.putNull("latitude");
        values.putNull("longitude");
        values.putNull("address");
        values.putNull("guidelines");
        values.put("manual", true);

        db.update("os", values, "os_internal_id=?", new String[] {
                Integer.toString(osInternalId)}
        );
    }

    /**
     * A count(*) query always yields exactly one row, so moveToFirst needs no check.
     */
    public static int getCountManualOS(Context context) {
        SQLiteDatabase db = DBHelper.getInstance(context).getReadableDatabase();
        Cursor cursor = db.query(
                "os",
                new String[] {
                        "count(*)",
                },
                "manual=1 AND status!=?",
                new String[] {
                        Integer.toString(MainData.STATUS_CANCELED),
                },
                null,
                null,
                null
        );

        cursor.moveToFirst();
        int count = cursor.getInt(0);

        cursor.close();
        return count;
    }

    /**
     * Counts manual rows in STATUS_EXECUTING, STATUS_PAUSED or STATUS_NEW; STATUS_TRAVELING is not
     * counted, unlike the open-status selection.
     */
    public static int getCountManualOSOpen(Context context) {
        SQLiteDatabase db = DBHelper.getInstance(context).getReadableDatabase();
        Cursor cursor = db.query(
                "os",
                new String[] {
                        "count(*)",
                },
                "manual=1 AND " +
                        "status IN ("+ Integer.toString(MainData.STATUS_EXECUTING) +"," +
                        Integer.toString(MainData.STATUS_PAUSED) +"," +
                        Integer.toString(MainData.STATUS_NEW) +")",
                null,
                null,
                null,
                null
        );

        cursor.moveToFirst();
        int count = cursor.getInt(0);

        cursor.close();
        return count;
    }

    /**
     * Sets project_id directly with bound arguments, outside save.
     */
    public static void setProjectId(Context context, int osInternalId, int projectId) {
        SQLiteDatabase db = DBHelper.getInstance(context).getWritableDatabase();
        db.execSQL("UPDATE os SET project_id= ? WHERE os_internal_id = ?",
                new String[] {
                        Integer.toString(projectId),
                        Integer.toString(osInternalId),
                }
        );
    }

    /**
     * Returns os_external_id of every row not finished, cancelled or in STATUS_HAS_CHANGED whose
     * os_external_id matches no getId() in osList; with an empty list every such row is returned.
     */
    public static List<Integer> getNotFound(Context context, List<MainData> osList) {
        String[] fields = new String[]{
                "os_external_id",
        };
        String selection;
        String[] selectionArgs;

        List<String> selectionList = new ArrayList<>();
        selectionList.add(Integer.toString(MainData.STATUS_FINISHED));
        selectionList.add(Integer.toString(MainData.STATUS_CANCELED));
        selectionList.add(Integer.toString(MainData.STATUS_HAS_CHANGED));

        // One placeholder is added per record, after the three status arguments, so argument order
        // matches placeholder order. Example: two records give "os_external_id NOT IN (?,?)" with
        // five arguments.
        if (osList.size() > 0) {
            List<String> questionMarks = new ArrayList<>();
            for (MainData mainData : osList) {
                selectionList.add(Integer.toString(mainData.getId()));
                questionMarks.add("?");
            }
            selection = "status NOT IN (? , ?, ?) AND os_external_id NOT IN ("+String.join(",", questionMarks)+")";
        } else {
            selection = "status NOT IN (? , ?, ?)";
        }

        selectionArgs = new String[selectionList.size()];
        selectionList.toArray(selectionArgs);

        SQLiteDatabase db = DBHelper.getInstance(context).getReadableDatabase();
        Cursor cursor = db.query(
                "os",
                fields,
                selection,
                selectionArgs,
                null,
                null,
                null
        );

        List<Integer> notFound = new ArrayList<>();
        while (cursor.moveToNext()) {
            notFound.add(cursor.getInt(0));
        }
        cursor.close();
        return notFound;
    }

    /**
     * Writes both schedule times directly, not through save, so no priority shift or reminder
     * reset happens.
     */
    public static void updateScheduleTime(Context context, int osInternalId, long startScheduleTime, long endScheduleTime) {
        SQLiteDatabase db = DBHelper.getInstance(context).getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("start_schedule_time", startScheduleTime);
        values.put("end_schedule_time", endScheduleTime);
        db.update(
                "os",
                values,
                "os_internal_id = ?",
                new String[] {
                        Integer.toString(osInternalId)
                }
        );
    }
}
