package com.calvodex.servicedesk.release.utils;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

public class ReleaseAdminUtil
{
	private static ReleaseAdminUtil instance = null;

	public static synchronized ReleaseAdminUtil getInstance()
	{
		if (instance == null)
		{
			instance = new ReleaseAdminUtil();
		}
		return instance;
	}

	/** The release status (release_status) with its notification template. */
	public EntityBeanObject getStatusDetails(Long statusId, boolean partial) throws Exception
	{
		return SDPAPIUtil.getEntityBeanObject("release_status", statusId);
	}
}
