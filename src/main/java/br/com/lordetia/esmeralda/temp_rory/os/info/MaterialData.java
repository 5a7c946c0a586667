/*
 * Describes one material line item on top of UnitQuantityItem, keeping a record id, a material id
 * and a list of serial numbers typed by T. getItemId reports materialId, not the record id.
 */
package br.com.lordetia.esmeralda.temp_rory.os.info;

import java.util.ArrayList;
import java.util.List;

public class MaterialData<T extends SerialNumber> extends UnitQuantityItem {
    private int id;
    private int materialId;
    private boolean hasSerialNumber;
    private List<T> serialNumberList;

    /**
     * Delegates with id 0, empty code and designation, quantity 0, no serial number and
     * adapterMode 2; materialId stays 0.
     */
    public MaterialData() {
        this(0, "", 0, "", false, 2);
    }

    public MaterialData(int id, String code, float quantity, String designation, boolean hasSerialNumber, int adapterMode) {
        super(code, quantity, designation, adapterMode);
        this.id = id;
        this.hasSerialNumber = hasSerialNumber;
        this.serialNumberList = new ArrayList<>();
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getMaterialId() {
        return materialId;
    }

    public void setMaterialId(int materialId) {
        this.materialId = materialId;
    }

    public boolean hasSerialNumber() {
        return hasSerialNumber;
    }

    public List<T> getSerialNumberList() {
        return serialNumberList;
    }

    public void setSerialNumberList(List<T> serialNumberList) {
        this.serialNumberList = serialNumberList;
    }

    @Override
    public Integer getItemId() {
        return materialId;
    }
}
