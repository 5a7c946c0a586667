/*
 * Specializes MaterialData to RecoveredSerialNumber entries; both constructors pass their
 * arguments straight through.
 */
package br.com.lordetia.esmeralda.temp_rory.os.info;

public class RecoveredMaterialData
extends MaterialData<RecoveredSerialNumber> {

	public RecoveredMaterialData() {
		super();
	}

	public RecoveredMaterialData(int id, String name, float quantity, String unit, boolean isMaskRequired, int type) {
		super(id, name, quantity, unit, isMaskRequired, type);
	}
}
