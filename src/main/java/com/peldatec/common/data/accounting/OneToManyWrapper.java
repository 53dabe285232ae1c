/*
 * Pairs one record, fixed at construction, with a growing, ordered list of related objects. The
 * pair can be serialized as a whole only if every added object is serializable as well.
 */
package com.peldatec.common.data.accounting;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One record read from the accounting system together with the records that belong to it: a
 * customer with its addresses, contacts, memos and sales rep, a part with its product, a kit with
 * its kit items, a tax rate with its agency's name.
 */
public class OneToManyWrapper implements Serializable
{
    private static final long serialVersionUID = 1L;

    private final Object object;
    private final ArrayList<Object> associations = new ArrayList<Object>();

    public OneToManyWrapper(Object object)
    {
        this.object = object;
    }

    /**
     * The record itself.
     */
    public Object getObject()
    {
        return object;
    }

    /**
     * What belongs to the record, in the order it was added.
     */
    public ArrayList<Object> getAssociations()
    {
        // Returns the live list, so adding through it equals addAssociation. The elements are
        // untyped, so readers must cast each one.
        return associations;
    }

    public void addAssociation(Object association)
    {
        associations.add(association);
    }
}
