package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.LinkedHashSet;
import java.util.Set;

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

	/**
	 * Whether the user serves the site; any user serves what is of no site (a support group without one).
	 */
	public boolean validateSiteTech(Long siteId, Long userId) throws Exception
	{
		return userId != null && (siteId == null || ServiceDeskUtil.getInstance().getUserSites(userId).containsKey(siteId));
	}

	/**
	 * Whether a site, group and technician go together: the technician serves the site, the group is of the site
	 * (or of none), the technician is of the group. What is not given is not checked.
	 */
	public boolean validateSGT(Long siteId, Long groupId, Long technicianId) throws Exception
	{
		if (siteId != null && technicianId != null && !validateSiteTech(siteId, technicianId)) {
			return false;
		}
		if (groupId != null && siteId != null) {
			Object groupSite = DataAccessUtil.getInstance().get("QueueDefinition", new Criteria(Column.getColumn("QueueDefinition", "QUEUEID"), groupId, QueryConstants.EQUAL)).getFirstValue("QueueDefinition", "SITEID");
			if (groupSite != null && !siteId.equals(groupSite)) {
				return false;
			}
		}
		if (groupId != null && technicianId != null) {
			Criteria inGroup = new Criteria(Column.getColumn("Queue_Technician", "QUEUEID"), groupId, QueryConstants.EQUAL).and(new Criteria(Column.getColumn("Queue_Technician", "TECHNICIANID"), technicianId, QueryConstants.EQUAL));
			return !DataAccessUtil.getInstance().get("Queue_Technician", inGroup).isEmpty();
		}
		return true;
	}

	/** As validateSiteTech, for the user signed in. */
	public boolean validateLoggedInSiteTech(Long siteId) throws Exception
	{
		return validateSiteTech(siteId, ServiceDeskUtil.getInstance().getUserId());
	}

	/**
	 * Criteria keeping the rows whose site column holds one of the user's sites, each taken as the
	 * site that the site module (configId) refers it to.
	 */
	public Criteria getSiteRestrictedCriteriaForSDSiteAdmin(Long userId, String tableName, String columnName, int configId) throws Exception
	{
		Set<Object> siteIds = new LinkedHashSet<>();
		for (Object siteId : ServiceDeskUtil.getInstance().getUserSites(userId).keySet())
		{
			siteIds.add(ServiceDeskUtil.getInstance().getReferedSiteID((Long) siteId, configId));
		}
		return new Criteria(Column.getColumn(tableName, columnName), siteIds.toArray(), QueryConstants.IN);
	}
}
