/*
 * Builds the select query for the business-rule list view. It takes the view's configured query
 * and works out which site to filter on. It stores that site as the admin's site preference, then
 * narrows the rows to that site, the module and rule type, sorted on ORDERID. The site comes from
 * the SITEID request parameter, else from the saved preference mapped through
 * AdminOperationalUtil, else from a SiteId request attribute.
 */
package com.adventnet.servicedesk.setup.action;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.setup.util.AdminOperationalUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.common.listview.SDTableRetrieverAction;

import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class RuleDefListViewController extends SDTableRetrieverAction{
	
	private static Logger logger = Logger.getLogger( RuleDefListViewController.class.getName() );

	public SelectQuery fetchAndCacheSelectQuery(ViewContext viewCtx)
	throws Exception 
	{		
		HttpServletRequest request = viewCtx.getRequest();
		DataObject tableViewDO = viewCtx.getModel().getViewConfiguration();
		Object customViewId = tableViewDO.getFirstValue("ACTableViewConfig", "CVNAME");
		SelectQuery query = (SelectQuery)getSelectQuery(customViewId, viewCtx);
		String siteIDStr = (String)viewCtx.getRequest().getParameter("SITEID");
		String referSiteID = (String )viewCtx.getStateParameter ("referSiteID");
		String fromModule =request.getParameter("from");
		
		// Without an explicit SITEID, the saved preference is mapped to its referred site; if no
		// referred site comes back, the site id is cleared.
		if(siteIDStr == null)
		{
			siteIDStr =  ServiceDeskUtil.getInstance().getUserPreference(viewCtx.getRequest(),"ADMIN_SITEPREFERENCE");
			if(siteIDStr != null)
			{
				Long temp = AdminOperationalUtil.getInstance().getReferedSiteID(new Long(siteIDStr),5);
				if(temp != null)
				{
					siteIDStr = temp.toString();
				}
				else
				{
					siteIDStr = null;
				}	
			}
		}
	
		Long siteID = null;
		// The literal string "null" counts as no value, so the request attribute is tried next; a
		// non-numeric value makes new Long throw NumberFormatException.
		if(siteIDStr != null && !siteIDStr.equals("null")){
			siteID = new Long(siteIDStr);
		}else if(viewCtx.getRequest().getAttribute("SiteId") != null){
			siteID = new Long((String)viewCtx.getRequest().getAttribute("SiteId"));			
		}
		
		// The referSiteID state parameter takes priority for the stored preference; otherwise
		// siteID is saved, even when it is null.
		if(referSiteID != null && !referSiteID.equals("null")){
			ServiceDeskUtil.getInstance().setUserPreference(viewCtx.getRequest(),"ADMIN_SITEPREFERENCE",new Long(referSiteID));
		}
		else{
		ServiceDeskUtil.getInstance().setUserPreference(viewCtx.getRequest(),"ADMIN_SITEPREFERENCE",siteID);
		}
	
		Criteria criteria = new Criteria(Column.getColumn("RuleDefinition", "SITEID"), siteID, QueryConstants.EQUAL);	
		StringUtil strUtil = StringUtil.getInstance();
		String module="Request";
		// When EqualsNULL does not treat the from parameter as null, the filter switches from
		// Request rules to ServiceRequest rules, which matches the service-catalog edit links
		// built by RuleDefEditTransformer.
		if(!strUtil.EqualsNULL (fromModule))
		{
			module="ServiceRequest";
		}
		criteria = criteria.and (new Criteria(Column.getColumn ("RuleDefinition","MODULE"),module,QueryConstants.EQUAL,false));
		// Only rules whose TYPE equals PRE are listed, on top of the site and module conditions.
		criteria = criteria.and(new Criteria(Column.getColumn("RuleDefinition","TYPE"),"PRE",QueryConstants.EQUAL, Boolean.FALSE.booleanValue()));
		query.setCriteria (criteria);
		query.addSortColumn (new SortColumn(Column.getColumn("RuleDefinition","ORDERID"),true));
		return query;
	}
	/**
	 * The page title is the product name, whatever rules are listed.
	 */
	public String getTitle(ViewContext vc){
		return SDDataManager.getInstance().getProductName();
	}
}
