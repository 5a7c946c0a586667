package br.com.lordetia.esmeralda.rest.models;

/**
 * A CTO (fiber optic termination box) of the CTO search. An id of -1 marks a message row of the
 * search list, not a CTO.
 */
public class CTO {
    private int id;
    private String name;

    public CTO(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * The name, which the autocomplete field shows once a CTO is picked.
     */
    @Override
    public String toString() {
        return name;
    }
}
