/*
 * Stateless, static lookups over an account's address and contact lists. Every lookup is a linear
 * scan that returns the first match in list order, so when two entries share a type and a default
 * flag, the earlier one wins. A null list is treated like an empty one and yields null. The public
 * lookups fall back on the private default-by-type scan.
 */
package com.dortevia.fblogic.accounts;

import com.dortevia.fbdata.accounts.Address;
import com.dortevia.fbdata.accounts.AddressInformation;
import com.dortevia.sdk.constants.accounts.AddressInformationTypeConst;
import com.dortevia.sdk.constants.accounts.AddressTypeConst;

import java.util.List;

/**
 * Picks addresses and contact information out of an account's lists by the account's defaults.
 */
public class LogicAddress
{
    /**
     * The default address of the first type; when there is none, the default address of the
     * second type; null when there is neither.
     */
    public static Address getDefaultAddressesByType(List<Address> addresses, AddressTypeConst firstType,
                                                    AddressTypeConst secondType)
    {
        // A default of the first type wins even if the second type also has one; the second type
        // is scanned only when the first scan returns null.
        Address address = getDefaultAddressByType(addresses, firstType);
        if (address == null) {
            address = getDefaultAddressByType(addresses, secondType);
        }
        return address;
    }

    /**
     * The account's default address: its default Main Office address, else its first default
     * address of another type; null when it has none.
     */
    public static Address getDefault(List<Address> addresses)
    {
        // Main Office is checked first over the whole list; only when that finds nothing does the
        // loop take the first address flagged default, whatever its type.
        Address address = getDefaultAddressByType(addresses, AddressTypeConst.MAIN_OFFICE);
        if (address == null && addresses != null) {
            for (Address candidate : addresses) {
                if (candidate.isDefaultFlag()) {
                    return candidate;
                }
            }
        }
        return address;
    }

    /**
     * The address of that type that belongs to the location group, the default one first; when
     * the group has none, the account's default address of that type; null when there is neither.
     */
    public static Address getDefaultAddressByTypeAndLGID(List<Address> addresses, AddressTypeConst type,
                                                         int locationGroupID)
    {
        Address found = null;
        if (addresses != null) {
            for (Address address : addresses) {
                // An address must match both type and location group. The first default match
                // returns at once, while the first non-default match is held in found in case no
                // default comes later.
                if (address.getType() == type && address.getLocationGroupID() == locationGroupID) {
                    if (address.isDefaultFlag()) {
                        return address;
                    }
                    if (found == null) {
                        found = address;
                    }
                }
            }
        }
        // Falls back to the account-wide default of the type only when the group has no address of
        // that type at all. A group with only non-default addresses returns its first one: for
        // example, a group holding non-default A then B yields A.
        return found != null ? found : getDefaultAddressByType(addresses, type);
    }

    /**
     * The default contact information of that type, or null when there is none.
     */
    public static AddressInformation getDefaultAddressInformationByType(List<AddressInformation> infoList,
                                                                        AddressInformationTypeConst type)
    {
        if (infoList != null) {
            for (AddressInformation info : infoList) {
                if (info.getType() == type && info.isDefaultFlag()) {
                    return info;
                }
            }
        }
        return null;
    }

    private static Address getDefaultAddressByType(List<Address> addresses, AddressTypeConst type)
    {
        if (addresses != null) {
            for (Address address : addresses) {
                if (address.getType() == type && address.isDefaultFlag()) {
                    return address;
                }
            }
        }
        return null;
    }
}
