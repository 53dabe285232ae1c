/*
 * Pairs each payment-terms kind with its text; getConstant scans values() to turn that text back
 * into the kind.
 */
package com.dortevia.sdk.constants;

/**
 * Kinds of payment terms: NET terms are due a number of days after the date, MONTH terms on a day
 * of the month. The name is the form an export writes and an import reads.
 */
public enum PaymentTermsTypeConst
{
    NET("Net"),
    MONTH("Month");

    private final String name;

    private PaymentTermsTypeConst(String name)
    {
        this.name = name;
    }

    public String getName()
    {
        return name;
    }

    /**
     * The constant whose name is the one given, or null when no constant has that name.
     */
    public static PaymentTermsTypeConst getConstant(String name)
    {
        for (PaymentTermsTypeConst constant : values()) {
            // Equality is called on the constant's own name, which is never null, so a null
            // argument yields null. The match is exact: "Net" gives NET but "net" gives null.
            if (constant.name.equals(name)) {
                return constant;
            }
        }
        return null;
    }
}
