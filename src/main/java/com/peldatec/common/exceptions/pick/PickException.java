package com.peldatec.common.exceptions.pick;

/**
 * PickException is thrown when a problem occurs involving picks.
 */


public class PickException extends Exception
{
	/**
	 * Checked exception, so callers must catch or declare it.
	 */
	public PickException()
	{	super();
	}//PickException()
	
	
	public PickException(String msg)
	{	super(msg);
	}//PickException()
	
	
}//class PickException
