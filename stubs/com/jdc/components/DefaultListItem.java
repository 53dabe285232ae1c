// Stand-in for the outside UI component library com.jdc.components: replaces its
// DefaultListItem, the plain ID/name list entry. Only what this project's code uses.
package com.jdc.components;

import java.io.Serializable;

/**
 * A list entry that pairs an ID with a name. It travels in responses, so it is Serializable.
 * Two entries are equal when they have the same ID (the same thing), whatever their names.
 */
public class DefaultListItem implements ListItem, Serializable {

    private static final long serialVersionUID = 1L;

    private final int id;
    private final String value;

    public DefaultListItem(int id, String value) {
        this.id = id;
        this.value = value;
    }

    public int getID() {
        return id;
    }

    public Object getValue() {
        return value;
    }

    /**
     * @return the name, as the lists show it
     */
    public String toString() {
        return value;
    }

    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || o.getClass() != getClass()) {
            return false;
        }
        return id == ((DefaultListItem) o).id;
    }

    public int hashCode() {
        return id;
    }
}
