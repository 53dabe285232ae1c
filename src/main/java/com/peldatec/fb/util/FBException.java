/*
 * An exception carried back to the client in one of three forms: a numbered code with text
 * arguments, a plain message, or a wrapped cause with its class name and message. The constructor
 * used decides the form, and isThrowable and getCode tell the forms apart. getMessage returns the
 * stored message rather than the cause's.
 */
package com.peldatec.fb.util;

import org.apache.commons.logging.Log;

/**
 * A failure reported to the client. It carries either a numbered error code with the arguments of
 * its text, or a message, or another exception it wraps; the reply built from it
 * (TransportUtil.createFBExceptionEvent) shows which.
 */
public class FBException extends Exception
{
    private static final long serialVersionUID = 1L;

    private final int code;
    private final String[] params;
    private final boolean throwable;
    private final String className;
    private String message;

    /**
     * A failure told by its code alone, the client giving the code's text with these arguments.
     * It has no message of its own.
     */
    public FBException(int code, String... params)
    {
        this.code = code;
        this.params = params;
        this.throwable = false;
        this.className = null;
    }

    /**
     * A failure told by its message.
     */
    public FBException(String message)
    {
        // Passes no arguments, so params is an empty array rather than null, and code is 0.
        this(0);
        this.message = message;
    }

    /**
     * Wraps another exception; its message and class name are passed on.
     */
    public FBException(Throwable cause)
    {
        super(cause);
        this.code = 0;
        this.params = null;
        this.throwable = true;
        // The cause must not be null, since its class is read here.
        this.className = cause.getClass().getName();
        this.message = cause.getMessage();
    }

    /**
     * Wraps another exception as FBException(Throwable) does, and logs it to the given log.
     */
    public FBException(Throwable cause, Log log)
    {
        this(cause);
        // Logs at error level with the cause's full stack trace.
        log.error(cause.getMessage(), cause);
    }

    public int getCode()
    {
        return code;
    }

    public String[] getParams()
    {
        return params;
    }

    /**
     * True when this wraps another exception.
     */
    public boolean isThrowable()
    {
        return throwable;
    }

    /**
     * The class name of the wrapped exception; null when there is none.
     */
    public String getClassName()
    {
        return className;
    }

    /**
     * Overrides Throwable's message. It is null for a code-only failure, and setMessage can change
     * it even for a wrapped cause.
     */
    public String getMessage()
    {
        return message;
    }

    /**
     * Replaces the message.
     */
    public void setMessage(String message)
    {
        this.message = message;
    }
}
