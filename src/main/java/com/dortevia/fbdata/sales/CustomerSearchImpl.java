/*
 * Carries one customer row as a serializable value whose identity is its ID alone. Because equals
 * and hashCode look only at id, rows that differ in name, number or parent still collide in a
 * HashSet, and the later add is dropped.
 */
package com.dortevia.fbdata.sales;

/**
 * A customer row, filled from the customer search's result set, a record or a customer; it
 * travels to the client. Two rows of the same customer ID are equal, so a set holds each
 * customer once.
 */
public class CustomerSearchImpl implements CustomerSearch
{
    private static final long serialVersionUID = 1L;

    private int id;
    private String name;
    private String number;
    private int jobDepth;
    private int parentID;
    private String parentName;
    private boolean active;

    public CustomerSearchImpl()
    {
    }

    /**
     * Fills all seven fields in one step, so a row can be built from a record or a customer
     * without a chain of setters.
     */
    public CustomerSearchImpl(int id, String name, String number, int jobDepth, int parentID,
                              String parentName, boolean active)
    {
        this.id = id;
        this.name = name;
        this.number = number;
        this.jobDepth = jobDepth;
        this.parentID = parentID;
        this.parentName = parentName;
        this.active = active;
    }

    public int getId()
    {
        return id;
    }

    public void setId(int id)
    {
        this.id = id;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public void setNumber(String number)
    {
        this.number = number;
    }

    public void setJobDepth(int jobDepth)
    {
        this.jobDepth = jobDepth;
    }

    public int getParentID()
    {
        return parentID;
    }

    public void setParentID(int parentID)
    {
        this.parentID = parentID;
    }

    public String getParentName()
    {
        return parentName;
    }

    public void setParentName(String parentName)
    {
        this.parentName = parentName;
    }

    public void setActive(boolean active)
    {
        this.active = active;
    }

    @Override
    public boolean equals(Object other)
    {
        // Accepts any CustomerSearch, not just this class, and compares only IDs. For example, a
        // row with id 42 equals any CustomerSearch whose getId() is 42, and it never equals null
        // because instanceof fails.
        return other instanceof CustomerSearch && ((CustomerSearch) other).getId() == id;
    }

    @Override
    public int hashCode()
    {
        // Returns the ID itself, which keeps hashCode consistent with equals: equal IDs give equal
        // hashes.
        return id;
    }
}
