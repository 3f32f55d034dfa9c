package com.adventnet.servicedesk.query.util;

import com.adventnet.customview.CustomViewManager;
import com.adventnet.customview.CustomViewRequest;
import com.adventnet.customview.ViewData;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.model.table.CVTableModel;
import com.adventnet.servicedesk.utils.ResourcesUtil;

/**
 * Runs the help desk's select queries into table models. getInstance hands out the help desk's
 * HdSelectQueryUtil, which builds the queries of each module.
 */
public class SelectQueryUtil
{
	protected SelectQueryUtil()
	{
	}

	public static SelectQueryUtil getInstance() throws Exception
	{
		return HdSelectQueryUtil.getInstance();
	}

	/**
	 * The rows of the query as a table model, through the custom view manager.
	 */
	public CVTableModel getTableModel(SelectQuery query) throws Exception
	{
		CustomViewManager cvMgr = ResourcesUtil.getInstance().getCustomViewManager();
		ViewData viewData = cvMgr.getData(new CustomViewRequest(query));
		return (CVTableModel) viewData.getModel();
	}
}
