package br.com.lordetia.esmeralda.rest.models;

public class CustomRestrictionInfo extends RestrictionInfo<Integer> {

    public CustomRestrictionInfo(Integer restriction, boolean blocked) {
        super(restriction, blocked);
    }

    /**
     * Compares with a bare Integer or with another instance by restriction value. Anything else,
     * including null, is not equal.
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof Integer) {
            return ((Integer) o).intValue() == restriction.intValue();
        }
        if (o instanceof CustomRestrictionInfo) {
            return restriction.equals(((CustomRestrictionInfo) o).restriction);
        }
        return false;
    }
}
