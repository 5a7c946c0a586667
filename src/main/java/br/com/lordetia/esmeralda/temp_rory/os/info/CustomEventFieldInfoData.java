/*
 * Records when and where an event was registered for a custom field, and matches such records to
 * CustomFieldData entries. A record keeps two ids: an internal one compared with the field's
 * getId, and an external one compared with its getModelId. The external lookup copies the field's
 * internal id onto the match, so later internal lookups find it.
 */
package br.com.lordetia.esmeralda.temp_rory.os.info;

import java.util.List;

import java9.util.stream.StreamSupport;

public class CustomEventFieldInfoData {

    private int internalFieldId;
    private int fieldId;
    private long eventTime;
    private double eventLat;
    private double eventLng;

    public CustomEventFieldInfoData(int internalFieldId, long eventTime, double eventLat, double eventLng) {
        this.internalFieldId = internalFieldId;
        this.eventTime = eventTime;
        this.eventLat = eventLat;
        this.eventLng = eventLng;
    }

    public int getInternalFieldId() {
        return this.internalFieldId;
    }

    public void setInternalFieldId(int value) {
        this.internalFieldId = value;
    }

    public int getExternalFieldId() {
        return this.fieldId;
    }

    public long getEventTime() {
        return this.eventTime;
    }

    public double getEventLat() {
        return this.eventLat;
    }

    public double getEventLng() {
        return this.eventLng;
    }

    /**
     * Returns the first record whose internal id equals the field's id, or null if none; the list
     * must be non-null here.
     */
    public static CustomEventFieldInfoData getEventInfoFromList(List<CustomEventFieldInfoData> eventInfoList, CustomFieldData field) {
        return StreamSupport.stream(eventInfoList)
                .filter(eventInfo -> eventInfo.getInternalFieldId() == field.getId())
                .findFirst()
                .orElse(null);
    }

    public static CustomEventFieldInfoData getEventInfoFromExternalList(List<CustomEventFieldInfoData> eventInfoList, CustomFieldData field){
        if (eventInfoList == null) return null;
        // Returns null both for a null list and when no record's external id equals the field's
        // model id.
        CustomEventFieldInfoData info = StreamSupport.stream(eventInfoList)
                .filter(eventInfo -> eventInfo.getExternalFieldId() == field.getModelId())
                .findFirst().orElse(null);
        if(info != null){
            // Mutates the matched record so its internal id is the field's id, linking it to the
            // local field.
            info.setInternalFieldId(field.getId());
        }
        return info;
    }
}
