package com.calvodex.servicedesk.release.utils;

public class ReleaseAuthUtil
{
	private static ReleaseAuthUtil instance = null;

	public static synchronized ReleaseAuthUtil getInstance()
	{
		if (instance == null)
		{
			instance = new ReleaseAuthUtil();
		}
		return instance;
	}
}
