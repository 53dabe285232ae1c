package com.peldatec.common.exceptions.location;

/**
 * IncompatibleLocationException is thrown when two locations cannot be used together.
 */

public class IncompatibleLocationException extends Exception
{
	/**
	 * Checked exception; any caller must catch it or declare it.
	 */
	public IncompatibleLocationException()
	{
		super();
	}//IncompatibleLocationException()

	
	public IncompatibleLocationException(String msg)
	{
		super(msg);
	}//IncompatibleLocationException()
	
	
	
}//class IncompatibleLocationException
