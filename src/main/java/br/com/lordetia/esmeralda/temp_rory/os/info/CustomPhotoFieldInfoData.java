/*
 * Stores the latitude and longitude tied to a custom field id; there are no setters, so values are
 * fixed at construction.
 */
package br.com.lordetia.esmeralda.temp_rory.os.info;

public class CustomPhotoFieldInfoData {

    private int fieldId;

    private double latitude;
    private double longitude;

    public CustomPhotoFieldInfoData(int fieldId, double latitude, double longitude) {
        this.fieldId = fieldId;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public int getFieldId() {
        return this.fieldId;
    }

    public double getLatitude() {
        return this.latitude;
    }

    public double getLongitude() {
        return this.longitude;
    }

}
