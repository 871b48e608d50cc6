package com.sun.opencard.common;

import com.sun.opencard.utils.OCFUtils;

import java.io.IOException;

/**
 * a request parameter. A client's value arrives as OCFUtils.encodeParams gives it and is
 * decoded into bytes; a value the server inserts itself is kept as given.
 */
public class OCFParameters
{
	private Object value;

	public OCFParameters(String type, Object value, boolean encoded)
		throws IOException
	{
		this.value = encoded ? OCFUtils.decodeParams((String) value) : value;
	}

	public Object getValue()
	{
		return value;
	}
}
