/*
 * Pairs a custom field id with a road distance, set once through the constructor.
 */
package br.com.lordetia.esmeralda.temp_rory.os.info;

public class CustomDistanceFieldInfoData {

    int fieldId;
    int roadDistance;

    public CustomDistanceFieldInfoData(int fieldId, int roadDistance) {
        this.fieldId = fieldId;
        this.roadDistance = roadDistance;
    }

}
