/*
 * Builds EVEvent objects: new events, responses to requests, and error responses (type
 * MESG_ERROR). Every response comes from createResponse, so it carries the request's message ID
 * and runs the opposite way. Each exceptionEvent overload starts from that response and adds its
 * own keys. The overloads that take a logger log first and then hand off to the Throwable
 * overload.
 */
package com.peldatec.eve.event;

import com.dortevia.util.exception.ExceptionMain;

import org.apache.commons.logging.Log;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Makes events: new ones, the response to a request and the error response to a request.
 * <p>
 * An error response (type 201) carries some of the keys "errorCode" (int), "errorParams"
 * (String[]), "errorMessage", "exceptionClass" and "isThrowable".
 */
public class EVEventUtil
{
    /**
     * The constructor is private because the class only has static methods and no instance is ever
     * needed.
     */
    private EVEventUtil()
    {
    }

    /**
     * A request (type 101) with no source or destination yet, as triggers carry.
     */
    public static EVEvent createEvent()
    {
        return new EVEvent();
    }

    public static EVEvent createEvent(EventLocation source, EventLocation destination, int messageType,
                                      int messageID)
    {
        return new EVEvent(source, destination, messageType, messageID);
    }

    /**
     * The answer to a request: it goes back from the request's destination to its source, with the
     * request's message ID and the given type.
     */
    public static EVEvent createResponse(EVEvent request, int messageType)
    {
        // Source and destination are swapped. For example, a request from client C to server S
        // with message ID 7 gives a response from S to C, also with ID 7.
        return new EVEvent(request.getDestination(), request.getSource(), messageType, request.getMessageID());
    }

    /**
     * The error response to a request that failed with the given exception: its message (or, when
     * it has none, its text) and class.
     */
    public static EVEvent exceptionEvent(EVEvent request, Throwable e)
    {
        EVEvent response = createResponse(request, MesgConst.MESG_ERROR);
        // Only this overload sets "isThrowable" and "exceptionClass". Error responses built from
        // an ExceptionMain or an error code leave these keys out.
        response.add("isThrowable", true);
        response.add("exceptionClass", e.getClass().getName());
        // Falls back to toString when there is no message, so "errorMessage" is filled even then.
        response.add("errorMessage", e.getMessage() != null ? e.getMessage() : e.toString());
        return response;
    }

    /**
     * The error response to a request for an exception whose text is meant for the user.
     */
    public static EVEvent exceptionEvent(EVEvent request, ExceptionMain e)
    {
        EVEvent response = createResponse(request, MesgConst.MESG_ERROR);
        // Only the user-facing text from getMsgErr is added, with no class name and no
        // "isThrowable".
        response.add("errorMessage", e.getMsgErr());
        return response;
    }

    /**
     * The error response to a request, with the error code.
     */
    public static EVEvent exceptionEvent(EVEvent request, int errorCode)
    {
        EVEvent response = createResponse(request, MesgConst.MESG_ERROR);
        response.add("errorCode", errorCode);
        return response;
    }

    /**
     * The error response to a request, with the error code and the values its message is filled
     * with.
     */
    public static EVEvent exceptionEvent(EVEvent request, int errorCode, String[] params)
    {
        // Builds on the error-code overload, so the response has both "errorCode" and
        // "errorParams".
        EVEvent response = exceptionEvent(request, errorCode);
        response.add("errorParams", params);
        return response;
    }

    /**
     * Logs the exception as an error, then gives the error response.
     */
    public static EVEvent exceptionEvent(Log logger, EVEvent request, Exception e)
    {
        logger.error(e.getMessage(), e);
        // Overloads are chosen by static type. Because e is declared as Exception, this always
        // calls the Throwable overload, whatever e's runtime class is.
        return exceptionEvent(request, e);
    }

    /**
     * Logs the exception as severe, then gives the error response.
     */
    public static EVEvent exceptionEvent(Logger logger, EVEvent request, Exception e)
    {
        // This does the same as the commons-logging version, but uses java.util.logging at SEVERE,
        // and it also reaches the Throwable overload.
        logger.log(Level.SEVERE, e.getMessage(), e);
        return exceptionEvent(request, e);
    }
}
