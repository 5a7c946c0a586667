package br.com.lordetia.esmeralda.rest.models;

/**
 * Address found by the webservice for a coordinate.
 */
public class ReverseGeocodeEntity extends Ack {
    private String address;

    public String getAddress() {
        return address;
    }
}
