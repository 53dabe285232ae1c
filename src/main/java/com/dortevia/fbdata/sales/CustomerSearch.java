/*
 * Declares the serializable row shared by the customer search and the cached customer list; only
 * the ID, the name and the parent's ID and name can be read back, and the number, job depth and
 * active flag are write-only here.
 */
package com.dortevia.fbdata.sales;

import java.io.Serializable;

/**
 * A row of the customer search and of the cached customer list: the customer's ID, name,
 * number, its place among jobs (depth and parent, with the parent's full name) and whether it
 * is active.
 */
public interface CustomerSearch extends Serializable
{
    int getId();

    void setId(int id);

    String getName();

    void setName(String name);

    void setNumber(String number);

    void setJobDepth(int jobDepth);

    int getParentID();

    void setParentID(int parentID);

    String getParentName();

    void setParentName(String parentName);

    void setActive(boolean active);
}
