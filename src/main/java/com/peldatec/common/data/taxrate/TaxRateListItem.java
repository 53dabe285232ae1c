/*
 * One entry for a client's tax rate list: an ID and a name passed to DefaultListItem, plus a
 * default-rate flag.
 */
package com.peldatec.common.data.taxrate;

import com.jdc.components.DefaultListItem;

/**
 * An entry of the tax rate list clients keep: the rate's ID and name, and whether it is the
 * default rate.
 */
public class TaxRateListItem extends DefaultListItem
{
    private static final long serialVersionUID = 1L;

    /**
     * Fixed at construction and has no setter, so a change of default needs a new item.
     */
    private final boolean defaultTaxRate;

    public TaxRateListItem(int id, String name, boolean defaultTaxRate)
    {
        super(id, name);
        this.defaultTaxRate = defaultTaxRate;
    }

    public boolean isDefaultTaxRate()
    {
        return defaultTaxRate;
    }
}
