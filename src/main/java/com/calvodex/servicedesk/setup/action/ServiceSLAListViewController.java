/*
 * Builds the query behind the service SLA list view. It starts from the query of the view's
 * configured custom view and keeps only SLA definitions flagged as service SLAs. It adds the
 * first-response due-by columns and the first-response flag, and orders rows by SLA name.
 * ServiceSLAListViewTransformer reads these extra columns when it formats its FR_DUEBYDAYS cell.
 */
package com.calvodex.servicedesk.setup.action;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.calvodex.servicedesk.common.listview.SDTableRetrieverAction;

import java.util.logging.Level;
import java.util.logging.Logger;

public class ServiceSLAListViewController extends SDTableRetrieverAction {

	private static Logger logger = Logger.getLogger(ServiceSLAListViewController.class.getName());

	@Override
	public SelectQuery fetchAndCacheSelectQuery(ViewContext viewCtx) throws Exception {
		logger.log(Level.FINE, "in ServiceSLAListViewController ");
		DataObject tableViewDO = viewCtx.getModel().getViewConfiguration();
		// The CVNAME of the table view configuration names the custom view whose base query
		// getSelectQuery returns.
		Object customViewId = tableViewDO.getFirstValue("ACTableViewConfig", "CVNAME");

		SelectQuery query = getSelectQuery(customViewId, viewCtx);
		// comparison 0: equals
		query.setCriteria(new Criteria(Column.getColumn("SLADefinition", "ISSERVICESLA"), true, QueryConstants.EQUAL));
		// The transformer reads these four columns through getAssociatedPropertyValue to build the
		// first-response text, so they are selected here whatever the custom view displays.
		query.addSelectColumn(new Column("SLADefinition", "FR_DUEBYDAYS"));
		query.addSelectColumn(new Column("SLADefinition", "FR_DUEBYHOURS"));
		query.addSelectColumn(new Column("SLADefinition", "FR_DUEBYMINUTES"));
		query.addSelectColumn(new Column("SLADefinition", "IS_FR_ENABLED"));
		// The true flag makes the sort ascending, so SLA names list alphabetically.
		query.addSortColumn(new SortColumn(Column.getColumn("SLADefinition", "SLANAME"), true));
		logger.log(Level.FINE, "query is " + query);
		return query;
	}

	/**
	 * The page title is the product name rather than a label specific to this view.
	 */
	public String getTitle(ViewContext vc) {
		return SDDataManager.getInstance().getProductName();
	} 

}
