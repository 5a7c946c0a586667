package br.com.lordetia.esmeralda.rest.models;

public class CustomRestrictionInfo extends RestrictionInfo<Integer> {

    public CustomRestrictionInfo(Integer restriction, boolean blocked) {
        super(restriction, blocked);
    }

    /**
     * Compares with a bare Integer, not with another instance. o must be a non-null Integer or the
     * cast fails.
     */
    @Override
    public boolean equals(Object o) {
        return ((Integer) o).intValue() == restriction.intValue();
    }
}
