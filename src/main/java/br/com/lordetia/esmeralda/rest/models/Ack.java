/*
 * Reply base type holding an ack flag and an error string, extended by several reply models.
 */
package br.com.lordetia.esmeralda.rest.models;

public class Ack {
    String error;
    boolean ack;

    public Ack() {
    }

    public Ack(boolean ack) {
        this.ack = ack;
    }

    public boolean isAck() {
        return ack;
    }

    public String getError() {
        return error;
    }
}
