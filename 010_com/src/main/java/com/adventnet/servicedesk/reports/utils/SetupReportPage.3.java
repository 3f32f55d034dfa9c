package com.adventnet.servicedesk.reports.utils;

import java.util.ArrayList;
import java.util.HashMap;
import net.sf.jasperreports.engine.design.JRDesignBand;
import net.sf.jasperreports.engine.design.JRDesignExpression;
import net.sf.jasperreports.engine.design.JRDesignStaticText;
import net.sf.jasperreports.engine.design.JRDesignStyle;
import net.sf.jasperreports.engine.design.JRDesignTextField;
import net.sf.jasperreports.engine.type.HorizontalTextAlignEnum;

/**
 * Builds the JasperReports group-footer band that shows Count, Sum, Avg, Min and Max rows under
 * the report's columns.
 */
public class SetupReportPage
{
   private JRDesignStyle normalStyle = null;
   private JRDesignStyle boldStyle = null;
   private HashMap col_details = null;
   /**
    * Column widths by data type, in report units. A value cell takes the width of its column, so
    * summary values line up under the detail columns.
    */
   private int stextfield_size = 130;
   private int textfield_size  = 190;
   private int datefield_size  = 100;
   private int timefield_size = 100;
   private int numberfield_size = 60;

   /**
    * Label text drawn at the left of each summary row.
    */
   private String counti18n="Count";
   private String sumi18n="Sum";
   private String avgi18n="Avg";
   private String mini18n="Min";
   private String maxi18n="Max";

   /**
    * Adds one row per non-empty summary list, always in the order Count, Sum, Avg, Min, Max.
    * Returns true if the band was filled and false if every list is null or empty, in which case
    * the band is left untouched. When fromTabularReport is true, columns holds keys into
    * col_details; otherwise it holds ColumnData objects.
    */
   private boolean setGroupFooterData(JRDesignBand band,ArrayList columns,ArrayList countCols,ArrayList sumCols,ArrayList avgCols,ArrayList minCols,
                                      ArrayList maxCols, boolean fromTabularReport)throws Exception
   {
      // Counts the non-empty summary lists. The band height is sized from this count before any
      // row is drawn.
      int summary_count = 0;

      if(countCols != null && countCols.size() > 0)
      {
         summary_count++;
      }
      if(sumCols != null && sumCols.size() > 0)
      {
         summary_count++;
      }
      if(minCols != null && minCols.size() > 0)
      {
         summary_count++;
      }
      if(maxCols != null && maxCols.size() > 0)
      {
         summary_count++;
      }
      if(avgCols != null && avgCols.size() > 0)
      {
         summary_count++;
      }
      if(summary_count>0)
      {
         // Labels sit at x 0 with width 40, so value cells start at 41, just right of the label.
         // Rows start 8 units below the band top.
         int startX = 41;
         int startY = 8;
         int width = 0;
         int height = 15;

         // Each row is 20 units tall plus 25 of margin. For example, three summaries give 3*20+25
         // = 85, and all five give 125.
         band.setHeight((summary_count*20)+25);

         JRDesignStaticText staticText = new JRDesignStaticText();

         if(countCols != null && countCols.size() > 0)
         {
            staticText = new JRDesignStaticText();
            //Element
            staticText.setX(0);
            // Every row's label is added before its columns are checked. If no column matches,
            // startY does not move, and the next row's label lands on the same Y.
            staticText.setY(startY);
            staticText.setWidth(40);
            staticText.setHeight(15);

            staticText.setHorizontalTextAlign(HorizontalTextAlignEnum.LEFT);
            staticText.setStyle(boldStyle);
            //Content
            staticText.setText(counti18n);
            band.addElement(staticText);

				JRDesignTextField textField = null; //Element
				ColumnData c = null;
				String type = null; //Content
				boolean isColumnAdded = false;
            // This walk over all columns repeats in every row so that x positions are the same
            // from row to row.
            for(int j=0;j<columns.size();j++)
            {
					// A key with no entry in col_details gives null, and that column is skipped
					// further down.
					if(fromTabularReport)
					{
						c = (ColumnData)col_details.get(columns.get(j));
					}
					else
					{
						c = (ColumnData)columns.get(j);
					}
                // A null ColumnData adds nothing to startX, so any later cells in that row move
                // left by the skipped width.
                if(c != null)
					{
                    // The escaped name is written back into the shared ColumnData, so the caller
                    // sees it afterwards. It is also the name the variable reference is built
                    // from.
                    c.DISPLAY_NAME=ReportUtil.getInstance().escapeSpecialCharacters(c.DISPLAY_NAME);
                    type = c.DATA_TYPE;

                    // The width depends on DATA_TYPE. Unlisted types get the number width.
                    if("java.lang.String".equals(type)||"java.lang.String".equals(type))
                    {
                        width = stextfield_size;
                    }
                    else if("javax.lang.Text".equals(type) || "java.sql.Clob".equals(type) || "java.lang.Object".equals(type))
                    { //No I18N
                        // Text, Clob and Object columns are wider and are treated as String for
                        // the value class.
                        width = textfield_size;
                        type = "java.lang.String";
                    }
                    else if("javax.lang.Memory".equals(type))
                    { //No I18N
                        width = numberfield_size;
                    }
                    else if("java.util.Date".equals(type) || "java.util.Date".equals(type))
                    { //No I18N
                        width = datefield_size;
                    }
                    else if("java.sql.Time".equals(type))
                    { //No I18N
                        width = timefield_size;
                    }
                    else
                    {
                        width = numberfield_size;
                    }
                    // Count list entries are matched against COLUMN_ID. If the first entry is a
                    // Long, the list is taken to hold Longs, and COLUMN_ID is parsed.
                    // Long.parseLong throws NumberFormatException when COLUMN_ID is not numeric.
                    // For non-tabular reports, COLUMN_INDEX is checked as well. countCols.get(0)
                    // cannot fail here because the list was checked to be non-empty.
                    if(countCols.contains(countCols.get(0) instanceof Long?(Long.parseLong(c.COLUMN_ID)):(c.COLUMN_ID)) || (!fromTabularReport && isColumnExists(countCols, c.COLUMN_INDEX)))
						  {
							  textField = new JRDesignTextField(); //Element
							  textField.setBlankWhenNull(true);
							  textField.setX(startX);
							  textField.setY(startY);

							  textField.setWidth(width);
							  textField.setHeight(height);

							  textField.setHorizontalTextAlign(HorizontalTextAlignEnum.RIGHT);
							  textField.setStyle(normalStyle);

							  JRDesignExpression expression = new JRDesignExpression();//Content
						     // A count is a number, so Time and Memory columns use Long instead of
						     // their display types.
						     if(("java.sql.Time".equals(type)) || ("javax.lang.Memory".equals(type))) { //No I18N
							     expression.setValueClassName("java.lang.Long"); //No I18N
							  }
							  else {
								  expression.setValueClassName(type);
							  }
							  // The name must match a group variable of the same name in the
							  // report design, or the expression will not compile. Count cells use
							  // normalStyle, while the other rows use boldStyle.
							  expression.setText("$V{group_"+ReportUtil.getInstance().getSafeFieldName(c.DISPLAY_NAME)+"_cnt}");
							  textField.setExpression(expression);
						    band.addElement(textField);

							  // The x position advances whether or not a cell is placed, so a cell
							  // always sits under its own column. For example, String, Date and
							  // Long columns start at 41, 171 and 271.
							  startX = startX+width;
							  isColumnAdded = true;
						  }
                    else {
                        // An unmatched column still takes up its width, which leaves a gap in this
                        // row.
                        startX = startX+width;
                    }
					}
            }
            // Only a row that placed at least one value moves down 20 and returns x to 41.
            if(isColumnAdded) {
                startY = startY+20;
                startX = 41;
                isColumnAdded = false;
            }
		}
      if(sumCols != null && sumCols.size() > 0)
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

			JRDesignTextField textField = null;
			ColumnData c = null;
			String type = null;
			boolean isColumnAdded = false;
         for(int j=0;j<columns.size();j++)
         {
				if(fromTabularReport)
				{
					c = (ColumnData)col_details.get(columns.get(j));
				}
				else
				{
					c = (ColumnData)columns.get(j);
				}
            if(c != null)
				{
               c.DISPLAY_NAME=ReportUtil.getInstance().escapeSpecialCharacters(c.DISPLAY_NAME);
               type = c.DATA_TYPE;

               if("java.lang.String".equals(type)||"java.lang.String".equals(type))
               {
                  width = stextfield_size;
               }
               else if("javax.lang.Text".equals(type) || "java.sql.Clob".equals(type) || "java.lang.Object".equals(type)) //No I18N
               {
                  width = textfield_size;
                  type = "java.lang.String"; //No I18N
               }
               else if("javax.lang.Memory".equals(type))  //No I18N
               {
                  width = numberfield_size;
               }
               else if("java.util.Date".equals(type) || "java.util.Date".equals(type))  //No I18N
               {
                  width = datefield_size;
               }
               else if("java.sql.Time".equals(type)) //No I18N
               {
                  width = timefield_size;
               }
               else
               {
                  width = numberfield_size;
               }
               // The same ID rule as the Count row applies, this time against sumCols.
               if(sumCols.contains(sumCols.get(0) instanceof Long?(Long.parseLong(c.COLUMN_ID)):(c.COLUMN_ID)) || (!fromTabularReport && isColumnExists(sumCols, c.COLUMN_INDEX)))
					{
						textField = new JRDesignTextField();
						textField.setBlankWhenNull(true);
						textField.setX(startX);
						textField.setY(startY);
						textField.setWidth(width);
						textField.setHeight(height);
						textField.setHorizontalTextAlign(HorizontalTextAlignEnum.RIGHT);
						textField.setStyle(boldStyle);
						JRDesignExpression expression = new JRDesignExpression();
						// Time sums are passed through TimeFormat.format, so the cell holds a
						// String.
						if("java.sql.Time".equals(type)) { //No I18N
							String findText = "$V{group_"+ReportUtil.getInstance().getSafeFieldName(c.DISPLAY_NAME)+"_sum}"; //No I18N
							String replaceText = "com.adventnet.servicedesk.reports.utils.TimeFormat.format("+findText+")"; //No I18N
							expression.setText(replaceText);
							expression.setValueClassName("java.lang.String"); //No I18N
						}
						else if("javax.lang.Memory".equals(type)) { //No I18N
							expression.setValueClassName("java.lang.String"); //No I18N
							String exp = "$V{group_"+ReportUtil.getInstance().getSafeFieldName(c.DISPLAY_NAME)+"_sum} == null ? new Long(0) + \" b\": com.adventnet.servicedesk.reports.utils.ReportUtil.convert($V{group_"+ReportUtil.getInstance().getSafeFieldName(c.DISPLAY_NAME)+"_sum}.longValue())"; //No I18N
							expression.setText(exp);
						}
						else if("java.lang.Double".equals(type)) { //No I18N
							expression.setValueClassName("java.lang.String"); //No I18N
							String expText = DefaultReportCustomizer.formatDoubleCell("$V{group_"+ReportUtil.getInstance().getSafeFieldName(c.DISPLAY_NAME)+"_sum}",0); //No I18N
							expression.setText(expText);
						}
						else {
							expression.setText("$V{group_"+ReportUtil.getInstance().getSafeFieldName(c.DISPLAY_NAME)+"_sum}"); //No I18N
							expression.setValueClassName(type);
						}
						textField.setExpression(expression);
						band.addElement(textField);

						startX = startX+width;
						isColumnAdded = true;
					}
					else {
						startX = startX+width;
					}
            }
         }
         if(isColumnAdded) {
            startY = startY+20;
            startX = 41;
            isColumnAdded = false;
         }
      }
      if(avgCols != null && avgCols.size() > 0)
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

			JRDesignTextField textField = null;
			ColumnData c = null;
         String type = null;
         boolean isColumnAdded = false;
			for(int j=0;j<columns.size();j++)
         {
				if(fromTabularReport)
				{
					c = (ColumnData)col_details.get(columns.get(j));
				}
				else
				{
					c = (ColumnData)columns.get(j);
				}
            if(c != null)
				{
               c.DISPLAY_NAME=ReportUtil.getInstance().escapeSpecialCharacters(c.DISPLAY_NAME);
               type = c.DATA_TYPE;

               if("java.lang.String".equals(type)||"java.lang.String".equals(type))
               {
                  width = stextfield_size;
               }
               else if("javax.lang.Text".equals(type) || "java.sql.Clob".equals(type) || "java.lang.Object".equals(type))
               { //No I18N
                  width = textfield_size;
                  type = "java.lang.String"; //No I18N
               }
               else if("javax.lang.Memory".equals(type))
               { //No I18N
                  width = numberfield_size;
               }
               else if("java.util.Date".equals(type) || "java.util.Date".equals(type))
               { //No I18N
                  width = datefield_size;
               }
               else if("java.sql.Time".equals(type))
               { //No I18N
                  width = timefield_size;
               }
               else
               {
                  width = numberfield_size;
               }
               // The same ID rule as the Count row applies, this time against avgCols.
               if(avgCols.contains(avgCols.get(0) instanceof Long?(Long.parseLong(c.COLUMN_ID)):(c.COLUMN_ID)) || (!fromTabularReport && isColumnExists(avgCols, c.COLUMN_INDEX)))
               {
						textField = new JRDesignTextField();
						textField.setBlankWhenNull(true);
						textField.setX(startX);
						textField.setY(startY);
						textField.setWidth(width);
						textField.setHeight(height);
						textField.setHorizontalTextAlign(HorizontalTextAlignEnum.RIGHT);
						textField.setStyle(boldStyle);

						JRDesignExpression expression = new JRDesignExpression();
						if("java.sql.Time".equals(type)) { //No I18N
							String findText = "$V{group_"+ReportUtil.getInstance().getSafeFieldName(c.DISPLAY_NAME)+"_avg}"; //No I18N
							String replaceText = "com.adventnet.servicedesk.reports.utils.TimeFormat.format("+findText+")"; //No I18N
							expression.setText(replaceText);
							expression.setValueClassName("java.lang.String"); //No I18N
						}
						else if("javax.lang.Memory".equals(type)) { //No I18N
							expression.setValueClassName("java.lang.String"); //No I18N
							String exp = "$V{group_"+ReportUtil.getInstance().getSafeFieldName(c.DISPLAY_NAME)+"_avg} == null ? new Long(0) + \" b\": com.adventnet.servicedesk.reports.utils.ReportUtil.convert($V{group_"+ReportUtil.getInstance().getSafeFieldName(c.DISPLAY_NAME)+"_avg}.longValue())"; //No I18N
							expression.setText(exp);
						}
						else if("java.lang.Double".equals(type)) { //No I18N
							expression.setValueClassName("java.lang.String"); //No I18N
							String expText = DefaultReportCustomizer.formatDoubleCell("$V{group_"+ReportUtil.getInstance().getSafeFieldName(c.DISPLAY_NAME)+"_avg}",0); //No I18N
							expression.setText(expText);
						}
						else if(!ReportUtil.getInstance().isReportAverageAsDoubleDisabled() && "java.lang.Long".equals(type)) { //No I18N
							expression.setValueClassName("java.lang.Double"); //No I18N
							String expText = DefaultReportCustomizer.formatDoubleCell("$V{group_"+ReportUtil.getInstance().getSafeFieldName(c.DISPLAY_NAME)+"_avg}"); //No I18N
							expression.setText(expText);
						}
						else {
							expression.setValueClassName(type);
							expression.setText("$V{group_"+ReportUtil.getInstance().getSafeFieldName(c.DISPLAY_NAME)+"_avg}"); //No I18N
						}
						textField.setExpression(expression);
						band.addElement(textField);

						startX = startX+width;
						isColumnAdded = true;
               }
               else
               {
                  startX = startX+width;
               }
            }
         }
         if(isColumnAdded) {
            startY = startY+20;
            startX = 41;
            isColumnAdded = false;
         }
      }
      if(minCols != null && minCols.size() > 0)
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

			JRDesignTextField textField = null;
			ColumnData c = null;
         String type = null;
         boolean isColumnAdded = false;
			for(int j=0;j<columns.size();j++)
         {
				if(fromTabularReport)
				{
					c = (ColumnData)col_details.get(columns.get(j));
				}
				else
				{
					c = (ColumnData)columns.get(j);
				}
            if(c != null)
				{
               type = c.DATA_TYPE;
               c.DISPLAY_NAME=ReportUtil.getInstance().escapeSpecialCharacters(c.DISPLAY_NAME);
               if("java.lang.String".equals(type)||"java.lang.String".equals(type))
               {
                  width = stextfield_size;
               }
               else if("javax.lang.Text".equals(type) || "java.sql.Clob".equals(type) || "java.lang.Object".equals(type))
               { //No I18N
                  width = textfield_size;
                  type = "java.lang.String"; //No I18N
               }
               else if("javax.lang.Memory".equals(type))
               { //No I18N
                  width = numberfield_size;
               }
               else if("java.util.Date".equals(type) || "java.util.Date".equals(type))
               { //No I18N
                  width = datefield_size;
               }
               else if("java.sql.Time".equals(type))
               { //No I18N
                  width = timefield_size;
               }
               else
               {
                  width = numberfield_size;
               }
               // The same ID rule as the Count row applies, this time against minCols.
               if(minCols.contains(minCols.get(0) instanceof Long?(Long.parseLong(c.COLUMN_ID)):(c.COLUMN_ID)) || (!fromTabularReport && isColumnExists(minCols, c.COLUMN_INDEX)))
               {
						textField = new JRDesignTextField();
						textField.setBlankWhenNull(true);
						textField.setX(startX);
						textField.setY(startY);
						textField.setWidth(width);
						textField.setHeight(height);
						textField.setHorizontalTextAlign(HorizontalTextAlignEnum.RIGHT);
						textField.setStyle(boldStyle);

						JRDesignExpression expression = new JRDesignExpression();
						if("java.sql.Time".equals(type)) { //No I18N
							String findText = "$V{group_"+ReportUtil.getInstance().getSafeFieldName(c.DISPLAY_NAME)+"_min}"; //No I18N
							String replaceText = "com.adventnet.servicedesk.reports.utils.TimeFormat.format("+findText+")"; //No I18N
							expression.setText(replaceText);
							expression.setValueClassName("java.lang.String"); //No I18N
						}
						else if("javax.lang.Memory".equals(type)) { //No I18N
							expression.setValueClassName("java.lang.String"); //No I18N
							String exp = "$V{group_"+ReportUtil.getInstance().getSafeFieldName(c.DISPLAY_NAME)+"_min} == null ? new Long(0) + \" b\": com.adventnet.servicedesk.reports.utils.ReportUtil.convert($V{group_"+ReportUtil.getInstance().getSafeFieldName(c.DISPLAY_NAME)+"_min}.longValue())"; //No I18N
							expression.setText(exp);
						}
						else if("java.lang.Double".equals(type)) { //No I18N
							expression.setValueClassName("java.lang.String"); //No I18N
							String expText = DefaultReportCustomizer.formatDoubleCell("$V{group_"+ReportUtil.getInstance().getSafeFieldName(c.DISPLAY_NAME)+"_min}",0); //No I18N
							expression.setText(expText);
						}
						else {
							expression.setText("$V{group_"+ReportUtil.getInstance().getSafeFieldName(c.DISPLAY_NAME)+"_min}"); //No I18N
							expression.setValueClassName(type);
						}
						textField.setExpression(expression);
						band.addElement(textField);

						startX = startX+width;
						isColumnAdded = true;
					}
               else
               {
                  startX = startX+width;
               }
            }
         }
         if(isColumnAdded) {
            startY = startY+20;
            startX = 41;
            isColumnAdded = false;
         }
      }
      if(maxCols != null && maxCols.size() > 0)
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

			JRDesignTextField textField = null;
			ColumnData c = null;
         String type = null;
         boolean isColumnAdded = false;
			for(int j=0;j<columns.size();j++)
			{
				if(fromTabularReport)
				{
					c = (ColumnData)col_details.get(columns.get(j));
				}
				else
				{
					c = (ColumnData)columns.get(j);
				}
            if(c != null)
				{
               type = c.DATA_TYPE;
               c.DISPLAY_NAME=ReportUtil.getInstance().escapeSpecialCharacters(c.DISPLAY_NAME);
               if("java.lang.String".equals(type)||"java.lang.String".equals(type))
               {
                  width = stextfield_size;
               }
               else if("javax.lang.Text".equals(type) || "java.sql.Clob".equals(type) || "java.lang.Object".equals(type))
               { //No I18N
                  width = textfield_size;
                  type = "java.lang.String"; //No I18N
               }
               else if("javax.lang.Memory".equals(type))
               { //No I18N
                  width = numberfield_size;
               }
               else if("java.util.Date".equals(type) || "java.util.Date".equals(type))
               { //No I18N
                  width = datefield_size;
               }
               else if("java.sql.Time".equals(type))
               { //No I18N
                  width = timefield_size;
               }
               else
               {
                  width = numberfield_size;
               }
               // The same ID rule as the Count row applies, this time against maxCols.
               if(maxCols.contains(maxCols.get(0) instanceof Long?(Long.parseLong(c.COLUMN_ID)):(c.COLUMN_ID)) || (!fromTabularReport && isColumnExists(maxCols, c.COLUMN_INDEX)))
					{
						textField = new JRDesignTextField();
						textField.setBlankWhenNull(true);
						textField.setX(startX);
						textField.setY(startY);
						textField.setWidth(width);
						textField.setHeight(height);
						textField.setHorizontalTextAlign(HorizontalTextAlignEnum.RIGHT);
						textField.setStyle(boldStyle);

						JRDesignExpression expression = new JRDesignExpression();
						if("java.sql.Time".equals(type)) { //No I18N
							String findText = "$V{group_"+ReportUtil.getInstance().getSafeFieldName(c.DISPLAY_NAME)+"_max}"; //No I18N
							String replaceText = "com.adventnet.servicedesk.reports.utils.TimeFormat.format("+findText+")"; //No I18N
							expression.setText(replaceText);
							expression.setValueClassName("java.lang.String"); //No I18N
						}
						else if("javax.lang.Memory".equals(type)) { //No I18N
							expression.setValueClassName("java.lang.String"); //No I18N
							String exp = "$V{group_"+ReportUtil.getInstance().getSafeFieldName(c.DISPLAY_NAME)+"_max} == null ? new Long(0) + \" b\": com.adventnet.servicedesk.reports.utils.ReportUtil.convert($V{group_"+ReportUtil.getInstance().getSafeFieldName(c.DISPLAY_NAME)+"_max}.longValue())"; //No I18N
							expression.setText(exp);
						}
						else if("java.lang.Double".equals(type)) { //No I18N
							expression.setValueClassName("java.lang.String"); //No I18N
							String expText = DefaultReportCustomizer.formatDoubleCell("$V{group_"+ReportUtil.getInstance().getSafeFieldName(c.DISPLAY_NAME)+"_max}",0); //No I18N
							expression.setText(expText);
						}
						else {
							expression.setValueClassName(type);
							expression.setText("$V{group_"+ReportUtil.getInstance().getSafeFieldName(c.DISPLAY_NAME)+"_max}"); //No I18N
						}
						textField.setExpression(expression);
						band.addElement(textField);

						startX = startX+width;
						isColumnAdded = true;
					}
               else
               {
                  startX = startX+width;
               }
            }
         }
         // Max is the last row, so isColumnAdded needs no reset here.
         if(isColumnAdded) {
            startY = startY+20;
            startX = 41;
         }
      }

      // This point is reached only when summary_count was greater than zero.
      return true;
      }

      // No summary lists had entries, so nothing was added and the band height was not changed.
      return false;
   }
}
