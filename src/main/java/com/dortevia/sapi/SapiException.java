/*
 * Gives a checked exception a status code, set once by each constructor and read through
 * getStatusCode, so callers can branch on the code instead of parsing the message.
 */
package com.dortevia.sapi;

import com.peldatec.util.FbiMsgUtil;

/**
 * A failure of the in-process API, with the status code that callers switch on (for example 6003:
 * no connection to the accounting system). Without a message of its own, the message is the
 * code's text.
 */
public class SapiException extends Exception
{
    private static final long serialVersionUID = 1L;

    private final int statusCode;

    public SapiException(int statusCode)
    {
        // The message is looked up from the code once, when the exception is built.
        this(statusCode, FbiMsgUtil.getMessageString(statusCode));
    }

    public SapiException(int statusCode, String message)
    {
        super(message);
        this.statusCode = statusCode;
    }

    public SapiException(int statusCode, String message, Throwable cause)
    {
        super(message, cause);
        this.statusCode = statusCode;
    }

    public int getStatusCode()
    {
        return statusCode;
    }
}
