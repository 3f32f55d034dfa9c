package com.adventnet.servicedesk.util;

/**
 * The browser and operating system named by a User-Agent header; null when the header names
 * none that is known.
 */
public class UserAgentReader
{
	private final String userAgent;

	public UserAgentReader(String userAgent)
	{
		this.userAgent = userAgent == null ? "" : userAgent;
	}

	/** The order matters: Edge and Opera also name Chrome, and Chrome names Safari. */
	public String getBrowserName()
	{
		if (userAgent.contains("Edg/") || userAgent.contains("Edge/"))
		{
			return "Edge";
		}
		if (userAgent.contains("OPR/") || userAgent.contains("Opera"))
		{
			return "Opera";
		}
		if (userAgent.contains("Firefox/"))
		{
			return "Firefox";
		}
		if (userAgent.contains("Chrome/"))
		{
			return "Chrome";
		}
		if (userAgent.contains("Safari/"))
		{
			return "Safari";
		}
		if (userAgent.contains("MSIE") || userAgent.contains("Trident/"))
		{
			return "Internet Explorer";
		}
		return null;
	}

	/** Android and iOS before Linux and Mac OS, which their headers also name. */
	public String getBrowserOperatingSystem()
	{
		if (userAgent.contains("Android"))
		{
			return "Android";
		}
		if (userAgent.contains("iPhone") || userAgent.contains("iPad"))
		{
			return "iOS";
		}
		if (userAgent.contains("Windows"))
		{
			return "Windows";
		}
		if (userAgent.contains("Mac OS X") || userAgent.contains("Macintosh"))
		{
			return "Mac OS";
		}
		if (userAgent.contains("Linux") || userAgent.contains("X11"))
		{
			return "Linux";
		}
		return null;
	}
}
