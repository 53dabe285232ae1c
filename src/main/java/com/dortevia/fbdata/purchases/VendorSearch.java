/*
 * Declares the getters and setters for one vendor row, so the same type can be filled from a
 * search result or built from a vendor.
 */
package com.dortevia.fbdata.purchases;

import com.peldatec.util.Money;

import java.io.Serializable;

/**
 * A row of the vendor search and of the cached vendor list: the vendor's ID, name, account
 * number, minimum order amount and whether it is active.
 */
public interface VendorSearch extends Serializable
{
    int getId();

    void setId(int id);

    String getName();

    void setName(String name);

    String getNumber();

    void setNumber(String number);

    Money getMinOrderAmount();

    void setMinOrderAmount(Money minOrderAmount);

    boolean isActive();

    void setActive(boolean active);
}
