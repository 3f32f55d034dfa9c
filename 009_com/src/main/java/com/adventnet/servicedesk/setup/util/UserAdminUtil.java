package com.adventnet.servicedesk.setup.util;

public class UserAdminUtil
{
	private static UserAdminUtil instance = null;

	public static synchronized UserAdminUtil getInstance()
	{
		if (instance == null)
		{
			instance = new UserAdminUtil();
		}
		return instance;
	}
}
