/*
 * Collects table and column name strings as public static final constants, one nested class per
 * table, each with a TABLE_NAME and COLUMN_ constants for that table. Nothing runs here beyond
 * class loading: the values are plain data that other code can reference instead of repeating
 * literals. Each value is a String literal assigned to a static final field, so Java treats it as
 * a compile-time constant and copies it into every class that references it. A changed value
 * therefore takes effect in those classes only once they are recompiled. Several tables reuse the
 * same column strings, such as id, name, os_id and member_id.
 */
package br.com.lordetia.esmeralda.data;

/**
 * Only static nested classes are declared; the outer class has no fields of its own and, with no
 * explicit constructor, keeps the implicit public no-argument one.
 */
public class DBContract {

    /**
     * Fixes names only, so nothing here sets the type, default or allowed values of columns such
     * as intermittent, can_provision or no_device_admin.
     */
    public static final class CredentialsEntry {
        public static final String TABLE_NAME = "credentials";

        public static final String COLUMN_ID = "id";
        public static final String COLUMN_NAME = "name";
        public static final String COLUMN_IMEI = "imei";
        public static final String COLUMN_JOB_TITLE = "job_title";
        /**
         * intermittent, can_provision and monthly_standby_limit are the same strings as in
         * TeamEntry, so both classes resolve these constants to identical column names.
         */
        public static final String COLUMN_INTERMITTENT = "intermittent";
        public static final String COLUMN_CAN_PROVISION = "can_provision";
        public static final String COLUMN_MONTHLY_STANDBY_LIMIT = "monthly_standby_limit";
        public static final String COLUMN_NO_DEVICE_ADMIN = "no_device_admin";
        public static final String COLUMN_MANUAL_OS_ENABLED = "manual_os_enabled";
        public static final String COLUMN_DIRECT_MANUAL_OS_ENABLED = "direct_manual_os_enabled";
    }

    /**
     * Four columns: an id, object and class side by side, and date_time, which is also the string
     * JourneyEntry uses.
     */
    public static final class MessageQueueEntry {
        public static final String TABLE_NAME = "message_queue";

        public static final String COLUMN_ID             = "id";
        public static final String COLUMN_OBJECT         = "object";
        /**
         * The bare word class is a Java keyword, which is legal here only because it sits inside a
         * string literal; TimedMessageQueueEntry.COLUMN_CLASS resolves to the same string.
         */
        public static final String COLUMN_CLASS          = "class";
        public static final String COLUMN_DATETIME       = "date_time";
    }

    /**
     * latitude and longitude match the strings in OSEntry, PhotoDescriptionEntry, OSEventsEntry
     * and FuelRequestDestination, while CustomFieldPhotoInfosEntry and CustomEventFieldEntry use
     * lat and lng instead, so a position column cannot be addressed by one shared literal.
     */
    public static final class StatusReportEntry {
        public static final String TABLE_NAME = "status_report";

        public static final String COLUMN_ID        = "id";
        public static final String COLUMN_LATITUDE  = "latitude";
        public static final String COLUMN_LONGITUDE = "longitude";
        public static final String COLUMN_SPEED     = "speed";
        public static final String COLUMN_ACCURACY  = "accuracy";
    }

    /**
     * official is the one column here with no counterpart in CredentialsEntry; every other column
     * string repeats one found there.
     */
    public static final class TeamEntry {
        public static final String TABLE_NAME = "team";

        public static final String COLUMN_ID                    = "id";
        public static final String COLUMN_NAME                  = "name";
        public static final String COLUMN_INTERMITTENT          = "intermittent";
        public static final String COLUMN_OFFICIAL              = "official";
        public static final String COLUMN_MONTHLY_STANDBY_LIMIT = "monthly_standby_limit";
        public static final String COLUMN_CAN_PROVISION         = "can_provision";
    }

    /**
     * Defines no id constant, unlike most tables here; member_id is also the string used by
     * ExtraJourneyEntry, EarlyJourneyEntry, BlockedJourneyEntry and JourneyProfileMembersEntry.
     */
    public static final class JourneyEntry {
        public static final String TABLE_NAME = "journey";

        public static final String COLUMN_DATETIME  = "date_time";
        public static final String COLUMN_TYPE_ID   = "type_id";
        public static final String COLUMN_STATUS    = "status";
        public static final String COLUMN_MEMBER_ID = "member_id";
    }

    /**
     * Holds a start_date and end_date per member_id; the constants say nothing about the date
     * format or whether end may precede start.
     */
    public static final class ExtraJourneyEntry {
        public static final String TABLE_NAME = "extra_journey";

        public static final String COLUMN_ID = "id";
        public static final String COLUMN_START_DATE = "start_date";
        public static final String COLUMN_END_DATE = "end_date";
        public static final String COLUMN_MEMBER_ID = "member_id";
    }
    /**
     * Names a single column, member_id, so as far as these constants go each row holds nothing
     * else.
     */
    public static final class EarlyJourneyEntry {
        public static final String TABLE_NAME = "early_journey";

        public static final String COLUMN_MEMBER_ID = "member_id";
    }

    /**
     * Pairs member_id with an end_date; unlike ExtraJourneyEntry it names no start_date.
     */
    public static final class BlockedJourneyEntry {
        public static final String TABLE_NAME = "blocked_journey";
        public static final String COLUMN_MEMBER_ID = "member_id";
        public static final String COLUMN_END_DATE = "end_date";
    }

    /**
     * BlockedPackagesEntry, UserRestrictionsEntry and CustomRestrictionsEntry share one shape: a
     * key string column, profile_id, and a flag-like column named blocked or restricted.
     */
    public static final class BlockedPackagesEntry {
        public static final String TABLE_NAME = "blocked_packages";

        public static final String COLUMN_PACKAGE = "package";
        public static final String COLUMN_PROFILE_ID = "profile_id";
        public static final String COLUMN_BLOCKED = "blocked";
    }

    /**
     * The key column is package_name here but package in BlockedPackagesEntry, so the two classes'
     * constants are not interchangeable.
     */
    public static final class BlockedAppEntry {
        public static final String TABLE_NAME = "blocked_app";

        public static final String COLUMN_PACKAGE_NAME = "package_name";
        public static final String COLUMN_APP_NAME = "app_name";
        public static final String COLUMN_SYSTEM_APP = "system_app";
        public static final String COLUMN_VERSION = "version";
        public static final String COLUMN_INSTALL_TIME = "install_time";
        public static final String COLUMN_INTERNET = "internet";
        /**
         * uid is the same string as DataUsageEntry.COLUMN_UID and is the only column name the two
         * tables share.
         */
        public static final String COLUMN_UID = "uid";
    }

    /**
     * Three columns with no id constant; date is also the string used by CallLogsEntry,
     * SmsLogsEntry and JourneyCallEntry.
     */
    public static final class DataUsageEntry {
        public static final String TABLE_NAME = "data_usage";

        public static final String COLUMN_UID = "uid";
        public static final String COLUMN_DATE = "date";
        public static final String COLUMN_DATA = "data";
    }
    /**
     * CallLogsEntry and SmsLogsEntry name the same first five columns (id, name, phone, date,
     * type); the only difference is duration here versus body in SmsLogsEntry.
     */
    public static final class CallLogsEntry {
        public static final String TABLE_NAME = "call_logs";

        public static final String COLUMN_ID = "id";
        public static final String COLUMN_NAME = "name";
        public static final String COLUMN_PHONE = "phone";
        public static final String COLUMN_DATE = "date";
        public static final String COLUMN_TYPE = "type";
        public static final String COLUMN_DURATION = "duration";
    }

    public static final class SmsLogsEntry {
        public static final String TABLE_NAME = "sms_logs";

        public static final String COLUMN_ID = "id";
        public static final String COLUMN_NAME = "name";
        public static final String COLUMN_PHONE = "phone";
        public static final String COLUMN_DATE = "date";
        public static final String COLUMN_TYPE = "type";
        public static final String COLUMN_BODY = "body";
    }

    public static final class UserRestrictionsEntry {
        public static final String TABLE_NAME = "user_restrictions";

        public static final String COLUMN_RESTRICTION = "restriction";
        public static final String COLUMN_PROFILE_ID = "profile_id";
        public static final String COLUMN_RESTRICTED = "restricted";
    }

    /**
     * Uses exactly the same three column strings as UserRestrictionsEntry, so the constants of
     * either class resolve to identical names and only TABLE_NAME tells the tables apart.
     */
    public static final class CustomRestrictionsEntry {
        public static final String TABLE_NAME = "custom_restrictions";

        public static final String COLUMN_RESTRICTION = "restriction";
        public static final String COLUMN_PROFILE_ID = "profile_id";
        public static final String COLUMN_RESTRICTED = "restricted";
    }

    /**
     * Keyed by id_download rather than id; package_name and version repeat BlockedAppEntry's
     * strings, while system differs from its system_app.
     */
    public static final class InstallListEntry {
        public static final String TABLE_NAME = "install_list";

        public static final String COLUMN_ID_DOWNLOAD = "id_download";
        public static final String COLUMN_PACKAGE_NAME = "package_name";
        public static final String COLUMN_VERSION = "version";
        public static final String COLUMN_SYSTEM = "system";
    }

    /**
     * days is also a column of JourneyProfileEntry, and start_time and end_time reappear as
     * strings in OSEntry.
     */
    public static final class ProfileListEntry {
        public static final String TABLE_NAME = "profile_list";

        public static final String COLUMN_ID = "id";
        public static final String COLUMN_START_TIME = "start_time";
        public static final String COLUMN_END_TIME = "end_time";
        public static final String COLUMN_DAYS = "days";
    }

    /**
     * Holds login, team_id, two can_ flags and a token with token_expiration_time; the class fixes
     * names only, so nothing here ties team_id to TeamEntry.COLUMN_ID or sets a unit for the
     * expiration time.
     */
    public static final class UserEntry {
        public static final String TABLE_NAME = "users";

        public static final String COLUMN_ID = "id";
        public static final String COLUMN_LOGIN = "login";
        public static final String COLUMN_TEAM_ID = "team_id";
        public static final String COLUMN_CAN_REVIEW_SERVICE_ORDER = "can_review_service_order";
        public static final String COLUMN_CAN_WAIT_FOR_CLIENT = "can_wait_for_client";
        public static final String COLUMN_TOKEN = "token";
        public static final String COLUMN_TOKEN_EXPIRATION_TIME = "token_expiration_time";
    }

    /**
     * By far the widest table here, with 48 column constants, including three identifier columns:
     * os_id, os_internal_id and os_external_id. Other tables pick different ones by name:
     * activities, materials, extra_materials, recovered_materials, photo_description, postscripts,
     * attachments and extra_activity carry os_id, while custom_fields and os_events carry
     * os_internal_id.
     */
    public static final class OSEntry {
        public static final String TABLE_NAME = "os";

        public static final String COLUMN_OS_ID = "os_id";
        public static final String COLUMN_OS_INTERNAL_ID = "os_internal_id";
        public static final String COLUMN_OS_EXTERNAL_ID = "os_external_id";
        public static final String COLUMN_STATUS = "status";
        /**
         * model_id is also the string used by CustomFieldEntry, OSModelPhotoTextareaEntry,
         * OSModelPhotoLogoEntry and OSModelIntervalReasonsEntry.
         */
        public static final String COLUMN_MODEL_ID = "model_id";
        public static final String COLUMN_TEAM_PHASE_NAME = "team_phase_name";
        public static final String COLUMN_MODEL_TITLE = "model_title";
        /**
         * This pair is separate from checkin_latitude and checkin_longitude further down, so code
         * reading a position must choose the right pair by constant.
         */
        public static final String COLUMN_LATITUDE = "latitude";
        public static final String COLUMN_LONGITUDE = "longitude";
        /**
         * phase_time, start_time, end_time, sla_time, status_time, accumulated_sla and the two
         * schedule times all sit in this one table, and none of their names fixes a unit.
         */
        public static final String COLUMN_PHASE_TIME = "phase_time";
        public static final String COLUMN_START_TIME = "start_time";
        public static final String COLUMN_END_TIME = "end_time";
        public static final String COLUMN_TRAVEL = "travel";
        public static final String COLUMN_TYPE = "type";
        public static final String COLUMN_C_GROUP = "c_group";
        public static final String COLUMN_ADDRESS = "address";
        public static final String COLUMN_GUIDELINES = "guidelines";
        public static final String COLUMN_PAUSABLE = "pausable";
        public static final String COLUMN_MAX_INTERVALS = "max_intervals";
        public static final String COLUMN_DESIGNATION = "designation";
        public static final String COLUMN_HAS_EXTRA_MATERIALS = "has_extra_materials";
        public static final String COLUMN_HAS_EXTRA_ACTIVITIES = "has_extra_activities";
        public static final String COLUMN_TICKET = "ticket";
        public static final String COLUMN_MATERIAL_MANDATORY = "material_mandatory";
        public static final String COLUMN_SERIAL_NUMBER_MANDATORY = "serial_number_mandatory";
        public static final String COLUMN_FETCH_MATERIALS_FROM_HAND = "fetch_materials_from_hand";
        /**
         * has_priority and priority are two separate columns, as is
         * priority_and_schedule_restriction below; the constants alone do not tie them together.
         */
        public static final String COLUMN_HAS_PRIORITY = "has_priority";
        public static final String COLUMN_PRIORITY = "priority";
        public static final String COLUMN_NEED_JOURNEY = "need_journey";
        public static final String COLUMN_GEOFENCE_RADIUS = "geofence_radius";
        public static final String COLUMN_OUT_OF_BOUNDS_LOCATION_SENT = "out_of_bounds_location_sent";
        public static final String COLUMN_CHECKIN_LATITUDE = "checkin_latitude";
        public static final String COLUMN_CHECKIN_LONGITUDE = "checkin_longitude";
        public static final String COLUMN_SLA_TIME = "sla_time";
        public static final String COLUMN_ACTIVITY_IS_MANDATORY = "activity_is_mandatory";
        public static final String COLUMN_MANUAL = "manual";
        public static final String COLUMN_ALLOW_SCHEDULE_IN_APP = "allow_schedule_in_app";
        public static final String COLUMN_STATUS_TIME = "status_time";
        public static final String COLUMN_CAN_CANCEL_OS = "can_cancel_os";
        public static final String COLUMN_ACCUMULATED_SLA = "accumulated_sla";
        public static final String COLUMN_PROJECT_ID = "project_id";
        public static final String COLUMN_PROVISIONING = "provisioning";
        public static final String COLUMN_START_SCHEDULE_TIME = "start_schedule_time";
        public static final String COLUMN_END_SCHEDULE_TIME = "end_schedule_time";
        public static final String COLUMN_IDENTIFIER_TEXT = "identifier_text";
        public static final String COLUMN_UNIQUE_START_ALERT = "unique_start_alert";
        public static final String COLUMN_TEAM_PHASE_ID = "team_phase_id";
        public static final String COLUMN_PRIORITY_AND_SCHEDULE_RESTRICTION = "priority_and_schedule_restriction";
    }

    /**
     * Keyed by activity_id and carrying os_id; formatted_name, max_quantity and unproductive have
     * no counterpart in MaterialsEntry, while the other columns repeat its strings.
     */
    public static final class ActivitiesEntry {
        public static final String TABLE_NAME = "activities";

        public static final String COLUMN_ACTIVITY_ID = "activity_id";
        public static final String COLUMN_OS_ID = "os_id";
        public static final String COLUMN_NUMBER = "number";
        public static final String COLUMN_NAME = "name";
        public static final String COLUMN_ACRONYM = "acronym";
        public static final String COLUMN_FORMATTED_NAME = "formatted_name";
        public static final String COLUMN_UNIT = "unit";
        public static final String COLUMN_QUANTITY = "quantity";
        public static final String COLUMN_MAX_QUANTITY = "max_quantity";
        public static final String COLUMN_DECIMAL_PLACES = "decimal_places";
        public static final String COLUMN_UNPRODUCTIVE = "unproductive";
    }

    /**
     * id and material_id are two distinct columns; RecoveredMaterialsEntry repeats all ten column
     * strings exactly, so the two tables differ only by TABLE_NAME.
     */
    public static final class MaterialsEntry {
        public static final String TABLE_NAME = "materials";

        public static final String COLUMN_ID = "id";
        public static final String COLUMN_MATERIAL_ID = "material_id";
        public static final String COLUMN_OS_ID = "os_id";
        public static final String COLUMN_NUMBER = "number";
        public static final String COLUMN_NAME = "name";
        public static final String COLUMN_ACRONYM = "acronym";
        public static final String COLUMN_UNIT = "unit";
        public static final String COLUMN_QUANTITY = "quantity";
        public static final String COLUMN_DECIMAL_PLACES = "decimal_places";
        public static final String COLUMN_HAS_SERIAL_NUMBER = "has_serial_number";
    }

    public static final class ExtraMaterialsEntry {
        public static final String TABLE_NAME = "extra_materials";

        public static final String COLUMN_OS_ID = "os_id";
        public static final String COLUMN_NAME = "name";
        public static final String COLUMN_QUANTITY = "quantity";
    }

    /**
     * Declared static but not final, as are RecoveredMaterialsEntry, RecoveredSerialNumberEntry,
     * OSEventsEntry, CustomDistanceFieldEntry, FileUploadEntry and StandbySchedulingEntry; this
     * allows subclassing but has no effect on the constants.
     */
    public static class UsedSerialNumberEntry {
        public static final String TABLE_NAME = "used_material_serial_numbers";

        /**
         * The constant is called COLUMN_MATERIAL_ID but resolves to used_material_id, so it never
         * equals MaterialsEntry.COLUMN_MATERIAL_ID (material_id).
         */
        public static final String COLUMN_MATERIAL_ID = "used_material_id";
        public static final String COLUMN_SERIAL_NUMBER = "serial_number";
    }

    /**
     * Holds its own copies of MaterialsEntry's literals, so editing a string in one class does not
     * carry over to the other.
     */
    public static class RecoveredMaterialsEntry {
        public static final String TABLE_NAME = "recovered_materials";

        public static final String COLUMN_ID            = "id";
        public static final String COLUMN_MATERIAL_ID   = "material_id";
        public static final String COLUMN_OS_ID         = "os_id";
        public static final String COLUMN_NUMBER        = "number";
        public static final String COLUMN_NAME          = "name";
        public static final String COLUMN_ACRONYM       = "acronym";
        public static final String COLUMN_UNIT          = "unit";
        public static final String COLUMN_QUANTITY      = "quantity";
        public static final String COLUMN_DECIMAL_PLACES= "decimal_places";
        public static final String COLUMN_HAS_SERIAL_NUMBER= "has_serial_number";
    }

    public static class RecoveredSerialNumberEntry {
        public static final String TABLE_NAME = "recovered_material_serial_numbers";

        /**
         * Resolves to recovered_material_id, which differs from UsedSerialNumberEntry's
         * used_material_id even though both constants share a name; serial_number is the same
         * string in both.
         */
        public static final String COLUMN_MATERIAL_ID = "recovered_material_id";
        public static final String COLUMN_SERIAL_NUMBER = "serial_number";
    }

    /**
     * file_extension stands apart from the filename columns of AttachmentsEntry and
     * OSModelPhotoLogoEntry, and time is also a column of OSEventsEntry, PostscriptsEntry,
     * TimedMessageQueueEntry and CustomEventFieldEntry.
     */
    public static final class PhotoDescriptionEntry {
        public static final String TABLE_NAME = "photo_description";

        public static final String COLUMN_PHOTO_ID = "photo_id";
        public static final String COLUMN_OS_ID = "os_id";
        public static final String COLUMN_EDITABLE = "editable";
        public static final String COLUMN_DESCRIPTION = "description";
        public static final String COLUMN_LATITUDE = "latitude";
        public static final String COLUMN_LONGITUDE = "longitude";
        public static final String COLUMN_FILE_EXTENSION = "file_extension";
        public static final String COLUMN_ATTACHED = "attached";
        public static final String COLUMN_TIME = "time";
    }

    /**
     * Carries os_internal_id and model_id rather than os_id; json_options is the same string as in
     * JourneyProfileEntry.
     */
    public static final class CustomFieldEntry {
        public static final String TABLE_NAME = "custom_fields";

        public static final String COLUMN_ID = "id";
        public static final String COLUMN_NAME = "name";
        public static final String COLUMN_VALUE = "value";
        public static final String COLUMN_TYPE = "type";
        public static final String COLUMN_OS_INTERNAL_ID = "os_internal_id";
        public static final String COLUMN_MODEL_ID = "model_id";
        public static final String COLUMN_JSON_OPTIONS = "json_options";
        public static final String COLUMN_FIELD_ORDER = "field_order";
        public static final String COLUMN_DEFAULT_VALUE = "default_value";
    }

    /**
     * Uses the short strings lat and lng for COLUMN_LATITUDE and COLUMN_LONGITUDE, as
     * CustomEventFieldEntry does, alongside an id and cf_id.
     */
    public static final class CustomFieldPhotoInfosEntry {
        public static final String TABLE_NAME = "custom_field_photo_infos";

        public static final String COLUMN_ID = "id";
        public static final String COLUMN_CF_ID = "cf_id";
        public static final String COLUMN_LATITUDE = "lat";
        public static final String COLUMN_LONGITUDE = "lng";
    }

    /**
     * OSModelPhotoTextareaEntry and OSModelPhotoLogoEntry both carry id and model_id and share
     * position, width and opacity; the textarea adds font and has_ columns, and the logo adds
     * filename, filesize and height.
     */
    public static final class OSModelPhotoTextareaEntry {
        public static final String TABLE_NAME = "os_model_photo_textarea";

        public static final String COLUMN_ID = "id";
        public static final String COLUMN_MODEL_ID = "model_id";
        public static final String COLUMN_POSITION = "position";
        public static final String COLUMN_WIDTH = "width";
        public static final String COLUMN_FONT_COLOR = "font_color";
        public static final String COLUMN_FONT_SIZE = "font_size";
        public static final String COLUMN_HAS_LATITUDE_LONGITUDE = "has_latitude_longitude";
        public static final String COLUMN_HAS_NAME_POSITION = "has_name_position";
        public static final String COLUMN_OPACITY = "opacity";
    }

    public static final class OSModelPhotoLogoEntry {
        public static final String TABLE_NAME = "os_model_photo_logo";

        public static final String COLUMN_ID = "id";
        public static final String COLUMN_MODEL_ID = "model_id";
        public static final String COLUMN_FILENAME = "filename";
        public static final String COLUMN_FILESIZE = "filesize";
        public static final String COLUMN_HEIGHT = "height";
        public static final String COLUMN_WIDTH = "width";
        public static final String COLUMN_POSITION = "position";
        public static final String COLUMN_OPACITY = "opacity";
    }

    /**
     * The table string is os_interval_reasons, which does not contain model even though the class
     * name does; rows pair model_id with reason_id and a description.
     */
    public static final class OSModelIntervalReasonsEntry {
        public static final String TABLE_NAME = "os_interval_reasons";

        public static final String COLUMN_MODEL_ID = "model_id";
        public static final String COLUMN_REASON_ID = "reason_id";
        public static final String COLUMN_DESCRIPTION = "description";
    }

    /**
     * Defines no id constant, so nothing here names a unique column; rows carry os_internal_id,
     * type, time and a latitude and longitude pair.
     */
    public static class OSEventsEntry {
        public static final String TABLE_NAME = "os_events";

        public static final String COLUMN_OS_INTERNAL_ID = "os_internal_id";
        public static final String COLUMN_TYPE = "type";
        public static final String COLUMN_TIME = "time";
        public static final String COLUMN_LATITUDE = "latitude";
        public static final String COLUMN_LONGITUDE = "longitude";
    }

    /**
     * Defines no id constant; besides text, a row names only os_id, time and sent.
     */
    public static final class PostscriptsEntry {
        public static final String TABLE_NAME = "postscripts";

        public static final String COLUMN_OS_ID = "os_id";
        public static final String COLUMN_TEXT = "text";
        public static final String COLUMN_TIME = "time";
        public static final String COLUMN_SENT = "sent";
    }

    /**
     * filename and filesize are the same strings as in OSModelPhotoLogoEntry.
     */
    public static final class AttachmentsEntry {
        public static final String TABLE_NAME = "attachments";

        public static final String COLUMN_ATTACHMENT_ID = "attachment_id";
        public static final String COLUMN_OS_ID = "os_id";
        public static final String COLUMN_FILENAME = "filename";
        public static final String COLUMN_FILESIZE = "filesize";
    }

    public static final class TimedMessageQueueEntry {
        public static final String TABLE_NAME = "timed_message_queue";

        /**
         * Constant names and values diverge: COLUMN_TYPE_ID resolves to type and COLUMN_SUBTYPE_ID
         * to id, so code must use the constants rather than derive strings from their names.
         */
        public static final String COLUMN_TYPE_ID           = "type";
        public static final String COLUMN_SUBTYPE_ID        = "id";
        public static final String COLUMN_REQUEST           = "request";
        public static final String COLUMN_CLASS             = "class";
        public static final String COLUMN_TIME              = "time";
    }

    /**
     * Lacks the Entry suffix and any id constant; COLUMN_SEND_DATE resolves to send, not
     * send_date.
     */
    public static final class BroadcastMessage {
        public static final String TABLE_NAME   = "broadcast_message";

        public static final String COLUMN_MESSAGE = "message";
        public static final String COLUMN_BROADCAST_ID = "broadcast_id";
        public static final String COLUMN_USER = "user";
        public static final String COLUMN_SEND_DATE = "send";
        public static final String COLUMN_RECEIVED = "received";
        public static final String COLUMN_VIEWED = "viewed";
    }

    /**
     * Seventeen columns, including id and external_id as separate identifiers, edited_from_id, and
     * a photo group of odometer_photo, photo_time, photo_latitude and photo_longitude.
     */
    public static final class FuelRequest {
        public static final String TABLE_NAME   = "fuel_request";

        public static final String COLUMN_ID = "id";
        public static final String COLUMN_EXTERNAL_ID = "external_id";
        public static final String COLUMN_FLEET = "fleet";
        public static final String COLUMN_VEHICLE_TYPE = "vehicle_type";
        public static final String COLUMN_PLATE = "plate";
        public static final String COLUMN_DESCRIPTION = "description";
        public static final String COLUMN_STATUS = "status";
        public static final String COLUMN_REQUEST_DATE = "request_date";
        public static final String COLUMN_ODOMETER = "odometer";
        public static final String COLUMN_APPROVED_VALUE = "approved_value";
        public static final String COLUMN_ODOMETER_PHOTO = "odometer_photo";
        public static final String COLUMN_STATUS_DATE = "status_date";
        public static final String COLUMN_REFUSAL_REASON = "refusal_reason";
        public static final String COLUMN_EDITED_FROM_ID = "edited_from_id";
        public static final String COLUMN_PHOTO_TIME = "photo_time";
        public static final String COLUMN_PHOTO_LATITUDE = "photo_latitude";
        public static final String COLUMN_PHOTO_LONGITUDE = "photo_longitude";
    }

    public static final class FuelRequestDestination {
        public static final String TABLE_NAME = "fuel_request_destination";

        /**
         * request_id does not match FuelRequest.COLUMN_ID, whose string is id, so no name shared
         * between the two classes links them.
         */
        public static final String COLUMN_REQUEST_ID = "request_id";
        public static final String COLUMN_LATITUDE = "latitude";
        public static final String COLUMN_LONGITUDE = "longitude";
        public static final String COLUMN_ADDRESS = "address";
        public static final String COLUMN_IS_EDITED = "is_edited";
    }

    public static final class FuelRequestOs {
        public static final String TABLE_NAME = "fuel_request_os";

        public static final String COLUMN_REQUEST_ID    = "request_id";
        /**
         * os_number matches no OSEntry column string.
         */
        public static final String COLUMN_OS_NUMBER     = "os_number";
    }

    /**
     * Uses the same three column strings as ExtraMaterialsEntry (os_id, name, quantity), so only
     * TABLE_NAME tells them apart.
     */
    public static final class ExtraActivityEntry {
        public static final String TABLE_NAME = "extra_activity";

        public static final String COLUMN_OS_ID = "os_id";
        public static final String COLUMN_NAME = "name";
        public static final String COLUMN_QUANTITY = "quantity";
    }

    public static final class JourneyProfileEntry {
        public static final String TABLE_NAME = "journey_profile";

        public static final String COLUMN_ID = "id";
        public static final String COLUMN_DAYS = "days";
        public static final String COLUMN_JSON_OPTIONS = "json_options";
    }

    public static final class JourneyProfileMembersEntry {
        public static final String TABLE_NAME = "journey_profile_members";

        /**
         * journey_profile_id shares no string with JourneyProfileEntry.COLUMN_ID, which is id.
         */
        public static final String COLUMN_JOURNEY_PROFILE_ID= "journey_profile_id";
        public static final String COLUMN_MEMBER_ID = "member_id";
    }

    /**
     * Has three time-related columns, date, receipt_timestamp and insert_time_millis, and only the
     * last states a unit in its name; employee_id is the same string as in StandbySchedulingEntry.
     */
    public static final class JourneyCallEntry {
        public static final String TABLE_NAME = "journey_call";

        public static final String COLUMN_JOURNEY_CALL_ID = "journey_call_id";
        public static final String COLUMN_EMPLOYEE_ID = "employee_id";
        public static final String COLUMN_DATE = "date";
        public static final String COLUMN_RECEIPT_TIMESTAMP = "receipt_timestamp";
        public static final String COLUMN_STATUS = "status";
        public static final String COLUMN_INSERT_TIME_MILLIS = "insert_time_millis";
    }

    /**
     * project_id is the same string as OSEntry.COLUMN_PROJECT_ID, while os_type has no OSEntry
     * counterpart, since OSEntry's column is type.
     */
    public static final class DirectManualOSProjectsEntry {
        public static final String TABLE_NAME = "direct_manual_os_projects";

        public static final String COLUMN_PROJECT_ID = "project_id";
        public static final String COLUMN_PROJECT_NAME = "project_name";
        public static final String COLUMN_OS_TYPE = "os_type";
    }

    /**
     * CustomDistanceFieldEntry uses the same field_id string and adds road_distance in place of
     * lat, lng and time.
     */
    public static final class CustomEventFieldEntry {
        public static final String TABLE_NAME = "custom_event_field_info";

        public static final String COLUMN_FIELD_ID = "field_id";
        public static final String COLUMN_LATITUDE = "lat";
        public static final String COLUMN_LONGITUDE = "lng";
        public static final String COLUMN_TIME = "time";
    }

    public static class CustomDistanceFieldEntry {
        public static final String TABLE_NAME = "custom_distance_field_info";

        public static final String COLUMN_FIELD_ID = "field_id";
        public static final String COLUMN_ROAD_DISTANCE = "road_distance";
    }

    /**
     * COLUMN_UPLOADED_BYTES resolves to bytes_uploaded, with the words in reverse order; id and
     * file_id are distinct columns.
     */
    public static class FileUploadEntry {
        public static final String TABLE_NAME = "file_uploads";

        public static final String COLUMN_ID = "id";
        public static final String COLUMN_FILE_ID = "file_id";
        public static final String COLUMN_PATH = "path";
        public static final String COLUMN_UPLOADED_BYTES = "bytes_uploaded";
    }

    /**
     * Uses start_datetime and end_datetime, where ExtraJourneyEntry has start_date and end_date
     * and other tables have start_time and end_time.
     */
    public static class StandbySchedulingEntry {
        public static final String TABLE_NAME = "standby_scheduling";

        public static final String COLUMN_STANDBY_SCHEDULING_ID = "standby_scheduling_id";
        public static final String COLUMN_EMPLOYEE_ID = "employee_id";
        public static final String COLUMN_START_DATETIME = "start_datetime";
        public static final String COLUMN_END_DATETIME = "end_datetime";
    }
}
