package com.calvodex.servicedesk.lucene.util;

public class LuceneIndexUtil
{
	private static LuceneIndexUtil instance = null;

	public static synchronized LuceneIndexUtil getInstance()
	{
		if (instance == null)
		{
			instance = new LuceneIndexUtil();
		}
		return instance;
	}
}
