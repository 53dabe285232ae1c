/*
 * Pairs each kind of contact information with its Contact.typeID; getConstant maps a stored id
 * back by scanning values().
 */
package com.dortevia.sdk.constants.accounts;

/**
 * Types of an address's contact information (phone numbers, e-mail, web): the values of
 * Contact.typeID.
 */
public enum AddressInformationTypeConst
{
    MAIN(10),
    HOME(20),
    WORK(30),
    MOBILE(40),
    FAX(50),
    EMAIL(60),
    PAGER(70),
    WEB(80),
    OTHER(90);

    private final int id;

    private AddressInformationTypeConst(int id)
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
    public static AddressInformationTypeConst getConstant(int id)
    {
        for (AddressInformationTypeConst constant : values()) {
            // Only exact ids match. They step by 10, so getConstant(60) gives EMAIL and
            // getConstant(65) gives null.
            if (constant.id == id) {
                return constant;
            }
        }
        return null;
    }
}
