/*
 * Checked exception carrying only a message, thrown when a sales order line change is refused.
 */
package com.peldatec.common.exceptions.so;

/**
 * A sales order line cannot be changed as asked (e.g. removed in its status).
 */
public class SOItemException extends Exception
{
    private static final long serialVersionUID = 1L;

    public SOItemException(String message)
    {
        super(message);
    }
}
