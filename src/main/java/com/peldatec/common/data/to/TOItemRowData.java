/*
 * Keeps a transfer order item row as its own copy of the fields, optionally bound to a
 * TransferOrderItem. setToItem loads every field from the item. After that, most setters update
 * both the row field and the item, while setUom, setType and setStatus change only the row. With
 * no item bound, the row stands alone and is filled by setData, the copy constructor or the
 * setters.
 */
package com.peldatec.common.data.to;

import com.peldatec.util.Quantity;
import com.dortevia.fbo.FBOException;
import com.dortevia.fbo.orders.TransferOrderItem;
import com.dortevia.sdk.constants.to.TOItemStatusConst;
import com.dortevia.sdk.constants.to.TOItemTypeConst;
import com.jdc.components.TableRowData;

import java.io.Serializable;
import java.util.Date;

/**
 * Data representation of the transfer order items grid.
 * 
 * 
 */
public class TOItemRowData implements TableRowData, Serializable {
	/**
	 * getData(int) ignores the view, so this view gives the same columns as any other.
	 */
	public static final int VIEW_STANDARD = 1;
	
	private int id;
	private int lineNum;
	private String partNum;
	private String partDesc;
	private Quantity qty;
	private String uom;
	private int typeID;
	private String type;
	private int statusID;
	private String status;
	private Date dateScheduled;
	
	private TransferOrderItem toItem;
	
	public TOItemRowData() {
		super();
	}
	
	/**
	 * Copies field values but not the bound toItem, so setters on the copy never reach the
	 * source's item. The Quantity and Date references are shared, not cloned.
	 */
	public TOItemRowData(TOItemRowData copyFrom) {
		this();
		this.id = copyFrom.getID();
		this.lineNum = copyFrom.getLineNum();
		this.partNum = copyFrom.getPartNum();
		this.partDesc = copyFrom.getPartDesc();
		this.qty = copyFrom.getQty();
		this.uom = copyFrom.getUom();
		this.typeID = copyFrom.getTypeID();
		this.type = copyFrom.getType();
		this.statusID = copyFrom.getStatusID();
		this.status = copyFrom.getStatus();
		this.dateScheduled = copyFrom.getDateScheduled();
	}
	
	/**
	 * Expects at least eleven elements, in this order: id, line, part number, description,
	 * quantity, UOM, type ID, type, status ID, status, date. A null in an Integer slot throws on
	 * unboxing. The bound item is not updated.
	 */
	public void setData(Object[] data) {
		this.id = (Integer)data[0];
		this.lineNum = (Integer)data[1];
		this.partNum = (String)data[2];
		this.partDesc = (String)data[3];
		this.qty = (Quantity)data[4];
		this.uom = (String)data[5];
		this.typeID = (Integer)data[6];
		this.type = (String)data[7];
		this.statusID = (Integer)data[8];
		this.status = (String)data[9];
		this.dateScheduled = (Date)data[10];
	}
	
	/**
	 * Eight columns; id, typeID and statusID are left out. qty is converted to a double, so a null
	 * qty throws NullPointerException.
	 */
	public Object[] getData() {
		return new Object[] { 
				lineNum,
				partNum,
				partDesc,
				qty.doubleValue(),
				uom,
				type,
				status,
				dateScheduled
		};
	}
	
	public Object[] getData(int view) {
		return getData();
	}
	
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("ID:\t").append(id);
		sb.append("\nlineNum:\t").append(lineNum);
		sb.append("\npartNum:\t").append(partNum);
		sb.append("\npartDesc:\t").append(partDesc);
		sb.append("\nqty:\t").append(qty);
		sb.append("\nuom:\t").append(uom);
		sb.append("\ntype:\t").append(type);
		sb.append("\nstatus:\t").append(status);
		sb.append("\ndateScheduled:\t").append(dateScheduled);
		return sb.toString();
	}
	
	public void setValueAt(int column, Object data) {
		//editing not supported
	}
	public void setValueAt(int view, int column, Object data) {
		//editing not supported
	}
	
	public int getID() { return this.id; }
	public void setID(int id) { 
		this.id = id; 
		if(toItem != null) {
			toItem.setTransferOrderItemID(id);
		}
	}
	
	public int getLineNum() { return this.lineNum; }
	public void setLineNum(int lineNum) { 
		this.lineNum = lineNum; 
		if(toItem != null) {
			toItem.setLineItem(lineNum);
		}
	}

	public String getPartNum() { return this.partNum; }
	public void setPartNum(String partNum) { 
		this.partNum = partNum;
		if(toItem != null) {
			// The part number goes to the item's line number property, the same property setToItem
			// reads partNum from.
			toItem.setLineNumber(partNum);
		}
	}
	
	public String getPartDesc() { return this.partDesc; }
	public void setPartDesc(String partDesc) { 
		this.partDesc = partDesc; 
		if(toItem != null) {
			toItem.setLineDescription(partDesc);
		}
	}

	public Quantity getQty() { return this.qty; }
	public void setQty(Quantity qty) { 
		this.qty = qty; 
		if(toItem != null) {
			toItem.setQuantityToFulfill(qty);
		}
	}

	public String getUom() { return this.uom; }
	public void setUom(String uom) { this.uom = uom; }

	public int getTypeID() { return this.typeID; }
	public void setTypeID(int typeID) { 
		this.typeID = typeID; 
		// Recomputes the type text from the ID so both stay in step before the ID is pushed to the
		// item.
		type = TOItemTypeConst.getConstant(typeID);
		if(toItem != null) {
			toItem.setTypeID(typeID);
		}
	}
	
	public String getType() { return this.type; }
	public void setType(String type) { this.type = type; }

	public int getStatusID() { return this.statusID; }
	public void setStatusID(int statusID) { 
		this.statusID = statusID; 
		// Derives the status text from the constant's name for this ID, keeping status and
		// statusID consistent.
		this.status = TOItemStatusConst.getConstant(statusID).getName();
		if(toItem != null) {
			toItem.setStatusID(statusID);
		}
	}

	public String getStatus() { return this.status; }
	public void setStatus(String status) { this.status = status; }

	public Date getDateScheduled() { return this.dateScheduled; }
	public void setDateScheduled(Date dateScheduled) { 
		this.dateScheduled = dateScheduled; 
		if(toItem != null) {
			toItem.setDateScheduled(dateScheduled);
		}
	}
	
	/**
	 * @return Returns the toItem.
	 */
	public TransferOrderItem getToItem() {
		return toItem;
	}
	/**
	 * @param toItem The toItem to set.
	 */
	public void setToItem(TransferOrderItem toItem) throws FBOException {
		// Binds the item first, then overwrites every row field from it, discarding values set on
		// the row earlier.
		this.toItem = toItem;
		
		this.id = toItem.getTransferOrderItemID();
		this.lineNum =toItem.getLineItem();
		this.partNum = toItem.getLineNumber();
		this.partDesc = toItem.getLineDescription();
		this.qty =toItem.getQuantityToFulfill();
		// Only the UOM code string is kept; later setUom calls change the row but not the item.
		this.uom = toItem.getUOM().getCode();
		this.typeID = toItem.getTypeID();
		this.type = toItem.getType();
		this.statusID = toItem.getStatusID();
		this.status = toItem.getStatusString();
		this.dateScheduled = toItem.getDateScheduled();
	}
}
