package com.adventnet.servicedesk.helpdesk.util;

public class SDUtil
{
	private static SDUtil instance = null;

	public static synchronized SDUtil getInstance()
	{
		if (instance == null)
		{
			instance = new SDUtil();
		}
		return instance;
	}
}
