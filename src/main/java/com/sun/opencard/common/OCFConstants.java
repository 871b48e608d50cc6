package com.sun.opencard.common;

/**
 * setting prefixes, reader specs and the status codes of return lines.
 * A status code holds '_', which Base64 text never does, and none stands inside another.
 */
public interface OCFConstants
{
	public static final String OCF_SERVER_PROPERTY_PREFIX = "ocf.server.";
	public static final String OCF_CLIENT_PROPERTY_PREFIX = "ocf.client.";
	public static final String OCF_CLIENT_RAW_PROPERTY_PREFIX = "ocf.client.raw.";
	public static final String OCF_DEFAULT_PROPERTY_PREFIX = "ocf.client.default.";

	public static final String OCF_WaitForCardSpec_AnyReader = "ANY_READER";
	public static final String OCF_WaitForCardSpec_DefaultReader = "DEFAULT_READER";

	public static final String OCF_SUCCESS = "OCF_SUCCESS";
	public static final String OCF_EXCEPTION = "OCF_EXCEPTION";
	public static final String OCF_PARAMETER_ERROR = "OCF_PARAMETER_ERROR";
	public static final String OCF_INVALID_CLIENT = "OCF_INVALID_CLIENT";
	public static final String OCF_INVALID_CARD = "OCF_INVALID_CARD";
	public static final String OCF_CARD_LOCKED = "OCF_CARD_LOCKED";
	public static final String OCF_NOCARD = "OCF_NOCARD";
	public static final String OCF_SERVICE_NOT_SUPPORTED = "OCF_SERVICE_NOT_SUPPORTED";
	public static final String OCF_UNAUTHORIZED_ACCESS = "OCF_UNAUTHORIZED_ACCESS";
}
