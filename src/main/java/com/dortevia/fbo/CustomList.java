/*
 * Wraps a custom list for the client, keeping only the record's ID and the item list given at
 * construction. The list is stored as passed, so changes the caller makes to it afterwards show
 * through getCustomListItems.
 */
package com.dortevia.fbo;

import com.peldatec.common.tables.customlist.CustomListRecord;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A custom list (a CustomList row) with its items, the choices of the list and radio-group
 * custom fields.
 */
public class CustomList implements Serializable
{
    private static final long serialVersionUID = 1L;

    private final int id;
    private final ArrayList<CustomListItem> customListItems;

    public CustomList(CustomListRecord record, ArrayList<CustomListItem> customListItems)
    {
        id = record.getID();
        this.customListItems = customListItems;
    }

    public int getID()
    {
        return id;
    }

    public ArrayList<CustomListItem> getCustomListItems()
    {
        return customListItems;
    }
}
