/*
 * Holds, unchanged after construction, one category's progress so it can be sent to the client;
 * the values are stored as given, and only the finished flag is read back here.
 */
package com.peldatec.common.data.accounting;

import java.io.Serializable;

/**
 * One row of the progress an import or export reports to the client: the category, how many of
 * its records are done out of how many, whether the category is finished, and the label of the
 * running step (e.g. "Importing").
 */
public class ProgressInfoRowData implements Serializable
{
    private static final long serialVersionUID = 1L;

    private final String name;
    private final int numDone;
    private final int numPossible;
    private final boolean done;
    private final String label;

    /**
     * Nothing checks that numDone stays between 0 and numPossible, so a caller that reports 5 of 3
     * gets that row as it is.
     */
    public ProgressInfoRowData(String name, int numDone, int numPossible, boolean done, String label)
    {
        this.name = name;
        this.numDone = numDone;
        this.numPossible = numPossible;
        this.done = done;
        this.label = label;
    }

    public boolean isDone()
    {
        return done;
    }
}
