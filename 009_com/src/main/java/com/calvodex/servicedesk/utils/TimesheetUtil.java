package com.calvodex.servicedesk.utils;

public class TimesheetUtil
{
	private static TimesheetUtil instance = null;

	public static synchronized TimesheetUtil getInstance()
	{
		if (instance == null)
		{
			instance = new TimesheetUtil();
		}
		return instance;
	}
}
