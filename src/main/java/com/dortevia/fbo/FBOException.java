/*
 * An exception that carries a status code, fixed at construction, so a handler can show the client
 * the message that matches the code.
 */
package com.dortevia.fbo;

import com.peldatec.util.FbiMsgUtil;

/**
 * A failure while building, checking or saving a business object, with the status code of the
 * message the client shows. Without a message of its own, the message is the code's text.
 */
public class FBOException extends Exception
{
    private static final long serialVersionUID = 1L;

    private final int statusCode;

    public FBOException(int statusCode)
    {
        // The lookup happens when the exception is built, so the text is whatever FbiMsgUtil gives
        // for the code at that moment.
        this(statusCode, FbiMsgUtil.getMessageString(statusCode));
    }

    public FBOException(int statusCode, String message)
    {
        super(message);
        this.statusCode = statusCode;
    }

    public FBOException(int statusCode, String message, Throwable cause)
    {
        super(message, cause);
        this.statusCode = statusCode;
    }

    public int getStatusCode()
    {
        return statusCode;
    }
}
