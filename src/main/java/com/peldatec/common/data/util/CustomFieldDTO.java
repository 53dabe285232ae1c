/*
 * Declares a serializable contract for one custom field's data: its ID, name, description, sort
 * order, the table and record it belongs to, an info string, a type ID, a required flag, and a
 * linked custom list with its list ID.
 */
package com.peldatec.common.data.util;

import java.io.Serializable;

public interface CustomFieldDTO extends Serializable {
	void setID(int ID);
	void setName(String name);
	void setDescription(String description);
	void setSortOrder(int sortOrder);
	void setTableID(int tableID);
	void setRecordID(int recordID);
	void setInfo(String info);
	void setTypeID(int typeID);
	void setRequired(boolean required);
	void setListID(int listID);
	void setCustomList(CustomList customList);

	int getID();
	String getName();
	String getDescription();
	int getSortOrder();
	int getTableID();
	int getRecordID();
	String getInfo();
	int getTypeID();
	/**
	 * Both getRequired and isRequired are declared, so every implementation must supply both.
	 */
	boolean getRequired();
	boolean isRequired();
	int getListID();
	CustomList getCustomList();
}
