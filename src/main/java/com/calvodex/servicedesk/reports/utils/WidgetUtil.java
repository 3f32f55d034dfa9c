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
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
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

	/** The report's widget (its ReportWidget row); null when it has none. */
	private Row getReportWidget(Long reportId) throws Exception
	{
		DataObject widgetDO = ReportUtil.getInstance().getWidgetDetailsDO(reportId);
		if (widgetDO == null || !widgetDO.containsTable("ReportWidget"))
		{
			return null;
		}
		Iterator rows = widgetDO.getRows("ReportWidget");
		return rows.hasNext() ? (Row) rows.next() : null;
	}

	/** A report that has no widget yet can be made one. */
	public boolean canShowAddButton(Long reportId) throws Exception
	{
		return reportId != null && getReportWidget(reportId) == null;
	}

	/** The widget of a report is changed by the user who made it, or by an administrator. */
	public boolean canShowEditButton(Long reportId) throws Exception
	{
		Row widget = reportId == null ? null : getReportWidget(reportId);
		if (widget == null)
		{
			return false;
		}
		return ServiceDeskUtil.getInstance().getUserId().equals(widget.get("CREATEDBY")) || ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin");
	}

	/**
	 * Makes the report of the request (report_id) a widget of the current user, public when
	 * isPublic says so, of the report's kind (a matrix report's widget is a matrix, any other a
	 * chart), on the dashboard of the report's module, named widget_name or as the report;
	 * gives its id.
	 */
	public Long addReportChartAsWidget(HttpServletRequest request) throws Exception
	{
		Long reportId = Long.valueOf(request.getParameter("report_id"));
		Map report = ReportUtil.getInstance().getReportInformation(reportId);
		String reportTypeId = String.valueOf(report.get("REPORTTYPE_ID"));
		DataObject widgetDO = ResourcesUtil.getInstance().constructDataObject();
		Row widget = new Row("Widgets");
		widget.set("TYPE", "3".equals(reportTypeId) || "4".equals(reportTypeId) ? "Matrix" : "Chart");
		widgetDO.addRow(widget);
		widgetDO = ResourcesUtil.getInstance().add(widgetDO);
		Long widgetId = (Long) widgetDO.getFirstValue("Widgets", "WIDGETID");
		String title = request.getParameter("widget_name");
		Object moduleId = report.get("MODULE_ID");
		String moduleName = moduleId == null ? null : ReportUtil.getInstance().getModuleName(Long.valueOf(moduleId.toString()));
		DataObject reportWidgetDO = ResourcesUtil.getInstance().constructDataObject();
		Row reportWidget = new Row("ReportWidget");
		reportWidget.set("WIDGETID", widgetId);
		reportWidget.set("REPORTID", reportId);
		reportWidget.set("TITLE", title == null || title.trim().isEmpty() ? report.get("REPORT_TITLE") : title);
		reportWidget.set("DASHBOARD", getDashboardForModule(moduleName));
		reportWidget.set("CREATEDBY", ServiceDeskUtil.getInstance().getUserId());
		reportWidget.set("ISPUBLIC", Boolean.valueOf(request.getParameter("isPublic")));
		reportWidgetDO.addRow(reportWidget);
		ResourcesUtil.getInstance().add(reportWidgetDO);
		LOGGER.log(Level.INFO, "Report {0} added as widget {1}", new Object[] {reportId, widgetId});
		return widgetId;
	}

	/** Whether the report's widget (report_id) is seen by others (isPublic), and its name (widget_name). */
	public void updateWidgetSettings(HttpServletRequest request) throws Exception
	{
		Row widget = getReportWidget(Long.valueOf(request.getParameter("report_id")));
		if (widget == null)
		{
			throw new Exception("The report has no widget");
		}
		DataObject widgetDO = ResourcesUtil.getInstance().get("ReportWidget", new Criteria(Column.getColumn("ReportWidget", "WIDGETID"), widget.get("WIDGETID"), QueryConstants.EQUAL));
		Row row = widgetDO.getFirstRow("ReportWidget");
		row.set("ISPUBLIC", Boolean.valueOf(request.getParameter("isPublic")));
		if (request.getParameter("widget_name") != null)
		{
			row.set("TITLE", request.getParameter("widget_name"));
		}
		widgetDO.updateRow(row);
		ResourcesUtil.getInstance().update(widgetDO);
	}
}
