/*
 * Turns a JDBC result set of grouped report rows into a JSON chart configuration, one branch per
 * numeric chart type. The branches read column 1 of each row as a count and column 2 as the x
 * value. The multi-series branches also read column 3 as the series value, and the line, area,
 * timeview, sunburst and packed bubble branches add a count of one per row instead of column 1.
 * The rows become a JSONArray of [label, value] pairs or a MultiSeriesData, and getChartData then
 * places that data in a freshly parsed skeleton. updateMetaData fills in column names, axis
 * labels, legend, tooltip and per-type plot options from a property map built in
 * constructChartData.
 */
package com.calvodex.servicedesk.reports.zchart;

import com.adventnet.servicedesk.reports.utils.ColumnData;
import com.adventnet.servicedesk.reports.utils.DoubleFormat;
import com.adventnet.servicedesk.reports.utils.ReportUtil;
import com.adventnet.servicedesk.reports.utils.TimeFormat;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class DataConstructor {
	
	/**
	 * Shared instance, created lazily by getInstance on its first call and reused afterwards; the
	 * constructor is private, so callers go through getInstance.
	 */
	public static DataConstructor dataConstructor=null;
	public static DataConstructor getInstance() {
		if(dataConstructor==null) {
			dataConstructor=new DataConstructor();
		}
		return dataConstructor;
	}
	private DataConstructor() {}
	/**
	 * Legend colour palette of 32 hex colours, attached to every chart's legend by updateMetaData.
	 */
	private final JSONArray colors=new JSONArray("[\"#04C36B\",\"#3A92E9\",\"#FDC33A\",\"#D65587\",\"#FF465B\",\"#FC7C63\",\"#51A5A9\",\"#990000\",\"#91CD6A\",\"#BE9B89\",\"#7D8DB0\",\"#B68E2E\",\"#C6D5B0\",\"#D1ACCE\",\"#E0AE60\",\"#5CD29F\",\"#716398\",\"#AD8686\",\"#FF99A8\",\"#A0C0C0\",\"#2D7094\",\"#553D4E\",\"#B2449D\",\"#FED577\",\"#D3D159\",\"#AAAAAA\",\"#7ED9D9\",\"#F7A26D\",\"#8ABFA2\",\"#767676\",\"#E36068\",\"#A3AFC7\"]");
	/**
	 * Base chart template in relaxed JSON with unquoted keys, which org.json accepts. Its metadata
	 * maps x to column 0, y to column 1 and colour to column 2, and it defines default tooltip,
	 * label, legend and plot options that updateMetaData later overrides per chart type.
	 */
	private final String skeleton= "{metadata:{axes:{x: [ 0 ],y: [ [ 1 ] ],clr: [ 2 ],tooltip: [\"{{val(0)}} : {{val(1)}}\"],label: [\"{{val(1)}}\"]},columns: [{dataindex: 0, datatype: ordinal},{ dataindex: 1, datatype: numeric },{datatype: ordinal}]},chart: {axes: {xaxis: {label: {fontColor: black},ticklabel: { alignMode: rotate, fontColor: black}},yaxis: [{label: {fontColor: black}, ticklabel: {fontColor: black}}]},plot: {renderer: {mode: svg},datalabels: {show: true,handleOverlapping: true, fontColor: black},plotoptions: {bar: {maxBandWidth: 50,multiColoring: true},pie: {gradients:{type:radial}},line: {legendHighlightEffect:{selectedSeries:shadow}},pyramid: {threeDimension: false,strokeColor: white, strokeOpacity: 1, strokeWidth: 3},funnel: {datalabels: {animation: {type: verticalAll,duration: 700,easingType: quad}}},area:{legendHighlightEffect:{unselectedSeries:saturate,selectedSeries:illuminate},marker:{enabled: true,size : 1.5}},sunburst: {innerRadius: 60},web:{gradients : {type : radial}}}}},canvas: {title: { show: false },shadow: { show: false },subtitle: { show: false },border: { show: false },background: { alpha: 1, color : \"#FFFFFF\" }, fontFamily: sans-serif},legend: {enabled : true,layout : horizontal, fontColor: black, marginTop: 0,marginBottom: 0,tooltip: true,maxHeight: 95%, itemHeight: 20px,itemHoverStyle:{fontColor: white,backgroundColor: green,showOnDataHover: true},showAs: \"{{val(0)}}\"},tooltip: {backgroundColor: white,fontColor: black,opacity: 1,shadow: \"2px 2px 2px rgba(0,0,0,0.3)\"}}";
	/**
	 * Builds the chart by parsing the skeleton anew on each call, so edits made for one chart
	 * never carry over into the next, then attaches the series data and applies updateMetaData.
	 */
	private JSONObject getChartData(JSONArray data,HashMap chartProp,long chartId) {
		JSONObject chartData= new JSONObject(skeleton);
		/********************* seriesdata ***********************/
		JSONObject seriesData= new JSONObject();
		// Stacked bar, line, timeview, area, step-line, sunburst and packed bubble data comes
		// already shaped from MultiSeriesData.parse and is used as chartdata directly; every other
		// type wraps its flat [label, value] array as a single series with a type.
		if(chartId==6 || (chartId>=10 && chartId<=13) || chartId==19 || chartId==20) {
			seriesData.put("chartdata",data).put("type", getChartName(chartId));
		}else {
			seriesData.put("chartdata", new JSONArray().put(new JSONObject().put("type", getChartName(chartId)).put("data", data)));
		}
		chartData.put("seriesdata", seriesData);
		/********************* MetaData ****************************/
		chartData=updateMetaData(chartData,chartProp,chartId);
		return chartData;
	}
	
	/**
	 * Maps a chart id to the renderer type name; ids 1 and 14 share pie, 4 and 6 share bar, and
	 * 10, 11 and 13 share line. Any id outside the listed cases throws IllegalStateException, so
	 * getChartData fails for unsupported types.
	 */
	private String getChartName(long chartId) {
		switch((int)chartId) {
		case 1:
		case 14:
			return "pie";
		case 4:
		case 6:
			return "bar";
		case 10:
		case 11:
		case 13:
			return "line";
		case 12: 
			return "area";
		case 15:
			return "funnel";
		case 16: 
			return "pyramid";
		case 17:
			return "web";
		case 18:
			return "scatter";
		case 19:
			return "sunburst";
		case 20:
			return "packedbubble";
		default:throw new IllegalStateException("Unexpected value: " + chartId);	
		}
	}
	
	/**
	 * Applies the settings that every chart type shares, then branches on the type. Types 1 and 14
	 * to 17 get percentage labels and per-type options; 4 and 18 colour by x value and get
	 * categories and label layout; the rest get a third legend column.
	 */
	private JSONObject updateMetaData(JSONObject data,HashMap chartProp,long chartType) {
		
			data.getJSONObject("legend").put("colors", colors);
			data.getJSONObject("metadata").getJSONArray("columns").getJSONObject(0).put("columnname", chartProp.get("xcol"));
			data.getJSONObject("metadata").getJSONArray("columns").getJSONObject(1).put("columnname", chartProp.get("ycol"));
			data.getJSONObject("chart").getJSONObject("axes").getJSONObject("xaxis").getJSONObject("label").put("text", chartProp.get("xcol"));
			data.getJSONObject("chart").getJSONObject("axes").getJSONArray("yaxis").getJSONObject(0).getJSONObject("label").put("text", chartProp.get("ycol"));
			
			if(chartType==1 || (chartType>=14 && chartType<=17)) {
				//For Pie , Funnel , Pyramid , Web
				boolean isPercentage=(boolean)chartProp.get("isPercentage");
				if(isPercentage) {
					// With percentage display, per(1) shows each slice's share of the total in
					// place of the raw count, in both the tooltip and the data label.
					data.getJSONObject("metadata").getJSONObject("axes").put("tooltip", new JSONArray().put("{{val(0)}} : {{per(1)}}"));
					data.getJSONObject("metadata").getJSONObject("axes").put("label", new JSONArray().put("{{per(1)}}"));
				}
				//For Pie
				if(chartType==14) {
					// Chart 14 is drawn as a pie with a 65% inner radius; chart 17 instead gets
					// black grid lines on both axes.
					data.getJSONObject("chart").getJSONObject("plot").getJSONObject("plotoptions").getJSONObject("pie").put("innerRadius", "65%");
					
				}else if(chartType==17) {
					data.getJSONObject("chart").getJSONObject("axes").getJSONObject("xaxis").put("grid", new JSONObject().put("color", "black").put("strokeWidth", 0.7));
					data.getJSONObject("chart").getJSONObject("axes").getJSONArray("yaxis").getJSONObject(0).put("grid", new JSONObject().put("color", "black").put("strokeWidth", 0.7));
				}
				
			}else if(chartType==4 || chartType==18){
				//for bar and scatter chart only
				data.getJSONObject("metadata").getJSONObject("axes").put("clr", new JSONArray("[0]"));
				// The colour column was just switched to column 0, so each bar or point is
				// coloured by its x value. Categories are copied in the Set's own iteration order,
				// which for the LinkedHashSet built in constructChartData is first-seen order with
				// any Others bucket last.
				JSONArray categories = new JSONArray(); 
				for (String value : (Set<String>) chartProp.get("categories")) {
					categories.put(value); 
				}
				data.getJSONObject("chart").getJSONObject("axes").getJSONObject("xaxis").put("categories", categories);
				data=setLabelWidthAndAlignment(data,chartProp);
			}else {
				//For stacked bar, line, area, sunburst and packed bubble
				data.getJSONObject("metadata").getJSONArray("columns").getJSONObject(2).put("columnname",chartProp.get("zcol"));
				// Column 2 holds the series value, so the legend shows one entry per series
				// instead of per x value.
				data.getJSONObject("legend").put("showAs", "{{val(2)}}");
				
				// Sunburst and packed bubble treat column 2 as a level with levelindex 0 and drop
				// the legend's showAs. Packed bubble labels show only the count, while sunburst
				// labels show name and count.
				if(chartType==19 || chartType==20) {
					data.getJSONObject("legend").remove("showAs");
					data.getJSONObject("metadata").getJSONArray("columns").getJSONObject(2).put("levelindex",0);
					data.getJSONObject("metadata").getJSONObject("axes").put("tooltip", new JSONArray().put("{{val(0)}}{{val(2)}} : {{val(1)}}"));
					String label="{{val(0)}} : {{val(1)}}";
					if(chartType==20) {
						label="{{val(1)}}";
					}
					data.getJSONObject("metadata").getJSONObject("axes").put("label", new JSONArray().put(label));
				}else {
					// Stacked bar and the line-family charts show x value, series and count in the
					// tooltip, and they need explicit x categories from
					// MultiSeriesData.getCategories.
					data.getJSONObject("metadata").getJSONObject("axes").put("tooltip", new JSONArray().put("{{val(0)}} : {{val(2)}} : {{val(1)}}"));
					JSONArray categories = new JSONArray(); 
					for (String value : (Set<String>) chartProp.get("categories")) {
						categories.put(value); 
					}
					
					data.getJSONObject("chart").getJSONObject("axes").getJSONObject("xaxis").put("categories", categories);
					// Stacked bar reuses the bar label layout, then turns on stacking and
					// per-stack total labels on the bar plot options.
					if(chartType==6) { //stacked bar
						data=setLabelWidthAndAlignment(data,chartProp);
						JSONObject bar=data.getJSONObject("chart").getJSONObject("plot").getJSONObject("plotoptions").getJSONObject("bar");
						bar.put("stacked", new JSONObject().put("enabled", true));
						bar.put("datalabels", new JSONObject().put("stackLabels",new JSONObject().put("show",true)));
						data.getJSONObject("chart").getJSONObject("plot").getJSONObject("plotoptions").put("bar", bar);
					}
					if(chartType==13) { //step-line
						// stepAfter draws each value as a flat step until the next x point, which
						// turns the line chart into a step line.
						data.getJSONObject("chart").getJSONObject("plot").getJSONObject("plotoptions").getJSONObject("line").put("mode","stepAfter");
					}
				}
			}
			return data;
	}
	
	/**
	 * Requires isVertical in chartProp; a missing value fails on unboxing. Horizontal bars rotate
	 * the axes. Vertical bars give each x tick label a minimum width derived from the configured
	 * label length.
	 */
	private JSONObject setLabelWidthAndAlignment(JSONObject data,HashMap chartProp) {
		boolean isVertical = (boolean)chartProp.get("isVertical");
		if(!isVertical) {
			// Horizontal Bar Chart
			data.getJSONObject("chart").getJSONObject("axes").put("rotated", true);
			// After rotation the category labels sit on the vertical axis, so the rotate-aligned
			// tick label style moves from xaxis to yaxis[0]; the xaxis entry is removed so it is
			// not applied twice.
			JSONObject tickLabel=data.getJSONObject("chart").getJSONObject("axes").getJSONObject("xaxis").getJSONObject("ticklabel");
			data.getJSONObject("chart").getJSONObject("axes").getJSONObject("xaxis").remove("ticklabel");
			data.getJSONObject("chart").getJSONObject("axes").getJSONArray("yaxis").getJSONObject(0).put("ticklabel", tickLabel);
		}else {
			// Vertical Bar Chart
			//Defining minWidth (20) for each character
			int length;
			// A missing or non-integer labelLengthSBC setting throws here and falls back to 50, as
			// does a configured 0.
			try {
				length=(int)ReportUtil.getInstance().getReportSettingVariables().get("labelLengthSBC");
			}catch(Exception e) {
				length=50; 
			}
			if(length==0) {
				length=50;
			}
			// Twenty pixels per character: the fallback length 50 gives minWidth 1000.
			data.getJSONObject("chart").getJSONObject("axes").getJSONObject("xaxis").getJSONObject("ticklabel").put("minWidth", length*20);
		}
		return data;
	}
	/**
	 * Returns null when no chart type is given, before any rows are read. Otherwise the chart type
	 * picks one of three row layouts, and the cursor is read to its end. When tooltip is true the
	 * item limits are lifted and Others folding is skipped, and tooltip or widget output also gets
	 * scrolling and a vertical legend.
	 */
	public JSONObject constructChartData(ResultSet rs,HashMap colDetails,HashMap chartProperties,boolean tooltip,boolean isWidget,Locale locale) throws Exception {
		JSONObject graphData=null;
		SDResourceBundle bnd = new SDResourceBundle(locale);
		if(chartProperties==null || chartProperties.get("chartType")==null) {
		        return graphData; 
		}
		long chartType = Long.parseLong(chartProperties.get("chartType").toString());
		
		// replace_null_as is treated as a resource bundle key and localized when possible; if the
		// lookup throws, the raw setting text is kept as the label for empty dates.
		String defaultValue = ReportUtil.getInstance().getReportSettingVariables().get("replace_null_as").toString();
		try {
			defaultValue = bnd.getString(defaultValue);
		} catch (Exception e) {
		}
		// Single-series charts: 4 (bar) and 18 (scatter) keep an x category set, while 1 and 14 to
		// 17 are handled as pie-like, with a fixed limit of 22 and an optional percentage display.
		if(chartType==1 || chartType==4 || (chartType>=14 && chartType <=18) ) {
			ColumnData col = null;
			int limit = 0;
			HashMap chartProp=new HashMap();
			boolean isBarChart=(chartType==4 || chartType==18)?true:false;
			boolean isPieChart=!isBarChart;
			Set<String> categories=new LinkedHashSet<String>();
			if(isPieChart) {
				col = (ColumnData) colDetails.get(chartProperties.get("group_column"));
				limit = 22;
				// display_format must hold a Long, because of the cast; the value 2 selects
				// percentage labels.
				chartProp.put("isPercentage", ((long)2==(long)chartProperties.get("display_format")) );
			} else if(isBarChart) {
				col = (ColumnData) colDetails.get(chartProperties.get("barXGroup1"));
				limit = ReportUtil.getInstance().maxColumnsBarChart();
				chartProp.put("isVertical", ("V".equals(chartProperties.get("barChartBy")) )  );
			}
			JSONArray data = new JSONArray();
			// Date values are formatted to the user's date pattern and counts are summed per
			// formatted string, so rows with different timestamps on the same day merge into one
			// entry; an empty date (0 from getLong) becomes the default label.
			if("java.util.Date".equals(col.DATA_TYPE)) {
				String date = null;
				Long l = null;
				HashMap<String, Long> values = new HashMap<String, Long>();
				while (rs.next()) {
					date = getDateFormatForGraph(rs.getLong(2),defaultValue);
					l = rs.getLong(1);
					// For example, rows (3, day A 09:00) and (2, day A 17:30) both format to day A
					// and give a single entry [day A, 5].
					if(values.containsKey(date)) {
						values.put(date, values.get(date) + l);
					}
					else {
						values.put(date, l);
						if(isBarChart)
							categories.add(date);
					}
				}
				// Iteration follows HashMap order, not row order, so the data order can differ
				// from the categories set, which keeps first-seen order.
				for(String key:values.keySet()) {
					data.put(new JSONArray().put(key).put(values.get(key)));
				}
			} else if("java.lang.Long".equals(col.DATA_TYPE)
					|| "java.lang.Integer".equals(col.DATA_TYPE)
					|| "java.lang.String".equals(col.DATA_TYPE)) {
				String label = null;
				// Each row becomes its own entry without merging; the categories set drops
				// repeated labels, but data keeps every row.
				while (rs.next()) {
					label=rs.getString(2);
					data.put(new JSONArray().put(label).put(rs.getLong(1)));
					if(isBarChart)
						categories.add(label);
				}
			} else if("java.lang.Double".equals(col.DATA_TYPE)) {
				String label = null;
				while(rs.next()) {
					label=DoubleFormat.format(rs.getString(2));
					data.put(new JSONArray().put(label).put(rs.getDouble(1)));
					if(isBarChart)
						categories.add(label);
				}
			} else if("java.lang.Boolean".equals(col.DATA_TYPE)) {
				String bool=null;
				while(rs.next()) {
					bool=rs.getString(2);
					// 0 or false, in any case, maps to false, and any other value, including null,
					// maps to true. Types 1 and 14 prefix the column's display name, such as
					// "<name> (false)", while the other types use the bare word.
					if("0".equals(bool) || "false".equalsIgnoreCase(bool) ) {
						bool = (chartType==1||chartType==14)?col.DISPLAY_NAME + " (false)":"false";
					}else {
						bool = (chartType==1||chartType==14)?col.DISPLAY_NAME + " (true)":"true";
					}
					data.put(new JSONArray().put(bool).put(rs.getLong(1)));
					if(isBarChart)
						categories.add(bool);
				}
			}
			if(!tooltip) {
				// Beyond the limit, the tail is folded into one Others entry. With limit 22 and 30
				// entries, parseData keeps the first 21 and sums the other 9 into Others, giving
				// exactly 22. Pie-like charts pass an empty throwaway set, so there are no
				// categories to update.
				data = data.length() > limit ? parseData(data, limit - 1,isBarChart?categories:(new HashSet<String>()) ) : data ;
			}
			chartProp.put("xcol", col.DISPLAY_NAME);
			chartProp.put("ycol", bnd.getString("sdp.reports.customReport.reportcount"));
			if(isBarChart) {
				chartProp.put("categories",categories);
			}
			graphData=getChartData(data,chartProp,chartType);
		}
		else if(chartType>=10 && chartType<=13 || chartType==19 || chartType==20) {
			ColumnData group = null, count = null;
			// A limit of 18 applies unless building a tooltip; timeview (11) always uses -1, so
			// rawData.parse receives limit-1, which is 17 or -2.
			int limit=tooltip?-1:18;
			String dateCol=null, groupCol=null, dFormat=null;
			boolean quarter=false;
			if(chartType==11) {
				dateCol = "timeXDate";
				groupCol = "timeXGroup";
				limit = -1; // for Timeview date limit shouldn't be given
				dFormat=chartProperties.get("timeDateFormat").toString().trim();
				// Timeview turns a period name into a SimpleDateFormat pattern. Week uses the
				// week-based year, week number and day-of-week number. An unrecognised name is
				// used as the pattern itself, as area and line always do with their settings.
				switch(dFormat) {
					case "Year": dFormat="yyyy"; break;
					case "Month": dFormat="MMM-yyyy"; break;
					case "Day": dFormat="dd-MMM-yyyy"; break;
					case "Week": dFormat="YYYY-'W'ww-u"; break;
					case "Quarter": dFormat="-yyyy"; quarter=true; break;
					default: break;
				}
			}else if(chartType==12){
				dateCol = "areaXDate";
				groupCol = "areaXGroup";
				dFormat=chartProperties.get("areaDateFormat").toString().trim();
			}else {
				dateCol = "lineXDate";
				groupCol = "lineXGroup";
				dFormat=chartProperties.get("lineDateFormat").toString().trim();
			}
			group = (ColumnData) colDetails.get(chartProperties.get(dateCol));
			count = (ColumnData) colDetails.get(chartProperties.get(groupCol));
			SimpleDateFormat sdf = new SimpleDateFormat(dFormat, locale);
			MultiSeriesData rawData=new MultiSeriesData();
			// If either column is missing from colDetails, no rows are read and the chart is built
			// from an empty MultiSeriesData.
			if(group != null && count != null) {
				Calendar cal = Calendar.getInstance(locale);
				String col = null;
				String row = null;
				if("java.util.Date".equals(count.DATA_TYPE)) {
					// Column 2 is the timestamp in milliseconds that sets the x label, and column
					// 3 is the series value; each row adds one to that series and x pair, so
					// column 1 is not read here.
					while (rs.next()) {
						cal.setTimeInMillis(rs.getLong(2));
						row=getDateFormatForGraph(rs.getLong(3),defaultValue);
						
						if (quarter) {
							// Quarter labels come from the zero-based month. Month index 7 gives 7
							// / 3 + 1 = 3, and the pattern "-yyyy" then appends the year,
							// producing Q3 followed by a dash and the year.
							col = "Q" + ((cal.get(Calendar.MONTH) / 3) + 1) + sdf.format(cal.getTime()) ;
						} else {
							col = sdf.format(cal.getTime());
						}
						rawData.add(row , col , (long) 1);
					}
				}else if("java.lang.Boolean".equals(count.DATA_TYPE)) {
					while (rs.next()) {
						cal.setTimeInMillis(rs.getLong(2));
						row=rs.getString(3);
						// 1 or true, in any case, is shown as yes, and every other value,
						// including null, as no.
						if ("1".equals(row) || "true".equalsIgnoreCase(row)) {
							row = "yes";
						} else {
							row = "no";
						}
						if (quarter) {
							col = "Q" + ((cal.get(Calendar.MONTH) / 3) + 1) + sdf.format(cal.getTime()) ;
						} else {
							col = sdf.format(cal.getTime());
						}
						rawData.add(row , col , (long) 1);
					}
				}else {
					while (rs.next()) {
						cal.setTimeInMillis(rs.getLong(2));
						row=rs.getString(3);
						row=("java.lang.Double".equals(count.DATA_TYPE))?DoubleFormat.format(row):row;
						if (quarter) {
							col = "Q" + ((cal.get(Calendar.MONTH) / 3) + 1) + sdf.format(cal.getTime()) ;
						} else {
							col = sdf.format(cal.getTime());
						}
						rawData.add(row , col , (long) 1);
					}
				}
			}
			HashMap chartProp=new HashMap();
			chartProp.put("xcol", group != null ? group.DISPLAY_NAME : null);
			chartProp.put("ycol", bnd.getString("sdp.reports.customReport.reportcount"));
			chartProp.put("zcol", count != null ? count.DISPLAY_NAME : null);
			// Categories are read after parse, in the same order as the series data the call
			// returns.
			JSONArray data=rawData.parse(limit-1,bnd);
			chartProp.put("categories",rawData.getCategories());
			graphData=getChartData(data,chartProp,chartType);
		}
		
		else if(chartType==6) {
			// Stacked bar: column 1 is the count, column 2 is the x value (trimmed by
			// trimChartLabel) and column 3 is the stack group, formatted by the group column's
			// type.
			ColumnData xbar = (ColumnData) colDetails.get(chartProperties.get("barXGroup1"));
			ColumnData ybar = (ColumnData) colDetails.get(chartProperties.get("barYCountColumn"));
			// With tooltip set, -1 goes in and rawData.parse gets -2; otherwise the configured bar
			// maximum minus one is used.
			int limit = tooltip?-1:ReportUtil.getInstance().maxColumnsBarChart();
			MultiSeriesData rawData=new MultiSeriesData();
			if("java.lang.Long".equals(ybar.DATA_TYPE)) {
				if("java.util.Date".equals(xbar.DATA_TYPE)) {
					String grp = null;
					String date = null;
					Number n = null;
					// An empty date in column 2 becomes the localized default label before
					// trimming.
					while (rs.next()) {
						grp = rs.getString(3);
						date = trimChartLabel(chartType,getDateFormatForGraph(rs.getLong(2),defaultValue));
						rawData.add(grp , date , rs.getLong(1));
					}
				}else {
					while (rs.next()) {
						String doubleValue =("java.lang.Double".equals(xbar.DATA_TYPE))?DoubleFormat.format(rs.getString(2)):rs.getString(2);
						rawData.add(rs.getString(3) , trimChartLabel(chartType,doubleValue) , rs.getLong(1));
					}
				}
			}else if("java.lang.Double".equals(ybar.DATA_TYPE)) {
				if("java.util.Date".equals(xbar.DATA_TYPE)) {
					String grp = null; 
					String date = null;
					Number n = null;
					while (rs.next()) {
						grp = DoubleFormat.format(rs.getString(3));
						date = trimChartLabel(chartType,getDateFormatForGraph(rs.getLong(2),defaultValue));
						rawData.add(grp , date , rs.getLong(1));
					}
				}else {
					while (rs.next()) {
						String value=DoubleFormat.format(rs.getString(3));
						String key=rs.getString(2);
						key=("java.lang.Double".equals(xbar.DATA_TYPE))?DoubleFormat.format(key):key;
						rawData.add(value , trimChartLabel(chartType,key) , rs.getLong(1));
					}
				}
			} else if("java.lang.Integer".equals(ybar.DATA_TYPE)) {
				if("java.util.Date".equals(xbar.DATA_TYPE)) {
					String grp = null;
					String date = null;
					Number n = null;
					while (rs.next()) {
						grp = rs.getString(3);
						date = trimChartLabel(chartType,getDateFormatForGraph(rs.getLong(2),defaultValue));
						rawData.add(grp , date , rs.getLong(1));
					}
				}else {
					while (rs.next()) {
						rawData.add(rs.getString(3) , trimChartLabel(chartType,rs.getString(2)) , rs.getLong(1));
					}
				}
			} else if("java.lang.String".equals(ybar.DATA_TYPE)) {
				if("java.util.Date".equals(xbar.DATA_TYPE)) {
					String grp = null;
					String date = null;
					Number n = null;
					while (rs.next()) {
						grp = rs.getString(3);
						date = trimChartLabel(chartType,getDateFormatForGraph(rs.getLong(2),defaultValue));
						rawData.add(grp , date , rs.getLong(1));
					}
				}else {
					while (rs.next()) {
						String valueStr=rs.getString(2);
						valueStr=("java.lang.Double".equals(xbar.DATA_TYPE))?DoubleFormat.format(valueStr):valueStr;
						rawData.add(rs.getString(3) , trimChartLabel(chartType,valueStr) , rs.getLong(1));
					}
				}
			} else if("java.lang.Boolean".equals(ybar.DATA_TYPE)) {
				if("java.util.Date".equals(xbar.DATA_TYPE)) {
					String grp = null;
					String date = null;
					Number n = null;
					while (rs.next()) {
						// getBoolean yields false for SQL NULL, so null groups fall into the false
						// stack.
						grp = Boolean.valueOf(rs.getBoolean(3)).toString();
						date = trimChartLabel(chartType,getDateFormatForGraph(rs.getLong(2),defaultValue));
						rawData.add(grp , date , rs.getLong(1));
					}
				}else {
					while (rs.next()) {
						String legend = Boolean.valueOf(rs.getBoolean(3)).toString();
						
						// For the IS_VIOLATED column, the true/false legend is replaced by
						// localized violated and not-violated labels.
						if(ybar.COLUMN_NAME.equalsIgnoreCase("IS_VIOLATED")) {
							Boolean value = rs.getBoolean(3);
							if(value)
								legend = bnd.getString("common.violated");
							else
								legend = bnd.getString("common.not.violated"); 
						}
						String valueStr=rs.getString(2);
						
						valueStr=("java.lang.Double".equals(xbar.DATA_TYPE))?DoubleFormat.format(valueStr):valueStr;
						rawData.add(legend , trimChartLabel(chartType,valueStr) , rs.getLong(1));
					}
				}
			} else if("java.util.Date".equals(ybar.DATA_TYPE)) {
				if("java.util.Date".equals(xbar.DATA_TYPE)) {
					String grp = null;
					String date = null;
					Number n = null;
					while (rs.next()) {
						// A date group column uses the same user date formatting as the x value,
						// so an empty group date also becomes the default label.
						grp  = getDateFormatForGraph(rs.getLong(3),defaultValue);
						date = trimChartLabel(chartType,getDateFormatForGraph(rs.getLong(2),defaultValue));
						rawData.add(grp , date , rs.getLong(1));
					}
				}else {
					while (rs.next()) {
						String doubleValue =("java.lang.Double".equals(xbar.DATA_TYPE))?DoubleFormat.format(rs.getString(2)):rs.getString(2);
						rawData.add(getDateFormatForGraph(rs.getLong(3),defaultValue) , trimChartLabel(chartType,doubleValue) , rs.getLong(1));
					}
				}
			}
			HashMap chartProp=new HashMap();
			chartProp.put("xcol", xbar.DISPLAY_NAME);
			chartProp.put("ycol", bnd.getString("sdp.reports.customReport.reportcount"));
			chartProp.put("zcol", ybar.DISPLAY_NAME);
			chartProp.put("isVertical", ("V".equals(chartProperties.get("barChartBy"))) );
			JSONArray data=rawData.parse(limit-1,bnd);
			chartProp.put("categories", rawData.getCategories());
			graphData=getChartData(data,chartProp,chartType);
		}
		// If no branch matched the chart type, graphData is still null at this point.
		if(tooltip || isWidget)
			return enableScrollAndVerticalLegend(graphData);
		return graphData;
	}
	
	private JSONObject enableScrollAndVerticalLegend(JSONObject chartData) {
		// Scrolling sets each category to 50 pixels and adds a slider, and the legend becomes
		// vertical to fit tall tooltip and widget views.
		chartData.getJSONObject("chart").put("scroll", new JSONObject("{enabled: true,categoryThickness: 50,slider: {cursor: moveF}}"));
		chartData.getJSONObject("legend").put("layout", "vertical");
		return chartData;
	}
	
	private String getDateFormatForGraph(Long dateValue,String defaultValue) throws Exception{
		String format = defaultValue;
		// getLong returns 0 for SQL NULL, so an empty date is not positive and keeps defaultValue.
		// Positive values are reduced to year, month and day by TimeFormat and formatted with the
		// current user's date pattern.
		if(dateValue == null || dateValue > 0){
			format = new SimpleDateFormat(ServiceDeskUtil.getDateFormatForUser(ServiceDeskUtil.getInstance().getUserId())).format(TimeFormat.getYearMonthDay(dateValue));
		}
		return format;
	}
	
	private JSONArray parseData(JSONArray data, int limit,final Set<String> categories) {
		long value = 0l;
		// removing shifts the remaining entries down, so the index stays at limit
		for(int i = limit;i<data.length();) {
			// Each removed entry's count is added to the Others total, and its label is dropped
			// from the categories so the axis stays in line with the data.
			value += data.getJSONArray(i).getLong(1);
			categories.remove(data.getJSONArray(i).getString(0));
			data.remove(i);
		}
		String others;
		try {
			// Others is localized for the current user's bundle, with a literal English fallback
			// if the lookup throws.
			others = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId()).getString("sdp.inventory.assethome.others");
		} catch (Exception e) {
			others = "Others";
		}
		// Others goes at the end of both the categories and the data, so it is always the last bar
		// or slice.
		categories.add(others);
		data.put(new JSONArray().put(others).put(value));
		return data;
	}
	
	/**
	 * Called only from the stacked bar branch with chart id 6; a null label is returned unchanged.
	 */
	private String trimChartLabel(Long chartId, String labelName)throws Exception{
		String trimmedLabel = "";
		if (labelName != null && chartId != null) {
			if (chartId == 6) {//For Stacked Bar Charts - trim labels properly
				int labelLength = (int) ReportUtil.getInstance().getReportSettingVariables().get("labelLengthSBC");		// get the configured length
				// A configured length of 0 disables trimming, and labels that already fit pass
				// through unchanged.
				if(labelLength == 0 || labelName.length() <= labelLength){
					return labelName;
				}
				// With length 10, "Network Printer Issue" (21 characters) becomes "Network Pr"
				// followed by "..".
				trimmedLabel = labelName.substring(0, labelLength); // trim the label name up-to label length
			}
			return trimmedLabel + "..";
		}else
			return labelName;
	}
	
}
