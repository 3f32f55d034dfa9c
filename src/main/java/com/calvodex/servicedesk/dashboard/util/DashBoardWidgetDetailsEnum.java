package com.calvodex.servicedesk.dashboard.util;

import com.adventnet.servicedesk.utils.SDResourceBundle;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

/**
 * The dashboards' own widgets: the module each shows, whether it is a chart, the user preference
 * that keeps its time filter (none for a widget without one) and the URL its content is fetched
 * from, with the widget's id.
 */
public enum DashBoardWidgetDetailsEnum {

	All_Assets("Assets", true, null),
	WorkStations("Assets", true, null),
	Software("Assets", true, null),
	PO_Contracts("Purchase", false, null),
	ContractSummaryDetails("Contracts", false, null),
	POSummaryDetails("Purchase", false, null),
	OpenRequestPieChart("Request", true, null),
	SLAViolatedChart("Request", true, null);

	private static final String WIDGET_URL = "/WidgetDetails.do";

	private final String module;
	private final boolean isGraphBasedReport;
	private final String userPrefKey;

	private DashBoardWidgetDetailsEnum(String module, boolean isGraphBasedReport, String userPrefKey) {
		this.module = module;
		this.isGraphBasedReport = isGraphBasedReport;
		this.userPrefKey = userPrefKey;
	}

	/**
	 * The widget as the dashboard page lays it out (see DashBoardUtil.getWidgetDetailJson).
	 */
	public JSONObject getWidgetDetailJson(SDResourceBundle bnd, Long accountId, String siteId, String widgetId) throws Exception {
		return DashBoardUtil.getInstance().getWidgetDetailJson(bnd, widgetId, module, isGraphBasedReport, name(), accountId, userPrefKey, WIDGET_URL);
	}

	public JSONObject getWidgetDetailJson(HttpServletRequest request, SDResourceBundle bnd, Long accountId, String siteId, String widgetId) throws Exception {
		return getWidgetDetailJson(bnd, accountId, siteId, widgetId);
	}

	/**
	 * The user preference that keeps the chart type the user chose for this widget.
	 */
	public String getGraphTypePreferenceName() {
		return "DASHBOARD-GRAPHTYPE-" + name();
	}
}
