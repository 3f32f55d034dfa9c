package com.adventnet.servicedesk.asset.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.model.table.CVTableModel;
import com.adventnet.servicedesk.query.util.HdSelectQueryUtil;
import com.calvodex.servicedesk.dashboard.util.PieDataProperties;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/**
 * The asset widgets of the dashboard, as pie charts: All_Assets the assets by product type,
 * WorkStations the workstations by operating system. Other widgets have no data here.
 */
public class AssetDashboardUtil
{
	private static final Logger LOGGER = Logger.getLogger(AssetDashboardUtil.class.getName());
	private static AssetDashboardUtil instance = null;

	public static synchronized AssetDashboardUtil getInstance()
	{
		if (instance == null)
		{
			instance = new AssetDashboardUtil();
		}
		return instance;
	}

	/**
	 * The widget's slices under "pieDataProperties", as the dashboard draws them; an empty map for
	 * a widget of no data.
	 */
	public Map getChartDataForWidget(HttpServletRequest request, String widgetName) throws Exception
	{
		SelectQuery sql;
		if ("All_Assets".equals(widgetName))
		{
			sql = new SelectQueryImpl(Table.getTable("Resources"));
			sql.addJoin(new Join("Resources", "ComponentDefinition", new String[]{"COMPONENTID"}, new String[]{"COMPONENTID"}, Join.INNER_JOIN));
			sql.addJoin(new Join("ComponentDefinition", "ComponentType", new String[]{"COMPONENTTYPEID"}, new String[]{"COMPONENTTYPEID"}, Join.INNER_JOIN));
			sql.addSelectColumn(Column.getColumn("ComponentType", "COMPONENTTYPENAME"));
			sql.addSelectColumn(Column.getColumn("Resources", "RESOURCEID").count());
			sql.setGroupByClause(new GroupByClause(Arrays.asList(Column.getColumn("ComponentType", "COMPONENTTYPENAME"))));
		}
		else if ("WorkStations".equals(widgetName))
		{
			sql = new SelectQueryImpl(Table.getTable("SystemInfo"));
			sql.addJoin(new Join("SystemInfo", "OsInfo", new String[]{"WORKSTATIONID"}, new String[]{"WORKSTATIONID"}, Join.INNER_JOIN));
			sql.addSelectColumn(Column.getColumn("OsInfo", "OSNAME"));
			sql.addSelectColumn(Column.getColumn("SystemInfo", "WORKSTATIONID").count());
			sql.setGroupByClause(new GroupByClause(Arrays.asList(Column.getColumn("OsInfo", "OSNAME"))));
		}
		else
		{
			LOGGER.log(Level.FINE, "No asset data for the widget {0}", widgetName);
			return new LinkedHashMap();
		}
		CVTableModel model = HdSelectQueryUtil.getInstance().getTableModel(sql);
		ArrayList<PieDataProperties> pieDataProperties = new ArrayList<PieDataProperties>();
		for (int i = 0; i < model.getRowCount(); i++)
		{
			PieDataProperties pdp = new PieDataProperties();
			pdp.label = String.valueOf(model.getValueAt(i, 0));
			pdp.value = String.valueOf(model.getValueAt(i, 1));
			pieDataProperties.add(pdp);
		}
		Map chartProperties = new LinkedHashMap();
		chartProperties.put("pieDataProperties", pieDataProperties);
		return chartProperties;
	}
}
