package com.calvodex.servicedesk.dashboard.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.client.util.web.WebClientUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class ManagerialDashBoardUtil
{
	private static ManagerialDashBoardUtil instance = null;
	private static final Logger LOGGER = Logger.getLogger(ManagerialDashBoardUtil.class.getName());

	/** The help desk's own dashboard, shown to a user who chose none. */
	public static final String DEFAULT_DASHBOARD_VIEW = "Dashboard1";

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
	 * The dashboard the user last opened (the DASHBOARD-DEFAULT-VIEW preference that the
	 * dashboard saves on each view), else the help desk's own (Dashboard1).
	 */
	public String getDefaultUserDashboardView()
	{
		try
		{
			String view = ServiceDeskUtil.getInstance().getUserPreference(WebClientUtil.getAccountId(), "DASHBOARD-DEFAULT-VIEW");
			if (view != null && !view.trim().isEmpty())
			{
				return view;
			}
		}
		catch (Exception ex)
		{
			LOGGER.log(Level.WARNING, "The user's default dashboard could not be read", ex);
		}
		return DEFAULT_DASHBOARD_VIEW;
	}
}
