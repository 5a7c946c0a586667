/*
 * A public, mutable holder for a serial string, extended by the used and recovered variants.
 */
package br.com.lordetia.esmeralda.temp_rory.os.info;

public class SerialNumber {
	public String serialNumber;
}
