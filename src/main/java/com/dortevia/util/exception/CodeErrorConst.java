/*
 * Holds each error's text pattern. format puts the object's name in place of {0} and the given
 * arguments after it, so ExceptionMainFree builds its message from an object and an error.
 */
package com.dortevia.util.exception;

import java.text.MessageFormat;

/**
 * What went wrong. Each error has the pattern of its text (a MessageFormat): {0} is the name of
 * the object, {1}, {2} ... are the arguments given with the error.
 */
public enum CodeErrorConst
{
    /**
     * None of the patterns holds an apostrophe. MessageFormat treats a single quote as the start
     * of quoted text, so a new pattern needs "''" to show one.
     */
    DB_SAVE("Unable to save the {0}."),
    DB_DELETE("Unable to delete the {0}."),
    DB_RETRIEVE("Unable to read the {0}."),
    DB_UNABLE_TO_FIND("Unable to find the {0}."),
    DB_DEPENDENCIES("The {0} cannot be deleted because other records depend on it."),
    DB_DUPLICATE("The {0} {1} already exists."),
    DUPLICATE_NUM("The next {0} number is already in use."),
    LOOP("The {0} would contain itself."),
    MISSING_INFORMATION_LISTED("The {0} {1} is missing {2}."),
    UOM_CONV_MISSING("No unit of measure conversion was found for the {0}."),
    UNKNOWN("An unexpected error occurred with the {0}.");

    private final String pattern;

    CodeErrorConst(String pattern)
    {
        this.pattern = pattern;
    }

    /**
     * The text of this error about the object: DB_DUPLICATE about PICK with "P100" gives "The pick
     * P100 already exists.".
     */
    String format(CodeObjectConst object, Object... params)
    {
        Object[] args = new Object[params.length + 1];
        args[0] = object.getName();
        // Shifts every argument one place right, since {0} is taken by the object's name; with no
        // arguments given, only {0} is filled.
        System.arraycopy(params, 0, args, 1, params.length);
        // A placeholder with no argument stays as written: DB_DUPLICATE about PICK with no
        // arguments gives "The pick {1} already exists.".
        return MessageFormat.format(pattern, args);
    }
}
