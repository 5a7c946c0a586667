/*
 * A free-form extra item with only a name and quantity: it reports an empty unit, two decimal
 * places, and null for acronym, item id and number. The default instance has an empty name and
 * quantity -1.
 */
package br.com.lordetia.esmeralda.temp_rory.os.info;

public class ExtraItemData extends QuantityItem {

    public ExtraItemData() {
        this("", -1);
    }

    public ExtraItemData(String name, float qty) {
        super(name, qty);
    }

    @Override
    public String getUnit() {
        return "";
    }

    @Override
    public String getAcronym() {
        return null;
    }

    @Override
    public int getDecimalPlaces() {
        return 2;
    }

    @Override
    public Integer getItemId() {
        return null;
    }

    @Override
    public String getNumber() {
        return null;
    }
}
