/*
 * Supplies the holiday list view's query, limited to one site's HolidayDefinition rows, and
 * records the user's admin site preference while doing so.
 */
package com.adventnet.servicedesk.setup.action;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.common.listview.SDTableRetrieverAction;

import java.util.logging.Logger;

public class HolidayListViewController extends SDTableRetrieverAction {
	private static Logger logger = Logger.getLogger(HolidayListViewController.class.getName());
	@Override
	public SelectQuery fetchAndCacheSelectQuery(final ViewContext viewCtx) throws Exception {
		DataObject tableViewDO = viewCtx.getModel().getViewConfiguration();
		Object customViewId = tableViewDO.getFirstValue("ACTableViewConfig", "CVNAME");
		SelectQuery query = this.getSelectQuery(customViewId, viewCtx);
		String siteIDStr = viewCtx.getRequest().getParameter("SITEID");
		String referSiteID = (String)viewCtx.getStateParameter("referSiteID");
		Long siteID = null;
		// The SITEID request parameter wins, then a SiteId request attribute, and the literal text
		// null counts as absent. With neither, siteID stays null and the criteria compares SITEID
		// with null.
		if(siteIDStr != null && !siteIDStr.equals("null")){
			siteID = new Long(siteIDStr);
		}else if(viewCtx.getRequest().getAttribute("SiteId") != null)
		{
			siteID = new Long((String)viewCtx.getRequest().getAttribute("SiteId"));
		}
		// A referSiteID state parameter, when present, is saved as the preference in place of the
		// site being listed.
		if(referSiteID != null && !referSiteID.equals("null")){
			ServiceDeskUtil.getInstance().setUserPreference(viewCtx.getRequest(), "ADMIN_SITEPREFERENCE", new Long(referSiteID));
		}else {
			ServiceDeskUtil.getInstance().setUserPreference(viewCtx.getRequest(), "ADMIN_SITEPREFERENCE", siteID);
		}
		query.setCriteria(new Criteria(Column.getColumn("HolidayDefinition", "SITEID"), siteID ,QueryConstants.EQUAL));
		return(query);

	}

	/**
	 * Every holiday list view takes the product name as its title.
	 */
	public String getTitle(final ViewContext viewCtxt) {
		return (SDDataManager.getInstance().getProductName());
	}
}
