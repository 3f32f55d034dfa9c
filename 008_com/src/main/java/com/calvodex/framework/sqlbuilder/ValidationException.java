/*
 * Carries an optional integer error code alongside the message. Constructors that take no code
 * leave it at -1, and getErrorCode then returns -1.
 */
package com.calvodex.framework.sqlbuilder;

import com.calvodex.mdh.MDHException;

public class ValidationException extends MDHException
{
	private int errorCode = -1;
	public ValidationException()
	{
		super();
	}
	public ValidationException(String msg)
	{
		super(msg);
	}
	public ValidationException(String msg,int errorCode)
	{
		super(msg);
		this.errorCode = errorCode;
	}
	public int getErrorCode()
	{
		return this.errorCode;
	}

}
