/*
 * Names each kind of object an error can be about. getName is package-private, so only the
 * exception classes beside it read the name.
 */
package com.dortevia.util.exception;

/**
 * The kind of object an error is about; its name is put into the error's text.
 */
public enum CodeObjectConst
{
    CUSTOMER("customer"),
    KIT_ITEM("kit item"),
    PART("part"),
    PAYMENT_TERM("payment term"),
    PICK("pick"),
    PICK_ITEM("pick item"),
    PRODUCT("product"),
    PURCHASE_ORDER("purchase order"),
    SALES_ORDER("sales order"),
    SHIP_ITEM("ship item"),
    /**
     * UNKNOWN reads "object", so its errors say, for example, "Unable to save the object.".
     */
    UNKNOWN("object");

    private final String name;

    CodeObjectConst(String name)
    {
        this.name = name;
    }

    /**
     * @return the object's name as it reads in a sentence, such as "sales order"
     */
    String getName()
    {
        return name;
    }
}
