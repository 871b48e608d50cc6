/*
 * A checked exception that only passes its message to Exception.
 */
package com.sun.opencard.common;

public class OCFException
	extends Exception
{
	public OCFException(String message)
	{
		super(message);
	}
}
