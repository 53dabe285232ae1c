/*
 * Builds the XML API's reply and ticket objects and turns request XML into request objects.
 * createGetNextNumberRequest passes the text to readRequest, which parses it and checks the name
 * of the root element. It then checks the Type child itself. A caller gets one MessageException
 * with a status code for any request it cannot use: 1012 when the text does not parse or names
 * another request, and 4008 when the type is missing or blank.
 */
package com.dortevia.msg;

import com.dortevia.msg.request.GetNextNumberRequest;
import com.peldatec.util.FbiMsgUtil;

import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.xml.sax.InputSource;

import java.io.IOException;
import java.io.StringReader;

/**
 * Makes the replies and tickets of the XML API and reads its requests from their XML.
 */
public class MessageFactory
{
    /** The status of a request that cannot be read. */
    private static final int STATUS_FAILED = 1012;

    /** The status of a request of an invalid type. */
    private static final int STATUS_INVALID_TYPE = 4008;

    public static Response createResponse()
    {
        return new Response();
    }

    public static Ticket createTicket()
    {
        return new Ticket();
    }

    /**
     * Reads a GetNextNumberRq element ({@code <GetNextNumberRq><Type>SO</Type></GetNextNumberRq>});
     * the type is trimmed. A request that is not such an element fails with 1012, one without a
     * type with 4008.
     */
    public static GetNextNumberRequest createGetNextNumberRequest(String requestXml) throws MessageException
    {
        Element request = readRequest(requestXml, "GetNextNumberRq");
        // getChildTextTrim gives null when there is no Type child and trims surrounding whitespace
        // otherwise, so an empty Type element and one of only spaces both reach the 4008 branch.
        String type = request.getChildTextTrim("Type");
        if (type == null || type.isEmpty()) {
            throw new MessageException(STATUS_INVALID_TYPE, FbiMsgUtil.formatMessage(STATUS_INVALID_TYPE, ""));
        }
        return new GetNextNumberRequest(type);
    }

    private static Element readRequest(String requestXml, String name) throws MessageException
    {
        Element request;
        try {
            SAXBuilder builder = new SAXBuilder();
            // Any external entity or DTD that the request names resolves to empty text, so parsing
            // never reads another source for it.
            builder.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
            request = builder.build(new StringReader(requestXml)).getRootElement();
        }
        catch (JDOMException | IOException e) {
            // The parser's own message is appended, so the 1012 text tells a malformed document
            // apart from an unreadable one.
            throw new MessageException(STATUS_FAILED, "Unable to read the request " + name + ": " + e.getMessage());
        }
        // The root must have exactly this name, case included, so "getnextnumberrq" fails with
        // 1012 just like unparsable text.
        if (!request.getName().equals(name)) {
            throw new MessageException(STATUS_FAILED, "The request is " + request.getName() + ", not " + name);
        }
        return request;
    }
}
