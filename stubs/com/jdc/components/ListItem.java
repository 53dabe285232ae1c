// Stand-in for the outside UI component library com.jdc.components: replaces its ListItem,
// the item type of the drop-down and selection lists. Only what this project's code uses.
package com.jdc.components;

/**
 * An entry of a list shown to the user: the ID of what it stands for, paired with the value it
 * is shown by (a name).
 */
public interface ListItem {

    /**
     * @return the ID of the thing this entry stands for
     */
    int getID();

    /**
     * @return the value the entry is shown and sorted by
     */
    Object getValue();
}
