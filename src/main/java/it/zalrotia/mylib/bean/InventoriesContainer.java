/*
 * Groups an array of Inventory items with two strings, segn and sint. It is a plain holder filled
 * through setters, and its fields are visible to the package.
 */
package it.zalrotia.mylib.bean;

public class InventoriesContainer {

	String segn;
	String sint;
	Inventory[] inventories;
	
	public InventoriesContainer() {
	}

	public Inventory[] getInventories() {
		return inventories;
	}

	public void setInventories(Inventory[] inventories) {
		this.inventories = inventories;
	}

	public String getSint() {
		return sint;
	}

	public void setSint(String sint) {
		this.sint = sint;
	}

	public String getSegn() {
		return segn;
	}

	public void setSegn(String segn) {
		this.segn = segn;
	}
	
}
