/*
 * Holds one material that a team member has on loan, as an entry of item type 1 in a material
 * list, together with whether the user picked it and how much. The constructor fixes the
 * identifying and available-stock fields; only isSelected and selectedQuantity change afterwards,
 * and selecting the item resets the picked quantity to zero. The display methods print whole
 * numbers without a fraction and use a comma as the decimal separator.
 */
package br.com.lordetia.esmeralda.temp_rory.material_transfer;

public class TeamMemberMaterial implements CreateMaterialListItem {
    private int colcodigo;
    private int materialId;
    private int borrowingId;
    private String materialName;
    private float availableQuantity;
    private float selectedQuantity;
    private String unit;
    private String employeeName;
    private boolean isSelected;

    public TeamMemberMaterial(int colcodigo, int materialId, int borrowingId, String materialName, 
                             float availableQuantity, String unit, String employeeName) {
        this.colcodigo = colcodigo;
        this.materialId = materialId;
        this.borrowingId = borrowingId;
        this.materialName = materialName;
        this.availableQuantity = availableQuantity;
        this.selectedQuantity = 0f;
        this.unit = unit;
        this.employeeName = employeeName;
        this.isSelected = false;
    }

    @Override
    public int getItemType() {
        // The fixed type tag this class reports through CreateMaterialListItem.
        return 1;
    }

    public int getColcodigo() {
        return colcodigo;
    }

    public int getMaterialId() {
        return materialId;
    }

    public int getBorrowingId() {
        return borrowingId;
    }

    public String getMaterialName() {
        return materialName;
    }

    public float getAvailableQuantity() {
        return availableQuantity;
    }

    /**
     * Returns the available quantity, the same value as getAvailableQuantity.
     */
    public float getQuantity() {
        return availableQuantity;
    }

    public String getUnit() {
        return unit;
    }

    /**
     * Whole values drop the fraction, others swap the point for a comma: 3.0 with unit "m" gives
     * "Disponível: 3 m", and 2.5 gives "Disponível: 2,5 m".
     */
    public String getQuantityDisplay() {
        String qtdStr = availableQuantity == (int)availableQuantity ? 
                       String.valueOf((int)availableQuantity) : 
                       String.valueOf(availableQuantity).replace(".", ",");
        return "Disponível: " + qtdStr + " " + unit;
    }

    public String getEmployeeName() {
        return employeeName;
    }

    public boolean isSelected() {
        return isSelected;
    }

    /**
     * Selecting always starts the picked quantity again at 0; deselecting keeps the last quantity.
     */
    public void setSelected(boolean selected) {
        isSelected = selected;
        if (selected) {
            selectedQuantity = 0f;
        }
    }

    public float getSelectedQuantity() {
        return selectedQuantity;
    }

    public void setSelectedQuantity(float selectedQuantity) {
        this.selectedQuantity = selectedQuantity;
    }

    /**
     * Same number rule as getQuantityDisplay but without prefix or unit: 4.0 gives "4" and 1.5
     * gives "1,5".
     */
    public String getSelectedQuantityDisplay() {
        if (selectedQuantity == (int)selectedQuantity) {
            return String.valueOf((int)selectedQuantity);
        } else {
            return String.valueOf(selectedQuantity).replace(".", ",");
        }
    }
}
