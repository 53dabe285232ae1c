/*
 * Static text conversions that build a new SimpleDateFormat on every call, so no formatter
 * instance is ever shared between calls or threads.
 */
package com.peldatec.eve.modules.acctdriver.quickbooks;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Conversions between this program's values and the text the accounting package writes: dates
 * as yyyy-MM-dd and date-times as yyyy-MM-ddTHH:mm:ss, optionally followed by a zone offset
 * (e.g. 2024-03-05T14:30:00-07:00).
 */
public class QBUtil
{
    private static final String DATE_TIME = "yyyy-MM-dd'T'HH:mm:ss";
    private static final String DATE = "yyyy-MM-dd";

    private QBUtil()
    {
    }

    /**
     * The date-time (or date) the text gives, or null for a null, empty or unreadable text.
     */
    public static Date qbDateTimeToDate(String qbDateTime)
    {
        if (qbDateTime == null || qbDateTime.trim().length() == 0) {
            return null;
        }
        String text = qbDateTime.trim();
        try {
            // Index 10 is where the T falls after yyyy-MM-dd. The first 19 characters are the
            // date-time and everything after them is the offset.
            if (text.length() > 19 && text.charAt(10) == 'T') {
                // A zone offset: -07:00 is read as -0700.
                String offset = text.substring(19).replace(":", "");
                return new SimpleDateFormat(DATE_TIME + "Z").parse(text.substring(0, 19) + offset);
            }
            // Exactly 19 characters is a date-time without an offset, read in the JVM's default
            // time zone.
            if (text.length() == 19) {
                return new SimpleDateFormat(DATE_TIME).parse(text);
            }
            // Anything else is read as a date only. DateFormat.parse(String) reads from the start
            // and ignores trailing text, so a longer string that begins with a date still yields
            // that date.
            return new SimpleDateFormat(DATE).parse(text);
        }
        catch (ParseException e) {
            return null;
        }
    }

    /**
     * The date as the package writes it, or null for null.
     */
    public static String dateToQbDate(Date date)
    {
        // Formats in the default time zone and drops the time of day.
        return date == null ? null : new SimpleDateFormat(DATE).format(date);
    }
}
