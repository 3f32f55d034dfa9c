package com.calvodex.servicedesk.utils;

/**
 * The account that the request on this thread works in (set by the account filter from the
 * request's account, removed when the request ends).
 */
public class AccountThreadLocal
{
	private static final ThreadLocal<Long> ACCOUNT_ID = new ThreadLocal<Long>();

	public static Long getAccountId()
	{
		return ACCOUNT_ID.get();
	}

	public static void setAccountId(Long accountId)
	{
		ACCOUNT_ID.set(accountId);
	}

	public static void remove()
	{
		ACCOUNT_ID.remove();
	}
}
