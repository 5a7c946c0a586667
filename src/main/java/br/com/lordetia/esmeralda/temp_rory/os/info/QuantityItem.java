/*
 * Base for named quantity items: the name is trimmed whenever it is set, and the quantity is a
 * float. Subclasses supply the item id, unit, decimal places, acronym and number.
 */
package br.com.lordetia.esmeralda.temp_rory.os.info;

public abstract class QuantityItem {
	private String name;
	private float quantity;
	
	/**
	 * Only set through setOSId; the constructor leaves it at 0.
	 */
	private int osId;
	
	public QuantityItem(String name, float quantity) {
		this.quantity = quantity;
		this.name = name == null ? null : name.trim();
	}
	
	public void setOSId(int osId) {
		this.osId = osId;
	}
	
	public String getName() {
		return name;
	}
	
	public void setName(String name) {
		this.name = name == null ? null : name.trim();
	}

	public float getQuantity() {
		return quantity;
	}

	public void setQuantity(float quantity) {
		this.quantity = quantity;
	}
	
	public abstract Integer getItemId();
	public abstract String getUnit();
	public abstract int getDecimalPlaces();
	public abstract String getAcronym();
	public abstract String getNumber();
}
