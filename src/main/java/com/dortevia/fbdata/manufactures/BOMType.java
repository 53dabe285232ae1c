package com.dortevia.fbdata.manufactures;

import java.io.Serializable;

/**
 * A BOM type: an item of the custom list "BOM Type", by its ID and name.
 */
public interface BOMType extends Serializable
{
    int getId();

    void setId(int id);

    String getName();

    void setName(String name);
}
