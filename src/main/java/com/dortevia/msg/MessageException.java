/*
 * A checked exception pairing an XML API status code with its message; both are fixed at
 * construction, and the code is read back through getStatusCode.
 */
package com.dortevia.msg;

/**
 * A request of the XML API that cannot be answered, with the status code its reply carries (for
 * example 4008: an invalid type); the message is the reply's status message.
 */
public class MessageException extends Exception
{
    private static final long serialVersionUID = 1L;

    private final int statusCode;

    public MessageException(int statusCode, String message)
    {
        super(message);
        this.statusCode = statusCode;
    }

    public int getStatusCode()
    {
        return statusCode;
    }
}
