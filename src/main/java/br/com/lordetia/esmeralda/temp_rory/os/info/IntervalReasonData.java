/*
 * Plain holder of an interval reason's model id, reason id and description.
 */
package br.com.lordetia.esmeralda.temp_rory.os.info;

public class IntervalReasonData {

    public static int REASON_OTHER = 7;

    public int modelId;
    public int reasonId;
    public String description;

}
