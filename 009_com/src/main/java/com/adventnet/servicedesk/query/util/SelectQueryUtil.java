package com.adventnet.servicedesk.query.util;

public class SelectQueryUtil
{
	private static SelectQueryUtil instance = null;

	public static synchronized SelectQueryUtil getInstance()
	{
		if (instance == null)
		{
			instance = new SelectQueryUtil();
		}
		return instance;
	}
}
