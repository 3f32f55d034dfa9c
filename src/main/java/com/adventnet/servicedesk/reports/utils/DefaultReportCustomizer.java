package com.adventnet.servicedesk.reports.utils;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.awt.Color;
import java.sql.ResultSetMetaData;

/**
 *This class does the functionalities that are used to generate the Ad-HocReports.
 */
public class DefaultReportCustomizer{

    /**
     * Every format method returns Java expression text that goes into the report design and is
     * evaluated per row. columnName is inserted verbatim as the value reference.
     */
    private ResultSetMetaData metaData = null;

    /**
     * Passed as the last argument to DoubleFormat in getDoubleFormatString.
     */
    private static final int MIN_PRECISION = 2;

    public static int getMinPrecision() {
        return MIN_PRECISION;
    }

    protected void setResultSetMetaData(ResultSetMetaData metaData)throws Exception {
        this.metaData=metaData;
    }

    @SuppressWarnings("all")
    public ResultSetMetaData getResultSetMetaData()throws Exception {
        return metaData;
    }


    /*
     * Returns the expression text of a Column which is de DATE_TYPE
     * @param columnName String :- The name of the database Column
     * @param defaultNullValue String:- The String which replace the Date where it is null
     * @param dateFormat String: The format string for the Date.
     */

    public String formatDateCell(String columnName,String defaultNullValue,String dateFormat,int columnIndex) throws Exception {

        return ReportUtil.getInstance().getExpressionTextTimeZoneBased(columnName,defaultNullValue,dateFormat);
    }


    /*
     * Returns the expression text of a Column which is de INTEGER_TYPE
     * @param columnName String :- The name of the database Column
     *
     */
    public String formatIntegerCell(String columnName,int columnIndex) throws Exception {

        // A null Integer shows 0. The result stays an Integer, unlike the Long and BigDecimal
        // cells, which yield Strings.
        return columnName+" == null ? new Integer(0) : "+columnName;
    }

    /*
     * Returns the expression text of a Column which is de BigDecimal_TYPE
     * @param columnName String :- The name of the database Column
     *

     */
    public String formatBigDecimalCell(String columnName,int columnIndex) throws Exception {
        return columnName+" == null ? \"0\" : ("+columnName+".toString() + \"\")";
    }

    /*
 * Returns the expression text of a Column which is de Long_TYPE
 * @param columnName String :- The name of the database Column
 *

 */
    public String formatLongCell(String columnName,int columnIndex) throws Exception {

        return columnName+" == null ? \"0\" : "+columnName+".toString()";
    }


    /*
     * Returns the expression text of a Column which is de String_TYPE
     * @param columnName String :- The name of the database Column
     * @param defaultNullValue String:- The String which replace the String where it is null
     * @ param columnIndex int:- The index of the Column which starts from 0.
     */

    public String formatStringCell(String columnName,String defaultNullValue,int columnIndex) throws Exception {

        // A null, empty or whitespace-only value shows defaultNullValue. That value is placed
        // inside quotes unescaped, so it must not contain a double quote or backslash. Backslashes
        // are doubled twice: once for this literal and once for the string literal in the
        // generated expression. Style blocks and Office conditional comments are stripped, but
        // other tags are kept.
        return columnName+" == null || "+columnName+".trim().equals(\"\") ? \""+defaultNullValue+"\" : "+columnName+".replaceAll(\"(?ims)(<style(.*?)\\\\</style>)\",\" \").replaceAll(\"((?ims)<!--\\\\[if !mso)(.*)\\\\[endif\\\\]-->\", \" \").replaceAll(\"(?ims)(<!--\\\\[if gte mso)(.*)\\\\[endif\\\\]-->\", \" \").replaceAll(\"(?ims)\\\\&lt;!--(.*)--\\\\&gt;\" ,\"\").replaceAll(\"&quot;\",\"\\\"\").replaceAll(\"&nbsp;\",\"\")";
    }

    public String formatLongCell(String columnName,String defaultNullValue) {
        // Unlike the indexed overload, a non-null value is returned as is, not converted to a
        // String.
        return columnName+" == null ? \""+defaultNullValue+"\" : "+columnName;
    }

    public String formatMemoryCell(String columnName,String defaultNullValue){
        // A null value shows the default followed by " b". For example, a default of "0" gives "0
        // b".
        return columnName + " == null ? \"" + defaultNullValue + "\" + \" b\": com.adventnet.servicedesk.reports.utils.ReportUtil.convert(" + columnName + ".longValue())";
    }

    /*
     * Returns the expression text of a Column which is de Double_TYPE
     * @param columnName String :- The name of the database Column
     * @ param columnIndex int:- The index of the Column which starts from 0.
     */

    public static String formatDoubleCell(String columnName, int columnIndex) throws Exception {
        return getDoubleFormatString("format", columnName);
    }
    public static String formatDoubleCell(String columnName) throws Exception {
        return getDoubleFormatString("formatD", columnName);
    }
    private static String getDoubleFormatString(String methodName, String columnName) throws Exception {

        // The decimal places are read from ServiceDeskUtil on each call, so a setting change
        // affects only expressions built afterwards. Example:
        // "com.adventnet.servicedesk.reports.utils.DoubleFormat.format(amount,2, 2)".
        return "com.adventnet.servicedesk.reports.utils.DoubleFormat."+methodName+"("+columnName+","+ ServiceDeskUtil.getInstance().getNumberOfDecimalPointsAllowed()+", "+getMinPrecision()+")" ;
    }

    /*
     * Returns the expression text of a Column which is de TIME_TYPE
     * @param columnName String :- The name of the database Column
     *
     * @ param columnIndex int:- The index of the Column which starts from 0.
     */
    public String formatTimeCell(String columnName,int columnIndex) throws Exception {

        return "com.adventnet.servicedesk.reports.utils.TimeFormat.format("+columnName+")";
    }


    /*
     * Returns the expression text of a Column which is of any other type such OBJECT_TYPE,BLOB_TYPE,etc.
     * @param columnName String :- The name of the database Column
     * @param defaultNullValue String:- The String which replace the String where it is null
     * @ param columnIndex int:- The index of the Column which starts from 0.
     */

    public String formatOtherCell(String columnName,String defaultNullValue,int columnIndex) throws Exception {

        return columnName+" == null ?\""+defaultNullValue+"\"  : "+columnName+".toString()";
    }


    /*
     * Returns the expression text of a Column which is of BOOLEAN_TYPE
     * @param columnName String :- The name of the database Column
     * @param defaultNullValue String:- The String which replace the nullColumn where it is null
     *
     */


    public String formatBooleanCell(String columnName,String defaultNullValue) throws Exception {

        // The quoted default starts with a space. For example, a default of "No" yields " No".
        return columnName+" == null ? \" "+defaultNullValue+"\" : "+columnName;
    }


    /*
     * Returns the expression text of a Column which is  the TEXT_TYPE
     * @param columnName String :- The name of the database Column
     * @param defaultNullValue String:- The String which replace the nullColumn where it is null
     * @ param columnIndex int:- The index of the Column which starts from 0.
     */




    public String formatTextCell(String columnName,String defaultNullValue,int columnIndex) throws Exception {

        // All tags are removed before &lt; and &gt; are decoded, so escaped markup survives as
        // literal text. &amp; is decoded last, so "&amp;lt;" becomes "&lt;", not "<". <br />
        // becomes a newline and <div> becomes a space.
        return columnName + " == null || "+ columnName+".trim().equals(\"\") ? \""+defaultNullValue+"\" : "+columnName+".replaceAll(\"((?ims)<!--\\\\[if !mso)(.*)\\\\[endif\\\\]-->\", \" \").replaceAll(\"(?ims)(<!--\\\\[if gte mso)(.*)\\\\[endif\\\\]-->\", \" \").replaceAll(\"<div>\", \" \").replaceAll(\"<br />\", \"\\n\").replaceAll(\"(?ims)\\\\&lt;!--(.*)--\\\\&gt;\" ,\"\").replaceAll(\"\\\\<.*?\\\\>\",\"\").replaceAll(\"&quot;\",\"\\\"\").replaceAll(\"&nbsp;\",\"\").replaceAll(\"&gt;\",\">\").replaceAll(\"&lt;\",\"<\").replaceAll(\"&amp;\",\"&\")";
    }

    /*
     * returns the width that the cell can take.-Related to width Settings.
     * A custom width configured for the column overrides the default width.
     */


    public int getWidth(String columnName,int defaultWidth) throws Exception {
        Integer customWidth = ReportUtil.getInstance().getCustomSQLColumnWidth(columnName);
        // A null custom width means none is configured, and the default is used.
        if (customWidth != null) {
            defaultWidth = customWidth;
        }
        return defaultWidth;
    }

    /**
     * The style getters below are constants that a subclass can override.
     */
    public Color getCellBackgroundColor() throws Exception{
        return new Color(238,238,238);
    }

    public Color getColumnBackgroundColor() throws Exception{
        return new Color(213,222,238);
    }

    public int getTopPadding() throws Exception{
        return 2;

    }

    public int getBottomPadding() throws Exception{
        return 2;

    }

    public int getLeftPadding() throws Exception{
        return 2;

    }

    public int getRightPadding() throws Exception{
        return 2;

    }

    public  byte getCellBorder() throws Exception{
        return 0;
    }

    public Color getCellRightBorderColor() throws Exception{
        return new Color(255,255,255);
    }

    public Color getCellLeftBorderColor() throws Exception{
        return new Color(255,255,255);
    }

    public Color getCellTopBorderColor() throws Exception{
        return new Color(255,255,255);
    }

    public Color getCellBottomBorderColor() throws Exception{
        return new Color(238,238,238);
    }

}
