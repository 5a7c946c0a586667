/*
 * Specializes MaterialData to UsedSerialNumber entries; its constructors only pass their arguments
 * through.
 */
package br.com.lordetia.esmeralda.temp_rory.os.info;

public class UsedMaterialData extends MaterialData<UsedSerialNumber> {

	public UsedMaterialData() {
		super();
	}

	public UsedMaterialData(int id, String name, float quantity, String unit, boolean isMaskRequired, int type) {
		super(id, name, quantity, unit, isMaskRequired, type);
	}
}
