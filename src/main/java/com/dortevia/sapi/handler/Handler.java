/*
 * Defines the one callback that a request handler implements: the SapiManager passed in supplies
 * the database and transaction, and the answer goes into the caller's Response.
 */
package com.dortevia.sapi.handler;

import com.dortevia.msg.MessageException;
import com.dortevia.msg.Response;
import com.dortevia.sapi.SapiException;
import com.dortevia.sapi.SapiManager;

/**
 * Answers one kind of request of the XML API: it reads the request from its XML, carries it out
 * through the API for the user, and appends its answer to the reply.
 */
public interface Handler
{
    void execute(String requestXml, SapiManager sapi, int userID, Response response)
            throws SapiException, MessageException;
}
