package com.adventnet.servicedesk.setup.util;

public class AdminOperationalUtil
{
	private static AdminOperationalUtil instance = null;

	public static synchronized AdminOperationalUtil getInstance()
	{
		if (instance == null)
		{
			instance = new AdminOperationalUtil();
		}
		return instance;
	}
}
