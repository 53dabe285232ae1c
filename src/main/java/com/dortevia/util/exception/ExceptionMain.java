package com.dortevia.util.exception;

/**
 * An exception whose text for the user is built from what failed (a CodeObjectConst) and how (a
 * CodeErrorConst).
 */
public interface ExceptionMain
{
    /**
     * @return the text of the error for the user
     */
    String getMsgErr();
}
