/*
 * Reply that adds an integer distance to the ack and error fields.
 */
package br.com.lordetia.esmeralda.rest.models;

public class DirectionsDistanceEntity extends Ack {
    private int distance;

    public int getDistance(){
        return this.distance;
    }
}
