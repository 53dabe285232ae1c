/*
 * Collects the answers to one API document and writes them out as XML. Callers set the document
 * status and the ticket, then append one answer element per request. Each append returns a wrapper
 * that keeps writing into the same FbiMsgsRs element. getXml builds a fresh root on every call, so
 * it can be called at any point and again after more answers are appended.
 */
package com.dortevia.msg;

import com.dortevia.msg.response.GetNextNumberResponse;
import com.dortevia.msg.response.OpenModuleResponse;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.XMLOutputter;

/**
 * The reply to one document of the XML API, laid out as the server's own XML answers are:
 * <pre>
 * &lt;root&gt;
 *   &lt;Ticket&gt;&lt;Key&gt;..&lt;/Key&gt;&lt;UserID&gt;..&lt;/UserID&gt;&lt;/Ticket&gt;
 *   &lt;FbiMsgsRs statusCode="1000" statusMessage=".."&gt;
 *     &lt;GetNextNumberRs statusCode="1000"&gt;&lt;Number&gt;..&lt;/Number&gt;&lt;/GetNextNumberRs&gt;
 *     ...
 *   &lt;/FbiMsgsRs&gt;
 * &lt;/root&gt;
 * </pre>
 * The status of the whole document is on FbiMsgsRs, that of each request on its own element, in
 * the order the requests were answered. A status message is written only once one is set.
 */
public class Response
{
    private static final String ROOT = "root";

    /**
     * Lives as long as the reply: the appended answers sit inside it, and getXml only ever writes
     * out a copy of it.
     */
    private final Element msgsRs = new Element("FbiMsgsRs");
    private Ticket connectionTicket = null;

    public void setStatusCode(int statusCode)
    {
        msgsRs.setAttribute("statusCode", String.valueOf(statusCode));
    }

    public void setStatusMessage(String statusMessage)
    {
        // A null message becomes statusMessage="" rather than leaving the attribute out.
        msgsRs.setAttribute("statusMessage", statusMessage == null ? "" : statusMessage);
    }

    public void setConnectionTicket(Ticket connectionTicket)
    {
        this.connectionTicket = connectionTicket;
    }

    /**
     * Adds the answer to a GetNextNumberRq, successful (1000) until told otherwise.
     */
    public GetNextNumberResponse appendGetNextNumberResponse()
    {
        Element element = new Element("GetNextNumberRs");
        // Answers appear in the order the append calls were made, and nothing stops a second
        // answer of the same kind.
        msgsRs.addContent(element);
        return new GetNextNumberResponse(element);
    }

    /**
     * Adds the answer to an OpenModuleRq, successful (1000) until told otherwise.
     */
    public OpenModuleResponse appendOpenModuleResponse()
    {
        Element element = new Element("OpenModuleRs");
        msgsRs.addContent(element);
        return new OpenModuleResponse(element);
    }

    /**
     * The reply as an XML document, the ticket first when one is set.
     */
    public String getXml()
    {
        Element root = new Element(ROOT);
        if (connectionTicket != null) {
            Element ticket = new Element("Ticket");
            // A ticket without a key still gets an empty Key element, and UserID is 0 for a ticket
            // whose user was never set.
            ticket.addContent(new Element("Key").setText(connectionTicket.getKey() == null ? "" : connectionTicket.getKey()));
            ticket.addContent(new Element("UserID").setText(String.valueOf(connectionTicket.getUserID())));
            root.addContent(ticket);
        }
        // JDOM lets an element have only one parent, so adding msgsRs itself would tie it to this
        // root. The copy leaves msgsRs free for a later getXml call and for answers appended
        // afterwards.
        root.addContent((Element) msgsRs.clone());
        return new XMLOutputter().outputString(new Document(root));
    }
}
