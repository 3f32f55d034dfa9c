package com.adventnet.servicedesk.reports.utils;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Properties;
import org.jfree.data.category.DefaultCategoryDataset;
import org.jfree.data.general.DefaultPieDataset;
import org.jfree.data.time.TimeSeriesCollection;

public class CoreReportDesigner {

	// Builds the chart for the configured chart type from the report's result set.
	private Hashtable generateChart(ResultSet rs, HashMap colDetails, Properties prop, boolean tooltip,Locale locale) throws Exception{
		Hashtable graph_dt = null;
		SDResourceBundle bnd = new SDResourceBundle(locale);
		// The title, dataset and axis entries below are written into the map returned here.
		HashMap chartProperties = this.getChartProperties();
		if(chartProperties != null && chartProperties.get("chartType") != null){
			populateWidgetPropertiesForChart(prop, chartProperties); 
			// A chartType that is not a decimal number makes parseLong throw before any chart is
			// built.
			long chartType = Long.parseLong(chartProperties.get("chartType").toString());
			String defaultValue = ReportUtil.getInstance().getReportSettingVariables().get("replace_null_as").toString();
			// The null replacement setting is first tried as a resource key. If the lookup throws,
			// the raw setting text is used as is.
			try{ defaultValue = bnd.getString(defaultValue); }catch(Exception e){};
			// Types 1 to 3 and 14 are pie-style charts and share one pie dataset. Type 1 draws a
			// 2D pie, 14 a ring, and both 2 and 3 fall to the 3D pie below.
			if((chartType >=1 && chartType <= 3) || (chartType == 14)){
				// Both columns are dereferenced below without a null check, so group_column and
				// data_column must resolve in colDetails.
				ColumnData grp = (ColumnData)colDetails.get((Long)chartProperties.get("group_column"));
				ColumnData cnt = (ColumnData)colDetails.get((Long)chartProperties.get("data_column"));
				String data_type = null;
				DefaultPieDataset dataset = new DefaultPieDataset();
				// The date test uses the group column's type, while the other tests use the data
				// column's type.
				if("java.util.Date".equals(grp.DATA_TYPE)){
					String date = null;
					Long data_set = null;
					Long l = null;
					Long dateValue = null;
					while(rs.next()){
						// For a SQL NULL, getLong returns 0. The null replacement text is passed
						// with each value so the formatter can label such rows.
						dateValue = rs.getLong(2);
						date = getDateFormatForGraph(rs.getLong(2),defaultValue);
						try{
							l = rs.getLong(1);
							data_set = (Long)dataset.getValue(date);
							// A label missing from the dataset makes this lookup or its unboxing
							// throw, so the catch stores the row's value as the first entry. Later
							// rows whose dates format to the same label are added to it, e.g. 5
							// and 3 on one day give 8.
							dataset.setValue(date, new Long(l.longValue() + data_set.longValue()));
						}catch(Exception e){
							dataset.setValue(date, l);
						}
					}
					// The reported data type is Long for date, String and Boolean groupings
					// because their values are read with getLong.
					data_type = "java.lang.Long";
				}
				else if("java.lang.Long".equals(cnt.DATA_TYPE)){
					while(rs.next()){
						// In the non-date branches setValue replaces the value, so a repeated key
						// keeps only the last row's number instead of a sum.
						dataset.setValue(rs.getString(2), rs.getLong(1));
					}
					data_type = "java.lang.Long";

				}				
				else if("java.lang.Double".equals(cnt.DATA_TYPE)){
					while(rs.next()){
						dataset.setValue(DoubleFormat.format(rs.getString(2)), rs.getDouble(1));
					}
					data_type = "java.lang.Double";

				}
				else if("java.lang.Integer".equals(cnt.DATA_TYPE)){
					while(rs.next()){
						dataset.setValue(rs.getString(2), rs.getLong(1));
					}
					data_type = "java.lang.Integer";

				}
				else if("java.lang.String".equals(cnt.DATA_TYPE)){
					while(rs.next()){
						dataset.setValue(rs.getString(2), rs.getLong(1));
					}
					data_type = "java.lang.Long";
				}
				else if("java.lang.Boolean".equals(cnt.DATA_TYPE)){
					String bool=null;
					while(rs.next()){
						bool = rs.getString(2);
						// "0" or "false" in any case is labelled false. Every other value, NULL
						// included, is labelled true, and the column's display name is prefixed to
						// both labels.
						if ("0".equals(bool)||"false".equalsIgnoreCase(bool)){
							bool = cnt.DISPLAY_NAME+ " (false)";
						}
						else{
							bool = cnt.DISPLAY_NAME+ " (true)";

						}
						dataset.setValue(bool, rs.getLong(1));
					}
					data_type = "java.lang.Long";	
				}
				String graph_title = grp.DISPLAY_NAME;
				// summary_by must be present. Exactly "count" gives " Vs Count" and any other
				// value gives " Vs Sum".
				if("count".equals(chartProperties.get("summary_by").toString())){
					graph_title = graph_title+" Vs Count";
				}
				else{
					graph_title = graph_title+" Vs Sum";
				}
				chartProperties.put("title", graph_title);  
				chartProperties.put("dataset", dataset);
				chartProperties.put("data_type",data_type);
				if(chartType == 1){
					graph_dt = ChartGenerator.generate2DPieChart(chartProperties,tooltip);
				}
				else if(chartType == 14){
					graph_dt = ChartGenerator.generateRingChart(chartProperties,tooltip);
				}
				else{
					graph_dt = ChartGenerator.generate3DPieChart(chartProperties,tooltip);
				}
			}
			else if(chartType >=4 && chartType <= 9){
				// barXGroup2 may be absent. The first branch needs all three columns, the second
				// only the first group and the count column.
				ColumnData xbarg1 = (ColumnData)colDetails.get((Long)chartProperties.get("barXGroup1"));
				ColumnData xbarg2 = (ColumnData)colDetails.get((Long)chartProperties.get("barXGroup2"));
				ColumnData ybar = (ColumnData)colDetails.get((Long)chartProperties.get("barYCountColumn"));
				String data_type = null;
				DefaultCategoryDataset dataset = new DefaultCategoryDataset();
				if(xbarg1 != null && xbarg2 != null && ybar != null){
					if("java.lang.Long".equals(ybar.DATA_TYPE)){
						data_type = ybar.DATA_TYPE;
						if("java.util.Date".equals(xbarg1.DATA_TYPE)){
							String grp2 = null;
							String date = null;
							Number n = null;
							while(rs.next()){
								grp2 = rs.getString(3);
								date = trimChartLabel(chartType,getDateFormatForGraph(rs.getLong(2),defaultValue));
								try{
									// Same accumulate-or-create step as the pie chart. Column 1 is
									// the value, column 2 the category and column 3 the series.
									// Raw dates that format to one label are summed into a single
									// cell.
									n = dataset.getValue(grp2,date);
									dataset.setValue(new Long(rs.getLong(1) + n.longValue()), grp2, date);
								}catch(Exception e){
									dataset.setValue(rs.getLong(1), grp2, date);
								}
							}
						}
						else if("java.util.Date".equals(xbarg2.DATA_TYPE)){
							String grp2 = null;
							String date = null;
							Number n = null;
							while(rs.next()){
								// When the second group is the date, the formatted date becomes
								// the series and column 2 becomes the category. This is the
								// reverse of the branch above.
								grp2 = getDateFormatForGraph(rs.getLong(3),defaultValue);
								date = trimChartLabel(chartType,rs.getString(2));
								try{
									n = dataset.getValue(grp2,date);
									dataset.setValue(new Long(rs.getLong(1) + n.longValue()), grp2, date);
								}catch(Exception e){
									dataset.setValue(rs.getLong(1), grp2, date);
								}
							}
						}
						else{
							while(rs.next()){                                                                                                  
								
								// Double category keys go through DoubleFormat.format before
								// trimming, and other types use the raw string.
								String doubleValue = "java.lang.Double".equals(xbarg1.DATA_TYPE)?DoubleFormat.format(rs.getString(2)):rs.getString(2); 
								dataset.setValue(rs.getLong(1), rs.getString(3),trimChartLabel(chartType,doubleValue));
							}
						}
					}
					else if("java.lang.Double".equals(ybar.DATA_TYPE)){
						data_type = ybar.DATA_TYPE;
						if("java.util.Date".equals(xbarg1.DATA_TYPE)){
							String grp2 = null;
							String date = null;
							Number n = null;
							while(rs.next()){
								grp2 = DoubleFormat.format(rs.getString(3));
								date = trimChartLabel(chartType,getDateFormatForGraph(rs.getLong(2),defaultValue));
								try{
									n = dataset.getValue(grp2,date);
									dataset.setValue(new Double(rs.getDouble(1) + n.doubleValue()), grp2, date);
								}catch(Exception e){
									dataset.setValue(rs.getDouble(1), grp2, date);
								}
							}
						}
						else if("java.util.Date".equals(xbarg2.DATA_TYPE)){
							String grp2 = null;
							String date = null;
							Number n = null;
							while(rs.next()){
								grp2 = getDateFormatForGraph(rs.getLong(3),defaultValue);
								date = trimChartLabel(chartType,rs.getString(2));
								try{ 
									n = dataset.getValue(grp2,date);
									dataset.setValue(new Double(rs.getDouble(1) + n.doubleValue()), grp2, date);
								}catch(Exception e){
									dataset.setValue(rs.getDouble(1), grp2, date);
								}
							}
						}
						else{
							while(rs.next()){
								String value = rs.getString(3);
								value = "java.lang.Double".equals(xbarg2.DATA_TYPE)?DoubleFormat.format(value):value;
								String key = rs.getString(2);
								key = "java.lang.Double".equals(xbarg1.DATA_TYPE)?DoubleFormat.format(key):key;
								dataset.setValue(rs.getDouble(1), value,trimChartLabel(chartType,key));
							}
						}
					}
					else if("java.lang.Integer".equals(ybar.DATA_TYPE)){
						data_type = ybar.DATA_TYPE;
						if("java.util.Date".equals(xbarg1.DATA_TYPE)){
							String grp2 = null;
							String date = null;
							Number n = null;
							while(rs.next()){
								grp2 = rs.getString(3);
								date = trimChartLabel(chartType,getDateFormatForGraph(rs.getLong(2),defaultValue));
								try{
									n = dataset.getValue(grp2,date);
									dataset.setValue(new Integer(rs.getInt(1) + n.intValue()), grp2, date);
								}catch(Exception e){
									dataset.setValue(rs.getInt(1), grp2, date);
								}
							}
						}
						else if("java.util.Date".equals(xbarg2.DATA_TYPE)){
							String grp2 = null;
							String date = null;
							Number n = null;
							while(rs.next()){
								grp2 = getDateFormatForGraph(rs.getLong(3),defaultValue);
								date = trimChartLabel(chartType,rs.getString(2));
								try{ 
									n = dataset.getValue(grp2,date);
									dataset.setValue(new Integer(rs.getInt(1) + n.intValue()), grp2, date);
								}catch(Exception e){
									dataset.setValue(rs.getInt(1), grp2, date);
								}
							}
						}
						else{
							while(rs.next()){
								dataset.setValue(rs.getInt(1), rs.getString(3),trimChartLabel(chartType,rs.getString(2)));
							}
						}
					}
					else if("java.lang.String".equals(ybar.DATA_TYPE)){
						// A String count column is tallied as Long values from column 1.
						data_type = "java.lang.Long";
						if("java.util.Date".equals(xbarg1.DATA_TYPE)){
							String grp2 = null;
							String date = null;
							Number n = null;
							while(rs.next()){
								grp2 = rs.getString(3);
								date = trimChartLabel(chartType,getDateFormatForGraph(rs.getLong(2),defaultValue));
								try{
									n = dataset.getValue(grp2,date);
									dataset.setValue(new Long(rs.getLong(1) + n.longValue()), grp2, date);
								}catch(Exception e){
									dataset.setValue(rs.getLong(1), grp2, date);
								}
							}
						}
						else if("java.util.Date".equals(xbarg2.DATA_TYPE)){
							String grp2 = null;
							String date = null;
							Number n = null;
							while(rs.next()){
								grp2 = getDateFormatForGraph(rs.getLong(3),defaultValue);
								date = trimChartLabel(chartType,rs.getString(2));
								try{ 
									n = dataset.getValue(grp2,date);
									dataset.setValue(new Long(rs.getLong(1) + n.longValue()), grp2, date);
								}catch(Exception e){
									dataset.setValue(rs.getLong(1), grp2, date);
								}
							}
						}
						else{
							while(rs.next()){                                                                                                  
								dataset.setValue(rs.getLong(1), rs.getString(3),trimChartLabel(chartType,rs.getString(2)));
							}
						}
					}
					else if("java.lang.Boolean".equals(ybar.DATA_TYPE)){
						data_type = "java.lang.Long";
						if("java.util.Date".equals(xbarg1.DATA_TYPE)){
							String grp2 = null;
							String date = null;
							Number n = null;
							while(rs.next()){
								grp2 = Boolean.valueOf(rs.getBoolean(3)).toString();
								date = trimChartLabel(chartType,getDateFormatForGraph(rs.getLong(2),defaultValue));
								try{
									n = dataset.getValue(grp2,date);
									dataset.setValue(new Long(rs.getLong(1) + n.longValue()), grp2, date);
								}catch(Exception e){
									dataset.setValue(rs.getLong(1), grp2, date);
								}
							}
						}
						else if("java.util.Date".equals(xbarg2.DATA_TYPE)){
							String grp2 = null;
							String date = null;
							Number n = null;
							while(rs.next()){
								grp2 = getDateFormatForGraph(rs.getLong(3),defaultValue);
								// In this branch the series comes from column 3 as a date and the
								// category from column 3 read as a boolean.
								date = trimChartLabel(chartType,Boolean.valueOf(rs.getBoolean(3)).toString());
								try{
									n = dataset.getValue(grp2,date);
									dataset.setValue(new Long(rs.getLong(1) + n.longValue()), grp2, date);
								}catch(Exception e){
									dataset.setValue(rs.getLong(1), grp2, date);
								}
							}
						}
						else{
							while(rs.next()){       
								String legend = Boolean.valueOf(rs.getBoolean(3)).toString();
								// Rows from the column named IS_VIOLATED, in any case, get
								// localized violated / not violated legends instead of "true" /
								// "false".
								if(xbarg2 != null && xbarg2.COLUMN_NAME.equalsIgnoreCase("IS_VIOLATED")){
									Boolean value = rs.getBoolean(3);
									if(value){
										legend= bnd.getString("common.violated");
									}
									else{
										legend= bnd.getString("common.not.violated");
									}
								} 
								String valueStr = rs.getString(2);
								valueStr = "java.lang.Double".equals(xbarg1.DATA_TYPE)?DoubleFormat.format(valueStr):valueStr;														
								dataset.setValue(rs.getLong(1), legend,trimChartLabel(chartType,valueStr));
							}
						}
					}
				}
				else if(xbarg1 != null && ybar != null){
					if("java.lang.Long".equals(ybar.DATA_TYPE)){
						data_type = "java.lang.Long";
						if("java.util.Date".equals(xbarg1.DATA_TYPE)){
							String date = null;
							Number n = null;
							while(rs.next()){
								date = getDateFormatForGraph(rs.getLong(2),defaultValue);
								try{
									n =  dataset.getValue(date,xbarg1.DISPLAY_NAME);
									dataset.setValue(new Long(rs.getLong(1) + n.longValue()), date, xbarg1.DISPLAY_NAME);
								}catch(Exception e){
									dataset.setValue(rs.getLong(1), date, xbarg1.DISPLAY_NAME);
								}
							}
						}
						else{
							while(rs.next()){
								dataset.setValue(rs.getLong(1), rs.getString(2), xbarg1.DISPLAY_NAME);
							}
						}
					}
					else if("java.util.Date".equals(ybar.DATA_TYPE)){
						data_type = "java.lang.Long";
						if("java.util.Date".equals(xbarg1.DATA_TYPE)){
							String date = null;
							Number n = null;
							while(rs.next()){
								date = getDateFormatForGraph(rs.getLong(2),defaultValue);
								try{
									n =  dataset.getValue(date,xbarg1.DISPLAY_NAME);
									dataset.setValue(new Long(rs.getLong(1) + n.longValue()), date, xbarg1.DISPLAY_NAME);
								}catch(Exception e){
									dataset.setValue(rs.getLong(1), date, xbarg1.DISPLAY_NAME);
								}
							}
						}
						else{
							while(rs.next()){
								dataset.setValue(rs.getLong(1), rs.getString(2), xbarg1.DISPLAY_NAME);
							}
						}
					}					
					else if("java.lang.Double".equals(ybar.DATA_TYPE)){
						data_type = "java.lang.Double";
						if("java.util.Date".equals(xbarg1.DATA_TYPE)){
							String date = null;
							Number n = null;
							while(rs.next()){
								date = getDateFormatForGraph(rs.getLong(2),defaultValue);
								try{
									n = dataset.getValue(date,xbarg1.DISPLAY_NAME);
									dataset.setValue(new Double(rs.getDouble(1) + n.doubleValue()), date, xbarg1.DISPLAY_NAME);
								}catch(Exception e){
									dataset.setValue(rs.getDouble(1), date, xbarg1.DISPLAY_NAME);
								}
							}
						}
						else{
							while(rs.next()){
								dataset.setValue(rs.getDouble(1), DoubleFormat.format(rs.getString(2)), xbarg1.DISPLAY_NAME);
							}
						}
					}
					else if("java.lang.Integer".equals(ybar.DATA_TYPE)){
						data_type = "java.lang.Integer";
						if("java.util.Date".equals(xbarg1.DATA_TYPE)){
							String date = null;
							Number n = null;
							while(rs.next()){
								date = getDateFormatForGraph(rs.getLong(2),defaultValue);
								try{
									n = dataset.getValue(date,xbarg1.DISPLAY_NAME);
									dataset.setValue(new Integer(rs.getInt(1) + n.intValue()), date, xbarg1.DISPLAY_NAME);
								}catch(Exception e){
									dataset.setValue(rs.getInt(1), date, xbarg1.DISPLAY_NAME);
								}
							}
						}
						else{
							while(rs.next()){
								dataset.setValue(rs.getInt(1), rs.getString(2), xbarg1.DISPLAY_NAME);
							}
						}
					}
					else if("java.lang.String".equals(ybar.DATA_TYPE)){
						data_type = "java.lang.Long";
						if("java.util.Date".equals(xbarg1.DATA_TYPE)){
							String date = null;
							Number n = null;
							while(rs.next()){
								date = getDateFormatForGraph(rs.getLong(2),defaultValue);
								try{
									n = dataset.getValue(date,xbarg1.DISPLAY_NAME);
									dataset.setValue(new Long(rs.getLong(1) + n.longValue()), date, xbarg1.DISPLAY_NAME);
								}catch(Exception e){
									dataset.setValue(rs.getLong(1), date, xbarg1.DISPLAY_NAME);
								}
							}
						}
						else{
							while(rs.next()){
								dataset.setValue(rs.getLong(1), rs.getString(2), xbarg1.DISPLAY_NAME);
							}
						}
					}
					else if("java.lang.Boolean".equals(ybar.DATA_TYPE)){
						data_type = "java.lang.Long";
						if("java.util.Date".equals(xbarg1.DATA_TYPE)){
							String date = null;
							Number n = null;
							while(rs.next()){
								date = getDateFormatForGraph(rs.getLong(2),defaultValue);
								try{
									n = dataset.getValue(date,xbarg1.DISPLAY_NAME);
									dataset.setValue(new Long(rs.getLong(1) + n.longValue()), date, xbarg1.DISPLAY_NAME);
								}catch(Exception e){
									dataset.setValue(rs.getLong(1), date, xbarg1.DISPLAY_NAME);
								}
							}
						}
						else{
							while(rs.next()){
								// The category key here is a Boolean object, not its string form.
								dataset.setValue(rs.getLong(1), new Boolean(rs.getBoolean(2)), xbarg1.DISPLAY_NAME);
							}
						}
					}
				}
				chartProperties.put("dataset", dataset);
				chartProperties.put("data_type",data_type);
				chartProperties.put("title", this.getReportTitle());
				// The axis name reads xbarg1, so barXGroup1 must resolve even when neither
				// population branch ran.
				chartProperties.put("x-axis-name", xbarg1.DISPLAY_NAME);
				chartProperties.put("y-axis-name", bnd.getString("sdp.reports.customReport.reportcount"));
				// Types 4 to 9 share one category dataset and only the renderer differs. 4 and 6
				// are flat, 5 and 7 are 3D, 6 and 7 are stacked, 8 is layered and 9 is overlaid.
				if(chartType == 4){
					graph_dt = ChartGenerator.generateBarChart(chartProperties,tooltip);
				}
				else if(chartType == 6){
					graph_dt = ChartGenerator.generateBarChartStacked(chartProperties,tooltip);	
				}
				else if(chartType == 5){
					graph_dt = ChartGenerator.generateBarChart3D(chartProperties,tooltip);		
				}
				else if(chartType == 7){
					graph_dt = ChartGenerator.generateBarChartStacked3D(chartProperties,tooltip);	
				}
				else if(chartType == 8){
					graph_dt = ChartGenerator.generateLayeredBarChart(chartProperties,tooltip);	
				}
				else if(chartType == 9){
					graph_dt = ChartGenerator.generateOverLaidBarChart(chartProperties,tooltip);	
				}
			}
			else if(chartType == 10){
				ColumnData ldate = (ColumnData)colDetails.get((Long)chartProperties.get("lineXDate"));
				ColumnData lgroup = (ColumnData)colDetails.get((Long)chartProperties.get("lineXGroup"));
				// lcount aliases lgroup, so the null check below only tests the date and group
				// columns.
				ColumnData lcount = (ColumnData)lgroup;
				String dformat = chartProperties.get("lineDateFormat").toString().trim();
				// The formatter uses the request locale, so month and day names in the column keys
				// follow it.
				SimpleDateFormat sdf = new SimpleDateFormat(dformat,locale);
				DefaultCategoryDataset dataset = new DefaultCategoryDataset();
				chartProperties.put("title", this.getReportTitle());  
				chartProperties.put("data_type","java.lang.Long");
				// If either column is missing, no chart is built for this type and null is
				// returned.
				if(ldate != null && lgroup != null && lcount != null){
					// One Calendar is reused for every row. setTimeInMillis replaces its whole
					// time, so nothing carries over between rows.
					Calendar cal = Calendar.getInstance(locale);
					Number tmpl = null;
					String row = null;
					String col = null;
					long val = 0l;
					if("java.util.Date".equals(lgroup.DATA_TYPE)){					
						while(rs.next()){
							cal.setTimeInMillis(rs.getLong(2));
							row = getDateFormatForGraph(rs.getLong(3),defaultValue);
							// The column key is the date in column 2 formatted with the configured
							// pattern, so its granularity decides how rows merge. A pattern such
							// as "MMM yyyy" folds every row of a month into one column.
							col = sdf.format(cal.getTime());
							try{
								tmpl = dataset.getValue(row,col);
								// Line and area charts count rows and ignore column 1. The first
								// hit stores 1.0 and each later hit adds 1, so three rows with the
								// same group in the same formatted period give 3.
								dataset.setValue(tmpl.longValue()+1,row,col);
							}
							catch(Exception e){
								dataset.setValue(1.0d, row, col);
							}
						}
					}
					else if("java.lang.Boolean".equals(lgroup.DATA_TYPE)){
						while(rs.next()){
							cal.setTimeInMillis(rs.getLong(2));
							row = rs.getString(3);
							// Only the exact string "1" counts as yes. "true", "0", NULL and
							// anything else become "no".
							if("1".equals(row)){
								row="yes";
							}
							else{
								row="no";
							}
							col = sdf.format(cal.getTime());
							try{
								tmpl = dataset.getValue(row,col);
								dataset.setValue(tmpl.longValue()+1,row,col);
							}
							catch(Exception e){
								dataset.setValue(1.0d, row, col);
							}
						}
					}
					else{
						while(rs.next()){
							cal.setTimeInMillis(rs.getLong(2));
							row = rs.getString(3);
							row = "java.lang.Double".equals(lgroup.DATA_TYPE)?DoubleFormat.format(row):row; 
							col = sdf.format(cal.getTime());
							try{
								tmpl = dataset.getValue(row,col);
								dataset.setValue(tmpl.longValue()+1,row,col);
							}
							catch(Exception e){
								dataset.setValue(1.0d, row, col);
							}
						}
					}

					chartProperties.put("x-axis-name", lgroup.DISPLAY_NAME);
					chartProperties.put("dataset", dataset);
					chartProperties.put("y-axis-name", bnd.getString("sdp.reports.customReport.reportcount"));
					graph_dt = ChartGenerator.generateLineChart(chartProperties,tooltip);
				}
			}
			else if(chartType == 11){
				ColumnData tdate = (ColumnData)colDetails.get((Long)chartProperties.get("timeXDate"));
				ColumnData tgroup = (ColumnData) colDetails.get((Long)chartProperties.get("timeXGroup"));
				ColumnData tcount = (ColumnData)colDetails.get((Long)chartProperties.get("timeYCountColumn"));
				String dformat = chartProperties.get("timeDateFormat").toString().trim();
				// The time series dataset is built by getTimeSeriesData from the raw result set.
				// The tdate and tcount columns are looked up but not read here.
				TimeSeriesCollection tsd = getTimeSeriesData(dformat, rs, tgroup, defaultValue);			
				chartProperties.put("title", this.getReportTitle());
				chartProperties.put("x-axis-name", tgroup.DISPLAY_NAME);
				chartProperties.put("dataset", tsd);
				chartProperties.put("y-axis-name", bnd.getString("sdp.reports.customReport.reportcount"));
				graph_dt = ChartGenerator.generateTimeSeriesChart(chartProperties,tooltip);
			}
			else if(chartType == 12){
				// The area chart fills its dataset exactly like the line chart above and differs
				// only in its property keys and renderer.
				ColumnData ldate = (ColumnData)colDetails.get((Long)chartProperties.get("areaXDate"));
				ColumnData lgroup = (ColumnData)colDetails.get((Long)chartProperties.get("areaXGroup"));
				ColumnData lcount = (ColumnData)lgroup;
				String dformat = chartProperties.get("areaDateFormat").toString().trim();
				SimpleDateFormat sdf = new SimpleDateFormat(dformat,locale);
				DefaultCategoryDataset dataset = new DefaultCategoryDataset();
				chartProperties.put("title", this.getReportTitle());  
				chartProperties.put("data_type","java.lang.Long");
				if(ldate != null && lgroup != null && lcount != null){
					Calendar cal = Calendar.getInstance(locale);
					Number tmpl = null;
					String row = null;
					String col = null;
					long val = 0l;
					if("java.util.Date".equals(lgroup.DATA_TYPE)){					
						while(rs.next()){
							cal.setTimeInMillis(rs.getLong(2));
							row = getDateFormatForGraph(rs.getLong(3),defaultValue);
							col = sdf.format(cal.getTime());
							try{
								tmpl = dataset.getValue(row,col);
								dataset.setValue(tmpl.longValue()+1,row,col);
							}
							catch(Exception e){
								dataset.setValue(1.0d, row, col);
							}
						}
					}
					else if("java.lang.Boolean".equals(lgroup.DATA_TYPE)){
						while(rs.next()){
							cal.setTimeInMillis(rs.getLong(2));
							row = rs.getString(3);
							if("1".equals(row)){
								row="yes";
							}
							else{
								row="no";
							}
							col = sdf.format(cal.getTime());
							try{
								tmpl = dataset.getValue(row,col);
								dataset.setValue(tmpl.longValue()+1,row,col);
							}
							catch(Exception e){
								dataset.setValue(1.0d, row, col);
							}
						}
					}
					else{
						while(rs.next()){
							cal.setTimeInMillis(rs.getLong(2));
							row = rs.getString(3);
							// Double group values are formatted so that the row key matches what
							// the chart labels show.
							row = "java.lang.Double".equals(lgroup.DATA_TYPE)?DoubleFormat.format(row):row; 
							col = sdf.format(cal.getTime());
							try{
								tmpl = dataset.getValue(row,col);
								dataset.setValue(tmpl.longValue()+1,row,col);
							}
							catch(Exception e){
								dataset.setValue(1.0d, row, col);
							}
						}
					}

					chartProperties.put("x-axis-name", lgroup.DISPLAY_NAME);
					chartProperties.put("dataset", dataset);
					chartProperties.put("y-axis-name", bnd.getString("sdp.reports.customReport.reportcount"));
					graph_dt = ChartGenerator.generateAreaChart(chartProperties,tooltip);
				}
			}
			else if(chartType == 13){
				// Type 13 fills its dataset like the bar charts but does not trim labels and does
				// not set a data_type entry.
				ColumnData xstepg1 = (ColumnData)colDetails.get((Long)chartProperties.get("stepXGroup1"));
				ColumnData xstepg2 = (ColumnData)colDetails.get((Long)chartProperties.get("stepXGroup2"));
				ColumnData ystep = (ColumnData)colDetails.get((Long)chartProperties.get("stepYCountColumn"));
				DefaultCategoryDataset dataset = new DefaultCategoryDataset();
				if(xstepg1 != null && xstepg2 != null && ystep != null){
					if("java.lang.Long".equals(ystep.DATA_TYPE)){
						if("java.util.Date".equals(xstepg1.DATA_TYPE)){
							String grp2 = null;
							String date = null;
							Number n = null;
							while(rs.next()){
								// Column 3 is the series and column 2, formatted as a date, is the
								// category. Dates that format alike are summed.
								grp2 = rs.getString(3);
								date = getDateFormatForGraph(rs.getLong(2),defaultValue);
								try{
									n = dataset.getValue(grp2,date);
									dataset.setValue(new Long(rs.getLong(1) + n.longValue()), grp2, date);
								}catch(Exception e){
									dataset.setValue(rs.getLong(1), grp2, date);
								}
							}
						}
						else if("java.util.Date".equals(xstepg2.DATA_TYPE)){
							String grp2 = null;
							String date = null;
							Number n = null;
							while(rs.next()){
								grp2 = getDateFormatForGraph(rs.getLong(3),defaultValue);
								date = rs.getString(2);
								try{
									n = dataset.getValue(grp2,date);
									dataset.setValue(new Long(rs.getLong(1) + n.longValue()), grp2, date);
								}catch(Exception e){
									dataset.setValue(rs.getLong(1), grp2, date);
								}
							}
						}
						else{
							while(rs.next()){
								dataset.setValue(rs.getLong(1), rs.getString(3), rs.getString(2));
							}
						}
					}
					else if("java.lang.Double".equals(ystep.DATA_TYPE)){
						if("java.util.Date".equals(xstepg1.DATA_TYPE)){
							String grp2 = null;
							String date = null;
							Number n = null;
							while(rs.next()){
								grp2 = rs.getString(3);
								date = getDateFormatForGraph(rs.getLong(2),defaultValue);
								try{
									n = dataset.getValue(grp2,date);
									dataset.setValue(new Double(rs.getDouble(1) + n.doubleValue()), grp2, date);
								}catch(Exception e){
									dataset.setValue(rs.getDouble(1), grp2, date);
								}
							}
						}
						else if("java.util.Date".equals(xstepg2.DATA_TYPE)){
							String grp2 = null;
							String date = null;
							Number n = null;
							while(rs.next()){
								grp2 = getDateFormatForGraph(rs.getLong(3),defaultValue);
								date = rs.getString(2);
								try{ 
									n = dataset.getValue(grp2,date);
									dataset.setValue(new Double(rs.getDouble(1) + n.doubleValue()), grp2, date);
								}catch(Exception e){
									dataset.setValue(rs.getDouble(1), grp2, date);
								}
							}
						}
						else{
							while(rs.next()){
								dataset.setValue(rs.getDouble(1), rs.getString(3), rs.getString(2));
							}
						}
					}
					else if("java.lang.Integer".equals(ystep.DATA_TYPE)){
						if("java.util.Date".equals(xstepg1.DATA_TYPE)){
							String grp2 = null;
							String date = null;
							Number n = null;
							while(rs.next()){
								grp2 = rs.getString(3);
								date = getDateFormatForGraph(rs.getLong(2),defaultValue);
								try{
									n = dataset.getValue(grp2,date);
									dataset.setValue(new Integer(rs.getInt(1) + n.intValue()), grp2, date);
								}catch(Exception e){
									dataset.setValue(rs.getInt(1), grp2, date);
								}
							}
						}
						else if("java.util.Date".equals(xstepg2.DATA_TYPE)){
							String grp2 = null;
							String date = null;
							Number n = null;
							while(rs.next()){
								grp2 = getDateFormatForGraph(rs.getLong(3),defaultValue);
								date = rs.getString(2);
								try{ 
									n = dataset.getValue(grp2,date);
									dataset.setValue(new Integer(rs.getInt(1) + n.intValue()), grp2, date);
								}catch(Exception e){
									dataset.setValue(rs.getInt(1), grp2, date);
								}
							}
						}
						else{
							while(rs.next()){
								dataset.setValue(rs.getInt(1), rs.getString(3), rs.getString(2));
							}
						}
					}
					else if("java.lang.String".equals(ystep.DATA_TYPE)){
						if("java.util.Date".equals(xstepg1.DATA_TYPE)){
							String grp2 = null;
							String date = null;
							Number n = null;
							while(rs.next()){
								grp2 = rs.getString(3);
								date = getDateFormatForGraph(rs.getLong(2),defaultValue);
								try{
									n = dataset.getValue(grp2,date);
									dataset.setValue(new Long(rs.getLong(1) + n.longValue()), grp2, date);
								}catch(Exception e){
									dataset.setValue(rs.getLong(1), grp2, date);
								}
							}
						}
						else if("java.util.Date".equals(xstepg2.DATA_TYPE)){
							String grp2 = null;
							String date = null;
							Number n = null;
							while(rs.next()){
								grp2 = getDateFormatForGraph(rs.getLong(3),defaultValue);
								date = rs.getString(2);
								try{ 
									n = dataset.getValue(grp2,date);
									dataset.setValue(new Long(rs.getLong(1) + n.longValue()), grp2, date);
								}catch(Exception e){
									dataset.setValue(rs.getLong(1), grp2, date);
								}
							}
						}
						else{
							while(rs.next()){
								dataset.setValue(rs.getLong(1), rs.getString(3), rs.getString(2));
							}
						}
					}
				}
				else if(xstepg1 != null && ystep != null){
					// With one group, all rows share a single series key. Categories repeated
					// across rows are summed in the date branch and overwritten in the others.
					if("java.lang.Long".equals(ystep.DATA_TYPE)){
						if("java.util.Date".equals(xstepg1.DATA_TYPE)){
							String date = null;
							Number n = null;
							while(rs.next()){
								date = getDateFormatForGraph(rs.getLong(2),defaultValue);
								try{
									n = dataset.getValue("",date);
									dataset.setValue(new Long(rs.getLong(1) + n.longValue()),"", date);
								}catch(Exception e){
									dataset.setValue(rs.getLong(1), "", date);
								}
							}
						}
						else{
							while(rs.next()){
								dataset.setValue(rs.getLong(1), "", rs.getString(2));
							}
						}
					}
					else if("java.lang.Double".equals(ystep.DATA_TYPE)){
						if("java.util.Date".equals(xstepg1.DATA_TYPE)){
							String date = null;
							Number n = null;
							while(rs.next()){
								date = getDateFormatForGraph(rs.getLong(2),defaultValue);
								try{
									n = dataset.getValue("",date);
									dataset.setValue(new Double(rs.getDouble(1) + n.doubleValue()), "", date);
								}catch(Exception e){
									dataset.setValue(rs.getDouble(1), "", date);
								}
							}
						}
						else{
							while(rs.next()){
								dataset.setValue(rs.getDouble(1), "", rs.getString(2));
							}
						}
					}
					else if("java.lang.Integer".equals(ystep.DATA_TYPE)){
						if("java.util.Date".equals(xstepg1.DATA_TYPE)){
							String date = null;
							Number n = null;
							while(rs.next()){
								date = getDateFormatForGraph(rs.getLong(2),defaultValue);
								try{
									n = dataset.getValue("",date);
									dataset.setValue(new Integer(rs.getInt(1) + n.intValue()), "", date);
								}catch(Exception e){
									dataset.setValue(rs.getInt(1), "", date);
								}
							}
						}
						else{
							while(rs.next()){
								dataset.setValue(rs.getInt(1), "", rs.getString(2));
							}
						}
					}
					else if("java.lang.String".equals(ystep.DATA_TYPE)){
						if("java.util.Date".equals(xstepg1.DATA_TYPE)){
							String date = null;
							Number n = null;
							while(rs.next()){
								date = getDateFormatForGraph(rs.getLong(2),defaultValue);
								try{
									n = dataset.getValue("",date);
									dataset.setValue(new Long(rs.getLong(1) + n.longValue()), "", date);
								}catch(Exception e){
									dataset.setValue(rs.getLong(1), "", date);
								}
							}
						}
						else{
							while(rs.next()){
								dataset.setValue(rs.getLong(1), "", rs.getString(2));
							}
						}
					}
				}
				chartProperties.put("dataset", dataset);
				chartProperties.put("title", this.getReportTitle());
				// The axis name reads xstepg1, so stepXGroup1 must resolve.
				chartProperties.put("x-axis-name", xstepg1.DISPLAY_NAME);
				chartProperties.put("y-axis-name", bnd.getString("sdp.reports.customReport.reportcount"));
				graph_dt = ChartGenerator.generateStepChart(chartProperties,tooltip);
			}
			// A chartType outside 1 to 14 builds nothing and returns null.
			return graph_dt;
		}
		// Also returned when no chart properties or no chartType are configured.
		return null;
	}
}
