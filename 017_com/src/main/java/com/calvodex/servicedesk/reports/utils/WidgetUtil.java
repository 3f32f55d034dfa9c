package com.calvodex.servicedesk.reports.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.reports.utils.ReportUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

/**
 * Report charts shown as widgets on the dashboards (Widgets and ReportWidget): each widget is
 * a report's chart on one dashboard (Helpdesk, Assets, Projects or ProblemAndChange), made by
 * a user and shared with all or kept to him.
 */
public class WidgetUtil
{
	private static WidgetUtil instance = null;
	private static final Logger LOGGER = Logger.getLogger(WidgetUtil.class.getName());

	public static final String HELPDESK = "Helpdesk";
	public static final String ASSETS = "Assets";
	public static final String PROJECTS = "Projects";
	public static final String PROBLEM_AND_CHANGE = "ProblemAndChange";

	public static synchronized WidgetUtil getInstance()
	{
		if (instance == null)
		{
			instance = new WidgetUtil();
		}
		return instance;
	}

	/** Every widget with its report (Widgets joined to ReportWidget). */
	public DataObject getWidgetConfigurationFromCache() throws Exception
	{
		SelectQueryImpl query = new SelectQueryImpl(Table.getTable("Widgets"));
		query.addJoin(new Join("Widgets", "ReportWidget", new String[] {"WIDGETID"}, new String[] {"WIDGETID"}, Join.INNER_JOIN));
		query.addSelectColumn(Column.getColumn("Widgets", "*"));
		query.addSelectColumn(Column.getColumn("ReportWidget", "*"));
		return DataAccessUtil.getInstance().get(query);
	}

	/** The dashboard of a report's module: problems and changes, projects, assets, else the help desk. */
	public String getDashboardForModule(String moduleName)
	{
		String module = moduleName == null ? "" : moduleName.toLowerCase();
		if (module.contains("problem") || module.contains("change") || module.contains("release"))
		{
			return PROBLEM_AND_CHANGE;
		}
		if (module.contains("project") || module.contains("milestone"))
		{
			return PROJECTS;
		}
		if (module.contains("asset") || module.contains("workstation") || module.contains("software") || module.contains("purchase") || module.contains("contract") || module.contains("ci"))
		{
			return ASSETS;
		}
		return HELPDESK;
	}

	private ArrayList<JSONObject> getWidgets(String dashboard, boolean onlyVisible) throws Exception
	{
		Long userId = ServiceDeskUtil.getInstance().getUserId();
		ArrayList<JSONObject> widgets = new ArrayList<JSONObject>();
		DataObject widgetDO = getWidgetConfigurationFromCache();
		Iterator rows = widgetDO.getRows("ReportWidget", new Criteria(Column.getColumn("ReportWidget", "DASHBOARD"), dashboard, QueryConstants.EQUAL));
		while (rows.hasNext())
		{
			Row row = (Row) rows.next();
			boolean visible = Boolean.TRUE.equals(row.get("ISPUBLIC")) || (userId != null && userId.equals(row.get("CREATEDBY")));
			if (onlyVisible && !visible)
			{
				continue;
			}
			Row widget = widgetDO.getRow("Widgets", new Criteria(Column.getColumn("Widgets", "WIDGETID"), row.get("WIDGETID"), QueryConstants.EQUAL));
			JSONObject json = new JSONObject();
			json.put("id", row.get("WIDGETID"));
			json.put("report_id", row.get("REPORTID"));
			json.put("name", row.get("TITLE"));
			json.put("type", widget == null ? null : widget.get("TYPE"));
			json.put("is_public", Boolean.TRUE.equals(row.get("ISPUBLIC")));
			widgets.add(json);
		}
		return widgets;
	}

	/** The help desk dashboard's report widgets (those the user sees when onlyVisible). */
	public ArrayList getWidgetsForHelpdesk(boolean onlyVisible) throws Exception
	{
		return getWidgets(HELPDESK, onlyVisible);
	}

	public ArrayList getWidgetsForAssets(boolean onlyVisible) throws Exception
	{
		return getWidgets(ASSETS, onlyVisible);
	}

	public ArrayList getWidgetsForProjects(boolean onlyVisible) throws Exception
	{
		return getWidgets(PROJECTS, onlyVisible);
	}

	public ArrayList getWidgetsForProblemAndChange(boolean onlyVisible) throws Exception
	{
		return getWidgets(PROBLEM_AND_CHANGE, onlyVisible);
	}

	/** All report widgets of the help desk dashboard, whoever made them. */
	public int getTotalWidgetsCountForHelpdesk() throws Exception
	{
		return getWidgets(HELPDESK, false).size();
	}

	public int getTotalWidgetsCountForAssets() throws Exception
	{
		return getWidgets(ASSETS, false).size();
	}

	public int getTotalWidgetsCountForProjects() throws Exception
	{
		return getWidgets(PROJECTS, false).size();
	}

	public int getTotalWidgetsCountForProblemAndChange() throws Exception
	{
		return getWidgets(PROBLEM_AND_CHANGE, false).size();
	}

	private Row getReportRow(Long reportId) throws Exception
	{
		DataObject reportDO = DataAccessUtil.getInstance().get("CustomReport_Details", new Criteria(Column.getColumn("CustomReport_Details", "REPORTID"), reportId, QueryConstants.EQUAL));
		return reportDO.isEmpty() ? null : reportDO.getFirstRow("CustomReport_Details");
	}

	/** A report becomes a widget by its owner or an administrator, and a public report by anyone. */
	public boolean canShowAddButton(Long reportId) throws Exception
	{
		Row report = reportId == null ? null : getReportRow(reportId);
		if (report == null)
		{
			return false;
		}
		Long userId = ServiceDeskUtil.getInstance().getUserId();
		return ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") || (userId != null && userId.equals(report.get("OWNERID"))) || Boolean.TRUE.equals(report.get("IS_PUBLIC"));
	}

	/** A report's widgets are edited by an administrator or by one who made one of them. */
	public boolean canShowEditButton(Long reportId) throws Exception
	{
		if (reportId == null)
		{
			return false;
		}
		if (ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin"))
		{
			return true;
		}
		Criteria mine = new Criteria(Column.getColumn("ReportWidget", "REPORTID"), reportId, QueryConstants.EQUAL).and(new Criteria(Column.getColumn("ReportWidget", "CREATEDBY"), ServiceDeskUtil.getInstance().getUserId(), QueryConstants.EQUAL));
		return !DataAccessUtil.getInstance().get("ReportWidget", mine).isEmpty();
	}

	/**
	 * Makes the report's chart a widget (report_id; widget_name, else the report's title;
	 * isPublic; the dashboard of the report's module) and answers its id.
	 */
	public Long addReportChartAsWidget(HttpServletRequest request) throws Exception
	{
		Long reportId = Long.valueOf(request.getParameter("report_id"));
		Row report = getReportRow(reportId);
		if (report == null)
		{
			throw new Exception("No report " + reportId);
		}
		String type = request.getParameter("widget_type");
		DataObject widgetDO = DataAccessUtil.getInstance().constructDataObject();
		Row widget = new Row("Widgets");
		widget.set("TYPE", type == null ? "chart" : type);
		widgetDO.addRow(widget);
		widgetDO = DataAccessUtil.getInstance().add(widgetDO);
		Long widgetId = (Long) widgetDO.getFirstValue("Widgets", "WIDGETID");

		String title = request.getParameter("widget_name");
		String moduleName = report.get("MODULE_ID") == null ? null : ReportUtil.getInstance().getModuleName((Long) report.get("MODULE_ID"));
		DataObject reportWidgetDO = DataAccessUtil.getInstance().constructDataObject();
		Row reportWidget = new Row("ReportWidget");
		reportWidget.set("WIDGETID", widgetId);
		reportWidget.set("REPORTID", reportId);
		reportWidget.set("TITLE", title == null || title.trim().isEmpty() ? report.get("REPORT_TITLE") : title);
		reportWidget.set("DASHBOARD", getDashboardForModule(moduleName));
		reportWidget.set("CREATEDBY", ServiceDeskUtil.getInstance().getUserId());
		reportWidget.set("ISPUBLIC", Boolean.parseBoolean(request.getParameter("isPublic")));
		reportWidgetDO.addRow(reportWidget);
		DataAccessUtil.getInstance().add(reportWidgetDO);
		LOGGER.log(Level.INFO, "Report {0} added as widget {1}", new Object[] {reportId, widgetId});
		return widgetId;
	}

	/** Saves a widget's name (widget_name) and sharing (isPublic). */
	public void updateWidgetSettings(HttpServletRequest request) throws Exception
	{
		Long widgetId = Long.valueOf(request.getParameter("widget_id"));
		DataObject widgetDO = DataAccessUtil.getInstance().get("ReportWidget", new Criteria(Column.getColumn("ReportWidget", "WIDGETID"), widgetId, QueryConstants.EQUAL));
		if (widgetDO.isEmpty())
		{
			throw new Exception("No widget " + widgetId);
		}
		Row row = widgetDO.getFirstRow("ReportWidget");
		if (request.getParameter("widget_name") != null)
		{
			row.set("TITLE", request.getParameter("widget_name"));
		}
		if (request.getParameter("isPublic") != null)
		{
			row.set("ISPUBLIC", Boolean.parseBoolean(request.getParameter("isPublic")));
		}
		widgetDO.updateRow(row);
		DataAccessUtil.getInstance().update(widgetDO);
	}
}
