package com.sun.opencard.common;

import com.sun.opencard.utils.OCFUtils;

import java.io.IOException;

/**
 * a return line: the status, a space, and the value as OCFUtils.encodeParams gives it.
 */
public class OCFReturnValues
{
	private String status;
	private Object value;

	public OCFReturnValues(String status, Object value)
	{
		this.status = status;
		this.value = value;
	}

	public String getReturnValues()
	{
		try
		{
			return status + " " + OCFUtils.encodeParams(value);
		}
		catch (IOException ex)
		{
			return status;
		}
	}
}
