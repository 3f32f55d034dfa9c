package com.calvodex.servicedesk.dashboard.util;

public class ManagerialDashBoardUtil
{
	private static ManagerialDashBoardUtil instance = null;

	public static synchronized ManagerialDashBoardUtil getInstance()
	{
		if (instance == null)
		{
			instance = new ManagerialDashBoardUtil();
		}
		return instance;
	}
}
