/*
 * Holds one activity line: an id, a maximum quantity, a display name and an unproductive flag, on
 * top of the quantity, unit and decimal places kept by UnitQuantityItem. getItemId reports the
 * activity id, so that id is also the item's identity.
 */
package br.com.lordetia.esmeralda.temp_rory.os.info;

public class ActivityData extends UnitQuantityItem {

    private int activityId;
    private float maxQuantity;
    private String formattedName;
    private boolean unproductive;

    /**
     * Default instance uses -1 for id, quantity and maximum, empty strings, productive, and 2
     * decimal places.
     */
    public ActivityData() {
        this(-1, "", "", -1, -1, "", false, 2);
    }

    public ActivityData(int actId, String number, String formattedName, float qty, float maxQty, String unit, boolean unproductive, int decimalPlaces) {
        super(formattedName, qty, unit, decimalPlaces);
        this.formattedName = formattedName;
        // Stores the formatted name as the item name as well.
        this.setName(formattedName);
        this.activityId = actId;
        this.maxQuantity = maxQty;
        this.unproductive = unproductive;
    }

    public int getActivityId() {
        return activityId;
    }

    public void setMaxQuantity(float maxQuantity) {
        this.maxQuantity = maxQuantity;
    }

    public float getMaxQuantity() {
        return maxQuantity;
    }

    public String getFormattedName() {
        return this.formattedName;
    }

    @Override
    public Integer getItemId() {
        return this.activityId;
    }

    public boolean isUnproductive() {
        return this.unproductive;
    }
}
