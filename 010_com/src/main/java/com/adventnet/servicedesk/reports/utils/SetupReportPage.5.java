package com.adventnet.servicedesk.reports.utils;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashMap;

import net.sf.jasperreports.engine.JRBand;
import net.sf.jasperreports.engine.design.JRDesignBand;
import net.sf.jasperreports.engine.design.JRDesignExpression;
import net.sf.jasperreports.engine.design.JRDesignLine;
import net.sf.jasperreports.engine.design.JRDesignStaticText;
import net.sf.jasperreports.engine.design.JRDesignStyle;
import net.sf.jasperreports.engine.design.JRDesignTextField;
import net.sf.jasperreports.engine.design.JasperDesign;
import net.sf.jasperreports.engine.type.HorizontalTextAlignEnum;
import net.sf.jasperreports.engine.type.ModeEnum;
import org.json.JSONObject;

/**
 * Builds the JasperReports summary band for a report design and, when customizedExcel is set, puts
 * a copy of it into the Excel design as well.
 */
public class SetupReportPage {
	private JasperDesign jd 		= null;
	private JasperDesign excelJasperDesign 		= null;
	private boolean customizedExcel = false;
	private JRDesignStyle boldStyle = null; 
	
	/**
	 * Maps each entry of the column list passed to addReportFooter to its ColumnData; entries with
	 * no mapping get no summary cell.
	 */
	private HashMap col_details = null;
	
	private int column_width = 0;
	
	/**
	 * Widths of summary cells by column data type. They must match the detail column widths so
	 * each value sits under its column.
	 */
	private int stextfield_size = 130;	//size of string text field
	private int textfield_size = 190;	//size of text field
	private int datefield_size = 100;	//size of date field
	private int timefield_size = 100;	//size of time field
	private int numberfield_size = 60;	//size of number field
	
	
	private String counti18n = "Count";
	private String sumi18n = "Sum";
	private String avgi18n = "Avg";
	private String mini18n = "Min";
	private String maxi18n = "Max";
	private String reportSummaryi18n = "Report Summary";
	
	/**
	 * Builds the report summary band with one row each for count, sum, average, min and max,
	 * placing a value field under every column listed for that row.
	 */
	public void addReportFooter(ArrayList ch,ArrayList cnt,ArrayList sum,ArrayList avg,ArrayList min,ArrayList max, JSONObject metricsJSON) throws Exception
	{
		// Counts the non-empty aggregate lists. The total sets the band height, and zero means no
		// summary band is built at all.
		int summary_count = 0;
		
		if(cnt != null && cnt.size() > 0)
		{
			summary_count++;
		}
		if(sum != null && sum.size() > 0)
		{
			summary_count++;
		}
		if(min != null && min.size() > 0)
		{
			summary_count++;
		}
		if(max != null && max.size() > 0)
		{
			summary_count++;
		}
		if(avg != null && avg.size() > 0)
		{
			summary_count++;
		}
		if(summary_count <= 0)
		{
			return;	// nothing to summarize
		}
		
		// X 41 leaves room for the 40-wide row label at X 0. Rows start at Y 28, below the title
		// at Y 3 and the rule at Y 19.
		int startX = 41;
		int startY = 28;
		int width = 0;
		int height = 15;
		
		boolean reset = false;
		
		ColumnData c = null;
		JRDesignBand band = new JRDesignBand(); 
		// Each row takes 20 units and the title area 45. For example, three rows give 3*20+45 =
		// 105. The last row then sits at Y 68 and ends at 83, inside the band.
		band.setHeight(summary_count*20+45);
		
		JRDesignLine line = new JRDesignLine();
		line.setX(1);
		line.setY(19);
		line.setWidth(column_width);
		line.setHeight(1);
		band.addElement(line);
		
		JRDesignStaticText staticText = new JRDesignStaticText();
		staticText.setX(1);
		staticText.setY(3);
		staticText.setWidth(column_width);
		staticText.setHeight(15);
		staticText.setHorizontalTextAlign(HorizontalTextAlignEnum.LEFT);
		staticText.setStyle(boldStyle);
		staticText.setMode(ModeEnum.OPAQUE);
		staticText.setText(reportSummaryi18n);
		staticText.setBackcolor(new Color(222,226,246));
		staticText.setForecolor(new Color(0,0,0));
		band.addElement(staticText);
		
		
		if(cnt != null && cnt.size() > 0)
		{
			
			staticText = new JRDesignStaticText();
			staticText.setX(0);
			staticText.setY(startY);
			staticText.setWidth(40);
			staticText.setHeight(15);
			staticText.setHorizontalTextAlign(HorizontalTextAlignEnum.LEFT);
			staticText.setStyle(boldStyle);
			staticText.setText(counti18n);
			band.addElement(staticText);
				
			String data_type 		= null;
			JRDesignTextField textField = null;
			JRDesignExpression expression = null;
			// The order of ch sets the left-to-right order of cells. It must be the same order
			// used for the detail columns or the sums drift under the wrong headers.
			for(int colIdx=0;colIdx< ch.size();colIdx++)
			{
				c = (ColumnData)col_details.get(ch.get(colIdx));
				if (c == null)
				{
					continue;
				}
				// This writes back into the shared ColumnData and runs once for every summary row,
				// so the same name is escaped again on each pass. The escaped name is what
				// getSafeFieldName turns into the variable name.
				c.DISPLAY_NAME = ReportUtil.getInstance().escapeSpecialCharacters(c.DISPLAY_NAME);
				data_type = c.DATA_TYPE;
				
				if("java.lang.String".equals(data_type))
				{
					width = stextfield_size;
				}	
				else if("javax.lang.Text".equals(data_type) || "java.sql.Clob".equals(data_type)|| "java.lang.Object".equals(data_type))
				{
					width = textfield_size;
					// Text, Clob and Object columns get the wide field but are typed as String in
					// the expression.
					data_type = "java.lang.String";
				}
				else if("javax.lang.Memory".equals(data_type))
				{
					width = numberfield_size;
				}
				else if("java.util.Date".equals(data_type))
				{
					width = datefield_size;
				}
				else if("java.sql.Time".equals(data_type))
				{
					width = timefield_size;
				}
				else
				{
					width = numberfield_size;
				}
				
				// Only the first element decides whether the list holds Long ids or String ids.
				// With Long ids, a COLUMN_ID that is not numeric throws NumberFormatException. A
				// list mixing both types will miss the entries of the other type.
				if(cnt.contains(cnt.get(0) instanceof Long ? Long.parseLong(c.COLUMN_ID) : c.COLUMN_ID))
				{
					textField = new JRDesignTextField();
					// A null aggregate prints as an empty cell instead of "null".
					textField.setBlankWhenNull(true);
					textField.setX(startX);
					textField.setY(startY);
					textField.setWidth(width);
					textField.setHeight(height);
					textField.setHorizontalTextAlign(HorizontalTextAlignEnum.RIGHT);
					textField.setStyle(boldStyle);
					
					expression = new JRDesignExpression();
					if ("java.sql.Time".equals(data_type))
					{
						// The count of Time and Memory columns is a plain number, so its class is
						// Long rather than the column type.
						expression.setValueClassName("java.lang.Long");
					}
					else if("javax.lang.Memory".equals(data_type))
					{
						expression.setValueClassName("java.lang.Long");
					}
					else
					{
						expression.setValueClassName(data_type);
					}
					// Precomputed metrics replace report variables. Unlike the other rows, a
					// missing ":count" key is not defaulted here, and getString throws
					// JSONException.
					if(metricsJSON != null){
						expression.setText(metricsJSON.getString(c.COLUMN_ID+":count"));
					}
					else{
						// Refers to the variable report_<safe name>_cnt, which setReportVariables
						// must define under the same name.
						expression.setText("$V{report_"+ReportUtil.getInstance().getSafeFieldName(c.DISPLAY_NAME)+"_cnt}");
					}
					
					textField.setExpression(expression);
					band.addElement(textField);
					reset = true;
				}
				// X advances for every mapped column, even one that gets no cell, so the cells
				// that are placed stay aligned under their own columns.
				startX = startX + width ;
			}
			// The row moves down only if at least one cell was placed. Otherwise the next label is
			// drawn at the same Y as this one.
			if(reset)
			{
				startY = startY + 20;
				startX = 41;
				reset = false;
			}
		}	
		
		if(sum != null && sum.size() > 0)
		{
			
			staticText = new JRDesignStaticText();
			staticText.setX(0);
			staticText.setY(startY);
			staticText.setWidth(40);
			staticText.setHeight(15);
			staticText.setHorizontalTextAlign(HorizontalTextAlignEnum.LEFT);
			staticText.setStyle(boldStyle);
			staticText.setText(sumi18n);
			band.addElement(staticText);
				
			String data_type 		= null;
			JRDesignTextField textField = null;
			JRDesignExpression expression = null;
			for(int colIdx=0;colIdx< ch.size();colIdx++)
			{
				c = (ColumnData)col_details.get(ch.get(colIdx));
				if (c == null)
				{
					continue;
				}
				c.DISPLAY_NAME = ReportUtil.getInstance().escapeSpecialCharacters(c.DISPLAY_NAME);
				data_type = c.DATA_TYPE;
				
				if("java.lang.String".equals(data_type))
				{
					width = stextfield_size;
				}	
				else if("javax.lang.Text".equals(data_type) || "java.sql.Clob".equals(data_type)|| "java.lang.Object".equals(data_type))
				{
					width = textfield_size;
					data_type = "java.lang.String";
				}
				else if("javax.lang.Memory".equals(data_type))
				{
					width = numberfield_size;
				}
				else if("java.util.Date".equals(data_type))
				{
					width = datefield_size;
				}
				else if("java.sql.Time".equals(data_type))
				{
					width = timefield_size;
				}
				else
				{
					width = numberfield_size;
				}
				
				if(sum.contains(sum.get(0) instanceof Long ? Long.parseLong(c.COLUMN_ID) : c.COLUMN_ID))
				{
					textField = new JRDesignTextField();
					textField.setBlankWhenNull(true);
					textField.setX(startX);
					textField.setY(startY);
					textField.setWidth(width);
					textField.setHeight(height);
					textField.setHorizontalTextAlign(HorizontalTextAlignEnum.RIGHT);
					textField.setStyle(boldStyle);
					
					
					expression = new JRDesignExpression();
					if(metricsJSON != null){
						String key = c.COLUMN_ID + ":sum";
						if(metricsJSON.has(key) && !metricsJSON.isNull(key)){
							// For Memory display columns the metric is a nested object, and its
							// "value" entry holds the text to show.
							if("Memory".equals(c.display_type)){
								expression.setText(String.valueOf(metricsJSON.getJSONObject(key).getString("value")));
							}
							else{
								expression.setText(String.valueOf(metricsJSON.getString(key)));
							}
						}
						else{
							// A missing or JSON-null sum prints as "0".
							expression.setText("0");
						}
						// Metric values are literal expression text, so the class is always String
						// whatever the column type.
						expression.setValueClassName("java.lang.String");
					}
					else{
						if ("java.sql.Time".equals(data_type))
						{
							// Time sums are turned into text by TimeFormat.format, so the class is
							// String.
							expression.setText("com.adventnet.servicedesk.reports.utils.TimeFormat.format($V{report_"+ReportUtil.getInstance().getSafeFieldName(c.DISPLAY_NAME)+"_sum})");
							expression.setValueClassName("java.lang.String");
						}
						else if("javax.lang.Memory".equals(data_type))
						{
							expression.setValueClassName("java.lang.String");
							// A null Memory sum prints "0 b". Otherwise the long value is passed
							// to ReportUtil.convert, which yields the text shown.
							expression.setText("$V{report_"+ReportUtil.getInstance().getSafeFieldName(c.DISPLAY_NAME)+"_sum}" +
									" == null ? new Long(0) + \" b\": com.adventnet.servicedesk.reports.utils.ReportUtil.convert($V{report_"+ReportUtil.getInstance().getSafeFieldName(c.DISPLAY_NAME)+"_sum}.longValue())");
						}
						else if("java.lang.Double".equals(data_type))
						{
							expression.setValueClassName("java.lang.String");
							// Double results are formatted into a String expression by
							// formatDoubleCell.
							expression.setText(DefaultReportCustomizer.formatDoubleCell("$V{report_"+ReportUtil.getInstance().getSafeFieldName(c.DISPLAY_NAME)+"_sum}", 0));
						}
						else
						{
							expression.setText("$V{report_"+ReportUtil.getInstance().getSafeFieldName(c.DISPLAY_NAME)+"_sum}");
							expression.setValueClassName(data_type);
						}
					}
					textField.setExpression(expression);
					band.addElement(textField);
					reset = true;
				}
				startX = startX + width ;
			}
			if(reset)
			{
				startY = startY + 20;
				startX = 41;
				reset = false;
			}
		}	
		
		if(avg != null && avg.size() > 0)
		{
			staticText = new JRDesignStaticText();
			staticText.setX(0);
			staticText.setY(startY);
			staticText.setWidth(40);
			staticText.setHeight(15);
			staticText.setHorizontalTextAlign(HorizontalTextAlignEnum.LEFT);
			staticText.setStyle(boldStyle);
			staticText.setText(avgi18n);
			band.addElement(staticText);
				
			String data_type 		= null;
			JRDesignTextField textField = null;
			JRDesignExpression expression = null;
			for(int colIdx=0;colIdx< ch.size();colIdx++)
			{
				c = (ColumnData)col_details.get(ch.get(colIdx));
				if (c == null)
				{
					continue;
				}
				c.DISPLAY_NAME = ReportUtil.getInstance().escapeSpecialCharacters(c.DISPLAY_NAME);
				data_type = c.DATA_TYPE;
				
				if("java.lang.String".equals(data_type))
				{
					width = stextfield_size;
				}	
				else if("javax.lang.Text".equals(data_type) || "java.sql.Clob".equals(data_type)|| "java.lang.Object".equals(data_type))
				{
					width = textfield_size;
					data_type = "java.lang.String";
				}
				else if("javax.lang.Memory".equals(data_type))
				{
					width = numberfield_size;
				}
				else if("java.util.Date".equals(data_type))
				{
					width = datefield_size;
				}
				else if("java.sql.Time".equals(data_type))
				{
					width = timefield_size;
				}
				else
				{
					width = numberfield_size;
				}
				
				if(avg.contains(avg.get(0) instanceof Long ? Long.parseLong(c.COLUMN_ID) : c.COLUMN_ID))
				{
					textField = new JRDesignTextField();
					textField.setBlankWhenNull(true);
					textField.setX(startX);
					textField.setY(startY);
					textField.setWidth(width);
					textField.setHeight(height);
					textField.setHorizontalTextAlign(HorizontalTextAlignEnum.RIGHT);
					textField.setStyle(boldStyle);
					
					expression = new JRDesignExpression();
					if(metricsJSON != null){
						String key = c.COLUMN_ID + ":avg";
						if(metricsJSON.has(key) && !metricsJSON.isNull(key)){
							if("Memory".equals(c.display_type)){
								expression.setText(String.valueOf(metricsJSON.getJSONObject(key).getString("value")));
							}
							else{
								expression.setText(String.valueOf(metricsJSON.getString(key)));
							}
						}
						else{
							// Average defaults to "0.0" where the other rows default to "0".
							expression.setText("0.0");
						}
						expression.setValueClassName("java.lang.String");
					}
					else{
						if ("java.sql.Time".equals(data_type))
						{
							expression.setText("com.adventnet.servicedesk.reports.utils.TimeFormat.format($V{report_"+ReportUtil.getInstance().getSafeFieldName(c.DISPLAY_NAME)+"_avg})");
							expression.setValueClassName("java.lang.String");
						}
						else if("javax.lang.Memory".equals(data_type))
						{
							expression.setValueClassName("java.lang.String");
							expression.setText("$V{report_"+ReportUtil.getInstance().getSafeFieldName(c.DISPLAY_NAME)+"_avg}" +
									" == null ? new Long(0) + \" b\": com.adventnet.servicedesk.reports.utils.ReportUtil.convert($V{report_"+ReportUtil.getInstance().getSafeFieldName(c.DISPLAY_NAME)+"_avg}.longValue())");
						}
						else if("java.lang.Double".equals(data_type))
						{
							expression.setValueClassName("java.lang.String");
							expression.setText(DefaultReportCustomizer.formatDoubleCell("$V{report_"+ReportUtil.getInstance().getSafeFieldName(c.DISPLAY_NAME)+"_avg}", 0));
						}
						else if (!ReportUtil.getInstance().isReportAverageAsDoubleDisabled() && "java.lang.Long".equals(data_type))
						{
							expression.setValueClassName("java.lang.Double");
							expression.setText(DefaultReportCustomizer.formatDoubleCell("$V{report_"+ReportUtil.getInstance().getSafeFieldName(c.DISPLAY_NAME)+"_avg}"));
						}
						else
						{
							expression.setText("$V{report_"+ReportUtil.getInstance().getSafeFieldName(c.DISPLAY_NAME)+"_avg}");
							expression.setValueClassName(data_type);
						}
					}
					textField.setExpression(expression);
					band.addElement(textField);
					reset = true;
				}
				startX = startX + width ;
			}
			if(reset)
			{
				startY = startY + 20;
				startX = 41;
				reset = false;
			}
		}	
		
		if(min != null && min.size() > 0)
		{
			staticText = new JRDesignStaticText();
			staticText.setX(0);
			staticText.setY(startY);
			staticText.setWidth(40);
			staticText.setHeight(15);
			staticText.setHorizontalTextAlign(HorizontalTextAlignEnum.LEFT);
			staticText.setStyle(boldStyle);
			staticText.setText(mini18n);
			band.addElement(staticText);
				
			String data_type 		= null;
			JRDesignTextField textField = null;
			JRDesignExpression expression = null;
			for(int colIdx=0;colIdx< ch.size();colIdx++)
			{
				c = (ColumnData)col_details.get(ch.get(colIdx));
				if (c == null)
				{
					continue;
				}
				c.DISPLAY_NAME = ReportUtil.getInstance().escapeSpecialCharacters(c.DISPLAY_NAME);
				data_type = c.DATA_TYPE;
				
				if("java.lang.String".equals(data_type))
				{
					width = stextfield_size;
				}	
				else if("javax.lang.Text".equals(data_type) || "java.sql.Clob".equals(data_type)|| "java.lang.Object".equals(data_type))
				{
					width = textfield_size;
					data_type = "java.lang.String";
				}
				else if("javax.lang.Memory".equals(data_type))
				{
					width = numberfield_size;
				}
				else if("java.util.Date".equals(data_type))
				{
					width = datefield_size;
				}
				else if("java.sql.Time".equals(data_type))
				{
					width = timefield_size;
				}
				else
				{
					width = numberfield_size;
				}
				
				if(min.contains(min.get(0) instanceof Long ? Long.parseLong(c.COLUMN_ID) : c.COLUMN_ID))
				{
					textField = new JRDesignTextField();
					textField.setBlankWhenNull(true);
					textField.setX(startX);
					textField.setY(startY);
					textField.setWidth(width);
					textField.setHeight(height);
					textField.setHorizontalTextAlign(HorizontalTextAlignEnum.RIGHT);
					textField.setStyle(boldStyle);
					
					expression = new JRDesignExpression();
					if(metricsJSON != null){
						String key = c.COLUMN_ID + ":min";
						if(metricsJSON.has(key) && !metricsJSON.isNull(key)){
							if("Memory".equals(c.display_type)){
								expression.setText(String.valueOf(metricsJSON.getJSONObject(key).getString("value")));
							}
							else{
								expression.setText(String.valueOf(metricsJSON.getString(key)));
							}
						}
						else{
							expression.setText("0");
						}
						expression.setValueClassName("java.lang.String");
					}
					else{
						if ("java.sql.Time".equals(data_type))
						{
							expression.setText("com.adventnet.servicedesk.reports.utils.TimeFormat.format($V{report_"+ReportUtil.getInstance().getSafeFieldName(c.DISPLAY_NAME)+"_min})");
							expression.setValueClassName("java.lang.String");
						}
						else if("javax.lang.Memory".equals(data_type))
						{
							expression.setValueClassName("java.lang.String");
							expression.setText("$V{report_"+ReportUtil.getInstance().getSafeFieldName(c.DISPLAY_NAME)+"_min}" +
									" == null ? new Long(0) + \" b\": com.adventnet.servicedesk.reports.utils.ReportUtil.convert($V{report_"+ReportUtil.getInstance().getSafeFieldName(c.DISPLAY_NAME)+"_min}.longValue())");
						}
						else if("java.lang.Double".equals(data_type))
						{
							expression.setValueClassName("java.lang.String");
							expression.setText(DefaultReportCustomizer.formatDoubleCell("$V{report_"+ReportUtil.getInstance().getSafeFieldName(c.DISPLAY_NAME)+"_min}", 0));
						}
						else
						{
							expression.setText("$V{report_"+ReportUtil.getInstance().getSafeFieldName(c.DISPLAY_NAME)+"_min}");
							expression.setValueClassName(data_type);
						}
					}
					textField.setExpression(expression);
					
					band.addElement(textField);
					reset = true;
				}
				startX = startX + width ;
			}
			if(reset)
			{
				startY = startY + 20;
				startX = 41;
				reset = false;
			}
		}	
		
		if(max != null && max.size() > 0)
		{
			staticText = new JRDesignStaticText();
			staticText.setX(0);
			staticText.setY(startY);
			staticText.setWidth(40);
			staticText.setHeight(15);
			staticText.setHorizontalTextAlign(HorizontalTextAlignEnum.LEFT);
			staticText.setStyle(boldStyle);
			staticText.setText(maxi18n);
			band.addElement(staticText);
				
			String data_type 		= null;
			JRDesignTextField textField = null;
			JRDesignExpression expression = null;
			for(int colIdx=0;colIdx< ch.size();colIdx++)
			{
				c = (ColumnData)col_details.get(ch.get(colIdx));
				if (c == null)
				{
					continue;
				}
				c.DISPLAY_NAME = ReportUtil.getInstance().escapeSpecialCharacters(c.DISPLAY_NAME);
				data_type = c.DATA_TYPE;
				if("java.lang.String".equals(data_type))
				{
					width = stextfield_size;
				}	
				else if("javax.lang.Text".equals(data_type) || "java.sql.Clob".equals(data_type)|| "java.lang.Object".equals(data_type))
				{
					width = textfield_size;
					data_type = "java.lang.String";
				}
				else if("javax.lang.Memory".equals(data_type))
				{
					width = numberfield_size;
				}
				else if("java.util.Date".equals(data_type))
				{
					width = datefield_size;
				}
				else if("java.sql.Time".equals(data_type))
				{
					width = timefield_size;
				}
				else
				{
					width = numberfield_size;
				}
				
				if(max.contains(max.get(0) instanceof Long ? Long.parseLong(c.COLUMN_ID) : c.COLUMN_ID))
				{
					textField = new JRDesignTextField();
					textField.setBlankWhenNull(true);
					textField.setX(startX);
					textField.setY(startY);
					textField.setWidth(width);
					textField.setHeight(height);
					textField.setHorizontalTextAlign(HorizontalTextAlignEnum.RIGHT);
					textField.setStyle(boldStyle);
					
					expression = new JRDesignExpression();
					if(metricsJSON != null){
						String key = c.COLUMN_ID + ":max";
						if(metricsJSON.has(key) && !metricsJSON.isNull(key)){
							if("Memory".equals(c.display_type)){
								expression.setText(String.valueOf(metricsJSON.getJSONObject(key).getString("value")));
							}
							else{
								expression.setText(String.valueOf(metricsJSON.getString(key)));
							}
						}
						else{
							expression.setText("0");
						}
						expression.setValueClassName("java.lang.String");
					}
					else{
						if ("java.sql.Time".equals(data_type))
						{
							expression.setText("com.adventnet.servicedesk.reports.utils.TimeFormat.format($V{report_"+ReportUtil.getInstance().getSafeFieldName(c.DISPLAY_NAME)+"_max})");
							expression.setValueClassName("java.lang.String");
						}
						else if("javax.lang.Memory".equals(data_type))
						{
							expression.setValueClassName("java.lang.String");
							expression.setText("$V{report_"+ReportUtil.getInstance().getSafeFieldName(c.DISPLAY_NAME)+"_max}" +
									" == null ? new Long(0) + \" b\": com.adventnet.servicedesk.reports.utils.ReportUtil.convert($V{report_"+ReportUtil.getInstance().getSafeFieldName(c.DISPLAY_NAME)+"_max}.longValue())");
						}
						else if("java.lang.Double".equals(data_type))
						{
							expression.setValueClassName("java.lang.String");
							expression.setText(DefaultReportCustomizer.formatDoubleCell("$V{report_"+ReportUtil.getInstance().getSafeFieldName(c.DISPLAY_NAME)+"_max}", 0));
						}
						else
						{
							expression.setValueClassName(data_type);
							expression.setText("$V{report_"+ReportUtil.getInstance().getSafeFieldName(c.DISPLAY_NAME)+"_max}");
						}
					}
					textField.setExpression(expression);
					band.addElement(textField);
					reset = true;
				}
				startX = startX + width ;
			}
			if(reset)
			{
				startY = startY + 20;
				startX = 41;
				reset = false;
			}
		}	
		
		// Assigning the summary replaces any summary band the design already had.
		jd.setSummary(band);
		if(this.customizedExcel) {
			// The Excel design gets a clone, so the two designs never share the same band
			// instance.
			this.excelJasperDesign.setSummary((JRBand) band.clone());
		}
		// The expressions above refer to the report_*_cnt/_sum/_avg/_min/_max variables, and this
		// call is given the same lists to set them up.
		setReportVariables(cnt,sum,avg,min,max);
	}

}
