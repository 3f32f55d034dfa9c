package com.adventnet.servicedesk.cmdb.util;

public class CMDBUtil
{
	private static CMDBUtil instance = null;

	public static synchronized CMDBUtil getInstance()
	{
		if (instance == null)
		{
			instance = new CMDBUtil();
		}
		return instance;
	}
}
