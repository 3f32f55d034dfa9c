package com.adventnet.servicedesk.setup.util;

public class DCCommonUtil
{
	private static DCCommonUtil instance = null;

	public static synchronized DCCommonUtil getInstance()
	{
		if (instance == null)
		{
			instance = new DCCommonUtil();
		}
		return instance;
	}
}
