package com.peldatec.common.exceptions.inventory;

/**
 * Thrown when a tag number is a duplicate.
 */
public class DuplicateTagNumberException extends Exception
{
    /**
     * Checked exception, so callers must catch or declare it.
     */
    public DuplicateTagNumberException()
    {   super();
    }//DuplicateTagNumberException()

	public DuplicateTagNumberException(String msg)
	{	super(msg);
	}//DuplicateTagNumberException()

}//class DuplicateTagNumberException()
