/*
 * Header row holding an employee name, reported as TYPE_HEADER, whose display text is the name
 * unchanged.
 */
package br.com.lordetia.esmeralda.temp_rory.material_transfer;

public class CreateMaterialHeader implements CreateMaterialListItem {
    private String employeeName;

    public CreateMaterialHeader(String employeeName) {
        this.employeeName = employeeName;
    }

    public String getEmployeeName() {
        return employeeName;
    }

    @Override
    public int getItemType() {
        return TYPE_HEADER;
    }

    public String getDisplayText() {
        return employeeName;
    }
}
