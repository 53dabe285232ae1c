/*
 * Carries one page of rows and the search's full count together as one serializable value.
 */
package com.peldatec.fb.util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One page of a search: the rows found and how many rows the whole search has.
 */
public class SearchResults<T> implements Serializable
{
    private static final long serialVersionUID = 1L;

    private final int fullCount;
    private final ArrayList<T> list;

    public SearchResults(int fullCount, List<T> list)
    {
        this.fullCount = fullCount;
        // The rows are copied, so later changes to the caller's list don't reach this page.
        // getList hands out that copy itself, which callers can still change.
        this.list = new ArrayList<T>(list);
    }

    /**
     * The number of rows of the whole search, which can exceed the rows of this page.
     */
    public int getFullCount()
    {
        return fullCount;
    }

    public ArrayList<T> getList()
    {
        return list;
    }
}
