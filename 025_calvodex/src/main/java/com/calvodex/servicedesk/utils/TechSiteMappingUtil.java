package com.calvodex.servicedesk.utils;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;

/**
 * Whether a technician works in a site: the site is among the user's sites (those mapped to the
 * user in UserSiteMapping, or every active site for a user whose access is not restricted to his
 * sites).
 */
public class TechSiteMappingUtil
{
	private static TechSiteMappingUtil instance = null;

	public static synchronized TechSiteMappingUtil getInstance()
	{
		if (instance == null)
		{
			instance = new TechSiteMappingUtil();
		}
		return instance;
	}

	public boolean validateSiteTech(Long siteId, Long userId) throws Exception
	{
		return siteId != null && userId != null && ServiceDeskUtil.getInstance().getUserSites(userId).containsKey(siteId);
	}

	/** As validateSiteTech, for the user signed in. */
	public boolean validateLoggedInSiteTech(Long siteId) throws Exception
	{
		return validateSiteTech(siteId, ServiceDeskUtil.getInstance().getUserId());
	}
}
