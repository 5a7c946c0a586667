package br.com.lordetia.esmeralda.temp_rory.fuel;

/**
 * One point of a fuel request route: the address shown to the user and its coordinates. edited
 * tells that the user changed the point after it was added.
 *
 * Gson writes these fields into the saved state and into the request sent. equals and hashCode
 * stay Object's, since FuelDestinationAdapter takes its stable ids from hashCode.
 */
public class FuelDestinationItem {
    private String address;
    private double latitude;
    private double longitude;
    private boolean edited;

    public FuelDestinationItem() {
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public boolean isEdited() {
        return edited;
    }

    public void setEdited(boolean edited) {
        this.edited = edited;
    }
}
