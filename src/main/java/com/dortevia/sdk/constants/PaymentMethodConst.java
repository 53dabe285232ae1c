/*
 * Pairs seven payment methods with ids, 10 to 70 in steps of 10, and display names.
 * getConstant(int) looks a method up by id and getConstant(String) by name. getName and toString
 * both give the display text.
 */
package com.dortevia.sdk.constants;

/**
 * Payment methods: the values of POSTransaction.paymentMethodID and the rows of the PaymentMethod
 * table. Cash and check come first; every id above CHECK is a card.
 */
public enum PaymentMethodConst
{
    CASH(10, "Cash"),
    CHECK(20, "Check"),
    VISA(30, "Visa"),
    MASTERCARD(40, "MasterCard"),
    DISCOVER(50, "Discover"),
    AE(60, "American Express"),
    GENERIC(70, "Other Card");

    private final int id;
    private final String name;

    private PaymentMethodConst(int id, String name)
    {
        this.id = id;
        this.name = name;
    }

    public int getId()
    {
        return id;
    }

    public String getName()
    {
        return name;
    }

    /**
     * The constant whose id is the one given, or null when no constant has that id.
     */
    public static PaymentMethodConst getConstant(int id)
    {
        // A linear scan, so an id outside 10 to 70 or between the steps, such as 35, gives null.
        for (PaymentMethodConst constant : values()) {
            if (constant.id == id) {
                return constant;
            }
        }
        return null;
    }

    /**
     * The constant whose name is the one given (the name column of the lookup table), or null
     * when no constant has that name.
     */
    public static PaymentMethodConst getConstant(String name)
    {
        // Matches the display name exactly and case-sensitively: "Cash" finds CASH, while "cash"
        // or "CASH" gives null. A null name also gives null, because the constant's own name is
        // the one that calls equals.
        for (PaymentMethodConst constant : values()) {
            if (constant.name.equals(name)) {
                return constant;
            }
        }
        return null;
    }

    /** The name, as messages that add a constant to a string show it. */
    @Override
    public String toString()
    {
        // The same text as getName, so "Paid by " + GENERIC reads "Paid by Other Card".
        return name;
    }
}
