package com.adventnet.servicedesk.setup.action;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.calvodex.servicedesk.common.listview.SDTableRetrieverAction;

import java.util.logging.Logger;

/**
 * The SLA list view: the request SLAs (not the service catalog's) of the site that SITEID names,
 * or those of no site, in their order of evaluation.
 */
public class SLADefListViewController extends SDTableRetrieverAction
{
	private static Logger logger = Logger.getLogger(SLADefListViewController.class.getName());

	@Override
	public SelectQuery fetchAndCacheSelectQuery(ViewContext viewCtx) throws Exception
	{
		DataObject tableViewDO = viewCtx.getModel().getViewConfiguration();
		SelectQuery query = getSelectQuery(tableViewDO.getFirstValue("ACTableViewConfig", "CVNAME"), viewCtx);
		String siteIDStr = viewCtx.getRequest().getParameter("SITEID");
		Long siteID = siteIDStr == null || "null".equals(siteIDStr) ? null : Long.valueOf(siteIDStr);
		Criteria criteria = new Criteria(Column.getColumn("SLADefinition", "SITEID"), siteID, QueryConstants.EQUAL);
		criteria = criteria.and(new Criteria(Column.getColumn("SLADefinition", "ISSERVICESLA"), Boolean.FALSE, QueryConstants.EQUAL)
				.or(new Criteria(Column.getColumn("SLADefinition", "ISSERVICESLA"), null, QueryConstants.EQUAL)));
		query.setCriteria(criteria);
		query.addSortColumn(new SortColumn(Column.getColumn("SLADefinition", "ORDERID"), true));
		return query;
	}

	@Override
	public String getTitle(ViewContext viewCtx)
	{
		return SDDataManager.getInstance().getProductName();
	}
}
