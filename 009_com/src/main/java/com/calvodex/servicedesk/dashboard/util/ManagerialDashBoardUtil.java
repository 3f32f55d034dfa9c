package com.calvodex.servicedesk.dashboard.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.DataAccessUtil;

import org.json.JSONObject;

public class ManagerialDashBoardUtil
{
	private static ManagerialDashBoardUtil instance = null;

	public static synchronized ManagerialDashBoardUtil getInstance()
	{
		if (instance == null)
		{
			instance = new ManagerialDashBoardUtil();
		}
		return instance;
	}

	/**
	 * The layout of the dashboard's widgets as saved (WidgetDimensionDetail.DIMINFO), under
	 * "diminfo"; "{}" when it has none.
	 */
	public String getDashboardCustomizationJSON(Long dashboardId) throws Exception
	{
		DataObject dobj = DataAccessUtil.getInstance().get("WidgetDimensionDetail", new Criteria(Column.getColumn("WidgetDimensionDetail", "DASHBOARDID"), dashboardId, QueryConstants.EQUAL));
		if (!dobj.containsTable("WidgetDimensionDetail") || dobj.getFirstRow("WidgetDimensionDetail").get("DIMINFO") == null)
		{
			return "{}";
		}
		return new JSONObject().put("diminfo", new JSONObject(dobj.getFirstRow("WidgetDimensionDetail").get("DIMINFO").toString())).toString();
	}

	/**
	 * The Dashboard tab of the header is shown once a dashboard view is defined.
	 */
	public boolean doShowDashboardHeaderTab() throws Exception
	{
		return !DataAccessUtil.getInstance().get("DashboardViewDefinition", (Criteria) null).isEmpty();
	}
}
