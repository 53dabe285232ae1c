/*
 * Turns addresses into objects, either blank or rebuilt from the XML text that Address.toXML
 * writes. The XML path parses the text with JDOM and checks the root element. It then copies each
 * child element into a fresh address, including the nested State, Country and AddressInformation
 * elements. The private helpers turn empty or missing text into 0 or null instead of failing. The
 * class holds no state.
 */
package com.dortevia.factory;

import com.dortevia.fbdata.accounts.Address;
import com.dortevia.fbdata.accounts.AddressInformation;
import com.dortevia.fbdata.accounts.Country;
import com.dortevia.fbdata.accounts.State;
import com.dortevia.fbo.FBORuntimeException;
import com.dortevia.sdk.constants.accounts.AddressInformationTypeConst;
import com.dortevia.sdk.constants.accounts.AddressTypeConst;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

/**
 * Creates the account objects: addresses, blank or copied from their XML form.
 */
public class FactoryAccounts
{
    /**
     * A blank address, not stored yet.
     */
    public static Address createAddress()
    {
        return new Address();
    }

    /**
     * A copy of the address whose XML Address.toXML() gave.
     *
     * @throws FBORuntimeException when the text is not such XML
     */
    public static Address createAddress(String xml)
    {
        Element root;
        try {
            // Parse and I/O failures are wrapped in FBORuntimeException, so callers see one
            // unchecked exception for text that is not well-formed XML.
            Document document = new SAXBuilder().build(new StringReader(xml));
            root = document.getRootElement();
        }
        catch (JDOMException | IOException e) {
            throw new FBORuntimeException("The text is not the XML of an address", e);
        }
        // Well-formed XML with another root element is refused here, before any field is read.
        if (!root.getName().equals("Address")) {
            throw new FBORuntimeException("The text is not the XML of an address: its root is " + root.getName());
        }
        Address address = createAddress();
        // JDOM's getChildText gives null for a missing child. So an absent Name, Attn, Street,
        // City or Zip element sets that field to null rather than keeping the blank address's
        // empty string. An absent ID gives 0 through toInt.
        address.setId(toInt(root.getChildText("ID")));
        address.setName(root.getChildText("Name"));
        address.setAttn(root.getChildText("Attn"));
        address.setStreet(root.getChildText("Street"));
        address.setCity(root.getChildText("City"));
        address.setZip(root.getChildText("Zip"));
        Element state = root.getChild("State");
        // State and Country are built only when their element is present; otherwise they stay null
        // as in a blank address. toXML writes them under the same condition, so a null state or
        // country survives the round trip.
        if (state != null) {
            address.setState(new State(toInt(state.getChildText("ID")), state.getChildText("Code"),
                    state.getChildText("Name"), toInt(state.getChildText("CountryID"))));
        }
        Element country = root.getChild("Country");
        if (country != null) {
            address.setCountry(new Country(toInt(country.getChildText("ID")), country.getChildText("Name"),
                    country.getChildText("Abbreviation")));
        }
        // An empty or missing Type gives a null type, not the blank address's MAIN_OFFICE. toXML
        // writes an empty Type for a null type, so that null reads back as null.
        address.setType(toAddressType(root.getChildText("Type")));
        // Boolean.parseBoolean is true only for "true" in any letter case, so a missing element
        // reads as false.
        address.setDefaultFlag(Boolean.parseBoolean(root.getChildText("Default")));
        address.setResidential(Boolean.parseBoolean(root.getChildText("Residential")));
        address.setLocationGroupID(toInt(root.getChildText("LocationGroupID")));
        ArrayList<AddressInformation> infoList = new ArrayList<AddressInformation>();
        // The list is always set, and left empty when the element is absent, so writing an address
        // with a null list and reading it back gives an empty list.
        Element list = root.getChild("AddressInformationList");
        if (list != null) {
            for (Object child : list.getChildren("AddressInformation")) {
                Element element = (Element) child;
                AddressInformation info = new AddressInformation();
                info.setId(toInt(element.getChildText("ID")));
                info.setName(element.getChildText("Name"));
                info.setData(element.getChildText("Data"));
                String type = element.getChildText("Type");
                // An empty or missing Type leaves the information without a type, rather than the
                // MAIN a new AddressInformation starts with.
                info.setType(type == null || type.length() == 0 ? null
                        : AddressInformationTypeConst.getConstant(toInt(type)));
                info.setDefaultFlag(Boolean.parseBoolean(element.getChildText("Default")));
                infoList.add(info);
            }
        }
        address.setAddressInformationList(infoList);
        return address;
    }

    /**
     * The address type of that ID, or null when no type has it.
     */
    public static AddressTypeConst toAddressType(int typeID)
    {
        // A linear scan over the enum's values; the first constant with a matching ID is returned.
        for (AddressTypeConst type : AddressTypeConst.values()) {
            if (type.getId() == typeID) {
                return type;
            }
        }
        return null;
    }

    private static AddressTypeConst toAddressType(String typeID)
    {
        return typeID == null || typeID.length() == 0 ? null : toAddressType(toInt(typeID));
    }

    private static int toInt(String text)
    {
        // Missing or empty text counts as 0. Other text is trimmed and parsed, so text that is not
        // a whole number, including text of only spaces, throws NumberFormatException rather than
        // FBORuntimeException.
        return text == null || text.length() == 0 ? 0 : Integer.parseInt(text.trim());
    }
}
