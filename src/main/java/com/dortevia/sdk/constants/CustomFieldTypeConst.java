/*
 * Maps each of the nine field types to an id, 10 to 90 in steps of 10. getId gives the id of a
 * type, and getConstant finds the type of an id.
 */
package com.dortevia.sdk.constants;

/**
 * Types of a custom field: the values of CustomField.customFieldTypeID. The type decides the
 * table the field's values are kept in.
 */
public enum CustomFieldTypeConst
{
    CFT_TEXT(10),
    CFT_LONG_TEXT(20),
    CFT_DATE(30),
    CFT_CHECKBOX(40),
    CFT_COUNT(50),
    CFT_MONEY(60),
    CFT_QUANTITY(70),
    CFT_LIST(80),
    CFT_RADIO_GROUP(90);

    private final int id;

    private CustomFieldTypeConst(int id)
    {
        this.id = id;
    }

    public int getId()
    {
        return id;
    }

    /**
     * The constant whose id is the one given, or null when no constant has that id.
     */
    public static CustomFieldTypeConst getConstant(int id)
    {
        // Scans every constant, so an id outside the nine, such as 0 or 55, gives null.
        for (CustomFieldTypeConst constant : values()) {
            if (constant.id == id) {
                return constant;
            }
        }
        return null;
    }
}
