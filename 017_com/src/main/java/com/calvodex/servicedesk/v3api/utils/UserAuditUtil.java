package com.calvodex.servicedesk.v3api.utils;

public class UserAuditUtil
{
	private static UserAuditUtil instance = null;

	public static synchronized UserAuditUtil getInstance()
	{
		if (instance == null)
		{
			instance = new UserAuditUtil();
		}
		return instance;
	}
}
