package com.calvodex.servicedesk.v3api.utils;

public class AttachmentAPIUtil
{
	private static AttachmentAPIUtil instance = null;

	public static synchronized AttachmentAPIUtil getInstance()
	{
		if (instance == null)
		{
			instance = new AttachmentAPIUtil();
		}
		return instance;
	}
}
