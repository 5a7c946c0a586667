/*
 * A serial number that carries the id of the used material it belongs to.
 */
package br.com.lordetia.esmeralda.temp_rory.os.info;

public class UsedSerialNumber extends SerialNumber {
	public int usedMaterialId;
}
