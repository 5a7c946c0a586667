package br.com.lordetia.esmeralda.events;

/**
 * A manual OS was associated to a normal OS. id is the local (internal) id of the OS.
 */
public class OSAssociated {
    private final int id;

    public OSAssociated(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }
}
