package com.adventnet.servicedesk.utils;

import java.util.HashMap;

/**
 * The request's resources for the MSP edition, kept per thread. Keys are numbers as strings: "1"
 * holds the current account's id (a String), "15" the HttpServletRequest, "17" the request
 * wrapper. get() never answers null, so callers can add to the map and set it back.
 */
public class MSPThreadLocal
{
	private static final ThreadLocal<HashMap> resources = new ThreadLocal<HashMap>();

	public static HashMap get()
	{
		HashMap map = resources.get();
		if (map == null)
		{
			map = new HashMap();
			resources.set(map);
		}
		return map;
	}

	/**
	 * A null map clears the thread's resources.
	 */
	public static void set(HashMap map)
	{
		if (map == null)
		{
			resources.remove();
		}
		else
		{
			resources.set(map);
		}
	}

	/**
	 * The account id held under "1", or null when the thread has none.
	 */
	public static Long getAccountId()
	{
		Object accountId = get().get("1");
		return accountId == null ? null : Long.valueOf(accountId.toString());
	}
}
