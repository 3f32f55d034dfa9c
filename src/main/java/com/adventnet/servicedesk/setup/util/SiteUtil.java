package com.adventnet.servicedesk.setup.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONObject;

/**
 * Sites: which ones take their settings from which, which ones a user works in, and their state.
 */
public class SiteUtil
{
	private static Logger logger = Logger.getLogger(SiteUtil.class.getName());
	private static SiteUtil instance = null;

	/**
	 * The site rules of each entity that a site restricts (the module whose site scope applies
	 * to it).
	 */
	public static final Map entityVsSiteModule;
	static
	{
		HashMap modules = new HashMap();
		modules.put("request", "SDP_REQUEST");
		modules.put("task", "SDP_REQUEST");
		modules.put("worklog", "SDP_REQUEST");
		modules.put("change", "SDP_CHANGE");
		modules.put("release", "SDP_RELEASE");
		entityVsSiteModule = Collections.unmodifiableMap(modules);
	}

	public static synchronized SiteUtil getInstance()
	{
		if (instance == null)
		{
			instance = new SiteUtil();
		}
		return instance;
	}

	/**
	 * The sites whose settings of the kind (configId) are settingDetail ("refer" or "custom") and
	 * that refer to the site (null: to the organization's settings).
	 */
	public ArrayList getSitesForConfig(int configId, String settingDetail, Long referToSiteId) throws Exception
	{
		Criteria criteria = new Criteria(Column.getColumn("SiteConfigSettings", "CONFIGID"), configId, QueryConstants.EQUAL);
		criteria = criteria.and(new Criteria(Column.getColumn("SiteConfigSettings", "SETTINGDETAIL"), settingDetail, QueryConstants.EQUAL));
		if ("refer".equals(settingDetail))
		{
			criteria = criteria.and(new Criteria(Column.getColumn("SiteConfigSettings", "REFER_TO_SITE_ID"), referToSiteId, QueryConstants.EQUAL));
		}
		DataObject settings = ResourcesUtil.getInstance().get("SiteConfigSettings", criteria);
		ArrayList sites = new ArrayList();
		Iterator rows = settings.getRows("SiteConfigSettings");
		while (rows.hasNext())
		{
			sites.add(((Row) rows.next()).get("SITEID"));
		}
		return sites;
	}

	/**
	 * The sites that took a copy of the organization's settings of the kind (to change them as
	 * their own).
	 */
	public ArrayList getCopyDefaultSettingsSites(int configId) throws Exception
	{
		return getSitesForConfig(configId, "copy", null);
	}

	/**
	 * The sites that keep settings of the kind of their own.
	 */
	public ArrayList getCustomDefaultSettingsSites(int configId) throws Exception
	{
		return getSitesForConfig(configId, "custom", null);
	}

	/**
	 * For the groups' settings (kind 4): each site that uses another site's groups, as its id to
	 * that site's id. A site that uses the organization's groups has no entry.
	 */
	public JSONObject getSiteReferModel() throws Exception
	{
		Criteria criteria = new Criteria(Column.getColumn("SiteConfigSettings", "CONFIGID"), 4, QueryConstants.EQUAL);
		criteria = criteria.and(new Criteria(Column.getColumn("SiteConfigSettings", "SETTINGDETAIL"), "refer", QueryConstants.EQUAL));
		criteria = criteria.and(new Criteria(Column.getColumn("SiteConfigSettings", "REFER_TO_SITE_ID"), null, QueryConstants.NOT_EQUAL));
		JSONObject model = new JSONObject();
		Iterator rows = ResourcesUtil.getInstance().get("SiteConfigSettings", criteria).getRows("SiteConfigSettings");
		while (rows.hasNext())
		{
			Row row = (Row) rows.next();
			model.put(row.get("SITEID").toString(), row.get("REFER_TO_SITE_ID").toString());
		}
		return model;
	}

	/**
	 * The date (of a holiday, say) as the user reads dates; "-" for none.
	 */
	public String getDateAsString(Long userId, long time) throws Exception
	{
		return ServiceDeskUtil.getDateAsString(userId, Long.valueOf(time), "-");
	}

	public Map getUserSites(Long userId, String module) throws Exception
	{
		return ServiceDeskUtil.getInstance().getUserSites(userId, module);
	}

	public boolean isActiveSite(Long siteId) throws Exception
	{
		return ServiceDeskUtil.getInstance().isActiveSite(siteId);
	}

	/**
	 * A site that was made inactive becomes active again when something is put in it (a
	 * requester added to it).
	 */
	public void autoActivateSite(Long siteId) throws Exception
	{
		DataObject site = ResourcesUtil.getInstance().get("SiteDefinition", new Criteria(Column.getColumn("SiteDefinition", "SITEID"), siteId, QueryConstants.EQUAL));
		if (!site.isEmpty() && Boolean.TRUE.equals(site.getFirstValue("SiteDefinition", "ISDELETED")))
		{
			site.set("SiteDefinition", "ISDELETED", Boolean.FALSE);
			ResourcesUtil.getInstance().update(site);
			logger.log(Level.INFO, "Site {0} made active again", siteId);
		}
	}
}
