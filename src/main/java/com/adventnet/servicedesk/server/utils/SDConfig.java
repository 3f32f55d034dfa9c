package com.adventnet.servicedesk.server.utils;

/**
 * The server's own links that the header and the tabs point at.
 */
public class SDConfig
{
	private static SDConfig instance = null;

	public static synchronized SDConfig getInstance()
	{
		if (instance == null)
		{
			instance = new SDConfig();
		}
		return instance;
	}

	/**
	 * The Solutions tab: the solutions' list view, beside the Problems and Changes list views.
	 */
	public String getSolutionLink()
	{
		return "/Solutions.cc";
	}
}
