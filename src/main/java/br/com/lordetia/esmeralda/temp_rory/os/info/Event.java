/*
 * Represents an OS event by its numeric type id, with an optional reason id and justification, and
 * maps event types to MainData status codes. getStatus gives the status an event puts the OS in:
 * paused, finished, canceled, traveling, executing, or new for any other id. Static helpers
 * recognize the two return-travel event ids.
 */
package br.com.lordetia.esmeralda.temp_rory.os.info;

import java.io.Serializable;

public class Event implements Serializable {

    public static final int RECEIVED = 1;
    public static final int CHECKED_IN = 2;
    public static final int PAUSED = 3;
    public static final int FINISHED = 4;
    public static final int MANUAL_CREATED = 7;
    public static final int MANUAL_ASSOCIATED = 8;
    public static final int CANCELED = 9;

    public static final int OUT_OF_BOUNDS = 6;
    public static final int RUPTURE_FOUND = 5;

    public static final int DELETED = 18;

    public static final int TRAVEL_CANCELED = 25;
    public static final int REPAIR_PERFORMED = 23;

    public static final int RETURN_TRAVEL_STARTED = 26;
    public static final int RETURN_TRAVEL_FINISHED = 27;
    public static final int TRAVEL_STARTED = 24;

    /**
     * Portuguese display labels for the two return-travel events.
     */
    public static final String RETURN_TRAVEL_STARTED_LABEL = "In\u00edcio do Deslocamento de Retorno";
    public static final String RETURN_TRAVEL_FINISHED_LABEL = "Fim do Deslocamento de Retorno";

    private int id;
    private int reasonId;
    private String justification;

    public Event(int id) {
        // -1 marks no reason and null no justification.
        this(id, -1, null);
    }

    public Event(int id, int reasonId, String justification) {
        this.id = id;
        this.reasonId = reasonId;
        this.justification = justification;
    }

    public int getId() {
        return this.id;
    }

    public int getStatus() {
        switch (this.id) {
            case PAUSED:
                return MainData.STATUS_PAUSED;
            case FINISHED:
                return MainData.STATUS_FINISHED;
            // Both canceling and deleting map to the canceled status.
            case CANCELED:
            case DELETED:
                return MainData.STATUS_CANCELED;
            case TRAVEL_STARTED:
                return MainData.STATUS_TRAVELING;
            // Check-in, rupture, out-of-bounds and repair events all map to executing.
            case CHECKED_IN:
            case RUPTURE_FOUND:
            case OUT_OF_BOUNDS:
            case REPAIR_PERFORMED:
                return MainData.STATUS_EXECUTING;
            // Every other id falls back to new, including RECEIVED, the manual, return-travel and
            // travel-canceled events; id 26 gives STATUS_NEW.
            default:
                return MainData.STATUS_NEW;
        }
    }

    public static boolean isReturnTravelEvent(int eventId) {
        // True for exactly ids 26 and 27.
        return isReturnTravelStart(eventId) || isReturnTravelFinish(eventId);
    }

    public static boolean isReturnTravelFinish(int eventId) {
        return eventId == RETURN_TRAVEL_FINISHED;
    }

    public static boolean isReturnTravelStart(int eventId) {
        return eventId == RETURN_TRAVEL_STARTED;
    }

}
