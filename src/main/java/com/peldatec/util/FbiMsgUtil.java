/*
 * Looks up error-code texts in a properties file that is loaded once, when the class initializes.
 * Each code is a key in decimal, and each value is a MessageFormat pattern. formatMessage fills in
 * the pattern that getMessageString returns.
 */
package com.peldatec.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.text.MessageFormat;
import java.util.Properties;

/**
 * The texts of the numbered error codes. They are read from FbiMsg.properties beside this class,
 * one MessageFormat pattern per code.
 */
public class FbiMsgUtil
{
    private static final String MESSAGE_FILE = "FbiMsg.properties";

    /**
     * A missing or unreadable file throws during class initialization, so the first use of this
     * class fails and every later use fails too.
     */
    private static final Properties messages = loadMessages();

    private FbiMsgUtil()
    {
    }

    private static Properties loadMessages()
    {
        Properties properties = new Properties();
        try (InputStream in = FbiMsgUtil.class.getResourceAsStream(MESSAGE_FILE))
        {
            if (in == null)
            {
                throw new IllegalStateException("Missing resource " + MESSAGE_FILE);
            }
            properties.load(in);
        }
        catch (IOException e)
        {
            throw new UncheckedIOException("Unable to read " + MESSAGE_FILE, e);
        }
        return properties;
    }

    /**
     * The text of the code as written, its arguments not filled in. A code without a text gives
     * "Error code " and the number.
     */
    public static String getMessageString(int code)
    {
        return messages.getProperty(Integer.toString(code), "Error code " + code);
    }

    /**
     * The text of the code with the arguments put in its places: 5101 with "P100" gives
     * "Pick P100 no longer exists.".
     */
    public static String formatMessage(int code, Object... args)
    {
        // MessageFormat treats a single quote in the pattern as quoting, so a text needs two
        // quotes to show one apostrophe.
        return MessageFormat.format(getMessageString(code), args);
    }
}
