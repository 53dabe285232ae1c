/*
 * Pairs each pick item status with its id and answers questions about it. getConst maps an id
 * back, isEntered and isFinished test the status, and getIconURL names the image that shows it.
 */
package com.dortevia.sdk.constants.pick;

/**
 * Statuses of a pick item: the values of PickItem.statusID. The ids are ordered: SHORT and HOLD
 * lie below ENTERED, every status up to ENTERED_NEW counts as entered, and STARTED, COMMITTED and
 * FINISHED have the ids of the pick statuses of the same name.
 */
public enum PickItemStatusConst
{
    SHORT(5),
    HOLD(6),
    ENTERED(10),
    ENTERED_NEW(11),
    STARTED(20),
    COMMITTED(30),
    FINISHED(40);

    private final int id;

    private PickItemStatusConst(int id)
    {
        this.id = id;
    }

    public int getId()
    {
        return id;
    }

    /**
     * The constant whose id is the one given, or null when no constant has that id.
     */
    public static PickItemStatusConst getConst(int id)
    {
        for (PickItemStatusConst constant : values()) {
            // Here the lookup is named getConst, not getConstant as in the other constant enums;
            // getConst(7) gives null.
            if (constant.id == id) {
                return constant;
            }
        }
        return null;
    }

    /**
     * True for the statuses of an item not yet worked on: ENTERED and ENTERED_NEW.
     */
    public boolean isEntered()
    {
        // These are identity tests, so HOLD and SHORT are not entered, though their ids lie below
        // ENTERED.
        return this == ENTERED || this == ENTERED_NEW;
    }

    /**
     * The resource path of the status's icon, "/images/pick/" and the status name in lower case
     * with ".gif" (e.g. "/images/pick/short.gif").
     */
    public String getIconURL()
    {
        // The file name follows the constant's identifier, so renaming a constant changes its icon
        // path: ENTERED_NEW gives "/images/pick/entered_new.gif".
        return "/images/pick/" + name().toLowerCase() + ".gif";
    }

    /**
     * True for FINISHED.
     */
    public boolean isFinished()
    {
        return this == FINISHED;
    }
}
