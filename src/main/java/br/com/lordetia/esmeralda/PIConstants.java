/*
 * Holds the integer ids the app shares for notifications, alarms and request codes.
 */
package br.com.lordetia.esmeralda;

public class PIConstants {

    /**
     * Type codes that tell material items apart from activity items.
     */
    public static final int EXTRA_ITEM_MATERIAL = 1;
    public static final int EXTRA_ITEM_ACTIVITY = 2;

    /**
     * Fixed notification ids, 100 to 104 plus 122.
     */
    public static final int MAIN_NOTIFICATION_ID = 100;
    public static final int APP_AVAILABLE_NOTIFICATION_ID = 122;
    public static final int DOWNLOAD_UPDATE_NOTIFICATION_ID = 101;
    public static final int OS_NOTIFICATION_ID = 102;
    public static final int MESSAGE_BROADCAST_NOTIFICATION_ID = 103;
    public static final int FUEL_REQUEST_NOTIFICATION_ID = 104;

    /**
     * Request codes for journeys and service orders.
     */
    public static final int JOURNEY_REQUEST = 1;
    /**
     * Prefix values are multiples of 100000 from 10200000 upward, well above the small fixed ids
     * in this class.
     */
    public static final int REPORT_JOURNEY_NOTIFICATION_PREFIX = 10200000;
    public static final int JOURNEY_ALARM_PREFIX = 10300000;
    public static final int OS_REQUEST = 4;
    public static final int JOURNEY_NOTIFICATION_PREFIX = 10500000;
    public static final int OS_REMINDER_ALARM_PREFIX = 10600000;
    public static final int OS_REMINDER_NOTIFICATION_PREFIX = 10700000;
    public static final int LAST_JOURNEY_PREFIX = 10800000;
    public static final int LAST_JOURNEY_NOTIFICATION_PREFIX = 10800000;
    public static final int AUTOMATIC_JOURNEY_NOTIFICATION_PREFIX = 10900000;
    public static final int JOURNEY_CALL_NOTIFICATION_PREFIX = 11000000;
    public static final int JOURNEY_CALL_REMINDER_ALARM_PREFIX = 11100000;
    public static final int JOURNEY_CALL_REFUSE_AUTOMATICALLY_ALARM_PREFIX = 11200000;
    public static final int JOURNEY_EDITION_REQUEST_NOTIFICATION_PREFIX = 11400000;
    public static final int CHECK_APP_UPDATE_ALARM_PREFIX = 11300000;

    /**
     * Small fixed ids for alarms and broadcasts.
     */
    public static final int UNDELIVERED_MESSAGES_ALARM_ID = 0;
    public static final int STATUS_REPORT_ALARM_ID = 2;
    public static final int UPDATE_DATA_ALARM_ID = 3;
    public static final int MESSAGE_BROADCAST_ID = 5;
    public static final int FUEL_REQUEST_ID = 5;

}
