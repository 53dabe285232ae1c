/*
 * Gathers stateless helpers for dates, text and grid rows, plus one counter that hands out
 * temporary IDs. The counter is the only shared state, and it is atomic, so concurrent callers
 * never get the same ID. convertToTableRowData wraps each row array without copying it, so edits
 * made through a grid row land in the caller's array.
 */
package com.peldatec.util;

import com.jdc.components.TableRowData;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Small static helpers shared by the modules.
 */
public class Util
{
    /** The last temporary ID handed out; IDs count down from -1. */
    private static final AtomicInteger lastNewID = new AtomicInteger(0);

    private Util()
    {
    }

    /**
     * A temporary ID for an object not yet saved: negative, so it never meets a stored ID, and
     * different on every call (-1, -2, -3 ...).
     */
    public static int generateNewID()
    {
        // decrementAndGet moves from 0 to -1 on the first call, so 0 is never handed out.
        return lastNewID.decrementAndGet();
    }

    /**
     * Today at midnight, local time.
     */
    public static Date getTodayNoTime()
    {
        // Midnight is taken in the JVM's default time zone.
        Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);
        return today.getTime();
    }

    /**
     * How many times the character occurs in the text: "A:B:C" has 2 colons.
     */
    public static int numOfChars(String text, char character)
    {
        int count = 0;
        for (int i = 0; i < text.length(); i++)
        {
            if (text.charAt(i) == character)
            {
                count++;
            }
        }
        return count;
    }

    /**
     * Removes the white space on both sides of each colon, so that a full name such as
     * "Parent : Child" reads "Parent:Child".
     */
    public static String trimAroundColon(String text)
    {
        // Any run of white space on either side is removed, so "A  :\tB" becomes "A:B"; a colon
        // without spaces is left as it is.
        return text.replaceAll("\\s*:\\s*", ":");
    }

    /**
     * Wraps each row of values as a grid row whose ID is the Integer in column idColumn; the row
     * shows all of its values.
     */
    public static ArrayList<TableRowData> convertToTableRowData(ArrayList<Object[]> rows, int idColumn)
    {
        ArrayList<TableRowData> tableRows = new ArrayList<TableRowData>(rows.size());
        for (Object[] row : rows)
        {
            tableRows.add(new IDTableRow(row, idColumn));
        }
        return tableRows;
    }

    /**
     * A grid row over an array of values, one of which is the row's ID. It travels in responses.
     */
    private static class IDTableRow implements TableRowData, Serializable
    {
        private static final long serialVersionUID = 1L;

        private final Object[] data;
        private final int idColumn;

        IDTableRow(Object[] data, int idColumn)
        {
            this.data = data;
            this.idColumn = idColumn;
        }

        public int getID()
        {
            // The ID column must hold a Number: any Number works, truncated by intValue, and a
            // null or a non-number throws.
            return ((Number) data[idColumn]).intValue();
        }

        public Object[] getData()
        {
            return data;
        }

        public Object[] getData(int view)
        {
            // The view is ignored, so every view sees the same values.
            return data;
        }

        public void setValueAt(int column, Object value)
        {
            // Writes into the array given at construction, which is the caller's own row.
            data[column] = value;
        }

        public void setValueAt(int view, int column, Object value)
        {
            data[column] = value;
        }
    }

    /**
     * A date as the client shows it (month/day/year); "" for none.
     */
    public static String format(Date date)
    {
        // A new SimpleDateFormat is made on each call, as one instance must not be used by two
        // threads at once; it formats in the default time zone.
        return date == null ? "" : new java.text.SimpleDateFormat("MM/dd/yyyy").format(date);
    }

    /**
     * Whether the text holds a group of digits that incrementStr can count up.
     */
    public static boolean hasDigitGroup(String text)
    {
        // Null gives false, so incrementStr returns "" for null.
        return text != null && text.matches(".*\\d.*");
    }

    /**
     * The text with its last group of digits counted up by one, keeping its width when it has
     * leading zeros ("A009" gives "A010", "99" gives "100"); "" when it holds no digits.
     */
    public static String incrementStr(String text)
    {
        if (!hasDigitGroup(text)) {
            return "";
        }
        int end = text.length();
        // Steps left past any trailing non-digits; hasDigitGroup guarantees a digit that stops the
        // loop before the start.
        while (!Character.isDigit(text.charAt(end - 1))) {
            end--;
        }
        int start = end;
        while (start > 0 && Character.isDigit(text.charAt(start - 1))) {
            start--;
        }
        String digits = text.substring(start, end);
        // BigInteger counts a run of any length, such as 25 digits, without overflow.
        String counted = new java.math.BigInteger(digits).add(java.math.BigInteger.ONE).toString();
        StringBuilder padded = new StringBuilder();
        // Padding only fills back to the old width, so a count that grew longer keeps all its
        // digits.
        for (int i = counted.length(); i < digits.length(); i++) {
            padded.append('0');
        }
        padded.append(counted);
        // The text around the digits is kept: "B12X" gives "B13X".
        return text.substring(0, start) + padded + text.substring(end);
    }
}
