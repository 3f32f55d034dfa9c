package com.calvodex.servicedesk.change.api;

public class ChangeOldUIUtil
{
	private static ChangeOldUIUtil instance = null;

	public static synchronized ChangeOldUIUtil getInstance()
	{
		if (instance == null)
		{
			instance = new ChangeOldUIUtil();
		}
		return instance;
	}
}
