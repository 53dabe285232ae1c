/*
 * Keeps one process-wide Properties object. getProperties loads it on first use from the file that
 * getFile names, and saveProperties writes it back. Every public method is synchronized on the
 * class, so loading, reading, writing and the blank switch never interleave. setUseBlankProps
 * drops the cached values, so the next access either reads the file again or starts empty.
 */
package com.peldatec.eve;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

/**
 * The server's properties file: the settings kept outside the database, such as where the
 * accounting server is (Acct_Location, Acct_Port). The file is named by the System property
 * "eve.properties" (default server.properties in the working directory) and read on first use.
 * <p>
 * With blank properties (the test mode) the file is neither read nor written: every setting starts
 * empty.
 */
public class ServerProperties
{
    /**
     * Null means not loaded yet; getProperties fills it on the next access.
     */
    private static Properties properties = null;
    private static boolean useBlankProps = false;

    private ServerProperties()
    {
    }

    /**
     * Uses blank properties instead of the file, dropping any read before.
     */
    public static synchronized void setUseBlankProps(boolean useBlank)
    {
        useBlankProps = useBlank;
        // Cleared so that the next access loads again under the new mode; values set since the
        // last save are lost.
        properties = null;
    }

    /**
     * The setting's value, or null when it is not set.
     */
    public static synchronized String getProperty(String key)
    {
        return getProperties().getProperty(key);
    }

    public static synchronized void setProperty(String key, String value)
    {
        getProperties().setProperty(key, value);
    }

    /**
     * Writes the settings to the file (not with blank properties).
     */
    public static synchronized void saveProperties() throws IOException
    {
        if (useBlankProps) {
            return;
        }
        // Creates or overwrites the file; if nothing was loaded yet, getProperties reads the file
        // first, so its own values are written back.
        try (OutputStream out = new FileOutputStream(getFile())) {
            getProperties().store(out, "EVE server settings");
        }
    }

    private static Properties getProperties()
    {
        if (properties == null) {
            Properties loaded = new Properties();
            File file = getFile();
            // A missing file is not an error: the settings simply start empty.
            if (!useBlankProps && file.exists()) {
                try (InputStream in = new FileInputStream(file)) {
                    loaded.load(in);
                }
                catch (IOException e) {
                    // Wrapped as unchecked because getProperty and setProperty do not declare
                    // IOException.
                    throw new UncheckedIOException("Cannot read " + file, e);
                }
            }
            properties = loaded;
        }
        return properties;
    }

    private static File getFile()
    {
        // The System property is read on every call, so changing it after the first load moves
        // where saveProperties writes but not what was loaded.
        return new File(System.getProperty("eve.properties", "server.properties"));
    }
}
