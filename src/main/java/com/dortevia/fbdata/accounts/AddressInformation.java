/*
 * Holds one contact entry of an address in mutable fields. Address.toXML writes the entries in
 * list order, and FactoryAccounts reads them back in the same order.
 */
package com.dortevia.fbdata.accounts;

import com.dortevia.sdk.constants.accounts.AddressInformationTypeConst;

import java.io.Serializable;

/**
 * One piece of contact information of an address (a phone number, fax, e-mail, web site), as a
 * row of the Contact table holds it.
 */
public class AddressInformation implements Serializable
{
    private static final long serialVersionUID = 1L;

    /**
     * The defaults describe an unsaved blank entry: ID 0, empty name and data, and not the default
     * entry.
     */
    private int id = 0;
    private String name = "";
    private String data = "";
    /**
     * A new entry is typed MAIN; setType accepts null, which toXML writes as an empty Type.
     */
    private AddressInformationTypeConst type = AddressInformationTypeConst.MAIN;
    private boolean defaultFlag = false;

    public int getId()
    {
        return id;
    }

    public void setId(int id)
    {
        this.id = id;
    }

    /**
     * The name of the contact the information reaches.
     */
    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    /**
     * The number, address or link itself.
     */
    public String getData()
    {
        return data;
    }

    public void setData(String data)
    {
        this.data = data;
    }

    public AddressInformationTypeConst getType()
    {
        return type;
    }

    public void setType(AddressInformationTypeConst type)
    {
        this.type = type;
    }

    public boolean isDefaultFlag()
    {
        return defaultFlag;
    }

    public void setDefaultFlag(boolean defaultFlag)
    {
        this.defaultFlag = defaultFlag;
    }
}
