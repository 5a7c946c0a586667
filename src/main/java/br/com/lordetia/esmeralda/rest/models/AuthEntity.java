/*
 * Mutable holder for the result of an authentication call: device and person identity fields, a
 * picture address, a type string, a leasing id, a job title, a monthly standby limit and five
 * feature flags. Every field except leasingId has a setter, and each is read through a getter, so
 * callers fill an instance field by field and read it back later. A few accessors are named
 * differently from the fields they wrap. toString reports only a subset of the fields.
 */
package br.com.lordetia.esmeralda.rest.models;

public class AuthEntity {

    private String error;
    private String imei;
    private String name;
    private String pictureURL;
    private int id;
    private String type;
    /**
     * No method in this class assigns this field, so getLeasingId returns 0 unless the value is
     * filled in some other way.
     */
    private int leasingId;
    private String jobTitle;
    private int monthlyStandbyLimit;

    /**
     * Reached only through setManualOptionEnabled and isManualOptionEnabled; no accessor uses the
     * field's own name.
     */
    private boolean manualOsEnabled;
    private boolean intermittent;
    private boolean canProvision;
    /**
     * Reached through isDirectManualOS and setDirectManualOS.
     */
    private boolean directManualOsEnabled;
    private boolean noDeviceAdmin;

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }

    public String getImei() {
        return imei;
    }

    public void setImei(String imei) {
        this.imei = imei;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPictureURL() {
        return pictureURL;
    }

    public void setPictureURL(String pictureURL) {
        this.pictureURL = pictureURL;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }


    public int getLeasingId() {
        return leasingId;
    }

    public void setManualOptionEnabled(boolean manualOptionEnabled) {
        this.manualOsEnabled = manualOptionEnabled;
    }

    public boolean isManualOptionEnabled() {
        return manualOsEnabled;
    }

    public boolean isIntermittent() {
        return intermittent;
    }

    public void setIntermittent(boolean intermittent) {
        this.intermittent = intermittent;
    }

    /**
     * Getter without the usual is-prefix; it reads the field of the same name.
     */
    public boolean canProvision() {
        return canProvision;
    }

    public void setCanProvision(boolean canProvision) {
        this.canProvision = canProvision;
    }

    public boolean isDirectManualOS() {
        return directManualOsEnabled;
    }

    public void setDirectManualOS(boolean directManualOsEnabled) {
        this.directManualOsEnabled = directManualOsEnabled;
    }

    public boolean isNoDeviceAdmin() {
        return noDeviceAdmin;
    }

    public void setNoDeviceAdmin(boolean noDeviceAdmin) {
        this.noDeviceAdmin = noDeviceAdmin;
    }

    public String getJobTitle() {
        return jobTitle;
    }

    public void setJobTitle(String jobTitle) {
        this.jobTitle = jobTitle;
    }

    public int getMonthlyStandbyLimit() {
        return monthlyStandbyLimit;
    }

    public void setMonthlyStandbyLimit(int monthlyStandbyLimit) {
        this.monthlyStandbyLimit = monthlyStandbyLimit;
    }

    /**
     * Prints only imei, name, id, type, leasingId and jobTitle; error, pictureURL,
     * monthlyStandbyLimit and all five boolean flags never appear in this output.
     */
    @Override
    public String toString() {
        return "AuthEntity{" +
                "imei='" + imei + '\'' +
                ", name='" + name + '\'' +
                ", id=" + id +
                ", type='" + type + '\'' +
                ", leasingId=" + leasingId +
                ", jobTitle='" + jobTitle + '\'' +
                '}';
    }
}
