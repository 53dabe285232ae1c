package com.peldatec.eve.modules.acctdriver;

/**
 * A failure of the accounting integration: a message for the log, a message for the user and a
 * code (the SapiException codes, e.g. 6003 connect failed, 6006 no result; 1004 database).
 * Unchecked, so the import and export paths need not declare it.
 */
public class FBAccountingException extends RuntimeException
{
    private static final long serialVersionUID = 1L;

    private final String userMessage;
    private final int errorCode;

    public FBAccountingException(String message, String userMessage, int errorCode)
    {
        super(message);
        this.userMessage = userMessage;
        this.errorCode = errorCode;
    }

    public FBAccountingException(String message, String userMessage, int errorCode, Throwable cause)
    {
        super(message, cause);
        this.userMessage = userMessage;
        this.errorCode = errorCode;
    }

    /**
     * The text shown to the user.
     */
    public String getUserMessage()
    {
        return userMessage;
    }

    public int getErrorCode()
    {
        return errorCode;
    }
}
