package com.calvodex.servicedesk.utils;

/**
 * A failed call to the Desktop Central server, with the error code that names its message
 * (sdp.dc.errorcode.&lt;code&gt;) and the value that message shows.
 */
public class DCException extends Exception
{
	private int errorCode;
	private String attrValue;

	public DCException(String message, int errorCode)
	{
		this(message, errorCode, null);
	}

	public DCException(String message, int errorCode, String attrValue)
	{
		super(message);
		this.errorCode = errorCode;
		this.attrValue = attrValue;
	}

	public int getErrorCode()
	{
		return errorCode;
	}

	public String getAttrValue()
	{
		return attrValue;
	}
}
