/*
 * Builds the query behind the business-rule list view. It takes the view's configured query,
 * limits it to the rules of one site and to either service-catalog or ordinary rules, and sorts
 * the rows on ORDERID. The resolved site is written back to the user's ADMIN_SITEPREFERENCE, so a
 * later request without a SITEID parameter reuses it.
 */
package com.adventnet.servicedesk.setup.action;

import com.adventnet.client.components.table.web.TableRetrieverAction;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.setup.util.AdminOperationalUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class RuleDefListViewController extends TableRetrieverAction {

	private static Logger logger = Logger.getLogger(RuleDefListViewController.class.getName());
	@Override
	public SelectQuery fetchAndCacheSelectQuery(ViewContext viewCtx)
			throws Exception {
		HttpServletRequest request = viewCtx.getRequest();
		DataObject tableViewDO = viewCtx.getModel().getViewConfiguration();
		Object customViewId = tableViewDO.getFirstValue("ACTableViewConfig","CVNAME");
		SelectQuery query = getSelectQuery(customViewId,viewCtx);
		String siteIDStr = viewCtx.getRequest().getParameter("SITEID");
		String fromModule = request.getParameter("from");
		
		// Without an explicit SITEID, the saved preference is mapped through getReferedSiteID with
		// config type 5; a null result clears the site.
		if(siteIDStr == null){
			siteIDStr = ServiceDeskUtil.getInstance().getUserPreference(viewCtx.getRequest(),"ADMIN_SITEPREFERENCE");
			if (siteIDStr != null ) {
				Long temp = AdminOperationalUtil.getInstance().getReferedSiteID(new Long(siteIDStr),5);
				if (temp != null) {
					siteIDStr = temp.toString();
				} else {
					siteIDStr = null;
				}
			}
		}
		
		Long siteID = null;
		// The literal text "null" counts as no site, and the SiteId request attribute is tried
		// next; if neither gives one, siteID stays null and that null is both saved and used in
		// the SITEID criterion.
		if ( siteIDStr != null  && !(siteIDStr.equals( "null" )) ) {
			siteID = new Long(siteIDStr);
		} else if (viewCtx.getRequest().getAttribute("SiteId")!=null) {
			siteID = new Long((String) viewCtx.getRequest().getAttribute("SiteId"));
		}

		ServiceDeskUtil.getInstance().setUserPreference(viewCtx.getRequest(),"ADMIN_SITEPREFERENCE",siteID);
		// 0 is the equality comparator
		Criteria criteria = new Criteria(Column.getColumn("RuleDefinition", "SITEID"), siteID, 0);
		
		StringUtil strUtil = StringUtil.getInstance();
		
		Boolean isService = false;
		
		// Any non-empty "from" parameter selects service-catalog rules, the same test the edit
		// transformer uses to pick its ServiceBR link.
		if(!(strUtil.EqualsNULL(fromModule)))
		{
			isService = true;
		}
		
		criteria = criteria.and(new Criteria(Column.getColumn("RuleDefinition", "ISSERVICECATALOG"), isService, 0));
		query.setCriteria(criteria);
		query.addSortColumn(new SortColumn(Column.getColumn("RuleDefinition", "ORDERID"), true));
		return query;
	}
	public String getTitle(ViewContext vc)
	{
		return SDDataManager.getInstance().getProductName();
	}
}
