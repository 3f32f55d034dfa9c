package com.calvodex.servicedesk.reports.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.reports.utils.ReportUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;

/**
 * The dashboard widgets made of reports: a Widgets row (its TYPE, "Chart" or "Matrix") and the
 * ReportWidget row that ties it to the report, the user who made it and whether others see it.
 */
public class WidgetUtil
{
	private static WidgetUtil instance = null;

	public static synchronized WidgetUtil getInstance()
	{
		if (instance == null)
		{
			instance = new WidgetUtil();
		}
		return instance;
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
	 * chart); gives its id.
	 */
	public Long addReportChartAsWidget(HttpServletRequest request) throws Exception
	{
		Long reportId = Long.valueOf(request.getParameter("report_id"));
		String reportTypeId = String.valueOf(ReportUtil.getInstance().getReportInformation(reportId).get("REPORTTYPE_ID"));
		DataObject widgetDO = ResourcesUtil.getInstance().constructDataObject();
		Row widget = new Row("Widgets");
		widget.set("TYPE", "3".equals(reportTypeId) || "4".equals(reportTypeId) ? "Matrix" : "Chart");
		widgetDO.addRow(widget);
		widgetDO = ResourcesUtil.getInstance().add(widgetDO);
		Long widgetId = (Long) widgetDO.getFirstValue("Widgets", "WIDGETID");
		DataObject reportWidgetDO = ResourcesUtil.getInstance().constructDataObject();
		Row reportWidget = new Row("ReportWidget");
		reportWidget.set("WIDGETID", widgetId);
		reportWidget.set("REPORTID", reportId);
		reportWidget.set("CREATEDBY", ServiceDeskUtil.getInstance().getUserId());
		reportWidget.set("ISPUBLIC", Boolean.valueOf(request.getParameter("isPublic")));
		reportWidgetDO.addRow(reportWidget);
		ResourcesUtil.getInstance().add(reportWidgetDO);
		return widgetId;
	}

	/** Whether the report's widget (report_id) is seen by others (isPublic). */
	public void updateWidgetSettings(HttpServletRequest request) throws Exception
	{
		Row widget = getReportWidget(Long.valueOf(request.getParameter("report_id")));
		if (widget == null)
		{
			throw new Exception("The report has no widget");
		}
		DataObject widgetDO = ResourcesUtil.getInstance().get("ReportWidget", new Criteria(Column.getColumn("ReportWidget", "WIDGETID"), widget.get("WIDGETID"), 0));
		Row row = widgetDO.getFirstRow("ReportWidget");
		row.set("ISPUBLIC", Boolean.valueOf(request.getParameter("isPublic")));
		widgetDO.updateRow(row);
		ResourcesUtil.getInstance().update(widgetDO);
	}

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
}
