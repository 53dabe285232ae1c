/*
 * A checked exception, so every caller that adds values must catch or declare it.
 */
package com.peldatec.eve.event;

/**
 * Thrown when a value of a type an event cannot carry is added to it.
 */
public class InvalidTypeException extends Exception
{
    private static final long serialVersionUID = 1L;

    public InvalidTypeException(String message)
    {
        super(message);
    }
}
