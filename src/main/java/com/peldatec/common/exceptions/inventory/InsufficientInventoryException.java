package com.peldatec.common.exceptions.inventory;

/**
 * This exception is thrown when inventory is insufficient for an action.
 */

public class InsufficientInventoryException extends Exception
{
	/**
	 * Checked exception; methods that throw it force callers to catch or declare it.
	 */
	public InsufficientInventoryException()
	{	super();
	}//InsufficientInventoryException()

	
	public InsufficientInventoryException(String msg)
	{	super(msg);
	}//InsufficientInventoryException()

	
}//class InsufficientInventoryException
