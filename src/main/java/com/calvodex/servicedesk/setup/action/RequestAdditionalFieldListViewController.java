/*
 * Supplies the query behind the additional-field list. It takes the select query for the view's
 * configured CVNAME and sets a criterion so that only ColumnAliases rows whose TABLENAME equals
 * "WorkOrder_Fields" are listed. It also sets a Range of (0, -1) on the query before returning it.
 */
package com.calvodex.servicedesk.setup.action;

import com.adventnet.client.components.table.web.TableRetrieverAction;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;

public class RequestAdditionalFieldListViewController extends TableRetrieverAction {


	public RequestAdditionalFieldListViewController(){
		super();
	}
	@Override
	public SelectQuery fetchAndCacheSelectQuery(ViewContext viewCtx) throws Exception {
		viewCtx.getRequest();
		DataObject viewDO = viewCtx.getModel().getViewConfiguration();

		Object customViewId = viewDO.getFirstValue("ACTableViewConfig", "CVNAME");

		SelectQuery query = getSelectQuery(customViewId, viewCtx);
		Criteria crit = new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"),"WorkOrder_Fields",QueryConstants.EQUAL);
		// The criteria are set on the query that getSelectQuery returned, right after it is built
		// and before it is returned.
		query.setCriteria(crit);
		query.setRange(new Range(0,-1));
		return query;



	}
}
