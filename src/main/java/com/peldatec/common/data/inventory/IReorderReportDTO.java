/*
 * Defines a serializable row of a reorder report, with paired getters and setters for vendor,
 * location group, part, quantity figures, units of measure and a note. The IDs are boxed Integer,
 * so an implementation may hold null where a value is absent. The interface has no logic, so any
 * relation between on hand, on order, on demand, order-up-to level, quantity needed and reorder
 * quantity is left to the code that fills it.
 */
package com.peldatec.common.data.inventory;

import com.peldatec.util.Quantity;

import java.io.Serializable;

public interface IReorderReportDTO extends Serializable {

	public Integer getVendorID();

	public void setVendorID(Integer vendorID);

	public String getVendorName();

	public void setVendorName(String vendorName);

	public Integer getLocationGroupID();

	public void setLocationGroupID(Integer locationGroupID);

	public String getLocationGroupName();

	public void setLocationGroupName(String locationGroupName);
	
	public Integer getPartID();

	public void setPartID(Integer partID);

	public String getPartName();

	public void setPartName(String partName);

	public String getPartDesc();

	public void setPartDesc(String partDesc);

	public Quantity getOnHand();

	public void setOnHand(Quantity onHand);

	public Quantity getOnOrder();

	public void setOnOrder(Quantity onOrder);

	public Quantity getOnDemand();

	public void setOnDemand(Quantity onDemand);

	public Quantity getOrderUptoLevel();

	public void setOrderUptoLevel(Quantity orderUptoLevel);

	public Quantity getQtyNeeded();

	public void setQtyNeeded(Quantity qtyNeeded);

	public Integer getStockedInUOMID();

	public void setStockedInUOMID(Integer stockedInUOMID);

	public String getStockedInUOMName();

	public void setStockedInUOMName(String stockedInUOMName);

	public Quantity getReorderQty();

	public void setReorderQty(Quantity reorderQty);

	/**
	 * The reorder quantity carries its own unit-of-measure ID and name, separate from the
	 * stocked-in unit.
	 */
	public Integer getReorderUOMID();

	public void setReorderUOMID(Integer reorderUOMID);

	public String getReorderInUOMName();

	public void setReorderInUOMName(String reorderInUOMName);

	public String getNote();

	public void setNote(String note);

}
