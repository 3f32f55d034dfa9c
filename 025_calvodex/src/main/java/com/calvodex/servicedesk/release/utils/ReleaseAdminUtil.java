package com.calvodex.servicedesk.release.utils;

public class ReleaseAdminUtil
{
	private static ReleaseAdminUtil instance = null;

	public static synchronized ReleaseAdminUtil getInstance()
	{
		if (instance == null)
		{
			instance = new ReleaseAdminUtil();
		}
		return instance;
	}
}
