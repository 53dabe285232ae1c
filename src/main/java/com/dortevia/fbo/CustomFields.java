/*
 * Base for business objects with custom fields. Subclasses supply the record ID and table, and the
 * base keeps the field list, which starts empty and is handed out live by its getter so callers
 * can add fields in place.
 */
package com.dortevia.fbo;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A business object whose record carries custom fields: the record's table (its RECORD_TYPE),
 * its ID and the fields with their values.
 */
public abstract class CustomFields implements Serializable
{
    private static final long serialVersionUID = 1L;

    private ArrayList<CustomField> customFieldList = new ArrayList<CustomField>();

    /**
     * The ID of the object's record.
     */
    public abstract int getID();

    /**
     * The table of the object's record, as the custom field definitions name it.
     */
    public abstract int getTableID();

    public ArrayList<CustomField> getCustomFieldList()
    {
        return customFieldList;
    }

    public void setCustomFieldList(ArrayList<CustomField> customFieldList)
    {
        this.customFieldList = customFieldList;
    }
}
