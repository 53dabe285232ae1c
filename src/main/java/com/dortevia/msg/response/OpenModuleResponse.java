/*
 * Writes the status of one OpenModuleRs answer into the element that Response appended to the
 * reply.
 */
package com.dortevia.msg.response;

import org.jdom.Element;

/**
 * The answer to an OpenModuleRq: {@code <OpenModuleRs statusCode=".." statusMessage=".."/>}.
 */
public class OpenModuleResponse
{
    private final Element element;

    /**
     * @param element the OpenModuleRs element of the reply this answer writes to
     */
    public OpenModuleResponse(Element element)
    {
        this.element = element;
        // As in GetNextNumberResponse, starts at 1000 so the attribute is present even if no
        // status is set later.
        setStatusCode(1000);
    }

    public void setStatusCode(int statusCode)
    {
        element.setAttribute("statusCode", String.valueOf(statusCode));
    }
}
