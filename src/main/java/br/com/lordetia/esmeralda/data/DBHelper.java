package br.com.lordetia.esmeralda.data;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Base64;
import android.util.Log;

import br.com.lordetia.esmeralda.utils.DateTimeUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Creates and opens the app database. Every table has exactly the columns named in DBContract,
 * because DatabaseUtils maps each cursor column onto a model field. Where code reads a table by
 * position (blocked_app, install_list, profile_list) the declared column order matters.
 */
public class DBHelper extends SQLiteOpenHelper {
    private static final String TAG = DBHelper.class.getSimpleName();

    public static final String DATABASE_NAME = "esmeralda.db";
    public static final int DATABASE_VERSION = 1;

    private static DBHelper instance;

    private final Context appContext;

    /**
     * Tables that hold the device-management state (profiles, blocked apps and packages,
     * restrictions, data usage, pending installs). They survive dropAllNonManagementTables.
     */
    private static final String[] MANAGEMENT_TABLES = new String[]{
            DBContract.ProfileListEntry.TABLE_NAME,
            DBContract.BlockedPackagesEntry.TABLE_NAME,
            DBContract.BlockedAppEntry.TABLE_NAME,
            DBContract.UserRestrictionsEntry.TABLE_NAME,
            DBContract.CustomRestrictionsEntry.TABLE_NAME,
            DBContract.DataUsageEntry.TABLE_NAME,
            DBContract.InstallListEntry.TABLE_NAME,
    };

    /**
     * One manual OS may be open (status 1, 2, 3 or 6) at a time. Inserting a second open manual
     * row aborts with a constraint error (SQLiteConstraintException).
     */
    private static final String CREATE_OS_TRIGGER =
            "CREATE TRIGGER " + DBTriggers.OS_TRIGGER + " BEFORE INSERT ON " + DBContract.OSEntry.TABLE_NAME
                    + " FOR EACH ROW WHEN NEW." + DBContract.OSEntry.COLUMN_MANUAL + " = 1"
                    + " AND IFNULL(NEW." + DBContract.OSEntry.COLUMN_STATUS + ", 1) IN (1, 2, 3, 6)"
                    + " AND EXISTS (SELECT 1 FROM " + DBContract.OSEntry.TABLE_NAME
                    + " WHERE " + DBContract.OSEntry.COLUMN_MANUAL + " = 1"
                    + " AND " + DBContract.OSEntry.COLUMN_STATUS + " IN (1, 2, 3, 6))"
                    + " BEGIN SELECT RAISE(ABORT, 'Já existe uma OS manual aberta!'); END";

    /**
     * Table name and CREATE statement, in creation order.
     */
    private static final String[][] TABLES = new String[][]{
            {DBContract.CredentialsEntry.TABLE_NAME, "CREATE TABLE credentials ("
                    + "id INTEGER PRIMARY KEY, "
                    + "name TEXT, "
                    + "imei TEXT, "
                    + "job_title TEXT, "
                    + "intermittent INTEGER DEFAULT 0, "
                    + "can_provision INTEGER DEFAULT 0, "
                    + "monthly_standby_limit INTEGER DEFAULT 0, "
                    + "no_device_admin INTEGER DEFAULT 0, "
                    + "manual_os_enabled INTEGER DEFAULT 0, "
                    + "direct_manual_os_enabled INTEGER DEFAULT 0)"},
            {DBContract.MessageQueueEntry.TABLE_NAME, "CREATE TABLE message_queue ("
                    + "id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "object TEXT, "
                    + "class TEXT, "
                    + "date_time TEXT DEFAULT CURRENT_TIMESTAMP)"},
            {DBContract.StatusReportEntry.TABLE_NAME, "CREATE TABLE status_report ("
                    + "id INTEGER PRIMARY KEY, "
                    + "latitude REAL, "
                    + "longitude REAL, "
                    + "speed REAL, "
                    + "accuracy REAL)"},
            {DBContract.TeamEntry.TABLE_NAME, "CREATE TABLE team ("
                    + "id INTEGER PRIMARY KEY, "
                    + "name TEXT, "
                    + "intermittent INTEGER DEFAULT 0, "
                    + "official INTEGER DEFAULT 0, "
                    + "monthly_standby_limit INTEGER DEFAULT 0, "
                    + "can_provision INTEGER DEFAULT 0)"},
            {DBContract.JourneyEntry.TABLE_NAME, "CREATE TABLE journey ("
                    + "date_time INTEGER, "
                    + "type_id INTEGER, "
                    + "status INTEGER, "
                    + "member_id INTEGER)"},
            {DBContract.ExtraJourneyEntry.TABLE_NAME, "CREATE TABLE extra_journey ("
                    + "id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "start_date TEXT, "
                    + "end_date TEXT, "
                    + "member_id INTEGER)"},
            {DBContract.EarlyJourneyEntry.TABLE_NAME, "CREATE TABLE early_journey ("
                    + "member_id INTEGER)"},
            // One block per member: a newer block sent by the server replaces the stored one.
            {DBContract.BlockedJourneyEntry.TABLE_NAME, "CREATE TABLE blocked_journey ("
                    + "member_id INTEGER UNIQUE ON CONFLICT REPLACE, "
                    + "end_date INTEGER)"},
            {DBContract.BlockedPackagesEntry.TABLE_NAME, "CREATE TABLE blocked_packages ("
                    + "package TEXT, "
                    + "profile_id INTEGER, "
                    + "blocked INTEGER DEFAULT 0, "
                    + "UNIQUE (profile_id, package))"},
            // Read by position: app_name, package_name, install_time, system_app, uid, internet,
            // version.
            {DBContract.BlockedAppEntry.TABLE_NAME, "CREATE TABLE blocked_app ("
                    + "app_name TEXT, "
                    + "package_name TEXT, "
                    + "install_time INTEGER, "
                    + "system_app INTEGER DEFAULT 0, "
                    + "uid INTEGER, "
                    + "internet INTEGER DEFAULT 0, "
                    + "version TEXT)"},
            {DBContract.DataUsageEntry.TABLE_NAME, "CREATE TABLE data_usage ("
                    + "uid INTEGER, "
                    + "date TEXT, "
                    + "data INTEGER DEFAULT 0, "
                    + "UNIQUE (date, uid))"},
            {DBContract.CallLogsEntry.TABLE_NAME, "CREATE TABLE call_logs ("
                    + "id INTEGER PRIMARY KEY, "
                    + "name TEXT, "
                    + "phone TEXT, "
                    + "date INTEGER, "
                    + "type INTEGER, "
                    + "duration INTEGER)"},
            {DBContract.SmsLogsEntry.TABLE_NAME, "CREATE TABLE sms_logs ("
                    + "id INTEGER PRIMARY KEY, "
                    + "name TEXT, "
                    + "phone TEXT, "
                    + "date INTEGER, "
                    + "type INTEGER, "
                    + "body TEXT)"},
            {DBContract.UserRestrictionsEntry.TABLE_NAME, "CREATE TABLE user_restrictions ("
                    + "restriction TEXT, "
                    + "profile_id INTEGER, "
                    + "restricted INTEGER DEFAULT 0, "
                    + "UNIQUE (profile_id, restriction))"},
            {DBContract.CustomRestrictionsEntry.TABLE_NAME, "CREATE TABLE custom_restrictions ("
                    + "restriction INTEGER, "
                    + "profile_id INTEGER, "
                    + "restricted INTEGER DEFAULT 0, "
                    + "UNIQUE (profile_id, restriction))"},
            // Read by position: id_download, system, package_name, version.
            {DBContract.InstallListEntry.TABLE_NAME, "CREATE TABLE install_list ("
                    + "id_download INTEGER, "
                    + "system INTEGER DEFAULT 0, "
                    + "package_name TEXT, "
                    + "version TEXT)"},
            // Read by position: id, days, start_time, end_time.
            {DBContract.ProfileListEntry.TABLE_NAME, "CREATE TABLE profile_list ("
                    + "id INTEGER PRIMARY KEY, "
                    + "days INTEGER DEFAULT 0, "
                    + "start_time INTEGER DEFAULT 0, "
                    + "end_time INTEGER DEFAULT 0)"},
            {DBContract.UserEntry.TABLE_NAME, "CREATE TABLE users ("
                    + "id INTEGER PRIMARY KEY, "
                    + "login TEXT, "
                    + "team_id INTEGER, "
                    + "can_review_service_order INTEGER DEFAULT 0, "
                    + "can_wait_for_client INTEGER DEFAULT 0, "
                    + "token TEXT, "
                    + "token_expiration_time INTEGER)"},
            {DBContract.OSEntry.TABLE_NAME, "CREATE TABLE os ("
                    + "os_internal_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "os_id INTEGER, "
                    + "os_external_id INTEGER, "
                    + "status INTEGER, "
                    + "model_id INTEGER DEFAULT 0, "
                    + "team_phase_name TEXT, "
                    + "model_title TEXT, "
                    + "latitude REAL, "
                    + "longitude REAL, "
                    + "phase_time INTEGER DEFAULT 0, "
                    + "start_time INTEGER DEFAULT 0, "
                    + "end_time INTEGER DEFAULT 0, "
                    + "travel INTEGER DEFAULT 0, "
                    + "type TEXT, "
                    + "c_group INTEGER DEFAULT 0, "
                    + "address TEXT, "
                    + "guidelines TEXT, "
                    + "pausable INTEGER DEFAULT 0, "
                    + "max_intervals INTEGER DEFAULT 0, "
                    + "designation TEXT, "
                    + "has_extra_materials INTEGER DEFAULT 0, "
                    + "has_extra_activities INTEGER DEFAULT 0, "
                    + "ticket TEXT, "
                    + "material_mandatory INTEGER DEFAULT 0, "
                    + "serial_number_mandatory INTEGER DEFAULT 0, "
                    + "fetch_materials_from_hand INTEGER DEFAULT 0, "
                    + "has_priority INTEGER DEFAULT 0, "
                    + "priority INTEGER DEFAULT 0, "
                    + "need_journey INTEGER DEFAULT 0, "
                    + "geofence_radius INTEGER DEFAULT 0, "
                    + "out_of_bounds_location_sent INTEGER DEFAULT 0, "
                    + "checkin_latitude REAL, "
                    + "checkin_longitude REAL, "
                    + "sla_time INTEGER DEFAULT 0, "
                    + "activity_is_mandatory INTEGER DEFAULT 0, "
                    + "manual INTEGER DEFAULT 0, "
                    + "allow_schedule_in_app INTEGER DEFAULT 0, "
                    + "status_time INTEGER DEFAULT 0, "
                    + "can_cancel_os INTEGER DEFAULT 0, "
                    + "accumulated_sla INTEGER DEFAULT 0, "
                    + "project_id INTEGER DEFAULT 0, "
                    + "provisioning INTEGER DEFAULT 0, "
                    + "start_schedule_time INTEGER DEFAULT 0, "
                    + "end_schedule_time INTEGER DEFAULT 0, "
                    + "identifier_text TEXT, "
                    + "unique_start_alert INTEGER DEFAULT 0, "
                    + "team_phase_id INTEGER DEFAULT 0, "
                    + "priority_and_schedule_restriction INTEGER DEFAULT 0)"},
            {DBContract.ActivitiesEntry.TABLE_NAME, "CREATE TABLE activities ("
                    + "activity_id INTEGER, "
                    + "os_id INTEGER, "
                    + "number TEXT, "
                    + "name TEXT, "
                    + "acronym TEXT, "
                    + "formatted_name TEXT, "
                    + "unit TEXT, "
                    + "quantity REAL DEFAULT 0, "
                    + "max_quantity REAL DEFAULT 0, "
                    + "decimal_places INTEGER DEFAULT 0, "
                    + "unproductive INTEGER DEFAULT 0)"},
            {DBContract.MaterialsEntry.TABLE_NAME, "CREATE TABLE materials ("
                    + "id INTEGER PRIMARY KEY, "
                    + "material_id INTEGER, "
                    + "os_id INTEGER, "
                    + "number TEXT, "
                    + "name TEXT, "
                    + "acronym TEXT, "
                    + "unit TEXT, "
                    + "quantity REAL DEFAULT 0, "
                    + "decimal_places INTEGER DEFAULT 0, "
                    + "has_serial_number INTEGER DEFAULT 0)"},
            {DBContract.ExtraMaterialsEntry.TABLE_NAME, "CREATE TABLE extra_materials ("
                    + "os_id INTEGER, "
                    + "name TEXT, "
                    + "quantity REAL DEFAULT 0)"},
            {DBContract.UsedSerialNumberEntry.TABLE_NAME, "CREATE TABLE used_material_serial_numbers ("
                    + "used_material_id INTEGER, "
                    + "serial_number TEXT)"},
            {DBContract.RecoveredMaterialsEntry.TABLE_NAME, "CREATE TABLE recovered_materials ("
                    + "id INTEGER PRIMARY KEY, "
                    + "material_id INTEGER, "
                    + "os_id INTEGER, "
                    + "number TEXT, "
                    + "name TEXT, "
                    + "acronym TEXT, "
                    + "unit TEXT, "
                    + "quantity REAL DEFAULT 0, "
                    + "decimal_places INTEGER DEFAULT 0, "
                    + "has_serial_number INTEGER DEFAULT 0)"},
            {DBContract.RecoveredSerialNumberEntry.TABLE_NAME, "CREATE TABLE recovered_material_serial_numbers ("
                    + "recovered_material_id INTEGER, "
                    + "serial_number TEXT)"},
            {DBContract.PhotoDescriptionEntry.TABLE_NAME, "CREATE TABLE photo_description ("
                    + "photo_id INTEGER DEFAULT 0, "
                    + "os_id INTEGER, "
                    + "editable INTEGER DEFAULT 0, "
                    + "description TEXT, "
                    + "latitude REAL, "
                    + "longitude REAL, "
                    + "file_extension TEXT, "
                    + "attached INTEGER DEFAULT 0, "
                    + "time INTEGER)"},
            {DBContract.CustomFieldEntry.TABLE_NAME, "CREATE TABLE custom_fields ("
                    + "id INTEGER PRIMARY KEY, "
                    + "name TEXT, "
                    + "value TEXT, "
                    + "type INTEGER, "
                    + "os_internal_id INTEGER, "
                    + "model_id INTEGER, "
                    + "json_options TEXT, "
                    + "field_order INTEGER DEFAULT 0, "
                    + "default_value TEXT)"},
            {DBContract.CustomFieldPhotoInfosEntry.TABLE_NAME, "CREATE TABLE custom_field_photo_infos ("
                    + "id INTEGER PRIMARY KEY, "
                    + "cf_id INTEGER UNIQUE, "
                    + "lat REAL, "
                    + "lng REAL)"},
            {DBContract.OSModelPhotoTextareaEntry.TABLE_NAME, "CREATE TABLE os_model_photo_textarea ("
                    + "id INTEGER PRIMARY KEY, "
                    + "model_id INTEGER, "
                    + "position INTEGER, "
                    + "width INTEGER, "
                    + "font_color TEXT, "
                    + "font_size INTEGER, "
                    + "has_latitude_longitude INTEGER DEFAULT 0, "
                    + "has_name_position INTEGER DEFAULT 0, "
                    + "opacity INTEGER)"},
            {DBContract.OSModelPhotoLogoEntry.TABLE_NAME, "CREATE TABLE os_model_photo_logo ("
                    + "id INTEGER PRIMARY KEY, "
                    + "model_id INTEGER, "
                    + "filename TEXT, "
                    + "filesize INTEGER, "
                    + "height INTEGER, "
                    + "width INTEGER, "
                    + "position INTEGER, "
                    + "opacity REAL)"},
            {DBContract.OSModelIntervalReasonsEntry.TABLE_NAME, "CREATE TABLE os_interval_reasons ("
                    + "model_id INTEGER, "
                    + "reason_id INTEGER, "
                    + "description TEXT)"},
            {DBContract.OSEventsEntry.TABLE_NAME, "CREATE TABLE os_events ("
                    + "os_internal_id INTEGER, "
                    + "type INTEGER, "
                    + "time INTEGER, "
                    + "latitude REAL, "
                    + "longitude REAL)"},
            {DBContract.PostscriptsEntry.TABLE_NAME, "CREATE TABLE postscripts ("
                    + "os_id INTEGER, "
                    + "text TEXT, "
                    + "time INTEGER, "
                    + "sent INTEGER DEFAULT 0)"},
            {DBContract.AttachmentsEntry.TABLE_NAME, "CREATE TABLE attachments ("
                    + "attachment_id INTEGER, "
                    + "os_id INTEGER, "
                    + "filename TEXT, "
                    + "filesize INTEGER)"},
            // "id" holds the request subtype and repeats, so it is no key.
            {DBContract.TimedMessageQueueEntry.TABLE_NAME, "CREATE TABLE timed_message_queue ("
                    + "type INTEGER, "
                    + "id INTEGER, "
                    + "request TEXT, "
                    + "class TEXT, "
                    + "time INTEGER)"},
            {DBContract.BroadcastMessage.TABLE_NAME, "CREATE TABLE broadcast_message ("
                    + "message TEXT, "
                    + "broadcast_id INTEGER, "
                    + "user TEXT, "
                    + "send TEXT, "
                    + "received TEXT, "
                    + "viewed TEXT DEFAULT '0')"},
            {DBContract.FuelRequest.TABLE_NAME, "CREATE TABLE fuel_request ("
                    + "id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "external_id INTEGER DEFAULT 0, "
                    + "fleet INTEGER, "
                    + "vehicle_type INTEGER, "
                    + "plate TEXT, "
                    + "description TEXT, "
                    + "status INTEGER DEFAULT 0, "
                    + "request_date INTEGER DEFAULT 0, "
                    + "odometer INTEGER, "
                    + "approved_value REAL DEFAULT 0, "
                    + "odometer_photo TEXT, "
                    + "status_date INTEGER DEFAULT 0, "
                    + "refusal_reason TEXT, "
                    + "edited_from_id INTEGER DEFAULT 0, "
                    + "photo_time INTEGER DEFAULT 0, "
                    + "photo_latitude REAL DEFAULT 0, "
                    + "photo_longitude REAL DEFAULT 0)"},
            {DBContract.FuelRequestDestination.TABLE_NAME, "CREATE TABLE fuel_request_destination ("
                    + "request_id INTEGER, "
                    + "latitude REAL, "
                    + "longitude REAL, "
                    + "address TEXT, "
                    + "is_edited INTEGER DEFAULT 0)"},
            {DBContract.FuelRequestOs.TABLE_NAME, "CREATE TABLE fuel_request_os ("
                    + "request_id INTEGER, "
                    + "os_number TEXT)"},
            {DBContract.ExtraActivityEntry.TABLE_NAME, "CREATE TABLE extra_activity ("
                    + "os_id INTEGER, "
                    + "name TEXT, "
                    + "quantity REAL DEFAULT 0)"},
            {DBContract.JourneyProfileEntry.TABLE_NAME, "CREATE TABLE journey_profile ("
                    + "id INTEGER PRIMARY KEY, "
                    + "days INTEGER DEFAULT 0, "
                    + "json_options TEXT)"},
            {DBContract.JourneyProfileMembersEntry.TABLE_NAME, "CREATE TABLE journey_profile_members ("
                    + "journey_profile_id INTEGER, "
                    + "member_id INTEGER)"},
            {DBContract.JourneyCallEntry.TABLE_NAME, "CREATE TABLE journey_call ("
                    + "journey_call_id INTEGER, "
                    + "employee_id INTEGER, "
                    + "date TEXT, "
                    + "receipt_timestamp INTEGER DEFAULT 0, "
                    + "status INTEGER DEFAULT 0, "
                    + "insert_time_millis INTEGER DEFAULT 0, "
                    + "UNIQUE (journey_call_id, employee_id))"},
            {DBContract.DirectManualOSProjectsEntry.TABLE_NAME, "CREATE TABLE direct_manual_os_projects ("
                    + "project_id INTEGER, "
                    + "project_name TEXT, "
                    + "os_type TEXT)"},
            {DBContract.CustomEventFieldEntry.TABLE_NAME, "CREATE TABLE custom_event_field_info ("
                    + "field_id INTEGER, "
                    + "lat REAL, "
                    + "lng REAL, "
                    + "time INTEGER)"},
            {DBContract.CustomDistanceFieldEntry.TABLE_NAME, "CREATE TABLE custom_distance_field_info ("
                    + "field_id INTEGER UNIQUE, "
                    + "road_distance INTEGER)"},
            {DBContract.FileUploadEntry.TABLE_NAME, "CREATE TABLE file_uploads ("
                    + "id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "file_id INTEGER DEFAULT 0, "
                    + "path TEXT, "
                    + "bytes_uploaded INTEGER DEFAULT 0)"},
            {DBContract.StandbySchedulingEntry.TABLE_NAME, "CREATE TABLE standby_scheduling ("
                    + "standby_scheduling_id INTEGER, "
                    + "employee_id INTEGER, "
                    + "start_datetime TEXT, "
                    + "end_datetime TEXT)"},
    };

    private DBHelper(Context appContext) {
        super(appContext, DATABASE_NAME, null, DATABASE_VERSION);
        this.appContext = appContext;
    }

    /**
     * One helper per application context. A new application context (a new process, or a new
     * test application) gets a new helper.
     */
    public static synchronized DBHelper getInstance(Context context) {
        Context appContext = context.getApplicationContext() != null
                ? context.getApplicationContext() : context;

        if (instance == null || instance.appContext != appContext) {
            instance = new DBHelper(appContext);
        }

        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        for (String[] table : TABLES) {
            db.execSQL(table[1]);
        }

        db.execSQL(CREATE_OS_TRIGGER);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        recreate(db);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        recreate(db);
    }

    /**
     * No migrations exist yet, so any version change starts from an empty schema.
     */
    private void recreate(SQLiteDatabase db) {
        db.execSQL("DROP TRIGGER IF EXISTS " + DBTriggers.OS_TRIGGER);

        for (String[] table : TABLES) {
            db.execSQL("DROP TABLE IF EXISTS " + table[0]);
        }

        onCreate(db);
    }

    /**
     * Clears every table that holds user data (credentials, team, journeys, service orders, fuel
     * requests, messages, queued requests...). The device-management tables in
     * MANAGEMENT_TABLES keep their rows. The schema and the manual OS trigger stay in place.
     */
    public void dropAllNonManagementTables(SQLiteDatabase db) {
        List<String> management = new ArrayList<>();
        for (String table : MANAGEMENT_TABLES) {
            management.add(table);
        }

        db.beginTransaction();
        try {
            for (String[] table : TABLES) {
                if (!management.contains(table[0])) {
                    db.delete(table[0], null, null);
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        Log.i(TAG, "[dropAllNonManagementTables] user data cleared");
    }

    /**
     * One JSONObject per row, keyed by column name. Integers come as long, reals as double, NULL
     * as JSONObject.NULL and blobs as Base64 text. Consumes and closes the cursor.
     */
    public static JSONArray cursorToJSON(Cursor cursor) throws JSONException {
        JSONArray array = new JSONArray();
        String[] columns = cursor.getColumnNames();

        try {
            while (cursor.moveToNext()) {
                JSONObject row = new JSONObject();

                for (int i = 0; i < columns.length; i++) {
                    switch (cursor.getType(i)) {
                        case Cursor.FIELD_TYPE_INTEGER:
                            row.put(columns[i], cursor.getLong(i));
                            break;
                        case Cursor.FIELD_TYPE_FLOAT:
                            row.put(columns[i], cursor.getDouble(i));
                            break;
                        case Cursor.FIELD_TYPE_STRING:
                            row.put(columns[i], cursor.getString(i));
                            break;
                        case Cursor.FIELD_TYPE_BLOB:
                            row.put(columns[i], Base64.encodeToString(cursor.getBlob(i), Base64.NO_WRAP));
                            break;
                        case Cursor.FIELD_TYPE_NULL:
                        default:
                            row.put(columns[i], JSONObject.NULL);
                            break;
                    }
                }

                array.put(row);
            }
        } finally {
            cursor.close();
        }

        return array;
    }

    /**
     * Epoch milliseconds as UTC "yyyy-MM-dd HH:mm:ss", the text form SQLite's DATETIME and
     * CURRENT_TIMESTAMP give, so stored dates compare with them as text.
     */
    public static String epochToSqlFormat(long epoch) {
        return DateTimeUtils.formatUTCDatabase(epoch);
    }
}
