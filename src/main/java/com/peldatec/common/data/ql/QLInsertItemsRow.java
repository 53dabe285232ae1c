/*
 * Holds one selectable line in an insert-items table. getData exposes the include flag, quantity,
 * description, part number and customer part number. Only the include flag and quantity columns
 * accept edits through setValueAt.
 */
package com.peldatec.common.data.ql;

import com.peldatec.util.Quantity;
import com.jdc.components.TableRowData;

/**
 * Data row for inserting items.
 * 
 */
public class QLInsertItemsRow implements TableRowData {

	private int rowID;
	private Boolean includeItem;
	/**
	 * Starts at the shared zero quantity, so the quantity column shows a value before any edit.
	 */
	private Quantity itemQuantity = Quantity.quantityZero ;
	private String itemDescription;
	private String partNumber;
	private String custPartNumber;
	private int productID;


	public Object[] getData() {

		// The array has six slots but only indexes 0 to 4 are filled, so index 5 stays null;
		// productID and rowID are not part of the row's columns.
		Object[] data = new Object[6];
		data[0] = includeItem;
		data[1] = itemQuantity;
		data[2] = itemDescription;
		data[3] = partNumber ;
		data[4] = custPartNumber;
		return data;
	}

	public Object[] getData(int view) {
		return getData();
	}

	/**
	 * Same value as getRowID; the table identifies the row by rowID.
	 */
	public int getID() {
		return rowID;
	}

	/**
	 * Column 0 must receive a Boolean and column 1 a Quantity, or the cast throws
	 * ClassCastException. Any other column index is silently ignored.
	 */
	public void setValueAt(int column, Object data) {
		if(column ==0){
			includeItem = (Boolean)data;
		}else if(column ==1){
			itemQuantity = (Quantity)data;
		}
	}

	public void setValueAt(int view, int column, Object data) {
		setValueAt(column,data);
	}

	public Boolean getIncludeItem() {
		return includeItem;
	}

	public void setIncludeItem(Boolean includeItem) {
		this.includeItem = includeItem;
	}


	public Quantity getItemQuantity() {
		return itemQuantity;
	}

	public void setItemQuantity(Quantity itemQuantity) {
		this.itemQuantity = itemQuantity;
	}

	public String getItemDescription() {
		return itemDescription;
	}

	public void setItemDescription(String itemDescription) {
		this.itemDescription = itemDescription;
	}

	public String getPartNumber() {
		return partNumber;
	}

	public void setPartNumber(String partNumber) {
		this.partNumber = partNumber;
	}

	public String getCustPartNumber() {
		return custPartNumber;
	}

	public void setCustPartNumber(String custPartNumber) {
		this.custPartNumber = custPartNumber;
	}

	public int getProductID() {
		return productID;
	}

	public void setProductID(int productID) {
		this.productID = productID;
	}

	public int getRowID() {
		return rowID;
	}

	public void setRowID(int rowID) {
		this.rowID = rowID;
	}

}
