/*
 * Finds the frame to own a dialog by scanning the application's frames: the first active one wins
 * at once, otherwise the first visible one seen, otherwise null.
 */
package com.dortevia.gui.util;

import java.awt.Frame;
import java.awt.GraphicsEnvironment;

/**
 * Helpers of the client's windows.
 */
public class UtilGui
{
    /**
     * The frame dialogs belong to: the active frame of the client, else its first visible frame;
     * null when there is none (or no display), so that a dialog is centred on the screen.
     */
    public static Frame getParentFrame()
    {
        // Without a display the frames are never scanned and the result is null.
        if (GraphicsEnvironment.isHeadless()) {
            return null;
        }
        Frame visible = null;
        for (Frame frame : Frame.getFrames()) {
            if (frame.isActive()) {
                return frame;
            }
            if (visible == null && frame.isVisible()) {
                visible = frame;
            }
        }
        return visible;
    }
}
