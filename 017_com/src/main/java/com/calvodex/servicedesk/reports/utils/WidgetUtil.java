package com.calvodex.servicedesk.reports.utils;

public class WidgetUtil
{
	private static WidgetUtil instance = null;

	public static synchronized WidgetUtil getInstance()
	{
		if (instance == null)
		{
			instance = new WidgetUtil();
		}
		return instance;
	}
}
