/*
 * Copies a custom list item's ID, name and description out of its record once, in the constructor,
 * into final fields, so the item no longer depends on the record.
 */
package com.dortevia.fbo;

import com.peldatec.common.tables.customlistitem.CustomListItemRecord;

import java.io.Serializable;

/**
 * An item of a custom list, read from its CustomListItem row.
 */
public class CustomListItem implements Serializable
{
    private static final long serialVersionUID = 1L;

    private final int id;
    private final String name;
    private final String description;

    public CustomListItem(CustomListItemRecord record)
    {
        id = record.getID();
        name = record.getName();
        description = record.getDescription();
    }

    public int getID()
    {
        return id;
    }

    public String getName()
    {
        return name;
    }

    public String getDescription()
    {
        return description;
    }
}
