package com.calvodex.servicedesk.security;

/**
 * The signed-in user may not do what the request asks.
 */
public class UnauthorizedAccessException extends Exception
{
	public UnauthorizedAccessException(String message)
	{
		super(message);
	}
}
