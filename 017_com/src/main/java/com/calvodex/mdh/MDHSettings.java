package com.calvodex.mdh;

public class MDHSettings
{
	private static MDHSettings instance = null;

	public static synchronized MDHSettings getInstance()
	{
		if (instance == null)
		{
			instance = new MDHSettings();
		}
		return instance;
	}
}
