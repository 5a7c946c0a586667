package br.com.lordetia.esmeralda.rest.models;

/**
 * An employee that can receive a material transfer. A colcodigo of -1 marks a message row of the
 * search list, not an employee.
 */
public class MaterialTransferReceiver {
    private int colcodigo;
    private String name;

    public MaterialTransferReceiver(int colcodigo, String name) {
        this.colcodigo = colcodigo;
        this.name = name;
    }

    public int getColcodigo() {
        return colcodigo;
    }

    public String getName() {
        return name;
    }

    /**
     * The name, which the autocomplete field shows once an employee is picked.
     */
    @Override
    public String toString() {
        return name;
    }
}
