/*
 * Holds one address, with defaults that describe an unsaved blank record, and turns it into
 * printable lines or XML. toStringAddressFull builds on toStringAddressNoCountry, which joins the
 * non-empty parts line by line. toXML writes every field, nesting State, Country and the
 * information list, through one helper that turns null text into empty text. All state is plain
 * mutable fields, and the setters do no checking.
 */
package com.dortevia.fbdata.accounts;

import com.dortevia.sdk.constants.accounts.AddressTypeConst;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * An address of an account (a customer, vendor or the company), as a row of the Address table
 * holds it, with the contact information (Contact rows) kept under it.
 */
public class Address implements Serializable
{
    private static final long serialVersionUID = 1L;

    /**
     * Text fields start as empty strings rather than null, but the setters accept null, and the
     * printing methods guard against it.
     */
    private int id = 0;
    private String name = "";
    private String attn = "";
    private String street = "";
    private String city = "";
    private State state = null;
    private Country country = null;
    private String zip = "";
    /**
     * A new address is a main office address unless setType changes it. setType also accepts null,
     * which toXML writes as an empty Type.
     */
    private AddressTypeConst type = AddressTypeConst.MAIN_OFFICE;
    private boolean defaultFlag = false;
    private boolean residential = false;
    private int locationGroupID = 0;
    /**
     * Starts as an empty list, but setAddressInformationList can replace it with null.
     */
    private ArrayList<AddressInformation> addressInformationList = new ArrayList<AddressInformation>();

    /**
     * The ID of the Address row; 0 for an address not stored yet.
     */
    public int getId()
    {
        return id;
    }

    public void setId(int id)
    {
        this.id = id;
    }

    /**
     * The label of the address, such as "Main Office".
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
     * The addressee.
     */
    public String getAttn()
    {
        return attn;
    }

    public void setAttn(String attn)
    {
        this.attn = attn;
    }

    public String getStreet()
    {
        return street;
    }

    public void setStreet(String street)
    {
        this.street = street;
    }

    public String getCity()
    {
        return city;
    }

    public void setCity(String city)
    {
        this.city = city;
    }

    public State getState()
    {
        return state;
    }

    public void setState(State state)
    {
        this.state = state;
    }

    public Country getCountry()
    {
        return country;
    }

    public void setCountry(Country country)
    {
        this.country = country;
    }

    public String getZip()
    {
        return zip;
    }

    public void setZip(String zip)
    {
        this.zip = zip;
    }

    public AddressTypeConst getType()
    {
        return type;
    }

    public void setType(AddressTypeConst type)
    {
        this.type = type;
    }

    /**
     * Whether this is the account's default address of its type.
     */
    public boolean isDefaultFlag()
    {
        return defaultFlag;
    }

    public void setDefaultFlag(boolean defaultFlag)
    {
        this.defaultFlag = defaultFlag;
    }

    public boolean isResidential()
    {
        return residential;
    }

    public void setResidential(boolean residential)
    {
        this.residential = residential;
    }

    /**
     * The location group a company address belongs to; 0 for none.
     */
    public int getLocationGroupID()
    {
        return locationGroupID;
    }

    public void setLocationGroupID(int locationGroupID)
    {
        this.locationGroupID = locationGroupID;
    }

    public ArrayList<AddressInformation> getAddressInformationList()
    {
        // Returns the live list, so adding to it changes this address.
        return addressInformationList;
    }

    public void setAddressInformationList(ArrayList<AddressInformation> addressInformationList)
    {
        // Stores the given list itself, not a copy.
        this.addressInformationList = addressInformationList;
    }

    /**
     * The address as printed, with the country on its last line: the addressee, the street, then
     * "city, ST  zip".
     */
    public String toStringAddressFull()
    {
        StringBuilder text = new StringBuilder(toStringAddressNoCountry());
        // The country line is added only for a non-empty country name; the abbreviation is never
        // printed.
        if (country != null && country.getName() != null && country.getName().length() > 0) {
            text.append('\n').append(country.getName());
        }
        return text.toString();
    }

    /**
     * The address as printed without the country: the addressee, the street, then
     * "city, ST  zip"; empty parts are left out.
     */
    public String toStringAddressNoCountry()
    {
        StringBuilder text = new StringBuilder();
        // Each part is added only when it is non-empty, and a newline goes in only between parts,
        // so no blank lines appear.
        if (attn != null && attn.length() > 0) {
            text.append(attn);
        }
        if (street != null && street.length() > 0) {
            if (text.length() > 0) {
                text.append('\n');
            }
            text.append(street);
        }
        // The third line is built separately so its separators depend only on its own parts.
        // Example: city C, code ST and zip 12345 give C, ST  12345. With no state it is C  12345,
        // and with only a zip it is just 12345.
        StringBuilder line = new StringBuilder();
        if (city != null && city.length() > 0) {
            line.append(city);
        }
        if (state != null && state.getCode() != null && state.getCode().length() > 0) {
            if (line.length() > 0) {
                line.append(", ");
            }
            line.append(state.getCode());
        }
        if (zip != null && zip.length() > 0) {
            if (line.length() > 0) {
                line.append("  ");
            }
            line.append(zip);
        }
        if (line.length() > 0) {
            if (text.length() > 0) {
                text.append('\n');
            }
            text.append(line);
        }
        return text.toString();
    }

    /**
     * The whole address as an XML document, from which FactoryAccounts.createAddress(String)
     * builds an equal copy.
     */
    public String toXML()
    {
        Element root = new Element("Address");
        // The ID is written even when it is 0, so an unsaved address reads back as unsaved.
        add(root, "ID", Integer.toString(id));
        add(root, "Name", name);
        add(root, "Attn", attn);
        add(root, "Street", street);
        add(root, "City", city);
        add(root, "Zip", zip);
        if (state != null) {
            Element element = new Element("State");
            add(element, "ID", Integer.toString(state.getId()));
            add(element, "Code", state.getCode());
            add(element, "Name", state.getName());
            add(element, "CountryID", Integer.toString(state.getCountryID()));
            root.addContent(element);
        }
        if (country != null) {
            Element element = new Element("Country");
            add(element, "ID", Integer.toString(country.getId()));
            add(element, "Name", country.getName());
            add(element, "Abbreviation", country.getAbbreviation());
            root.addContent(element);
        }
        // Types are written by their ID, the number FactoryAccounts maps back to a type constant.
        add(root, "Type", type == null ? "" : Integer.toString(type.getId()));
        add(root, "Default", Boolean.toString(defaultFlag));
        add(root, "Residential", Boolean.toString(residential));
        add(root, "LocationGroupID", Integer.toString(locationGroupID));
        // The list element is always written, empty for a null or empty list, so the reader always
        // finds it.
        Element list = new Element("AddressInformationList");
        if (addressInformationList != null) {
            for (AddressInformation info : addressInformationList) {
                Element element = new Element("AddressInformation");
                add(element, "ID", Integer.toString(info.getId()));
                add(element, "Name", info.getName());
                add(element, "Data", info.getData());
                add(element, "Type", info.getType() == null ? "" : Integer.toString(info.getType().getId()));
                add(element, "Default", Boolean.toString(info.isDefaultFlag()));
                list.addContent(element);
            }
        }
        root.addContent(list);
        // Raw format adds no indentation or line breaks between elements, so the element texts are
        // exactly the values written.
        return new XMLOutputter(Format.getRawFormat()).outputString(new Document(root));
    }

    private static void add(Element parent, String name, String value)
    {
        // Null values become empty text, so a null name, attn, street, city or zip reads back as
        // an empty string, not null.
        parent.addContent(new Element(name).setText(value == null ? "" : value));
    }
}
