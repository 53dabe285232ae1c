package com.peldatec.common.data.util;

import com.peldatec.common.tables.customlist.CustomListRecord;
import com.peldatec.common.tables.customlistitem.CustomListItemRecord;
import com.jdc.components.DefaultListItem;
import com.jdc.components.DefaultTableRowArray;
import com.jdc.components.ListItem;
import com.jdc.components.TableRowData;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The CustomList is a container class for custom lists.  It simply holds the header record and the item
 * records.  It is able to return the items in
 * a few formats for use by various parts of the system.
 */
public class CustomList implements Serializable 
{
	private CustomListRecord customListRecord;
	private ArrayList<CustomListItemRecord> customListItems;

    /**
     * Keeps the passed record and list by reference, so later add and remove calls also change the
     * caller's list.
     */
    public CustomList(CustomListRecord newCustomListRecord, ArrayList<CustomListItemRecord> newCustomListItems) 
    {	customListRecord = newCustomListRecord;
		customListItems = newCustomListItems;
	}//CustomList()
	
    
	/**
	 * Starts with an empty header record and an empty item list, so add() and the name setters
	 * work without null checks.
	 */
	public CustomList() 
	{	CustomListRecord newCustomListRecord = new CustomListRecord();
		ArrayList<CustomListItemRecord> newCustomListItems = new ArrayList<CustomListItemRecord>();
		customListRecord = newCustomListRecord;
		customListItems = newCustomListItems;
	}//CustomList()

	
	/**
	 * Writes straight into the header record. The list has no name field of its own.
	 */
	public void setName(String value)
	{	getCustomListRecord().setName(value);
	}

	public void setDescription(String value)
	{	getCustomListRecord().setDescription(value);
	}

	public void add(CustomListItemRecord toAdd)
	{	customListItems.add(toAdd);
	}//add()

	public void remove(CustomListItemRecord toRemove)
	{	customListItems.remove(toRemove);
	}//remove()

	
    public int getID()
    {	return getCustomListRecord().getID();
	}//getID()
	
	
    public String getName() 
	{	return getCustomListRecord().getName();
	}//getName()


    public String getDescription() 
	{	return getCustomListRecord().getDescription();
	}//getDescription()


    /**
     * Returns the live list, not a copy, so any change the caller makes alters this list.
     */
    public ArrayList<CustomListItemRecord> getItems() 
	{	return getCustomListItems();
	}//getItems()

	
    /**
     * Gives the same ID/name pairs, in item order, as getItemsAsListItems.
     */
    public ArrayList<ListItem> getDropDownItems()
	{	ArrayList<ListItem> toReturn = new ArrayList<ListItem>();
		for(CustomListItemRecord customListItemRecord : getCustomListItems())
		{	DefaultListItem item = new DefaultListItem(customListItemRecord.getID(), customListItemRecord.getName());
			toReturn.add(item);			
		}//for each item
		return toReturn;
	}//getDropDownItems()

	
    /**
     * returns the items in the list as TableRowData rows of name, description, list ID,
     * ID and the item record itself
     */
    public ArrayList<TableRowData> getTableItemOfItems()
	{	ArrayList<TableRowData> toReturn = new ArrayList<TableRowData>();
		for(CustomListItemRecord customListItemRecord : getCustomListItems())
		{	Object[] cells = new Object[]{customListItemRecord.getName(), customListItemRecord.getDescription(), customListItemRecord.getListID(), customListItemRecord.getID(), customListItemRecord};
			// Column order is name, description, list ID, ID, record. Code that reads these rows
			// by index depends on this order.
			DefaultTableRowArray row = new DefaultTableRowArray(cells);
			toReturn.add(row);			
		}//for each item
		return toReturn;
	}//getTableItemOfItems()

	
	public ArrayList<ListItem> getItemsAsListItems()
	{   //convert the CustomListItemRecords to standard ListItems
		//for display on dialogs and the like.
		ArrayList<ListItem> items = new ArrayList<ListItem>();
		for(CustomListItemRecord customListItemRecord : customListItems)
		{	DefaultListItem item = new DefaultListItem(customListItemRecord.getID(), customListItemRecord.getName());
			items.add(item);
		}//for each detail
		return items;
	}//getItemsAsListItems()

	
	public CustomListRecord getCustomListRecord() {
		return customListRecord;
	}

	
	public ArrayList<CustomListItemRecord> getCustomListItems() {
		return customListItems;
	}

	
}//class CustomList
