/*
 * An unchecked exception carrying a message and an optional cause, so it can leave factory methods
 * such as createPickItem without a throws clause.
 */
package com.dortevia.fbo;

/**
 * A failure of a business object that its callers are not made to declare: an object that
 * cannot be copied or converted as asked.
 */
public class FBORuntimeException extends RuntimeException
{
    private static final long serialVersionUID = 1L;

    public FBORuntimeException(String message)
    {
        super(message);
    }

    public FBORuntimeException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
