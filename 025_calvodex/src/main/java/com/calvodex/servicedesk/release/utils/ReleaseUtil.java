package com.calvodex.servicedesk.release.utils;

public class ReleaseUtil
{
	private static ReleaseUtil instance = null;

	public static synchronized ReleaseUtil getInstance()
	{
		if (instance == null)
		{
			instance = new ReleaseUtil();
		}
		return instance;
	}
}
