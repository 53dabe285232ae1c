/*
 * Turns a tag's ID into the text printed in its barcode.
 */
package com.peldatec.barcode;

/**
 * The text printed in barcodes.
 */
public class BarcodeUtil
{
    /** Marks a scanned barcode as a tag's. */
    private static final String TAG_PREFIX = "T";

    /**
     * The barcode text of a tag: its ID, with the tag prefix in front when withPrefix is set (so a
     * scanner can tell a tag from a part or location barcode).
     */
    public static String createTagStr(int tagID, boolean withPrefix)
    {
        // createTagStr(42, true) gives "T42"; createTagStr(42, false) gives "42".
        return withPrefix ? TAG_PREFIX + tagID : Integer.toString(tagID);
    }
}
