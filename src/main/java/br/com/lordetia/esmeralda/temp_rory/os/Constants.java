/*
 * Integer codes for item actions and for custom field types, plus an upper limit on quantities.
 */
package br.com.lordetia.esmeralda.temp_rory.os;

public class Constants {

    /**
     * EDIT_ITEM and DELETE_ITEM reuse the values 1 and 2 that the field type codes below also use,
     * so the two sets must not be mixed in one comparison.
     */
    public static final int EDIT_ITEM = 1;
    public static final int DELETE_ITEM = 2;

    // Custom Field Type
    public static final int INTEGER = 1;
    public static final int DECIMAL = 2;
    public static final int TEXT = 3;
    public static final int SELECT = 4;
    public static final int PHOTO = 5;
    public static final int SIGNATURE = 6;
    public static final int EVENT = 7;
    public static final int TOPIC = 8;
    public static final int DISTANCE = 9;
    public static final int CHECKBOX = 10;

    public static final float MAX_QUANTITY = 100000f;
}
