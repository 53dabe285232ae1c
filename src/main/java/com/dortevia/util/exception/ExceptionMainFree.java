/*
 * Builds its message once, in the constructor, from CodeErrorConst.format, so getMessage and
 * getMsgErr give the same text.
 */
package com.dortevia.util.exception;

/**
 * The unchecked ExceptionMain: thrown where a method may not declare it. Its message is the text
 * of the error about the object (see CodeErrorConst), followed on a new line by any message given
 * or the message of the cause.
 */
public class ExceptionMainFree extends RuntimeException implements ExceptionMain
{
    private static final long serialVersionUID = 1L;

    /**
     * @param params the arguments of the error's text, {1} onwards
     */
    public ExceptionMainFree(CodeObjectConst object, CodeErrorConst error, Object... params)
    {
        // A Throwable passed as the only extra argument picks the constructor below, since Java
        // prefers a fixed-arity match to a varargs one.
        super(error.format(object, params));
    }

    public ExceptionMainFree(CodeObjectConst object, CodeErrorConst error, Throwable cause)
    {
        // The cause must not be null: its getMessage is read here and becomes the detail line.
        super(withDetail(error.format(object), cause.getMessage()), cause);
    }

    /**
     * @param message what is known of the failure beyond the error's text
     * @param params the arguments of the error's text, {1} onwards
     */
    public ExceptionMainFree(CodeObjectConst object, CodeErrorConst error, String message, Throwable cause,
                             Object... params)
    {
        // The message given, not the cause's, becomes the detail line.
        super(withDetail(error.format(object, params), message), cause);
    }

    public String getMsgErr()
    {
        return getMessage();
    }

    private static String withDetail(String text, String detail)
    {
        // For example, "Unable to save the pick." with detail "timeout" gives "Unable to save the
        // pick.\ntimeout"; with a null or empty detail it stays "Unable to save the pick.".
        return detail == null || detail.isEmpty() ? text : text + "\n" + detail;
    }
}
