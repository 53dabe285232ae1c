/*
 * Writes and reads error replies as a pair. setError logs the text, switches the reply to the
 * error message type and stores the text under KeyConst.MESSAGE. getErrorMessage reads that text
 * back, or else looks up a numbered errorCode through FbiMsgUtil.
 */
package com.peldatec.common;

import com.peldatec.eve.event.EVEvent;
import com.peldatec.eve.event.MesgConst;
import com.peldatec.util.FbiMsgUtil;
import com.peldatec.util.KeyConst;

import org.apache.commons.logging.LogFactory;

/**
 * Writes and reads the error of a reply event.
 */
public class ErrorHandler
{
    /** Key of the numbered code of an error reply. */
    private static final String KEY_ERROR_CODE = "errorCode";

    private ErrorHandler()
    {
    }

    /**
     * Makes the reply an error (message type 201) carrying the message, and logs the message to
     * the log of the reporting class.
     *
     * @param className the class reporting the error
     * @return the reply
     */
    public static EVEvent setError(EVEvent response, String errorMessage, String className)
    {
        LogFactory.getLog(className).error(errorMessage);
        response.setMessageType(MesgConst.MESG_ERROR);
        response.add(KeyConst.MESSAGE, errorMessage);
        return response;
    }

    /**
     * The text of an error reply: its message, or else the text of its numbered code; null when
     * it carries neither.
     */
    public static String getErrorMessage(EVEvent event)
    {
        // The message key is checked first, so when both keys are present the message wins, and a
        // reply made by setError always yields its own text.
        if (event.contains(KeyConst.MESSAGE))
        {
            return event.getString(KeyConst.MESSAGE);
        }
        if (event.contains(KEY_ERROR_CODE))
        {
            return FbiMsgUtil.getMessageString(event.getInt(KEY_ERROR_CODE));
        }
        return null;
    }
}
