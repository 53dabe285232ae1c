/*
 * Holds a country as three final fields set once by the constructor, so an instance never changes.
 * Address prints only its name.
 */
package com.dortevia.fbdata.accounts;

import java.io.Serializable;

/**
 * A country, as a row of the Country table gives it: its ID, name and abbreviation.
 */
public class Country implements Serializable
{
    private static final long serialVersionUID = 1L;

    /**
     * equals is not overridden, so two countries with the same ID are still different objects.
     */
    private final int id;
    private final String name;
    private final String abbreviation;

    public Country(int id, String name, String abbreviation)
    {
        this.id = id;
        this.name = name;
        this.abbreviation = abbreviation;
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
     * The short name, such as "US".
     */
    public String getAbbreviation()
    {
        return abbreviation;
    }
}
