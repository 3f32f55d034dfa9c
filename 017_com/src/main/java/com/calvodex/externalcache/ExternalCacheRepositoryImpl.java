package com.calvodex.externalcache;

public class ExternalCacheRepositoryImpl
{
	private static ExternalCacheRepositoryImpl instance = null;

	public static synchronized ExternalCacheRepositoryImpl getInstance()
	{
		if (instance == null)
		{
			instance = new ExternalCacheRepositoryImpl();
		}
		return instance;
	}
}
