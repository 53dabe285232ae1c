/*
 * Builds the colon-joined full name of a customer or job by walking parent IDs upward through a
 * list of CustomerSearch rows. The rows are indexed by ID once per call, so each step up the chain
 * is a single map lookup. No state is kept between calls.
 */
package com.dortevia.brains.sales;

import com.dortevia.fbdata.sales.CustomerSearch;

import java.util.HashMap;
import java.util.List;

/**
 * Rules of customers and their jobs: a job's full name is the names of the customers above it
 * and its own, joined by colons ("Acme:Warehouse:Roof").
 */
public class CustomerLogic
{
    /**
     * The full name of a customer under the parent: the parent's full name, then a colon and the
     * customer's name; the parent's full name alone when the name is empty, and the name alone
     * when there is no parent (ID below 1). A parent missing from the list ends the chain there.
     */
    public static String getCustomerParentName(int parentID, String customerName, List<CustomerSearch> customers)
    {
        // Indexes the rows by ID; when two rows share an ID, the later one wins. The list must not
        // be null, since the loop reads it directly.
        HashMap<Integer, CustomerSearch> byID = new HashMap<Integer, CustomerSearch>();
        for (CustomerSearch customer : customers) {
            byID.put(Integer.valueOf(customer.getId()), customer);
        }
        StringBuilder fullName = new StringBuilder(customerName == null ? "" : customerName);
        int id = parentID;
        // a parent chain never holds more customers than the list, so a loop in the data ends
        for (int depth = 0; id > 0 && depth < customers.size(); depth++) {
            CustomerSearch parent = byID.get(Integer.valueOf(id));
            if (parent == null) {
                break;
            }
            // The colon goes in only when text already follows, so an empty customer name gives no
            // trailing colon. Example: rows 1 Acme (parent 0) and 2 Warehouse (parent 1), called
            // with parent 2 and name Roof: first Warehouse:Roof, then Acme:Warehouse:Roof, then ID
            // 0 ends the loop.
            if (fullName.length() > 0) {
                fullName.insert(0, ':');
            }
            fullName.insert(0, parent.getName());
            id = parent.getParentID();
        }
        return fullName.toString();
    }
}
