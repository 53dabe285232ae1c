/*
 * Holds a state as four final fields set once by the constructor, so an instance never changes.
 * Address prints its code on the city line, and toXML writes all four fields.
 */
package com.dortevia.fbdata.accounts;

import java.io.Serializable;

/**
 * A state or province, as a row of the State table gives it: its ID, postal code, name and the
 * country it lies in.
 */
public class State implements Serializable
{
    private static final long serialVersionUID = 1L;

    private final int id;
    private final String code;
    private final String name;
    /**
     * Only the country's ID is kept, not a Country object, and nothing here ties it to the
     * address's own country.
     */
    private final int countryID;

    public State(int id, String code, String name, int countryID)
    {
        this.id = id;
        this.code = code;
        this.name = name;
        this.countryID = countryID;
    }

    public int getId()
    {
        return id;
    }

    /**
     * The postal code, such as "UT".
     */
    public String getCode()
    {
        return code;
    }

    public String getName()
    {
        return name;
    }

    public int getCountryID()
    {
        return countryID;
    }
}
