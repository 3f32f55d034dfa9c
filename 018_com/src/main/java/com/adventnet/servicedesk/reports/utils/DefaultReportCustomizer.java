package com.adventnet.servicedesk.reports.utils;

import java.awt.Color;
import java.sql.ResultSetMetaData;

public class DefaultReportCustomizer {

    private ResultSetMetaData metaData = null;
    /**
     * This method is implemented to set the metadata.
     */
    protected void setResultSetMetaData(ResultSetMetaData givenMetaData) throws Exception
    {
        metaData = givenMetaData;
    }
    /**
     * This method is implemented to fetch the metadata.
     */
    public ResultSetMetaData getResultSetMetaData() throws Exception
    {
        return metaData;
    }
    /**
     * This method is implemented to format data in Date field to display date format.
     */
    public String formatDateCell(String columnName, String defaultNullValue, String dateFormat, int columnIndex) throws Exception
    {
        // Returns Java expression source text, not a formatted value. columnName is spliced in as
        // an identifier; defaultNullValue and dateFormat go between double quotes as given, so
        // they must be valid inside a Java string literal.
        StringBuilder   expression  =   new StringBuilder(64);
        // The value is read as epoch milliseconds: null or anything at or below 0 gives the
        // default, so 0 prints the default and not 1970. SimpleDateFormat and Locale appear
        // unqualified, so the evaluating context must resolve them.
        expression.append(columnName+" != null ? ( ")
                    .append(columnName+".longValue() <= 0 ? ")
                    .append("\""+defaultNullValue+"\"")
                    .append(" : new SimpleDateFormat(\""+dateFormat+"\", Locale.US).format(new java.util.Date("+columnName+".longValue())) )")
                    .append(" : \""+defaultNullValue+"\"");
        return expression.toString();
    }
    /**
     * This method is implemented to format data in Integer field to format Integer as per requirement.
     */
    public String formatIntegerCell(String columnName, int columnIndex) throws Exception
    {
        StringBuilder   expression  =   new StringBuilder(64);
        // Unlike the other numeric formatters, this yields an Integer rather than a String, with
        // null becoming 0.
        expression.append(columnName+" == null ? new Integer(0) : "+columnName);
        return expression.toString();
    }
    /**
     * This method is implemented to format data in BigDecimal field to format BigDecimal as per requirement.
     */
    public String formatBigDecimalCell(String columnName, int columnIndex) throws Exception
    {
        StringBuilder   expression  =   new StringBuilder(64);
        // intValue() drops the fraction, so 12.75 shows as "12".
        expression.append(columnName+" == null ? \"0\" : ("+columnName+".intValue() + \"\")");
        return expression.toString();
    }
    /**
     * This method is implemented to format data in Long field to format Long as per requirement.
     */
    public String formatLongCell(String columnName, int columnIndex) throws Exception
    {
        StringBuilder   expression  =   new StringBuilder(64);
        expression.append(columnName+" == null ? \"0\" : "+columnName+".toString()");
        return expression.toString();
    }
    /**
     * This method is implemented to format data in String field to format String as per requirement.
     */
    public String formatStringCell(String columnName, String defaultNullValue, int columnIndex) throws Exception
    {
        StringBuilder   expression  =   new StringBuilder(64);
        // Escapes pass through two levels: "\\\\" here becomes "\\" in the expression's literal
        // and a single regex backslash when evaluated. Style blocks and conditional comments are
        // removed before the general tag strip, which would otherwise leave their inner text
        // behind. &amp; is decoded last, so "&amp;lt;" ends as "&lt;" and not "<". The trim only
        // tests for blank input; the result keeps its whitespace.
        expression.append(columnName+" == null || "+columnName+".trim().equals(\"\") ? ")
                    .append("\""+defaultNullValue+"\"")
                    .append(" : ")
                    .append(columnName+".replaceAll(\"(?ims)(<style(.*?)\\\\</style>)\",\" \")")
                    .append(".replaceAll(\"((?ims)<!--\\\\[if !mso)(.*)\\\\[endif\\\\]-->\", \" \")")
                    .append(".replaceAll(\"(?ims)(<!--\\\\[if gte mso)(.*)\\\\[endif\\\\]-->\", \" \")")
                    .append(".replaceAll(\"(?ims)\\\\&lt;!--(.*)--\\\\&gt;\" ,\"\")")
                    .append(".replaceAll(\"\\\\<.*?\\\\>\",\"\")")
                    .append(".replaceAll(\"&quot;\",\"\\\"\")")
                    .append(".replaceAll(\"&nbsp;\",\"\")")
                    .append(".replaceAll(\"&gt;\",\">\")")
                    .append(".replaceAll(\"&lt;\",\"<\")")
                    .append(".replaceAll(\"&amp;\",\"&\")");
        return expression.toString();
    }
    /**
     * This method is implemented to format data in Double field to format Double as per requirement.
     */
    public String formatDoubleCell(String columnName, int columnIndex) throws Exception
    {
        StringBuilder   expression  =   new StringBuilder(64);
        // Null handling is left to DoubleFormat.format.
        expression.append("com.adventnet.servicedesk.reports.utils.DoubleFormat.format("+columnName+",2,2)");
        return expression.toString();
    }
    /**
     * This method is implemented to format data in Time field.
     */
    public String formatTimeCell(String columnName, int columnIndex) throws Exception
    {
        StringBuilder   expression  =   new StringBuilder(64);
        expression.append("com.adventnet.servicedesk.reports.utils.TimeFormat.format("+columnName+")");
        return expression.toString();
    }
    /**
     * This method is implemented to format data in others datatype field to convert into String.
     */
    public String formatOtherCell(String columnName, int columnIndex) throws Exception
    {
        StringBuilder   expression  =   new StringBuilder(64);
        // There is no null branch here, so the column value is expected to be non-null.
        expression.append(columnName+".toString()");
        return expression.toString();
    }
    
    
    public String formatBooleanCell(String columnName, int columnIndex) throws Exception
    {
        StringBuilder   expression  =   new StringBuilder(64);
        // The column value is passed through unchanged.
        expression.append(columnName);
        return expression.toString();
    }
    /**
     * This method is implemented to format data in Text field to format Text as per requirement.
     */
    public String formatTextCell(String columnName, String defaultNullValue, int columnIndex) throws Exception
    {
        StringBuilder   expression  =   new StringBuilder(64);
       // Same steps as formatStringCell except the style-block removal, so style tags are stripped
       // but their CSS text stays.
       expression.append(columnName+" == null || "+columnName+".trim().equals(\"\") ? ")
                    .append("\""+defaultNullValue+"\"")
                    .append(" : ")
                    .append(columnName+".replaceAll(\"((?ims)<!--\\\\[if !mso)(.*)\\\\[endif\\\\]-->\", \" \")")
                    .append(".replaceAll(\"(?ims)(<!--\\\\[if gte mso)(.*)\\\\[endif\\\\]-->\", \" \")")
                    .append(".replaceAll(\"(?ims)\\\\&lt;!--(.*)--\\\\&gt;\" ,\"\")")
                    .append(".replaceAll(\"\\\\<.*?\\\\>\",\"\")")
                    .append(".replaceAll(\"&quot;\",\"\\\"\")")
                    .append(".replaceAll(\"&nbsp;\",\"\")")
                    .append(".replaceAll(\"&gt;\",\">\")")
                    .append(".replaceAll(\"&lt;\",\"<\")")
                    .append(".replaceAll(\"&amp;\",\"&\")");
                    
        return expression.toString();
    }
    
    /**
     * This method is implemented to change the width of the cell.
     */
    public int getWidth(String columnName, int defaultWidth) throws Exception
    {
        int     finalWidth      =   defaultWidth;
        // A configured width for this column takes precedence; null means none is configured and
        // the default is kept.
        Integer customColWidth  =   ReportUtil.getInstance().getCustomSQLColumnWidth(columnName);
        if (customColWidth != null)
        {
            finalWidth    =   customColWidth;
        }
        return finalWidth;
    }
    /**
     * This method is implemented to change color of the cell data background.
     */
    public Color getCellBackgroundColor() throws Exception
    {
        return (new Color(238, 238, 238));
    }
    /**
     * This method is implemented to change color of the column name background.
     */
    public Color getColumnBackgroundColor() throws Exception
    {
        return (new Color(213, 222, 238));
    }
    /**
     * This method is implemented to set padding at the top of the cell.
     */
    public int getTopPadding() throws Exception
    {
        return 2;
    }
    /**
     * This method is implemented to set padding at the bottom of the cell.
     */
    public int getBottomPadding() throws Exception
    {
        return 2;
    }
    /**
     * This method is implemented to set padding at the left of the cell.
     */
    public int getLeftPadding() throws Exception
    {
        return 2;
    }
    /**
     * This method is implemented to set padding at the right of the cell.
     */
    public int getRightPadding() throws Exception
    {
        return 2;
    }
    /**
     * This method is implemented to set border type for cell.
     */
    public byte getCellBorder() throws Exception
    {
        return 0;
    }
    /**
     * This method is implemented to change color of the Right border of the cell.
     */
    public Color getCellRightBorderColor() throws Exception
    {
        return (new Color(255, 255, 255));
    }
    /**
     * This method is implemented to change color of the Left border of the cell.
     */
    public Color getCellLeftBorderColor() throws Exception
    {
        return (new Color(255, 255, 255));
    }
    /**
     * This method is implemented to change color of the Top border of the cell.
     */
    public Color getCellTopBorderColor() throws Exception
    {
        return (new Color(255, 255, 255));
    }
    /**
     * This method is implemented to change color of the Bottom border of the cell.
     */
    public Color getCellBottomBorderColor() throws Exception
    {
        // The bottom border matches the cell background grey, while the other three borders are
        // white.
        return (new Color(238, 238, 238));
    }
}
