package com.adventnet.servicedesk.reports.utils;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.awt.Color;
import java.sql.ResultSetMetaData;

/**
 * This class provides the default formatting and styling of report cells.
 */

public class DefaultReportCustomizer {
  /**
   * Each format method returns report expression text, not a value. The column name is pasted in
   * as is.
   */
  private ResultSetMetaData metaData= null;

  /**
   * Minimum precision after decimal point.
   * E.g. set to 2 for showing a minimum of two digits
   * after decimal point.
   */
  private static final int MIN_PRECISION = 2;
  public static int getMinPrecision() {
    return MIN_PRECISION;
  }
  /**
   * Set the ResultSetMetaData.
   * This function may be used by derived classes.
   *
   */
  protected void setResultSetMetaData(ResultSetMetaData metaData) throws Exception {
    this.metaData = metaData;
  }

  /**
   * Returns the ResultSetMetaData.
   *
   */
  public ResultSetMetaData getResultSetMetaData() throws Exception {
    return metaData;
  }

  /**
   * Modify the expression to display in the report.
   *
   */
    public String formatDateCell(String columnName, String defaultNullValue, String dateFormat, int columnIndex) throws Exception {
               return  ReportUtil.getInstance().getExpressionTextTimeZoneBased(columnName, defaultNullValue, dateFormat);
    }

  /**
   * Modify the expression to display in the report.
   *
   */
  public String formatIntegerCell(String columnName, int columnIndex) throws Exception {
    // A null Integer shows as 0.
    return columnName + " == null ? new Integer(0) : " + columnName;
  }

  /**
   * Modify the expression to display in the report.
   *
   */
  public String formatBigDecimalCell(String columnName, int columnIndex) throws Exception {
    // Only the integer part is shown: 12.75 displays as "12". Null shows as "0".
    return columnName + " == null ? \"0\" : (" + columnName +".intValue() + \"\")";
  }

  public String formatLongCell(String columnName, int columnIndex) throws Exception {
    return columnName + " == null ? \"0\" : " + columnName +".toString()";
  }

  /**
   * Modify the expression to display in the report.
   *
   */
  public String formatStringCell(String columnName, String defaultNullValue, int columnIndex) throws Exception {	  
	 	// The default value goes inside a string literal unescaped, so it must hold no double
	 	// quote or backslash. Blank text shows the default. Otherwise style blocks, conditional
	 	// and escaped comments and all tags are removed, quote entities are decoded and
	 	// non-breaking space entities dropped. Each four backslashes in this source reach the
	 	// regex as one.
	 	return columnName + " == null || "+ columnName + ".trim().equals(\"\") ? \"" + defaultNullValue + "\" : " + columnName +".replaceAll(\"(?ims)(<style(.*?)\\\\</style>)\",\" \").replaceAll(\"((?ims)<!--\\\\[if !mso)(.*)\\\\[endif\\\\]-->\", \" \").replaceAll(\"(?ims)(<!--\\\\[if gte mso)(.*)\\\\[endif\\\\]-->\", \" \").replaceAll(\"(?ims)\\\\&lt;!--(.*)--\\\\&gt;\" ,\"\").replaceAll(\"\\\\<.*?\\\\>\",\"\").replaceAll(\"&quot;\",\"\\\"\").replaceAll(\"&nbsp;\",\"\")";
  }

  public String formatLongCell(String columnName, String defaultNullValue){
    return columnName + " == null ? \"" + defaultNullValue + "\" : " + columnName;  
  }

  public String formatMemoryCell(String columnName, String defaultNullValue){

       // Null shows the default with " b" appended. Other values are passed as a long to
       // ReportUtil.convert.
       return columnName + " == null ? \"" + defaultNullValue + "\" + \" b\": com.adventnet.servicedesk.reports.utils.ReportUtil.convert(" + columnName +".longValue())"; 
  
  }

  /**
   * Gives the String form. The overload without an index gives a Double.
   */
  public static String formatDoubleCell(String columnName, int columnIndex) throws Exception {
    return getDoubleFormatString("format", columnName);
  }

  public static String formatDoubleCell(String columnName) throws Exception {
    return getDoubleFormatString("formatD", columnName);
  }

  
  private static String getDoubleFormatString(String methodName, String columnName) throws Exception{
      // Example with 3 configured decimal places: DoubleFormat.format(col,3, 2).
      return new StringBuilder().append("com.adventnet.servicedesk.reports.utils.DoubleFormat.").append(methodName).append("(").append(columnName).append(",")
      		.append(ServiceDeskUtil.getInstance().getNumberOfDecimalPointsAllowed()).append(", ").append(MIN_PRECISION).append(")").toString();//No I18N
  }

  /**
   * Modify the expression to display in the report.
   *
   */
  public String formatTimeCell(String columnName, int columnIndex) throws Exception {
    return "com.adventnet.servicedesk.reports.utils.TimeFormat.format(" + columnName + ")";
  }

  /**
   * Modify the expression to display in the report.
   *
   */
  public String formatOtherCell(String columnName, int columnIndex) throws Exception {
    return columnName + ".toString()";
  }

  /**
   * Modify the expression to display in the report.
   *
   */
  public String formatBooleanCell(String columnName, int columnIndex) throws Exception {
    return columnName;
  }

  public String formatTextCell(String columnName,String defaultNullValue, int columnIndex) throws Exception  { // Handled NULL Value also
    // Line breaks and div tags are turned into text before the generic tag removal, which would
    // otherwise drop them. The ampersand entity is decoded last, so "&amp;lt;" becomes "&lt;", not
    // "<".
    return columnName + " == null || "+ columnName + ".trim().equals(\"\") ? \"" + defaultNullValue + "\" : " + columnName +".replaceAll(\"((?ims)<!--\\\\[if !mso)(.*)\\\\[endif\\\\]-->\", \" \").replaceAll(\"(?ims)(<!--\\\\[if gte mso)(.*)\\\\[endif\\\\]-->\", \" \").replaceAll(\"<div>\", \" \").replaceAll(\"<br />\", \"\\n\").replaceAll(\"(?ims)\\\\&lt;!--(.*)--\\\\&gt;\" ,\"\").replaceAll(\"\\\\<.*?\\\\>\",\"\").replaceAll(\"&quot;\",\"\\\"\").replaceAll(\"&nbsp;\",\"\").replaceAll(\"&gt;\",\">\").replaceAll(\"&lt;\",\"<\").replaceAll(\"&amp;\",\"&\")";
  }

  public int getWidth(String columnName, int defaultWidth) throws Exception {
    
    // A configured width for the column overrides the given default.
    Integer customWidth = ReportUtil.getInstance().getCustomSQLColumnWidth(columnName);
    if(customWidth != null){
        defaultWidth = customWidth;
    }
    return defaultWidth;
  }

  public Color getCellBackgroundColor() throws Exception {
    return new Color(238, 238, 238);
  }

  public Color getColumnBackgroundColor() throws Exception {
	return new Color(213, 222, 238);
  }
  
  // TOP PADDING To the Cell
  public int getTopPadding() throws Exception {
     return 2;
  }

  public int getBottomPadding() throws Exception {
        return 2;
  }

  public int getLeftPadding() throws Exception {
      return 2;
  }

  public int getRightPadding() throws Exception {
      return 2;
  }

  // border handling
  public byte getCellBorder() throws Exception {
    return 0;
  }

  public Color getCellRightBorderColor() throws Exception {
    return new Color(255, 255, 255);
  }

  public Color getCellLeftBorderColor() throws Exception {
      return new Color(255, 255, 255);
  }

  public Color getCellTopBorderColor() throws Exception {
       return new Color(255, 255, 255);
  }

  public Color getCellBottomBorderColor() throws Exception {
    return new Color(238, 238, 238);
  }
 
}
