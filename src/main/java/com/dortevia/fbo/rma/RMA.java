/*
 * Holds only the list of the return's items. It starts empty and, having no setter, is changed in
 * place through its getter.
 */
package com.dortevia.fbo.rma;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A return merchandise authorization: the items a customer returns.
 */
public class RMA implements Serializable
{
    private static final long serialVersionUID = 1L;

    private ArrayList<RMAItem> rmaItemList = new ArrayList<RMAItem>();

    public ArrayList<RMAItem> getRMAItemList()
    {
        return rmaItemList;
    }
}
