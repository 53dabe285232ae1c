/*
 * Writes one GetNextNumberRs answer straight into the element that Response appended, so every
 * setter call shows up in the reply's next getXml.
 */
package com.dortevia.msg.response;

import org.jdom.Element;

/**
 * The answer to a GetNextNumberRq: {@code <GetNextNumberRs statusCode=".." statusMessage="..">}
 * holding {@code <Number>} with the number handed out (empty when the numbering is off).
 */
public class GetNextNumberResponse
{
    private final Element element;

    /**
     * @param element the GetNextNumberRs element of the reply this answer writes to
     */
    public GetNextNumberResponse(Element element)
    {
        this.element = element;
        // Sets the status at once so the element always carries statusCode, even when the caller
        // never sets one.
        setStatusCode(1000);
    }

    public void setStatusCode(int statusCode)
    {
        element.setAttribute("statusCode", String.valueOf(statusCode));
    }

    public void setStatusMessage(String statusMessage)
    {
        element.setAttribute("statusMessage", statusMessage == null ? "" : statusMessage);
    }

    public void setNumber(String number)
    {
        // Reuses an existing Number child, so a second setNumber replaces the text instead of
        // adding another Number; a null number is written as empty text.
        Element child = element.getChild("Number");
        if (child == null) {
            child = new Element("Number");
            element.addContent(child);
        }
        child.setText(number == null ? "" : number);
    }
}
