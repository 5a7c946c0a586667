/*
 * Fuel request record, kept on the device and exchanged with the server. The full constructor
 * trims the text fields and then loads the request's OS list and destination list from local
 * storage, keyed by the record's id; this is why it needs a Context. The status constants define a
 * lifecycle that runs from NEW through sending, waiting for approval and then approval or refusal.
 * isDefined and getStatusLabel both branch on these constants. The odometer photo is stored as a
 * file path, and deleteOdometerPhoto removes both the file and the path.
 */
package br.com.lordetia.esmeralda.rest.models;

import android.content.Context;

import br.com.lordetia.esmeralda.data.TMFuelDestination;
import br.com.lordetia.esmeralda.data.TMFuelOs;
import br.com.lordetia.esmeralda.temp_rory.fuel.FuelDestinationItem;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FuelEntity {

    private int id;
    private int status;
    /**
     * Separate from id; id is the key used to load the lists from local storage.
     */
    private int external_id;
    /**
     * Links an edited request to the request it was edited from.
     */
    private int editedFromId;
    private int vehicle_type;
    private int fleet;
    private int odometer;
    private String odometer_photo;
    private String plate;
    private String description;
    /**
     * Kept as a long here and in the setter, while the full constructor takes an int and widens
     * it; status_date works the same way.
     */
    private long request_date;
    private float approved_value;
    private String refusal_reason;
    private long status_date;
    /**
     * This empty default is replaced in the full constructor by the stored OS list for the id; a
     * setter can replace it later.
     */
    private List<String> osList = new ArrayList<>();
    private List<FuelDestinationItem> destinationList = new ArrayList<>();
    private long photo_time;  //Timestamp when the odometer photo was taken.
    private double photo_latitude; //Latitude when the odometer photo was taken.
    private double photo_longitude; //Longitude when the odometer photo was taken.

    public static final int NEW = -2; //É preenchido direto no app.
    public static final int PENDING_SEND = -1; //Edição ou preenchimento com algum erro. O app deve tentar atualizar com o portal/api
    public static final int WAITING_APPROVAL = 0; //Editado ou criado e enviado para o portal/api aguardando aprovação.
    public static final int APPROVED = 1; //Aprovado pelo portal/api.
    public static final int REFUSED = 2; //Recusado

    /**
     * Expects status to be one of the constants below; any other value makes getStatusLabel return
     * an empty string.
     */
    public FuelEntity(int id,
                      int external_Id,
                      int editedFromId,
                      int vehicle_type,
                      int fleet,
                      int odometer,
                      String odometer_photo,
                      String plate,
                      String description,
                      int request_date,
                      float approved_value,
                      String refusal_reason,
                      int status,
                      int status_date,
                      long photo_time,
                      double photo_latitude,
                      double photo_longitude,
                      Context context) {
        this.id = id;
        this.external_id = external_Id;
        this.editedFromId = editedFromId;
        this.vehicle_type = vehicle_type;
        this.fleet = fleet;
        this.odometer = odometer;
        this.odometer_photo = odometer_photo;
        // A null plate stays null; otherwise surrounding spaces are removed, so " ABC1234 " is
        // stored as "ABC1234". setPlate applies the same rule.
        this.plate = plate == null ? null : plate.trim();
        this.description = description == null ? null : description.trim();
        this.request_date = request_date;
        this.approved_value = approved_value;
        this.refusal_reason = refusal_reason == null ? null : refusal_reason.trim();
        this.status = status;
        this.status_date = status_date;

        // Runs after id has been assigned and widens it to long for the storage lookups; the
        // no-argument constructor queries with id 0.
        osList = TMFuelOs.getRequestsOs(context, (long) id);
        destinationList = TMFuelDestination.getFuelDestinationList(context, (long) id);

        this.photo_time = photo_time;
        this.photo_latitude = photo_latitude;
        this.photo_longitude = photo_longitude;
    }

    public FuelEntity(Context context) {
        // Starts a blank request: all numbers are 0, all strings are empty and status is NEW, so
        // isDefined returns false until the status changes.
        this(0, 0, 0, 0, 0, 0, "", "", "", 0, 0f, "", NEW, 0, 0L, 0.0, 0.0, context);
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getVehicle_type() {
        return vehicle_type;
    }

    public void setVehicle_type(int vehicle_type) {
        this.vehicle_type = vehicle_type;
    }

    public int getFleet() {
        return fleet;
    }

    public void setFleet(int fleet) {
        this.fleet = fleet;
    }

    public int getOdometer() {
        return odometer;
    }

    public void setOdometer(int odometer) {
        this.odometer = odometer;
    }

    public String getOdometerPhoto() {
        return odometer_photo;
    }

    public void setOdometerPhoto(String odometer_photo) {
        this.odometer_photo = odometer_photo;
    }

    /**
     * Stores the file's absolute path; the file argument must not be null.
     */
    public void setOdometerPhotoFile(File file) {
        this.odometer_photo = file.getAbsolutePath();
    }

    public String getPlate() {
        return plate;
    }

    public void setPlate(String plate) {
        this.plate = plate == null ? null : plate.trim();
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description == null ? null : description.trim();
    }

    public long getRequest_date() {
        return request_date;
    }

    public void setRequest_date(long request_date) {
        this.request_date = request_date;
    }

    public float getApproved_value() {
        return approved_value;
    }

    public void setApproved_value(float approved_value) {
        this.approved_value = approved_value;
    }

    public String getRefusal_reason() {
        return refusal_reason;
    }

    public void setRefusal_reason(String refusal_reason) {
        this.refusal_reason = refusal_reason == null ? null : refusal_reason.trim();
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public long getStatus_date() {
        return status_date;
    }

    public void setStatus_date(long status_date) {
        this.status_date = status_date;
    }

    public int getExternalId() {
        return external_id;
    }

    public void setExternalId(int external_id) {
        this.external_id = external_id;
    }

    public List<String> getOsList() {
        return osList;
    }

    public void setOsList(List<String> osList) {
        this.osList = osList;
    }

    public List<FuelDestinationItem> getDestinationList() {
        return destinationList;
    }

    public void setDestinationList(List<FuelDestinationItem> destinationList) {
        this.destinationList = destinationList;
    }

    /**
     * Returns true for every status except NEW, including PENDING_SEND and REFUSED.
     */
    public boolean isDefined() {
        return this.status != NEW;
    }

    /**
     * Maps each status constant to its display text; for example, status 1 (APPROVED) gives
     * "Aprovado". Any value outside -2..2 falls through the switch and returns "".
     */
    public String getStatusLabel() {
        switch (this.status) {
            case NEW:
                return "Nova";
            case PENDING_SEND:
                return "Tentando conexão";
            case WAITING_APPROVAL:
                return "Aguardando aprovação";
            case APPROVED:
                return "Aprovado";
            case REFUSED:
                return "Recusado";
        }
        return "";
    }

    /**
     * Does nothing when the path is null or empty. Otherwise the path is reset to "" whether or
     * not File.delete succeeds, so a second call does nothing.
     */
    public void deleteOdometerPhoto() {
        if (odometer_photo != null && !odometer_photo.isEmpty()) {
            File file = new File(odometer_photo);
            file.delete();

            odometer_photo = "";
        }
    }

    public int getEditedFromId() {
        return editedFromId;
    }

    public void setEditedFromId(int editedFromId) {
        this.editedFromId = editedFromId;
    }

    public long getPhoto_time() {
        return photo_time;
    }

    public void setPhoto_time(long photo_time) {
        this.photo_time = photo_time;
    }

    public double getPhoto_latitude() {
        return photo_latitude;
    }

    public void setPhoto_latitude(double photo_latitude) {
        this.photo_latitude = photo_latitude;
    }

    public double getPhoto_longitude() {
        return photo_longitude;
    }

    public void setPhoto_longitude(double photo_longitude) {
        this.photo_longitude = photo_longitude;
    }
}
