/*
 * Shared location settings: GPS and network update intervals, a GPS minimum distance of zero, and
 * a prompt to enable GPS.
 */
package br.com.lordetia.esmeralda.tempnardoni;

final public class Constants {
    public static final long GPS_INTERVAL = 2000;
    public static final long NETWORK_INTERVAL = 30000;
    public static final long GPS_DISTANCE = 0;
    protected static final String GPS_NOT_ACTIVE = "Favor ativar o GPS.";
}
