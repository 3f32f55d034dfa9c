package com.adventnet.servicedesk.setup.util;

public class SiteUtil
{
	private static SiteUtil instance = null;

	public static synchronized SiteUtil getInstance()
	{
		if (instance == null)
		{
			instance = new SiteUtil();
		}
		return instance;
	}
}
