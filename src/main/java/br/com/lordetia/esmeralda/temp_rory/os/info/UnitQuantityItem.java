/*
 * Adds a unit and a count of decimal places on top of QuantityItem's name and quantity. The unit
 * goes through setUnit even in the constructor, so it is trimmed in every path and null stays
 * null.
 */
package br.com.lordetia.esmeralda.temp_rory.os.info;

public abstract class UnitQuantityItem
extends QuantityItem {
	private String unit;
	private int decimalPlaces;
	private String acronym;
	private String number;
	
	public UnitQuantityItem(String name, float quantity, String unit, int decimalPlaces) {
		super(name, quantity);
		
		this.setUnit(unit);
		this.decimalPlaces = decimalPlaces;
	}
	
	public void setUnit(String unit) {
		this.unit = unit == null ? null : unit.trim();
	}
	
	public String getUnit() {
		return unit;
	}
	
	public int getDecimalPlaces() {
		return decimalPlaces;
	}
	
	public String getAcronym() {
		return acronym;
	}
	
	public String getNumber() {
		return number;
	}
}
