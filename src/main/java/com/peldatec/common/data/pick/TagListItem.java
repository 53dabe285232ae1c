/*
 * Adds to the plain list item the quantity a tag can give; Picker.getPossibleTags builds one per
 * tag, with the text "tag number (location name)".
 */
package com.peldatec.common.data.pick;

import com.peldatec.util.Quantity;
import com.jdc.components.DefaultListItem;

/**
 * A tag offered as a pick source: its ID, its text (tag number and location) and the quantity
 * available to pick from it.
 */
public class TagListItem extends DefaultListItem
{
    private static final long serialVersionUID = 1L;

    /**
     * Fixed at construction; it does not follow later changes to the tag.
     */
    private final Quantity available;

    public TagListItem(int tagID, String text, Quantity available)
    {
        super(tagID, text);
        this.available = available;
    }

    /**
     * The quantity available to pick, in the UOM the tag was offered in.
     */
    public Quantity getAvailable()
    {
        return available;
    }
}
