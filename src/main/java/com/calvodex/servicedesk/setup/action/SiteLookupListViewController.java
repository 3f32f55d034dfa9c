/*
 * Builds the query for a site lookup list from scratch, not from a configured custom view. Each
 * site definition not flagged deleted is inner-joined to the organization row whose ORG_ID equals
 * its SITEID. The query returns the site id with the organization's name and description, sorted
 * by name.
 */
package com.calvodex.servicedesk.setup.action;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.calvodex.servicedesk.common.listview.SDTableRetrieverAction;

import java.util.logging.Level;
import java.util.logging.Logger;

public class SiteLookupListViewController extends SDTableRetrieverAction {

	private static Logger logger = Logger.getLogger(SiteLookupListViewController.class.getName());

	@Override
	public SelectQuery fetchAndCacheSelectQuery(ViewContext viewCtx) throws Exception {
		logger.log(Level.FINE, " in SiteLookupListViewController ");
		// SiteDefinition is the base table, and the SDOrganization columns selected next only
		// resolve through the join added at the end.
		SelectQuery query = new SelectQueryImpl(Table.getTable("SiteDefinition"));
		query.addSelectColumn(Column.getColumn("SiteDefinition", "SITEID"));
		query.addSelectColumn(Column.getColumn("SDOrganization", "NAME"));
		query.addSelectColumn(Column.getColumn("SDOrganization", "DESCRIPTION"));
		// The true flag sorts organization names in ascending order.
		SortColumn sc = new SortColumn(Column.getColumn("SDOrganization", "NAME"), true);
		query.addSortColumn(sc);
		query.setRange(new Range(0,0));
		// comparison 0: equals
		query.setCriteria(new Criteria(Column.getColumn("SiteDefinition", "ISDELETED"),false,QueryConstants.EQUAL));
		// join type 2: inner join
		Join j= new Join("SiteDefinition","SDOrganization", new String[]{"SITEID"}, new String[]{"ORG_ID"}, Join.INNER_JOIN);
		// The inner join drops any site with no matching organization row, so every listed site
		// has a name to show.
		query.addJoin(j);
		logger.log(Level.FINE, "Query is " + query);
		return query;
	}

	/**
	 * The page title is the product name.
	 */
	public String getTitle(ViewContext vc) {
		return SDDataManager.getInstance().getProductName();
	} 
}
