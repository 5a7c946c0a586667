package br.com.lordetia.esmeralda.rest.models;

/**
 * An event reported for an OS (see temp_rory.os.info.Event for the types). It comes with the OS
 * data and is stored in os_events; the fields match that table's columns, since the rows are
 * mapped by reflection. time is in ms.
 */
public class OSTeamEventEntity {
    private int osInternalId;
    private int type;
    private long time;
    private double latitude;
    private double longitude;

    public OSTeamEventEntity() {
    }

    public OSTeamEventEntity(int type, long time, double latitude, double longitude) {
        this.type = type;
        this.time = time;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public void setOSInternalId(int osInternalId) {
        this.osInternalId = osInternalId;
    }

    public int getType() {
        return type;
    }

    public long getTime() {
        return time;
    }
}
