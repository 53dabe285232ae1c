/*
 * Keeps one vendor row in mutable fields filled either by the full constructor or by the setters.
 * The getters return the stored values, Money by reference.
 */
package com.dortevia.fbdata.purchases;

import com.peldatec.util.Money;

/**
 * A vendor row, filled from the vendor search's result set or from a vendor; it travels to
 * the client.
 */
public class VendorSearchImpl implements VendorSearch
{
    private static final long serialVersionUID = 1L;

    private int id;
    private String name;
    private String number;
    private Money minOrderAmount;
    private boolean active;

    /**
     * Leaves the ID 0, the vendor inactive and the other fields null until the setters run.
     */
    public VendorSearchImpl()
    {
    }

    /**
     * The arguments come as name, ID, minimum order, number, active, not in field order. Swapping
     * name and number still compiles, since both are strings.
     */
    public VendorSearchImpl(String name, int id, Money minOrderAmount, String number, boolean active)
    {
        this.name = name;
        this.id = id;
        this.minOrderAmount = minOrderAmount;
        this.number = number;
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

    public String getNumber()
    {
        return number;
    }

    public void setNumber(String number)
    {
        this.number = number;
    }

    public Money getMinOrderAmount()
    {
        return minOrderAmount;
    }

    public void setMinOrderAmount(Money minOrderAmount)
    {
        this.minOrderAmount = minOrderAmount;
    }

    public boolean isActive()
    {
        return active;
    }

    public void setActive(boolean active)
    {
        this.active = active;
    }
}
