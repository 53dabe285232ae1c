/*
 * Maps an edition name to one of two edition constants, ignoring case.
 */
package com.dortevia.qb;

/**
 * The editions of the accounting package, named by the system property QBVersion. The Australian
 * edition takes a tax code on each line instead of a taxable flag.
 */
public enum QBType
{
    US("US"),
    AU("AU");

    private final String name;

    private QBType(String name)
    {
        this.name = name;
    }

    public String getName()
    {
        return name;
    }

    /**
     * The edition with that name (case ignored), or null when none has it.
     */
    public static QBType getConstant(String name)
    {
        // A null or unknown name matches no constant, because equalsIgnoreCase is false for null,
        // so the result is null; "au" gives AU.
        for (QBType type : values()) {
            if (type.name.equalsIgnoreCase(name)) {
                return type;
            }
        }
        return null;
    }
}
