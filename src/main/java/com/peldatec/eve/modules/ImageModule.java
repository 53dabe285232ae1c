/*
 * Connects the image keys of events with LogicImage, which does the storing. putImage copies a map
 * produced by LogicImage.putImage onto an outgoing event. update reads the seven image keys from
 * an incoming event and passes them to LogicImage in one call. LogicImage comes in through the
 * constructor, and the module keeps no image state of its own.
 */
package com.peldatec.eve.modules;

import com.peldatec.eve.event.EVEvent;
import com.peldatec.eve.modules.logic.extra.LogicImage;

import java.io.Serializable;
import java.util.Map;

/**
 * The images of records, carried on events: the keys "image" and "thumbnail" (bytes), "tWidth"
 * and "tHeight" (the thumbnail's size), "saveImage" (the full image is kept beside the thumbnail),
 * "imageFlag" (the record has an image) and "upToDate" (the client did not send it again).
 */
public class ImageModule extends EVEModule
{
    public static final String MODULE_NAME = "Image";

    public static final String ACCESS_VIEW = MODULE_NAME + "-View";
    public static final String ACCESS_EDIT = MODULE_NAME + "-Edit";
    public static final String[] ACCESS_KEY_LIST = {ACCESS_VIEW, ACCESS_EDIT};

    public static final String KEY_IMAGE = "image";
    public static final String KEY_THUMBNAIL = "thumbnail";
    public static final String KEY_WIDTH = "tWidth";
    public static final String KEY_HEIGHT = "tHeight";
    public static final String KEY_SAVE_IMAGE = "saveImage";
    public static final String KEY_IMAGE_FLAG = "imageFlag";
    public static final String KEY_UP_TO_DATE = "upToDate";

    private LogicImage imageLogic;

    public ImageModule(LogicImage imageLogic)
    {
        this.imageLogic = imageLogic;
    }

    @Override
    public String getModuleName()
    {
        return MODULE_NAME;
    }

    @Override
    public String[] getAccessList()
    {
        return ACCESS_KEY_LIST;
    }

    /**
     * Puts a record's image, as LogicImage.putImage gives it, on the event.
     */
    public void putImage(EVEvent event, Map<String, Object> image)
    {
        for (Map.Entry<String, Object> entry : image.entrySet()) {
            // Every map entry becomes an event key unchanged, so the map's keys must already be
            // the KEY_ names clients read, and each value must be Serializable or the cast throws.
            event.add(entry.getKey(), (Serializable) entry.getValue());
        }
    }

    /**
     * Stores the image the event carries for the record of the table (or deletes the stored one
     * when the event says the record has none).
     */
    public void update(EVEvent event, String tableName, int recordID)
    {
        // The arguments follow LogicImage.update's order: the keep-full-image flag, the image and
        // thumbnail bytes, the thumbnail width and height, and then the has-image and up-to-date
        // flags.
        imageLogic.update(tableName, recordID, event.getBoolean(KEY_SAVE_IMAGE), (byte[]) event.get(KEY_IMAGE),
                (byte[]) event.get(KEY_THUMBNAIL), event.getInt(KEY_WIDTH), event.getInt(KEY_HEIGHT),
                event.getBoolean(KEY_IMAGE_FLAG), event.getBoolean(KEY_UP_TO_DATE));
    }
}
