/*
 * A serial number that carries the id of the recovered material it belongs to.
 */
package br.com.lordetia.esmeralda.temp_rory.os.info;

public class RecoveredSerialNumber
extends SerialNumber {
	public int recoveredMaterialId;
}
