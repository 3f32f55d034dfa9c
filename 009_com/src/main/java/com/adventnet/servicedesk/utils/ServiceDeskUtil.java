package com.adventnet.servicedesk.utils;

public class ServiceDeskUtil
{
	private static ServiceDeskUtil instance = null;

	public static synchronized ServiceDeskUtil getInstance()
	{
		if (instance == null)
		{
			instance = new ServiceDeskUtil();
		}
		return instance;
	}
}
