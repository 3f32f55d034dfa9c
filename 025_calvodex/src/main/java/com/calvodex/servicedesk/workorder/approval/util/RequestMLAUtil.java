package com.calvodex.servicedesk.workorder.approval.util;

public class RequestMLAUtil
{
	private static RequestMLAUtil instance = null;

	public static synchronized RequestMLAUtil getInstance()
	{
		if (instance == null)
		{
			instance = new RequestMLAUtil();
		}
		return instance;
	}
}
