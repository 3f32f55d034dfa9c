package com.calvodex.servicedesk.dashboard.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class ManagerialDashBoardUtil
{
	private static final Logger logger = Logger.getLogger(ManagerialDashBoardUtil.class.getName());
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

	/**
	 * The dashboard view the user chose last (the account's DASHBOARD-DEFAULT-VIEW preference,
	 * which DashBoardAction saves); Dashboard1, the help desk's own, when none is saved or it
	 * can't be read.
	 */
	public String getDefaultUserDashboardView()
	{
		try
		{
			String view = ServiceDeskUtil.getInstance().getUserPreference(ServiceDeskUtil.getInstance().getAccountId().longValue(), "DASHBOARD-DEFAULT-VIEW");
			if (view != null && !view.trim().isEmpty())
			{
				return view;
			}
		}
		catch (Exception e)
		{
			logger.log(Level.WARNING, "The default dashboard view could not be read", e);
		}
		return "Dashboard1";
	}
}
