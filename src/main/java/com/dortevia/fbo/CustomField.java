/*
 * Pairs a custom field's definition with one record's value. The name, typeID and value are fixed
 * at construction, but the ID can be set later, so a field known only by name can be given its
 * definition's ID afterwards.
 */
package com.dortevia.fbo;

import com.dortevia.sdk.constants.CustomFieldTypeConst;

import java.io.Serializable;

/**
 * A custom field of a record: the field's definition (a CustomField row) with the record's value
 * as text (a date as yyyy-MM-dd; null when the record has none).
 */
public class CustomField implements Serializable
{
    private static final long serialVersionUID = 1L;

    private int id;
    private final String name;
    private final int typeID;
    private final String info;

    public CustomField(int id, String name, int typeID, String info)
    {
        this.id = id;
        this.name = name;
        this.typeID = typeID;
        this.info = info;
    }

    /**
     * The ID of the field's definition; below 1 when only its name is known.
     */
    public int getID()
    {
        return id;
    }

    public void setID(int id)
    {
        this.id = id;
    }

    public String getName()
    {
        return name;
    }

    public int getTypeID()
    {
        return typeID;
    }

    public CustomFieldTypeConst getType()
    {
        // Turns the stored numeric type into its constant on every call instead of keeping the
        // constant, so only the int is stored and serialized.
        return CustomFieldTypeConst.getConstant(typeID);
    }

    /**
     * The record's value as text, or null.
     */
    public String getInfo()
    {
        return info;
    }
}
