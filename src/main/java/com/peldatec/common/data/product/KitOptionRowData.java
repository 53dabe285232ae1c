/*
 * Adapts one KitOption to a table row. getData builds five display columns from the option and its
 * product. Both setValueAt methods ignore edits, so the default flag changes only through
 * setDefault, which writes to the wrapped option.
 */
package com.peldatec.common.data.product;

import com.dortevia.fbo.product.KitOption;
import com.jdc.components.TableRowData;

import java.io.Serializable;

/**
 * Data row for viewing/selecting kit options.
 * 
 */
public class KitOptionRowData implements TableRowData, Serializable {
	KitOption kitOption;
	
	public KitOptionRowData(KitOption kitOption) {
		this.kitOption = kitOption;
	}
	
	/**
	 * The row ID is the product's ID, not an ID of the option itself.
	 */
	public int getID() { return kitOption.getProduct().getID(); }
	
	public boolean isDefault() { return kitOption.isDefault(); }
	public void setDefault(boolean b) { kitOption.setDefault(b);}
	public KitOption getKitOption(){ return kitOption;}
	/**
	 * Columns in order: part number, description, default flag, price adjustment, UOM code. The
	 * view-taking overload ignores its argument and returns the same array.
	 */
	public Object[] getData() {
		return new Object[] {
				kitOption.getProduct().getNumber(),											//Part Number											
				kitOption.getProduct().getDescription(),					//Part Description
				kitOption.isDefault(),
				kitOption.getPriceAdjustment(),							//Price Adjustment
				kitOption.getProduct().getUOM().getCode()					//UOM
		};
	}
	public Object[] getData(int view) { return getData(); }

	public void setValueAt(int column, Object data) {}
	public void setValueAt(int view, int column, Object data) {}
}
