/*
 * An unchecked exception that carries two texts: the message passed to RuntimeException for the
 * log, and a separate message shown to the user.
 */
package com.peldatec.eve.modules.acctdriver;

/**
 * A failure of the accounting integration: a message for the log and a message for the user.
 * Unchecked, so the import and export paths need not declare it.
 */
public class FBAccountingException extends RuntimeException
{
    private static final long serialVersionUID = 1L;

    /**
     * The user text is kept apart from getMessage(), so the logged text and the displayed text can
     * differ.
     */
    private final String userMessage;

    public FBAccountingException(String message, String userMessage, int errorCode)
    {
        super(message);
        this.userMessage = userMessage;
    }

    public FBAccountingException(String message, String userMessage, int errorCode, Throwable cause)
    {
        // This constructor also keeps the cause, so the underlying failure stays in the exception
        // chain.
        super(message, cause);
        this.userMessage = userMessage;
    }

    /**
     * The text shown to the user.
     */
    public String getUserMessage()
    {
        return userMessage;
    }
}
