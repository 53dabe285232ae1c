/*
 * Get/set pairs describing one party, made as a value object and passed to the accounting driver.
 * Contact and address fields are plain strings, while the state and country are int IDs. Only the
 * accounting ID and the edit sequence are mutable builders, which is how values from the
 * accounting system reach the caller.
 */
package com.peldatec.common.data.accounting;

import java.io.Serializable;

/**
 * A customer or vendor as it is sent to the accounting system: its name, one address, its phone,
 * fax, e-mail and web contacts, and its ID and edit sequence there. The ID and edit sequence are
 * StringBuilders, so the driver can hand back the values the accounting system gave it.
 * A value object (DTOProxyFactory.createValueObject(IEntity.class)).
 */
public interface IEntity extends Serializable
{
    String getName();
    void setName(String name);

    /**
     * One address per entity; getAddressType says which kind it is.
     */
    String getAddress();
    void setAddress(String address);

    /**
     * The AddressTypeConst id of the address.
     */
    int getAddressType();
    void setAddressType(int addressType);

    String getCity();
    void setCity(String city);

    /**
     * An int ID, not a name, as is the country below.
     */
    int getStateID();
    void setStateID(int stateID);

    String getZip();
    void setZip(String zip);

    int getCountryID();
    void setCountryID(int countryID);

    StringBuilder getAccountingID();
    void setAccountingID(StringBuilder accountingID);

    /**
     * The edit sequence of the entity in the accounting system.
     */
    StringBuilder getAccountingNumber();
    void setAccountingNumber(StringBuilder accountingNumber);

    String getPhone();
    void setPhone(String phone);

    String getAltPhone();
    void setAltPhone(String altPhone);

    String getHome();
    void setHome(String home);

    String getMobile();
    void setMobile(String mobile);

    String getPager();
    void setPager(String pager);

    String getFax();
    void setFax(String fax);

    String getEmail();
    void setEmail(String email);

    String getWeb();
    void setWeb(String web);
}
