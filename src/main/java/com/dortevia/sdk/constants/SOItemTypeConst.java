/*
 * Pairs each sales order line type with its id and display name. getConstant finds a constant by
 * id, and getName goes one step further to its name.
 */
package com.dortevia.sdk.constants;

/**
 * Types of a sales order line: the values of SOItem.typeID.
 */
public enum SOItemTypeConst
{
    SALE(10, "Sale"),
    MISC_SALE(11, "Misc. Sale"),
    DROP_SHIP(12, "Drop Ship"),
    CREDIT_RETURN(20, "Credit Return"),
    MISC_CREDIT(21, "Misc. Credit"),
    DISCOUNT_PERCENTAGE(30, "Discount Percentage"),
    DISCOUNT_AMOUNT(31, "Discount Amount"),
    SUBTOTAL(40, "Subtotal"),
    ASSOC_PRICE(50, "Assoc. Price"),
    SHIPPING(60, "Shipping"),
    TAX(70, "Tax"),
    KIT(80, "Kit");

    private final int id;
    /**
     * No toString is overridden, so a constant added to a string shows its identifier, such as
     * "MISC_SALE", not "Misc. Sale"; getName gives the display text.
     */
    private final String name;

    private SOItemTypeConst(int id, String name)
    {
        this.id = id;
        this.name = name;
    }

    public int getId()
    {
        return id;
    }

    /**
     * The constant whose id is the one given, or null when no constant has that id.
     */
    public static SOItemTypeConst getConstant(int id)
    {
        for (SOItemTypeConst constant : values()) {
            if (constant.id == id) {
                return constant;
            }
        }
        return null;
    }

    /**
     * The name of the line type with that id, or null when no type has that id.
     */
    public static String getName(int id)
    {
        SOItemTypeConst constant = getConstant(id);
        // The null test passes an unknown id on as null instead of a NullPointerException:
        // getName(31) gives "Discount Amount", getName(35) gives null.
        return constant == null ? null : constant.name;
    }
}
