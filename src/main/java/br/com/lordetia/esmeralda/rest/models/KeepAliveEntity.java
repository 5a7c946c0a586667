/*
 * Keep-alive reply adding a leasing flag and a "now" time value.
 */
package br.com.lordetia.esmeralda.rest.models;

public class KeepAliveEntity extends Ack {
    private boolean hasLeasing;
    private long now;

    public boolean hasLeasing(){
        return hasLeasing;
    }

    public long getNow(){
        return now;
    }
}
