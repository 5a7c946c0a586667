package br.com.lordetia.esmeralda.events;

import android.location.Location;

/**
 * A new location of the device was acquired.
 */
public class NewPositionAcquired {
    private final Location location;

    public NewPositionAcquired(Location location) {
        this.location = location;
    }

    public Location getLocation() {
        return location;
    }
}
