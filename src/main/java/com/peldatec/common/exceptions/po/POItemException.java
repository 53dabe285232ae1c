package com.peldatec.common.exceptions.po;

/**
 * POItemException is thrown when a problem occurs involving purchase order items.
 */


public class POItemException extends Exception
{
	/**
	 * Checked exception, so callers must catch or declare it.
	 */
	public POItemException()
	{	super();
	}//POItemException()
	
	
	public POItemException(String msg)
	{	super(msg);
	}//POItemException()
	
	
}//class POItemException
