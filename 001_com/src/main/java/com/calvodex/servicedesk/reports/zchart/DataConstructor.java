/*
 * Turns report query results into JSON configuration objects for a JavaScript charting library,
 * one chart per call. The public constructChartData overloads read rows from either a JDBC
 * ResultSet or a map holding a JSONArray of rows, and aggregate them by chart type. Single-series
 * charts become [label, count] pairs; multi-series charts go through MultiSeriesData. getChartData
 * then fills a freshly parsed copy of the skeleton template, and updateMetaData tunes it per chart
 * type. Callers can also add list-view click events, a row count and, for tooltip or widget use, a
 * scrolling layout with a vertical legend.
 */
package com.calvodex.servicedesk.reports.zchart;

import com.adventnet.servicedesk.reports.utils.ColumnData;
import com.adventnet.servicedesk.reports.utils.DoubleFormat;
import com.adventnet.servicedesk.reports.utils.ReportUtil;
import com.adventnet.servicedesk.reports.utils.TimeFormat;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.reports.apifw.config.APITabularReportConfig;
import com.calvodex.servicedesk.reports.apifw.utils.APIReportUtil;

import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stateless apart from constant templates, so one shared instance serves all callers.
 */
public class DataConstructor {

	/**
	 * Lazily created by getInstance and never reset.
	 */
	private static DataConstructor dataConstructor = null;

	/**
	 * Creates the instance on the first call and returns that same object on every later call.
	 */
	public static DataConstructor getInstance() {

		if (dataConstructor == null) {
			dataConstructor = new DataConstructor();
		}
		return dataConstructor;
	}

	private DataConstructor() {
	}

	// Series colour palette
	private static final JSONArray COLORS = new JSONArray("[\"#04C36B\",\"#3A92E9\",\"#FDC33A\",\"#D65587\",\"#FF465B\",\"#FC7C63\",\"#51A5A9\",\"#990000\",\"#91CD6A\",\"#BE9B89\",\"#7D8DB0\",\"#B68E2E\",\"#C6D5B0\",\"#D1ACCE\",\"#E0AE60\",\"#5CD29F\",\"#716398\",\"#AD8686\",\"#FF99A8\",\"#A0C0C0\",\"#2D7094\",\"#553D4E\",\"#B2449D\",\"#FED577\",\"#D3D159\",\"#AAAAAA\",\"#7ED9D9\",\"#F7A26D\",\"#8ABFA2\",\"#767676\",\"#E36068\",\"#A3AFC7\"]");

	/**
	 * JSON template, written with unquoted keys, which org.json's lenient parser accepts. Metadata
	 * maps the x axis to data column 0, y to column 1 and colour to column 2, and tooltip and
	 * label use {{val(n)}} placeholders for those columns. Column 2 has no dataindex and only gets
	 * a name for multi-series charts. It is parsed anew on each getChartData call, so every chart
	 * edits its own copy.
	 */
	private final String skeleton = "{" +
			"noDataHandler:{" +
			"htmlEl:\"\"" +
			"}," +
			"metadata:{" +
			"axes:{" +
			"x: [ 0 ]," +
			"y: [ [ 1 ] ]," +
			"clr: [ 2 ]," +
			"tooltip: [\"{{val(0)}} : {{val(1)}}\"]," +
			"label: [\"{{val(1)}}\"]" +
			"}," +
			"columns: [" +
			"{dataindex: 0, datatype: ordinal}," +
			"{ dataindex: 1, datatype: numeric }," +
			"{datatype: ordinal}" +
			"]" +
			"}," +
			"chart: {" +
			"axes: {" +
			"xaxis: {" +
			"label: {fontColor: black}," +
			"ticklabel: { alignMode: rotate, fontColor: black}" +
			"}," +
			"yaxis: [{label: {fontColor: black}, ticklabel: {fontColor: black}}]" +
			"}," +
			"plot: {" +
			"renderer: {mode: svg}," +
			"datalabels: {show: true,handleOverlapping: true, fontColor: black}," +
			"plotoptions: {" +
			"bar: {maxBandWidth: 50,multiColoring: true}," +
			"pie: {gradients:{type:radial}}," +
			"line: {legendHighlightEffect:{selectedSeries:shadow}}," +
			"pyramid: {threeDimension: false,strokeColor: white, strokeOpacity: 1, strokeWidth: 3}," +
			"funnel: {datalabels: {animation: {type: verticalAll,duration: 700,easingType: quad}}}," +
			"area:{legendHighlightEffect:{unselectedSeries:saturate,selectedSeries:illuminate},marker:{enabled: true,size : 1.5}}," +
			"sunburst: {innerRadius: 60}," +
			"web:{gradients : {type : radial}}" +
			"}" +
			"}" +
			"}," +
			"canvas: {title: { show: false },shadow: { show: false },subtitle: { show: false },border: { show: false },background: { alpha: 1, color : \"#FFFFFF\" }, fontFamily: sans-serif}," +
			"legend: {enabled : true,layout : horizontal, fontColor: black, marginTop: 0,marginBottom: 0,tooltip: true,maxHeight: 95%, itemHeight: 20px," +
			"itemHoverStyle:{fontColor: white,backgroundColor: green,showOnDataHover: true}," +
			"showAs: \"{{val(0)}}\"}" +
			","+
			"tooltip: {" +
			"backgroundColor: white," +
			"fontColor: black," +
			"opacity: 1," +
			"shadow: \"2px 2px 2px rgba(0,0,0,0.3)\"" +
			"}" +
			"}";


	/**
	 * data must be an JSONArray in above skeleton format of X and Y contains the data for the chart.
	 * chartProps contains the properties of the chart like xcol,ycol,zcol etc.,
	 * chartID contains the type of the chart.
	 * */
	private JSONObject getChartData(JSONArray data, HashMap chartProp, long chartId) {

		// A fresh parse each time means the per-type edits in updateMetaData never leak between
		// charts.
		JSONObject chartData = new JSONObject(skeleton);
		JSONObject seriesData = new JSONObject();

		// Stacked bar, line, time series, area, step line, sunburst and packed bubble
		if(chartId == 6L ||
			(chartId >= 10L && chartId <= 13L) ||
			chartId == 19L ||
			chartId == 20L)
		{
			// For multi-series types, data already holds the series list built by
			// MultiSeriesData.parse, so it becomes chartdata directly and the type sits beside it.
			seriesData.put("chartdata", data)
						  .put("type", getChartName(chartId));
		}
		else {
			// Single-series data is a flat list of [label, value] pairs, so it is wrapped as one
			// series object carrying its type.
			seriesData.put("chartdata", new JSONArray().put(new JSONObject().put("type",getChartName(chartId))
					  											.put("data",data)));
		}

		chartData.put("seriesdata", seriesData);
		chartData = updateMetaData(chartData, chartProp, chartId);

		return chartData;
	}


	/**
	 * Maps a numeric chart type to the library's renderer name. Types 1 and 14 both render as pie,
	 * with the doughnut hole added later in updateMetaData. Types 10, 11 and 13 all render as
	 * line.
	 */
	private String getChartName(long chartId) {

		String name;
		switch ((int) chartId) {
			case 1:
				// Pie chart
			case 14:
				// Doughnut chart
				name = "pie";
				break;
			case 4:
				// bar chart
			case 6:
				// stacked bar chart
				name = "bar";
				break;
			case 10:
				// line chart
			case 11:
				// time series
			case 13:
				// step line chart
				name = "line";
				break;
			case 12:
				// area chart
				name = "area";
				break;
			case 15:
				//funnel chart
				name = "funnel";
				break;
			case 16:
				//pyramid chart
				name = "pyramid";
				break;
			case 17:
				//Radar chart
				name = "web";
				break;
			case 18:
				//Scatter chart
				name = "scatter";
				break;
			case 19:
				//Sunburst chart
				name = "sunburst";
				break;
			case 20:
				//Packed Bubble Chart
				name = "packedbubble";
				break;
			default:
				// Any id without a case, such as 2 or 5, aborts chart building with this
				// exception.
				throw new IllegalStateException("Unexpected value: " + chartId);
		}
		return name;
	}

	/**
	 * Fills column names, axis titles and the legend palette from chartProp, then adjusts the
	 * template for the chart family. chartProp must carry xcol and ycol. The pie family needs
	 * isPercentage, bar and scatter need categories and isVertical, and the remaining multi-series
	 * types need zcol and categories. Types 19 and 20 do not need categories.
	 */
	private JSONObject updateMetaData(JSONObject data, HashMap chartProp, long chartType) {

		// The same shared palette array is attached to every chart.
		data.getJSONObject("legend").put("colors", COLORS);
		data.getJSONObject("metadata").getJSONArray("columns").getJSONObject(0).put("columnname", chartProp.get("xcol"));
		data.getJSONObject("metadata").getJSONArray("columns").getJSONObject(1).put("columnname", chartProp.get("ycol"));
		data.getJSONObject("chart").getJSONObject("axes").getJSONObject("xaxis").getJSONObject("label").put("text", chartProp.get("xcol"));
		data.getJSONObject("chart").getJSONObject("axes").getJSONArray("yaxis").getJSONObject(0).getJSONObject("label").put("text", chartProp.get("ycol"));

		// Covers pie, doughnut, funnel, pyramid and radar (types 1 and 14 to 17). A missing
		// isPercentage entry would fail the boolean unboxing below.
		if (chartType == 1L ||
				(chartType >= 14L && chartType <= 17L)) {

			/** Doughnut, Funnel, Pyramid and Radar are Pie only*/
			boolean isPercentage = (boolean) chartProp.get("isPercentage");
			if (isPercentage) {
				// per(1) shows each slice's share of the total instead of its raw count, in both
				// the tooltip and the data label.
				data.getJSONObject("metadata").getJSONObject("axes").put("tooltip", new JSONArray().put(("{{val(0)}} : {{per(1)}}")));
				data.getJSONObject("metadata").getJSONObject("axes").put("label", new JSONArray().put(("{{per(1)}}")));
			}

			if (chartType == 14L) {

				// The inner radius is what turns the shared pie renderer into a doughnut.
				data.getJSONObject("chart").getJSONObject("plot").getJSONObject("plotoptions").getJSONObject("pie").put("innerRadius", "65%");
			}
			else if(chartType == 17L)
			{
				//Show X-Axis and Y-Axis Grid Lines
				data.getJSONObject("chart").getJSONObject("axes").getJSONObject("xaxis").put("grid", new JSONObject().put("color", "black").put("strokeWidth", 0.7));
				// Radar charts get visible grid lines on both axes.
				data.getJSONObject("chart").getJSONObject("axes").getJSONArray("yaxis").getJSONObject(0).put("grid", new JSONObject().put("color", "black").put("strokeWidth", 0.7));
			}
		} else if (chartType == 4L ||
					chartType == 18L){

			/** Bar and Scatter only */
			data.getJSONObject("metadata").getJSONObject("axes").put("clr", new JSONArray("[0]"));
			// Bar and scatter colour by column 0, so each x category gets its own palette colour.
			// The x axis categories keep the insertion order of the LinkedHashSet built by the
			// caller.
			JSONArray categories = new JSONArray();
			for (String value : ((Set<String>) chartProp.get("categories"))) {
				categories.put(value);
			}
			data.getJSONObject("chart").getJSONObject("axes").getJSONObject("xaxis").put("categories", categories);
			// Handles orientation. For vertical charts it also sets the tick label width.
			data = setLabelWidthAndAlignment(data, chartProp);

		} else {


			// Multi-series charts use column 2 as the series key, so the legend shows that value.
			data.getJSONObject("metadata").getJSONArray("columns").getJSONObject(2).put("columnname", chartProp.get("zcol"));
			data.getJSONObject("legend").put("showAs", "{{val(2)}}");

			if(chartType == 19L ||
				chartType == 20L)
			{
				// Sunburst and packed bubble treat column 2 as the first hierarchy level
				// (levelindex 0) and drop the legend text template.
				data.getJSONObject("legend").remove("showAs");
				data.getJSONObject("metadata").getJSONArray("columns").getJSONObject(2).put("levelindex",0);
				data.getJSONObject("metadata")
					.getJSONObject("axes")
					.put("tooltip", new JSONArray().put("{{val(0)}}{{val(2)}} : {{val(1)}}"));
				// Sunburst labels show both name and value. Packed bubble labels show only the
				// value.
				String label = "{{val(0)}} : {{val(1)}}";
				if(chartType == 20L)
				{
					label = "{{val(1)}}";
				}
				data.getJSONObject("metadata").getJSONObject("axes").put("label", new JSONArray().put(label));

			}
			else {
				// Line, area, time-series and stacked bar tooltips show category, series and count
				// together.
				data.getJSONObject("metadata").getJSONObject("axes").put("tooltip", new JSONArray().put(("{{val(0)}} : {{val(2)}} : {{val(1)}}")));
				JSONArray categories = new JSONArray();
				for (String value : ((Set<String>) chartProp.get("categories"))) {
					categories.put(value);
				}
				data.getJSONObject("chart").getJSONObject("axes").getJSONObject("xaxis").put("categories", categories);
				// Stacked bar (6) turns on stacking and stack totals. Step line (13) draws steps
				// that change after each point.
				if (chartType == 6L) {
					data = setLabelWidthAndAlignment(data, chartProp);

					// getJSONObject returns the live nested object, so the edits to bar already
					// land inside data.
					JSONObject bar = data.getJSONObject("chart").getJSONObject("plot").getJSONObject("plotoptions").getJSONObject("bar");
					bar.put("stacked", new JSONObject().put("enabled", true));
					bar.put("datalabels", new JSONObject().put("stackLabels", new JSONObject().put("show", true)));
					data.getJSONObject("chart").getJSONObject("plot").getJSONObject("plotoptions").put("bar", bar);
				} else if (chartType == 13L) {
					data.getJSONObject("chart").getJSONObject("plot").getJSONObject("plotoptions").getJSONObject("line").put("mode", "stepAfter");
				}
			}
		}
		return data;
	}

	/**
	 * Horizontal charts (isVertical false) rotate the axes and move the rotated tick-label style
	 * from the x axis to the first y axis, replacing its plain style. Vertical charts only get a
	 * minimum tick-label width.
	 */
	private JSONObject setLabelWidthAndAlignment(JSONObject data, HashMap chartProp) {

		boolean isVertical = (boolean) chartProp.get("isVertical");
		if (!isVertical) {
			data.getJSONObject("chart").getJSONObject("axes").put("rotated", true);

			JSONObject tickLabel = data.getJSONObject("chart")
					.getJSONObject("axes")
					.getJSONObject("xaxis")
					.getJSONObject("ticklabel");
			// The style object is removed from xaxis before it is attached to yaxis, so it appears
			// on one axis only.
			data.getJSONObject("chart").getJSONObject("axes").getJSONObject("xaxis").remove("ticklabel");
			data.getJSONObject("chart")
					.getJSONObject("axes")
					.getJSONArray("yaxis")
					.getJSONObject(0)
					.put("ticklabel", tickLabel);

		} else {

			int length;
			try {
				// Any failure reading the setting falls back to 50. This includes a missing key, a
				// null that fails unboxing, or a non-Integer value.
				length = (Integer) ReportUtil.getInstance().getReportSettingVariables().get("labelLengthSBC");
			} catch (Exception e) {
				length = 50;
			}

			// A configured 0 means no limit elsewhere, so here it is replaced by the default.
			if (length == 0)
				length = 50;

			// Width is 20 per allowed label character. For example, a setting of 30 gives 600, and
			// the default 50 gives 1000.
			data.getJSONObject("chart")
					.getJSONObject("axes")
					.getJSONObject("xaxis")
					.getJSONObject("ticklabel")
					.put("minWidth", (length * 20));
		}
		return data;
	}

	/**
	 * Convenience form with report id 0 and list-view events switched off.
	 */
	public JSONObject constructChartData(ResultSet rs, HashMap colDetails, HashMap chartProperties, boolean tooltip, boolean isWidget, Locale locale) throws Exception
	{
		return constructChartData(rs, colDetails, chartProperties, tooltip, isWidget, locale, 0L, false);
	}

	/* To construct the chart data for the chart library
	 * based on the chart type.
	 */
	public JSONObject constructChartData(ResultSet rs, HashMap colDetails, HashMap chartProperties, boolean tooltip, boolean isWidget, Locale locale, Long reportId, boolean isListViewEnabled) throws Exception {

		// Expects result-set column 1 to hold the count and column 2 the category or x value. For
		// multi-series charts, column 3 holds the series key, and line-family charts instead count
		// one per row. graphData stays null when chartType matches none of the branches below.
		JSONObject graphData = null;
		int row_count = 0;
		SDResourceBundle bnd = new SDResourceBundle(locale);
		List<String> otherNegate = new LinkedList<>();
		String others = ""; //"sdp.inventory.assethome.others"
		try {
			// Localized label for the bucket that collects entries beyond the display limit. If
			// the lookup fails, the English text is used.
			others = bnd.getString("sdp.inventory.assethome.others");
		} catch (Exception e) {
			others = "Others";
		}
		// Effectively final copy so the stream lambdas below can use it.
		final String finalOthers = others;

		// Without a chart type there is nothing to build, so null is returned before any rows are
		// read.
		if(chartProperties == null || chartProperties.get("chartType") == null)
		{
			return null;
		}

		long chartType = Long.parseLong(chartProperties.get("chartType").toString());

		// Text shown for empty dates. The setting is tried as a resource key, and if it is not
		// one, the raw setting text is used.
		String defaultValue = ReportUtil.getInstance().getReportSettingVariables().get("replace_null_as").toString();
		try
		{
			defaultValue = bnd.getString(defaultValue);
		}
		catch(Exception ex){}


		// Pie, bar, doughnut, funnel, pyramid, radar and scatter
		if (chartType == 1L ||
				chartType == 4L ||
				(chartType >= 14L && chartType <= 18L)) {

			ColumnData col = null;
			int limit = 0;
			HashMap chartProp = new HashMap();

			// Types 1 and 15 to 17 and doughnut 14 count as pie-like here. Only 4 and 18 count as
			// bar-like.
			boolean isBarChart = chartType == 4L || chartType == 18L;
			boolean isPieChart = !isBarChart;

			Set<String> categories = new LinkedHashSet<>();

			if (isPieChart) {
				col = (ColumnData) colDetails.get(chartProperties.get("group_column"));
				limit = 22;
				// display_format must be stored as a Long for this cast. The value 2 selects
				// percentage labels.
				chartProp.put("isPercentage", 2L == (long) chartProperties.get("display_format"));
			} else if (isBarChart) {
				col = (ColumnData) colDetails.get(chartProperties.get("barXGroup1"));
				limit = (int) ReportUtil.getInstance().maxColumnsBarChart();
				// Bar charts are vertical only when barChartBy is exactly "V".
				chartProp.put("isVertical", "V".equals(chartProperties.get("barChartBy")));
			}

			JSONArray data = new JSONArray();

			// The column's declared Java type chooses how column 2 is read. Any type not listed
			// leaves data empty and row_count 0.
			if ("java.util.Date".equals(col.DATA_TYPE)) {
				String date = null;
				Long l = null;
				HashMap<String, Long> values = new HashMap<>();
				while (rs.next()) {
					row_count++;
					date = getDateFormatForGraph(rs.getLong(2),defaultValue);
					l = rs.getLong(1);
					// Rows whose timestamps format to the same day string are merged and their
					// counts summed. Categories record each date once, in first-seen order.
					if (values.containsKey(date)) {
						values.put(date, values.get(date) + l);
					} else {
						values.put(date, l);
						if(isBarChart) {
							categories.add(date);
						}
					}
				}

				// Iterates a HashMap, so the order of data entries is not the result-set order,
				// unlike the categories set.
				for (String key : values.keySet()) {
					data.put(new JSONArray().put(key).put(values.get(key)));
				}
			} else if("java.lang.Long".equals(col.DATA_TYPE) ||
						"java.lang.Integer".equals(col.DATA_TYPE) ||
						"java.lang.String".equals(col.DATA_TYPE))
			{
				// One entry per row with no merging. A repeated label produces separate entries
				// but a single category.
				while(rs.next())
				{
					row_count++;
					String label = rs.getString(2);
					data.put(new JSONArray().put(label).put(rs.getLong(1)));
					if(isBarChart)
					{
						categories.add(label);
					}
				}
			}
			else if("java.lang.Double".equals(col.DATA_TYPE))
			{
				while(rs.next())
				{
					row_count++;
					// Normalises numeric labels through DoubleFormat so the label text matches how
					// doubles are displayed elsewhere.
					String label = DoubleFormat.format(rs.getString(2));
					data.put(new JSONArray().put(label).put(rs.getDouble(1)));
					if(isBarChart)
					{
						categories.add(label);
					}
				}
			}
			else if("java.lang.Boolean".equals(col.DATA_TYPE))
			{
				String bool = null;
				while(rs.next())
				{
					row_count++;
					bool = rs.getString(2);
					// Only "0" or case-insensitive "false" count as false. Any other text,
					// including null, is treated as true. Pie and doughnut prefix the column
					// display name so the legend reads on its own.
					if ("0".equals(bool) || "false".equalsIgnoreCase(bool)) {
						bool = chartType == 1L || chartType == 14L ? col.DISPLAY_NAME+" (false)" : "false";
					} else {
						bool = chartType == 1L || chartType == 14L ? col.DISPLAY_NAME+" (true)" : "true";
					}
					data.put(new JSONArray().put(bool).put(rs.getLong(1)));
					if(isBarChart)
					{
						categories.add(bool);
					}
				}
			}

			if(!tooltip)
			{
				// Tooltip views keep every entry. Otherwise, when entries exceed limit, the first
				// limit-1 are kept and the rest fold into one Others entry. For example, 30 pie
				// entries become 21 plus Others. Pie charts pass a throwaway set because they have
				// no categories.
				data = data.length() > limit ? parseData(data,limit-1,isBarChart ? categories : new HashSet<>(),otherNegate) : data;
			}

			chartProp.put("xcol", col.DISPLAY_NAME);
			chartProp.put("ycol", bnd.getString("sdp.reports.customReport.reportcount"));
			if (isBarChart) {
				chartProp.put("categories", categories);
			}

			// ycol is always the localized count caption, since every chart here plots counts.
			graphData = getChartData(data, chartProp, chartType);

		}
		else if(chartType == 6L)
		{
			// Stacked bar chart
			ColumnData xbar = (ColumnData) colDetails.get(chartProperties.get("barXGroup1"));
			// xbar supplies the category axis from column 2, and ybar's type decides how the
			// series key in column 3 is read and formatted.
			ColumnData ybar = (ColumnData) colDetails.get(chartProperties.get("barYCountColumn"));
			// Tooltip views use -1, which also skips the otherNegate collection below.
			int limit = tooltip ? -1: (int) ReportUtil.getInstance().maxColumnsBarChart()	;
			MultiSeriesData rawData = new MultiSeriesData();

			if ("java.lang.Long".equals(ybar.DATA_TYPE)) {

				if ("java.util.Date".equals(xbar.DATA_TYPE)){
					String grp = null;
					String date = null;
					Number n = null;
					while (rs.next()) {
						row_count++;
						// Each row adds its count to the cell for series (column 3) and category
						// (column 2). Category labels pass through trimChartLabel with type 6.
						grp = rs.getString(3);
						date = trimChartLabel(chartType, getDateFormatForGraph(rs.getLong(2),defaultValue));
						rawData.add(grp, date, rs.getLong(1));
					}
				} else {
					String doubleValue;
					while (rs.next()) {
						row_count++;
						// Only double x values are reformatted, and other x types keep the raw
						// string.
						doubleValue = "java.lang.Double".equals(xbar.DATA_TYPE) ? DoubleFormat.format(rs.getString(2)) : rs.getString(2);
						rawData.add(rs.getString(3), trimChartLabel(chartType, doubleValue), rs.getLong(1));
					}
				}
			} else if ("java.lang.Double".equals(ybar.DATA_TYPE)) {

				if ("java.util.Date".equals(xbar.DATA_TYPE)) {
					String grp = null;
					String date = null;
					Number n = null;
					while (rs.next()) {
						row_count++;
						// Double series keys are normalised through DoubleFormat so equal numbers
						// group under one key.
						grp = DoubleFormat.format(rs.getString(3));
						date = trimChartLabel(chartType, getDateFormatForGraph(rs.getLong(2),defaultValue));
						rawData.add(grp, date, rs.getLong(1));
					}
				} else {
					String key;
					while (rs.next()) {
						row_count++;
						key = DoubleFormat.format(rs.getString(3));
						String value = rs.getString(2);
						value = "java.lang.Double".equals(xbar.DATA_TYPE) ? DoubleFormat.format(value) : value;
						rawData.add(key, trimChartLabel(chartType, value), rs.getLong(1));
					}
				}
			} else if ("java.lang.Integer".equals(ybar.DATA_TYPE)) {

				if ("java.util.Date".equals(xbar.DATA_TYPE)){
					String grp = null;
					String date = null;
					Number n = null;
					while (rs.next()) {
						row_count++;
						grp = rs.getString(3);
						date = trimChartLabel(chartType, getDateFormatForGraph(rs.getLong(2),defaultValue));
						rawData.add(grp, date, rs.getLong(1));
					}
				} else {
					while (rs.next()) {
						row_count++;
						rawData.add(rs.getString(3), trimChartLabel(chartType, rs.getString(2)), rs.getLong(1));
					}
				}
			} else if ("java.lang.String".equals(ybar.DATA_TYPE)) {

				if ("java.util.Date".equals(xbar.DATA_TYPE)){
					String grp = null;
					String date = null;
					Number n = null;
					while (rs.next()) {
						row_count++;
						grp = rs.getString(3);
						date = trimChartLabel(chartType, getDateFormatForGraph(rs.getLong(2),defaultValue));
						rawData.add(grp, date, rs.getLong(1));
					}
				} else {
					String valueStr;
					while (rs.next()) {
						row_count++;
						valueStr = rs.getString(2);
						valueStr = "java.lang.Double".equals(xbar.DATA_TYPE) ? DoubleFormat.format(valueStr) : valueStr;
						rawData.add(rs.getString(3), trimChartLabel(chartType, valueStr), rs.getLong(1));
					}
				}
			} else if ("java.lang.Boolean".equals(ybar.DATA_TYPE)) {

				if ("java.util.Date".equals(xbar.DATA_TYPE)){
					String grp = null;
					String date = null;
					Number n = null;
					while (rs.next()) {
						row_count++;
						// getBoolean gives false for SQL NULL, so null series values join the
						// "false" series.
						grp = Boolean.valueOf(rs.getBoolean(3)).toString();
						date = trimChartLabel(chartType, getDateFormatForGraph(rs.getLong(2),defaultValue));
						rawData.add(grp, date, rs.getLong(1));
					}
				} else {
					String legend;
					String valueStr;
					while (rs.next()) {
						row_count++;
						legend = Boolean.valueOf(rs.getBoolean(3)).toString();
						// The IS_VIOLATED column gets localized violated / not violated legend
						// names instead of true/false.
						if(ybar.COLUMN_NAME.equalsIgnoreCase("IS_VIOLATED"))
						{
							Boolean value = rs.getBoolean(3);
							if(value){
								legend = bnd.getString("common.violated");
							}else{
								legend = bnd.getString("common.not.violated");
							}
						}
						valueStr = rs.getString(2);
						valueStr = "java.lang.Double".equals(xbar.DATA_TYPE) ? DoubleFormat.format(valueStr) : valueStr;
						rawData.add(legend, trimChartLabel(chartType, valueStr), rs.getLong(1));
					}
				}
			} else if ("java.util.Date".equals(ybar.DATA_TYPE)) {

				if ("java.util.Date".equals(xbar.DATA_TYPE)){
					String grp = null;
					String date = null;
					Number n = null;
					while (rs.next()) {
						row_count++;
						// Date series keys are formatted like x dates, so a zero timestamp becomes
						// the replace-null text.
						grp = getDateFormatForGraph(rs.getLong(3),defaultValue);
						date = trimChartLabel(chartType, getDateFormatForGraph(rs.getLong(2),defaultValue));
						rawData.add(grp, date, rs.getLong(1));
					}
				} else {
					String doubleValue;
					while (rs.next()) {
						row_count++;
						doubleValue = "java.lang.Double".equals(xbar.DATA_TYPE) ? DoubleFormat.format(rs.getString(2)) : rs.getString(2);
						rawData.add(getDateFormatForGraph(rs.getLong(3),defaultValue), trimChartLabel(chartType, doubleValue), rs.getLong(1));
					}
				}
			}

			HashMap chartProp = new HashMap();
			chartProp.put("xcol", xbar.DISPLAY_NAME);
			chartProp.put("ycol", bnd.getString("sdp.reports.customReport.reportcount"));
			chartProp.put("zcol", ybar.DISPLAY_NAME);
			chartProp.put("isVertical", "V".equals(chartProperties.get("barChartBy")));

			// Read before parse, because the category count decides whether an Others bucket
			// exists for the list-view events.
			Set<String> categories = rawData.getCategories();
			JSONArray data = rawData.parse(limit-1, bnd);
			// Only when more categories than limit+1 exist does otherNegate list every category
			// except Others, for the click handler to use.
			if(limit > -1 && categories.size() > limit+1)
			{
				otherNegate = rawData.getCategories().stream()
						.filter(category -> !finalOthers.equals(category))
						.collect(Collectors.toList());
			}

			// Read again after parse so the axis receives the categories as parse left them.
			chartProp.put("categories",rawData.getCategories());
			graphData = getChartData(data, chartProp, chartType);

		}
		else if(chartType >= 10L && chartType <= 13L ||
				  chartType == 19L ||
				  chartType == 20L
		) {

			// Line, time series, area, step line, sunburst and packed bubble
			int limit = tooltip ? -1 : 18;
			String dFormat, dateCol, groupCol;
			boolean quarter = false;
			// Time series (11) maps a period name to a SimpleDateFormat pattern and never caps
			// series (limit -1). Line and area use their stored format string as the pattern
			// directly.
			if(chartType == 11L) {
				dateCol = "timeXDate";
				groupCol = "timeXGroup";
				limit = -1;
				dFormat = chartProperties.get("timeDateFormat").toString().trim();
				switch (dFormat){
					case "Year": dFormat = "yyyy";break;
					case "Month": dFormat = "MMM-yyyy";break;
					case "Day" : dFormat = "dd-MMM-yyyy";break;
					// Week uses week-based year (YYYY), week number (ww) and day-of-week number
					// (u).
					case "Week" : dFormat = "YYYY-'W'ww-u";break;
					// Quarter uses "-yyyy" only for the year, and the Q prefix is computed from
					// the month below.
					case "Quarter": dFormat = "-yyyy"; quarter = true; break;
				}
			} else if(chartType == 12L)
			{
				dateCol = "areaXDate";
				groupCol = "areaXGroup";
				dFormat = chartProperties.get("areaDateFormat").toString().trim();
			} else {
				dateCol = "lineXDate";
				groupCol = "lineXGroup";
				dFormat = chartProperties.get("lineDateFormat").toString().trim();
			}

			// The name group holds the x-axis date column and count holds the series column,
			// despite the names. If either is missing, no rows are read and the chart is empty.
			ColumnData group = (ColumnData) colDetails.get(chartProperties.get(dateCol));
			ColumnData count = (ColumnData) colDetails.get(chartProperties.get(groupCol));
			// An unknown pattern string makes this constructor throw IllegalArgumentException
			// before any row is read.
			SimpleDateFormat sdf = new SimpleDateFormat(dFormat, locale);
			MultiSeriesData rawData = new MultiSeriesData();

			if (group != null && count != null) {

				Calendar cal = Calendar.getInstance(locale);

				String row = null;
				String col = null;
				long timeInMillis = 0;

				if ("java.util.Date".equals(count.DATA_TYPE)) {
					while (rs.next()) {
						row_count++;
						timeInMillis = rs.getLong(2);
						row = getDateFormatForGraph(rs.getLong(3),defaultValue);
						// Zero means a null date from getLong. Such rows are grouped under the
						// replace-null text.
						if (timeInMillis != 0) {
							cal.setTimeInMillis(timeInMillis);
							if(quarter)
							{
								// Calendar months run 0 to 11, so month/3+1 gives the quarter. For
								// example, May is 4, and 4/3+1 gives Q2, followed by the formatted
								// "-yyyy".
								col = "Q"+((cal.get(Calendar.MONTH)/3)+1)+sdf.format(cal.getTime());
							}
							else
							{
								col = sdf.format(cal.getTime());
							}
						} else {
							col = defaultValue;
						}
						// Each row counts as one, so column 1 is not read for line-family charts.
						rawData.add(row, col, 1L);
					}
				} else if ("java.lang.Boolean".equals(count.DATA_TYPE)) {
					while (rs.next()) {
						row_count++;
						timeInMillis = rs.getLong(2);
						row = rs.getString(3);
						// Series values "1" or case-insensitive "true" become "yes", and anything
						// else, including null, becomes "no".
						if ("1".equals(row) || "true".equalsIgnoreCase(row)) {
							row = "yes";
						} else {
							row = "no";
						}
						if (timeInMillis != 0) {
							cal.setTimeInMillis(timeInMillis);
							if(quarter)
							{
								col = "Q"+((cal.get(Calendar.MONTH)/3)+1)+sdf.format(cal.getTime());
							}
							else
							{
								col = sdf.format(cal.getTime());
							}
						} else {
							col = defaultValue;
						}
						rawData.add(row, col, 1L);
					}
				} else {
					while (rs.next()) {
						row_count++;
						timeInMillis = rs.getLong(2);
						row = rs.getString(3);
						row = "java.lang.Double".equals(count.DATA_TYPE) ? DoubleFormat.format(row) : row;
						if (timeInMillis != 0) {
							cal.setTimeInMillis(timeInMillis);
							if(quarter)
							{
								col = "Q"+((cal.get(Calendar.MONTH)/3)+1)+sdf.format(cal.getTime());
							}
							else
							{
								col = sdf.format(cal.getTime());
							}
						} else {
							col = defaultValue;
						}
						rawData.add(row, col, 1L);
					}
				}
			}

			// Display names fall back to null when a column was missing.
			HashMap chartProp = new HashMap();
			chartProp.put("xcol", group != null ? group.DISPLAY_NAME : null);
			chartProp.put("ycol", bnd.getString("sdp.reports.customReport.reportcount"));
			chartProp.put("zcol", count != null ? count.DISPLAY_NAME : null);


			Set<String> categories = rawData.getCategories();
			JSONArray data = rawData.parse(limit-1, bnd);
			// Same Others test as the stacked bar branch, using limit 18 for line, area, step
			// line, sunburst and packed bubble outside tooltips.
			if(limit > -1 && categories.size() > limit+1)
			{
				otherNegate = rawData.getCategories().stream()
						.filter(category -> !finalOthers.equals(category))
						.collect(Collectors.toList());
			}

			chartProp.put("categories",rawData.getCategories());
			graphData = getChartData(data, chartProp, chartType);
		}
		// Adds click-event settings so the front end can open list views. stringToValue("true")
		// yields Boolean.TRUE, not a string.
		if(isListViewEnabled)
		{
			List<String> finalOtherNegate = otherNegate;
			graphData.getJSONObject("chart").getJSONObject("plot")
					 .put("events", new JSONObject());
			graphData.getJSONObject("chart").getJSONObject("plot")
					 .getJSONObject("events")
					 .put("enabled", (Object)JSONObject.stringToValue("true"));
			graphData.getJSONObject("chart").getJSONObject("plot")
					.getJSONObject("events")
					.put("reportId", reportId);
			graphData.getJSONObject("chart").getJSONObject("plot")
					 .getJSONObject("events")
					 .put("otherNegate", new JSONArray(finalOtherNegate));
		}
		// Counts result-set rows read, not chart points after merging or trimming.
		graphData.put("row_count",row_count);
		// Tooltip and widget views get scrolling and a vertical legend on the same object.
		return tooltip || isWidget ? enableScrollAndVerticalLegend(graphData) : graphData;
	}

	/**
	 * API variant that reads rows from chartData instead of a ResultSet. Key 1 holds a JSONArray
	 * of row objects, key 3 holds the name of the count field, key 5 holds an optional date
	 * format, and search_criteria is optional. Unlike the ResultSet variant, counts come from the
	 * count field for every chart type, and null values are labelled "not assigned".
	 */
	public JSONObject constructChartData(APITabularReportConfig trc, HashMap<String, ColumnData> colDetails, boolean tooltip, Locale locale, HashMap<Object, Object> chartData, boolean isWidget, boolean isListViewEnabled) throws Exception {

		HashMap<String, Object> chartProperties = trc.getChartProperties();
		SDResourceBundle bnd = new SDResourceBundle(locale);
		List<String> othersNegate = new ArrayList<>();
		Long reportId = trc.getReportId() != null ? trc.getReportId() : 0L;

		if(chartProperties == null || chartProperties.get("chartType") == null)
		{
			return null;
		}

		String dateFormat = null;

		JSONObject graphData = null;
		APIReportUtil apiReportUtil = APIReportUtil.getInstance();
		// The date format is handed to getFieldValue for every date field read below.
		if(chartData != null && chartData.containsKey(5))
		{
			dateFormat = (String) chartData.get(5);
		}
		if(isWidget)
		{
			// Widget requests flag the chart properties map with isFusionChart.
			chartProperties.put("isFusionChart","true");
		}
		HashMap chartProp = new HashMap();
		long chartType = Long.parseLong(chartProperties.get("chartType").toString());
		// Pie, bar, doughnut, funnel, pyramid, radar and scatter
		if (chartType == 1L ||
				chartType == 4L ||
				(chartType >= 14L && chartType <= 18L)) {

			int limit = 0;

			boolean isBarChart = chartType == 4L || chartType == 18L;
			boolean isPieChart = !isBarChart;

			Set<String> categories = new LinkedHashSet<>();

			ColumnData cdata = null;
			if (isPieChart) {
				cdata =  colDetails.get(chartProperties.get("group_column"));
				limit = 22;
				chartProp.put("isPercentage", 2L == (long) chartProperties.get("display_format"));
			} else if (isBarChart) {
				cdata =  colDetails.get(chartProperties.get("barXGroup1"));
				limit = (int) ReportUtil.getInstance().maxColumnsBarChart();
				chartProp.put("isVertical", "V".equals(chartProperties.get("barChartBy")));
			}

			// A missing key 1 gives zero iterations and an empty chart.
			JSONArray chartArr = (JSONArray)chartData.get(1);
			String fnCol = (String)chartData.get(3);
			String dataType = cdata.DATA_TYPE;
			Object val;
			Long value;
			JSONArray dataArr=new JSONArray();
			int len = (chartArr != null) ? chartArr.length() : 0;
			for(int i=0; i < len; i++)
			{
				JSONObject data = chartArr.getJSONObject(i);
				// getFieldValue turns a row object into the display value for the column. A null
				// or empty result is labelled "not assigned" from the default-locale bundle.
				val = apiReportUtil.getFieldValue(cdata, data, true, dateFormat);

				String name;
				if(val!=null && !val.equals("")){
					if ("java.lang.Boolean".equalsIgnoreCase(dataType)) {
						if ((boolean)val) {
							// Only pie (1) prefixes the display name, with no space before the
							// bracket. Doughnut and the others use bare true/false.
							name = chartType == 1L ? cdata.DISPLAY_NAME+"(true)" : "true";
						} else {
							name = chartType == 1L ? cdata.DISPLAY_NAME+"(false)" : "false";
						}
					} else {
						name = val.toString();
					}
				}else {
					name = SDResourceBundle.getDefaultLocaleResourceBundle().getString("sdp.common.notassigned");
				}
				// getLong throws JSONException when a row lacks the count field.
				value = data.getLong(fnCol);
				dataArr.put(new JSONArray().put(name).put(value));
				if(isBarChart) {
					categories.add(name);
				}
			}
			if(!tooltip)
			{
				// Same trimming into an Others entry as the ResultSet variant. othersNegate
				// receives the labels that were kept.
				dataArr = dataArr.length() > limit ? parseData(dataArr,limit-1,isBarChart ? categories : new HashSet<>(),othersNegate) : dataArr;
			}

			chartProp.put("xcol", cdata.DISPLAY_NAME);
			chartProp.put("ycol", bnd.getString("sdp.reports.customReport.reportcount"));
			if (isBarChart) {
				chartProp.put("categories", categories);
			}

			graphData = getChartData(dataArr, chartProp, chartType);

		}
		else if(chartType == 6L)
		{
			// Stacked bar chart
			ColumnData xbar = (ColumnData) colDetails.get(chartProperties.get("barXGroup1"));
			ColumnData ybar = (ColumnData) colDetails.get(chartProperties.get("barYCountColumn"));
			// Categories are not trimmed through trimChartLabel and no otherNegate list is built
			// in this branch.
			int limit = tooltip ? -1: (int) ReportUtil.getInstance().maxColumnsBarChart()	;
			MultiSeriesData rawData = new MultiSeriesData();

			JSONArray chartArr = (JSONArray)chartData.get(1);
			Object fnCol = chartData.get(3);

			String barColName;
			Object barCol;

			String stackColName;
			Object stackCol;

			Long value;

			int len = (chartArr != null) ? chartArr.length() : 0;
			for(int i =0;i<len;i++){
				JSONObject data = chartArr.getJSONObject(i);
				barCol = apiReportUtil.getFieldValue(xbar, data, true, dateFormat);
				if(barCol != null){
					barColName = barCol.toString();
				}else {
					barColName = SDResourceBundle.getDefaultLocaleResourceBundle().getString("sdp.common.notassigned");
				}

				stackCol = apiReportUtil.getFieldValue(ybar, data, true, dateFormat);
				if(stackCol != null) {
					stackColName = stackCol.toString();
				}else {
					stackColName = SDResourceBundle.getDefaultLocaleResourceBundle().getString("sdp.common.notassigned");
				}

				value = data.getLong((String) fnCol);

				// Series key comes from ybar and category from xbar, matching the ResultSet
				// variant's order.
				rawData.add(stackColName,barColName,value);
			}

			chartProp.put("xcol", xbar.DISPLAY_NAME);
			chartProp.put("ycol", bnd.getString("sdp.reports.customReport.reportcount"));
			chartProp.put("zcol", ybar.DISPLAY_NAME);
			chartProp.put("isVertical", "V".equals(chartProperties.get("barChartBy")));

			JSONArray data = rawData.parse(limit-1, bnd);
			chartProp.put("categories",rawData.getCategories());
			graphData = getChartData(data, chartProp, chartType);

		}
		else if(chartType >= 10L && chartType <= 13L ||
				chartType == 19L ||
				chartType == 20L
				) {

			// Line, time series, area, step line, sunburst and packed bubble
			int limit = tooltip ? -1 : 18;
			String dFormat, dateCol, groupCol;
			boolean quarter = false;
			if(chartType == 11L) {
				dateCol = "timeXDate";
				groupCol = "timeXGroup";
				// As in the ResultSet variant, time series always keeps every series.
				limit = -1;
				dFormat = chartProperties.get("timeDateFormat").toString().trim();
				switch (dFormat){
					case "Year": dFormat = "yyyy";break;
					case "Month": dFormat = "MMM-yyyy";break;
					case "Day" : dFormat = "dd-MMM-yyyy";break;
					case "Week" : dFormat = "YYYY-'W'ww-u";break;
					case "Quarter": dFormat = "-yyyy";quarter = true; break;
				}
			} else if(chartType == 12L)
			{
				dateCol = "areaXDate";
				groupCol = "areaXGroup";
				dFormat = chartProperties.get("areaDateFormat").toString().trim();
			} else {
				dateCol = "lineXDate";
				groupCol = "lineXGroup";
				dFormat = chartProperties.get("lineDateFormat").toString().trim();
			}

			ColumnData dateColumn = (ColumnData) colDetails.get((String)chartProperties.get(dateCol));
			ColumnData groupColumn = (ColumnData) colDetails.get((String)chartProperties.get(groupCol));
			MultiSeriesData rawData = new MultiSeriesData();

			if (dateColumn != null && groupColumn != null) {

				Calendar cal = Calendar.getInstance(locale);

				String row = null;
				String col = null;

				Object result;
				Object result1;
				String fieldType;
				Date date = null;
				JSONArray chartArr = (JSONArray) chartData.get(1);
				Object fnCol = chartData.get(3);
				int len = chartArr != null ? chartArr.length() : 0;
				for(int i=0; i < len; i++)
				{
					JSONObject data = chartArr.getJSONObject(i);

					result = apiReportUtil.getFieldValue(dateColumn, data, true, dateFormat);
					if(result != null){
						if (chartType == 11L) {
							// Time-series date values are expected as "dd/MM/yyyy" strings. They
							// are parsed, then re-rendered in the chosen period pattern. A string
							// in another format throws ParseException.
							SimpleDateFormat dateFormatter = new SimpleDateFormat("dd/MM/yyyy");
							SimpleDateFormat sdf = new SimpleDateFormat(dFormat, locale);
							date = dateFormatter.parse((String) result);
							cal.setTime(date);
							if(quarter)
							{
								// Same quarter arithmetic as above. For example, a month index of
								// 10 gives Q4.
								col = "Q"+((cal.get(Calendar.MONTH)/3)+1)+sdf.format(cal.getTime());
							}
							else
							{
								col = sdf.format(cal.getTime());
							}

						} else {
							// Non-time-series charts use the value's text as the category without
							// reformatting.
							col = result.toString();
						}
					}else {
						col = SDResourceBundle.getDefaultLocaleResourceBundle().getString("sdp.common.notassigned");
					}

					result1 = apiReportUtil.getFieldValue(groupColumn, data, true, dateFormat);
					if(result1 != null) {
						fieldType = groupColumn.DATA_TYPE;
						if ("java.lang.Boolean".equalsIgnoreCase(fieldType)) {

							// A Boolean series value becomes yes/no. A non-Boolean value here
							// would fail the cast.
							if ((Boolean) result1) {
								row = "yes";
							} else {
								row = "no";
							}
						} else {
							row = result1.toString();
						}
					}else {
						row = SDResourceBundle.getDefaultLocaleResourceBundle().getString("sdp.common.notassigned");
					}

					// Unlike the ResultSet variant, which adds one per row, each row contributes
					// its count field.
					Long value = data.getLong((String) fnCol);
					rawData.add(row, col, value);
				}
			}

			chartProp.put("xcol", dateColumn != null ? dateColumn.DISPLAY_NAME : null);
			chartProp.put("ycol", bnd.getString("sdp.reports.customReport.reportcount"));
			chartProp.put("zcol", groupColumn != null ? groupColumn.DISPLAY_NAME : null);


			JSONArray data = rawData.parse(limit-1, bnd);

			chartProp.put("categories",rawData.getCategories());
			graphData = getChartData(data, chartProp, chartType);
		}

		if (isListViewEnabled) {

			List<String> finalOtherNegate = othersNegate;
			graphData.getJSONObject("chart").getJSONObject("plot")
					 .put("events", new JSONObject());
			graphData.getJSONObject("chart").getJSONObject("plot")
					 .getJSONObject("events")
					 .put("enabled", (Object)JSONObject.stringToValue("true"));
			graphData.getJSONObject("chart").getJSONObject("plot")
					 .getJSONObject("events")
					 .put("isAPISupported", (Object)JSONObject.stringToValue("true"));
			graphData.getJSONObject("chart").getJSONObject("plot")
					 .getJSONObject("events")
					 .put("reportId", reportId);
			graphData.getJSONObject("chart").getJSONObject("plot")
					 .getJSONObject("events")
					 .put("otherNegate", new JSONArray(finalOtherNegate));
			// Search criteria are forwarded only when present and non-null, so the list view can
			// reapply the report filter.
			if (chartData != null && chartData.containsKey("search_criteria") && chartData.get("search_criteria") != null) {
				graphData.getJSONObject("chart").getJSONObject("plot")
						.getJSONObject("events")
						.put("search_criteria", chartData.get("search_criteria"));
			}
		}
		// row_count is the number of row objects supplied, not the number of chart points.
		if (graphData != null) {
			JSONArray chartArr = (JSONArray) chartData.get(1);
			int len = chartArr != null ? chartArr.length() : 0;
			graphData.put("row_count", len);
		}

		return tooltip || isWidget ? enableScrollAndVerticalLegend(graphData) : graphData;
	}


	/**
	 * Mutates and returns the same object. Categories get a fixed thickness of 50 with a draggable
	 * slider, and the legend is stacked vertically.
	 */
	private  JSONObject enableScrollAndVerticalLegend(JSONObject chartData) {

		chartData.getJSONObject("chart")
				 .put("scroll",new JSONObject("{enabled: true,categoryThickness: 50,slider: {cursor: moveF}}"));
		chartData.getJSONObject("legend")
				 .put("layout","vertical");
		return chartData;
	}

	/**
	 * Positive timestamps, and also a null argument, are formatted with the current user's date
	 * format via TimeFormat.getYearMonthDay. Zero or negative values return defaultValue. Callers
	 * pass getLong results, which are 0 for SQL NULL.
	 */
	private String getDateFormatForGraph(Long dateValue,String defaultValue) throws Exception {
		String format = defaultValue;

		if(dateValue == null || dateValue > 0)
		{
			format = new SimpleDateFormat(ServiceDeskUtil.getDateFormatForUser(ServiceDeskUtil.getInstance().getUserId())).format(TimeFormat.getYearMonthDay(dateValue));
		}
		return format;
	}

	/**
	 * Keeps entries 0 to limit-1 and folds the rest into one Others entry. Kept labels are
	 * recorded in othersNegate, and the categories set is rewritten to match. With 25 entries and
	 * limit 21, four entries are summed into Others, giving 22 entries.
	 */
	private JSONArray parseData(JSONArray data, int limit, Set<String> categories, List<String> othersNegate) {

		long value = 0;
		// Entries from the limit onwards are merged into a single "Others" entry
		int i = limit;
		// remove shifts later elements left, so index i stays fixed until the array shrinks to
		// limit.
		while (i < data.length()) {
			value += data.getJSONArray(i).getLong(1);
			categories.remove(data.getJSONArray(i).getString(0));
			// Folded labels also leave the categories set, so the axis no longer lists them.
			data.remove(i);
		}
		String others; //"sdp.inventory.assethome.others"
		try {
			 // Looked up with the current user's bundle. If the lookup fails, the English text is
			 // used.
			 others = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId()).getString("sdp.inventory.assethome.others");
		} catch (Exception e) {
			others = "Others";
		}
		// Others is appended last in the LinkedHashSet, matching the final data entry.
		categories.add(others);
		// Records the kept labels only. Others itself is added after this loop.
		for(int index=0;index<data.length();index++)
		{
			JSONArray innerArray = data.getJSONArray(index); // Get the JSONArray at index

			// Check if the array has at least one element
			if (innerArray.length() > 0) {
				String key = innerArray.getString(0);
				othersNegate.add(key);
			}
		}

		// The Others value is the summed count of every folded entry.
		data.put(new JSONArray().put(others).put(value));

		return data;
	}

	/**
	 * Shortens category labels to the labelLengthSBC setting and appends "..". Only chart type 6
	 * calls it here.
	 */
	private String trimChartLabel(Long chartId, String labelName) throws Exception
	{
		String trimmedLabel = "";
		// A null label or null id is returned unchanged.
		if(labelName != null && chartId != null) {

			if(chartId == 6L) {

				// There is no fallback here, unlike setLabelWidthAndAlignment. A missing or
				// non-Integer setting throws to the caller.
				int labelLength = (int) ReportUtil.getInstance().getReportSettingVariables().get("labelLengthSBC");
				// A zero setting disables trimming, and labels that already fit are returned as
				// they are.
				if (labelLength == 0 || labelName.length() <= labelLength) {
					return labelName;
				}
				// For example, "Network Printer" with a setting of 10 becomes "Network Pr..".
				trimmedLabel = labelName.substring(0, labelLength);
			}
			// For ids other than 6, trimmedLabel is still empty here, so the result is "..".
			return trimmedLabel+"..";
		}
		return labelName;
	}
}
