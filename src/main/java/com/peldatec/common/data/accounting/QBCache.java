/*
 * Holds in-memory lists of names and maps from names to integer IDs, one collection per kind of
 * list, for callers to fill and read. The constructor calls reset, so every getter returns a
 * non-null collection from the start. Getters hand out the live collections rather than copies, so
 * callers add to and read from them directly.
 */
package com.peldatec.common.data.accounting;

import java.util.ArrayList;
import java.util.HashMap;

public class QBCache {
  private ArrayList<String> cachedListOfClass = null;
  private ArrayList<String> cachedListOfCustomer = null;
  private ArrayList<String> cachedListOfPaymentMethod = null;
  private ArrayList<String> cachedListOfPaymentTerm = null;
  private ArrayList<String> cachedListOfSalesman = null;
  private ArrayList<String> cachedListOfSalesTaxRef = null;
  private ArrayList<String> cachedListOfShipMethod = null;
  private ArrayList<String> cachedListOfVendor = null;
  private HashMap<String, Integer> cachedHashMapOfStateID = null;
  private HashMap<String, Integer> cachedHashMapOfCountryID = null;

  public QBCache() {
    reset();
  }

  /**
   * Replaces each collection with a new empty one instead of clearing it, so a reference a caller
   * took before reset still holds the old entries and no longer reaches the cache.
   */
  public void reset() {
    cachedListOfClass = new ArrayList<String>();
    cachedListOfCustomer = new ArrayList<String>();
    cachedListOfPaymentMethod = new ArrayList<String>();
    cachedListOfPaymentTerm = new ArrayList<String>();
    cachedListOfSalesman = new ArrayList<String>();
    cachedListOfSalesTaxRef = new ArrayList<String>();
    cachedListOfShipMethod = new ArrayList<String>();
    cachedListOfVendor = new ArrayList<String>();
    cachedHashMapOfStateID = new HashMap<String, Integer>();
    cachedHashMapOfCountryID = new HashMap<String, Integer>();
  }

  public ArrayList<String> getCachedListOfClass() {
    return cachedListOfClass;
  }

  public ArrayList<String> getCachedListOfCustomer() {
    return cachedListOfCustomer;
  }

  public ArrayList<String> getCachedListOfPaymentMethod() {
    return cachedListOfPaymentMethod;
  }

  public ArrayList<String> getCachedListOfPaymentTerm() {
    return cachedListOfPaymentTerm;
  }

  public ArrayList<String> getCachedListOfSalesman() {
    return cachedListOfSalesman;
  }

  public ArrayList<String> getCachedListOfSalesTaxRef() {
    return cachedListOfSalesTaxRef;
  }

  public ArrayList<String> getCachedListOfShipMethod() {
    return cachedListOfShipMethod;
  }

  public ArrayList<String> getCachedListOfVendor() {
    return cachedListOfVendor;
  }

  /**
   * Returns the live map; looking up a name that is not in it gives null from get rather than an
   * ID.
   */
  public HashMap<String, Integer> getCachedHashMapOfStateID() {
    return cachedHashMapOfStateID;
  }

  public HashMap<String, Integer> getCachedHashMapOfCountryID() {
    return cachedHashMapOfCountryID;
  }
  
}
