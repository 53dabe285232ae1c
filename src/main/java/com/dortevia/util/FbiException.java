/*
 * Carries only a message. As a checked exception, every method it passes through must declare or
 * catch it.
 */
package com.dortevia.util;

/**
 * A checked failure of an API call that the caller is expected to handle, such as a quantity that
 * does not convert into its unit of measure.
 */
public class FbiException extends Exception
{
    private static final long serialVersionUID = 1L;

    public FbiException(String message)
    {
        super(message);
    }
}
