package com.sun.opencard.common;

import com.sun.opencard.utils.OCFUtils;

/**
 * debug output, printed only when ocf.server.debug is true in the server's settings.
 */
public class OCFDebug
{
	public static void debugln(String line) throws Exception
	{
		if (OCFUtils.getProperty(OCFConstants.OCF_SERVER_PROPERTY_PREFIX + "debug", "false").equals("true"))
			System.err.println(line);
	}
}
