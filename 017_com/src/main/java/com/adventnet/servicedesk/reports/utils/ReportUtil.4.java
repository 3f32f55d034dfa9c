package com.adventnet.servicedesk.reports.utils;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.tools.ConnectionUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ReportUtil {

    private static Logger logger = Logger.getLogger(ReportUtil.class.getName());

    static String ID="id";

    /**
     * Builds the query listing custom reports with their folder and owner.
     * @param reportType - report type id
     * @param folderID - folder to restrict to, -1 or null for all folders
     * @param userId - owner whose reports, public reports and shared reports are listed
     */
    public SelectQueryImpl getReportItemsQuery(String reportType, Long folderID, Long userId) throws Exception {

        SelectQueryImpl sqi = null;
        try {
            Table tbl = new Table("CustomReport_Details");
            sqi = new SelectQueryImpl(tbl);

            sqi.addSelectColumn(new Column("CustomReport_Details", "REPORTID", "Report ID"));
            sqi.addSelectColumn(new Column("CustomReport_Details", "REPORTTYPE_ID", "ReportType ID"));
            sqi.addSelectColumn(new Column("CustomReport_Details", "REPORT_NAME", "Name"));
            sqi.addSelectColumn(new Column("CustomReport_Details", "REPORT_DESC", "Description"));
            sqi.addSelectColumn(new Column("CustomReport_Folder", "FOLDER_NAME", "Folder"));
            sqi.addSelectColumn(new Column("CustomReport_Details", "IS_PUBLIC", "Public report"));
            sqi.addSelectColumn(new Column("SDUser", "USERID", "OwnerID"));
            sqi.addSelectColumn(new Column("AaaUser", "FIRST_NAME", "Owner"));

            SortColumn sc = null;
            sc = new SortColumn(new Column("CustomReport_Folder", "FOLDER_ID"), false);
            sqi.addSortColumn(sc);
            sc = new SortColumn(new Column("CustomReport_Details", "REPORTID", "Report ID"), true);
            sqi.addSortColumn(sc);

            String baseTblCol1[] = {"FOLDER_ID"};
            String refTblCol1[] = {"FOLDER_ID"};
            Join join1 = new Join("CustomReport_Details", "CustomReport_Folder", baseTblCol1, refTblCol1, 1);
            sqi.addJoin(join1);

            String baseTblCol4[] = {"OWNERID"};
            String refTblCol4[] = {"USERID"};
            Join join4 = new Join("CustomReport_Details", "SDUser", baseTblCol4, refTblCol4, 1);
            sqi.addJoin(join4);

            String baseTblCol5[] = {"USERID"};
            String refTblCol5[] = {"USER_ID"};
            Join join5 = new Join("SDUser", "AaaUser", baseTblCol5, refTblCol5, 1);
            sqi.addJoin(join5);

            Criteria criteria1 = null;
            if (folderID != null && !(new Long(-1).equals(folderID))) {
                Column col2 = Column.getColumn("CustomReport_Details", "FOLDER_ID");
                criteria1 = new Criteria(col2, folderID, 0);
            }
            if (userId != null) {
                Column col3 = new Column("CustomReport_Details", "OWNERID");
                Criteria criteria3 = new Criteria(col3, userId, 0);

                Column col4 = Column.getColumn("CustomReport_Details", "IS_PUBLIC");
                Criteria criteria4 = new Criteria(col4, Boolean.TRUE, 0);
                Column col5 = new Column("CustomReport_Details", "OWNERID");
                Criteria criteria5 = new Criteria(col5, "-1", 0);

                if (criteria1 != null) {
                    criteria3 = criteria3.or(criteria4);
                    criteria3 = criteria3.or(criteria5);
                    criteria1 = criteria1.and(criteria3);
                } else {
                    criteria3 = criteria3.or(criteria5);
                    criteria1 = criteria3.or(criteria4);
                }
            }
            if (reportType != null) {
                Column col6 = new Column("CustomReport_Details", "REPORTTYPE_ID");
                Criteria criteria6 = new Criteria(col6, reportType, 0);
                criteria1 = (criteria1 == null) ? criteria6 : criteria1.and(criteria6);
            }
            logger.log(Level.FINE, "Criteria to be excluded for modules : {0}", criteria1);
            sqi.setCriteria(criteria1);

            MDHSettings.getInstance().updateHelpdeskCriteria(sqi);

        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }

        return sqi;
    }

    /**
     * Builds the query listing report schedules; non-admin users see only their own.
     * @param ownerId - owner of the schedules
     */
    public SelectQueryImpl getScheduleSelectQuery(Long ownerId) throws Exception {
        Table tbl = Table.getTable("ReportScheduleTask");
        SelectQueryImpl sqi = new SelectQueryImpl(tbl);
        if (!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {
            Criteria cri = new Criteria(Column.getColumn("ReportScheduleTask", "OWNERID"), ownerId, 0);
            sqi.setCriteria(cri);
        }
        Range range = new Range(1, -1);
        sqi.setRange(range);

        String baseTblCol1[] = {"REPORTID"};
        String refTblCol1[] = {"REPORTID"};
        Join join1 = new Join("ReportScheduleTask", "CustomReport_Details", baseTblCol1, refTblCol1, 1);

        String baseTblCol2[] = {"OWNERID"};
        String refTblCol2[] = {"USERID"};
        Join join2 = new Join("ReportScheduleTask", "SDUser", baseTblCol2, refTblCol2, 1);

        String baseTblCol3[] = {"USERID"};
        String refTblCol3[] = {"USER_ID"};
        Join join3 = new Join("SDUser", "AaaUser", baseTblCol3, refTblCol3, 1);

        String tblCol4[] = {"INSTANCE_ID"};
        Join join4 = new Join("ReportScheduleTask", "Task_Input", tblCol4, tblCol4, 1);

        sqi.addJoin(join1);
        sqi.addJoin(join2);
        sqi.addJoin(join3);
        sqi.addJoin(join4);
        //*********************** used for display in schedules list **************************************
        sqi.addSelectColumn(new Column("ReportScheduleTask", "SCHEDULENAME", "Name"));
        sqi.addSelectColumn(new Column("CustomReport_Details", "REPORT_NAME", "Report Name"));
        sqi.addSelectColumn(new Column("CustomReport_Details", "REPORTTYPE_ID", "Report Type ID"));
        sqi.addSelectColumn(new Column("CustomReport_Details", "REPORTID"));
        sqi.addSelectColumn(new Column("AaaUser", "FIRST_NAME", "Owner"));
        sqi.addSelectColumn(new Column("ReportScheduleTask", "REPORT_TYPE", "Report Type"));
        sqi.addSelectColumn(new Column("ReportScheduleTask", "REPORTID"));
        sqi.addSelectColumn(new Column("Task_Input", "INSTANCE_ID", "Ins ID"));
        sqi.addSelectColumn(new Column("Task_Input", "SCHEDULE_TIME", "Start Time"));
        sqi.addSelectColumn(new Column("Task_Input", "EXECUTION_FINISH_TIME", "End Time"));
        sqi.addSelectColumn(new Column("ReportScheduleTask", "MAILID", "Send To"));
        sqi.addSelectColumn(new Column("ReportScheduleTask", "INSTANCE_ID", ReportUtil.ID));
        sqi.addSelectColumn(new Column("ReportScheduleTask", "INSTANCE_ID", "Instance ID"));
        sqi.addSelectColumn(new Column("ReportScheduleTask", "TASKID", "Task ID"));
        sqi.addSelectColumn(new Column("ReportScheduleTask", "OWNERID"));
        sqi.addSelectColumn(new Column("ReportScheduleTask", "SUBJECT"));
        sqi.addSelectColumn(new Column("ReportScheduleTask", "MESSAGE"));

        return sqi;
    }

    /**
     * This method will parse all the date criteria columns used in the WHERE condition into long date values.
     * @param sqlQuery
     * @param dbVendor
     * @return sqlQuery
     * @throws java.lang.Exception - syntax error : function datetolong not closed properly
     * @throws java.lang.Exception - Not supported Date format.
     */
    public static String parseDateCriteriaColumns(String sqlQuery, String dbVendor) throws Exception {
        StringUtil stUtil = StringUtil.getInstance();
        int index = stUtil.getIndex(sqlQuery, "where", "first", "start");
        if (index < 0) {
            return sqlQuery;
        }
        String beforeWhile = sqlQuery.substring(0, index);
        String afterWhile = sqlQuery.substring(index, sqlQuery.length());

        StringBuffer sql = new StringBuffer(afterWhile);

        index = stUtil.getIndex(sql.toString(), "datetolong", "first", "start");
        while (index > 0) {
            int sindex = sql.indexOf("(", index);
            int eindex = sql.indexOf(")", index);
            if (sindex < 0 && eindex < 0) {
                break;
            } else if (sindex <= index || index >= eindex) {
                throw new Exception("Syntax error : function LONGTODATE not closed properly!");
            }
            StringBuffer dateString = new StringBuffer(sql.substring(sindex, eindex + 1));
            String date = null;
            try {
                date = dateString.substring(dateString.indexOf("'") + 1, dateString.lastIndexOf("'")).trim();
            } catch (Exception e) {
                throw new Exception("Syntax error : near " + dateString);
            }
            if (date != null) {
                String[] formats = new String[]{"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd HH", "yyyy-MM-dd"};
                for (int i = 0; i < 4; i++) {
                    try {
                        SimpleDateFormat dObj = new SimpleDateFormat(formats[i]);
                        long longDate = dObj.parse(date).getTime();
                        if (longDate < 0) {
                            throw new Exception("Invalid Date Format : date criteria format should be 'yyyy-MM-dd HH:mm:ss'");
                        }
                        sql.replace(index, eindex + 1, new Long(longDate).toString());
                        break;
                    } catch (ParseException pe) {
                        if (i == 3) {
                            throw new Exception(pe.getMessage() + " and date criteria format should be \n'yyyy-MM-dd HH:mm:ss'"
                                    + " [OR] \n'yyyy-MM-dd HH:mm'"
                                    + " [OR] \n'yyyy-MM-dd HH'"
                                    + " [OR] \n'yyyy-MM-dd'");
                        }
                    } catch (Exception e) {
                        throw new Exception("Date format error : " + e.getMessage() + " and date criteria format should be 'yyyy-MM-dd HH:mm:ss'");
                    }
                }
            }
            index = stUtil.getIndex(sql.toString(), "datetolong", "first", "start");
        }

        return beforeWhile + sql.toString();
    }

    /**
     * This method is used to merge the date columns that are split wrongly while splitting the string by comma for given query.
     * @param columns
     * @return the merged columns
     */
    private static String[] mergeDateColumns(String[] columns) throws Exception {
        Vector cols = new Vector();
        int size = columns.length;
        for (int i = 0; i < size; i++) {
            if (columns[i].trim().indexOf("LONGTODATE") >= 0) {
                if (columns[i].trim().lastIndexOf(")") == -1) {
                    i++;
                    if (i < size) {
                        cols.add(columns[i - 1] + "," + columns[i]);
                    }
                    continue;
                }
            }
            cols.add(columns[i]);
        }
        size = cols.size();
        String[] tmpCols = new String[size];
        for (int i = 0; i < size; i++) {
            tmpCols[i] = (String) cols.get(i);
        }
        return tmpCols;
    }

    /**
     * This method return the SQL by replacing the date function LONGTODATE. 
     * @param sql
     * @return Properties
     */
    public static Properties parseDateColumns(String sql) throws Exception {
        Vector date_columns = new Vector();
        Hashtable date_formats = null;
        StringUtil stUtil = StringUtil.getInstance();
        if (!(sql.toLowerCase().startsWith("desc") || sql.toLowerCase().startsWith("show"))) {
            String tmp_sql = sql.substring(0, stUtil.getIndex(sql, "[\\n\\s]+from[\\n\\s]+", "first", "start"));
            String dbserver = ConnectionUtil.getActiveDBServer();
            if("mssql".equalsIgnoreCase(dbserver)){
                int beginIndex = stUtil.getIndex(sql, "(?i)(select\\s+(top|distinct\\s+top)+\\s+(.*?)\\s+)", "first", "end");
                if (beginIndex < 0) {
                    beginIndex = stUtil.getIndex(sql, "(?i)select ", "first", "end");
                }
                tmp_sql = sql.substring(beginIndex, tmp_sql.length());
            }
            else{
                tmp_sql = sql.substring(stUtil.getIndex(sql, "select ", "first", "end"), tmp_sql.length());
            }
            String[] columns = mergeDateColumns(tmp_sql.split(",(?![^(\\[]*[])])"));
            if (columns != null) {
                int size = columns.length;
                int date_column_index = -1;
                for (int i = 0; i < size; i++) {
                    date_column_index = stUtil.getIndex(columns[i].trim(), "longtodate", "first", "start");
                    if (date_column_index >= 0) {
                        if (columns[i].indexOf("(", 0) > 0 && columns[i].lastIndexOf(")") > 0) {
                            String columnName = columns[i].substring(columns[i].indexOf("(", 0) + 1, columns[i].lastIndexOf(")"));
                            if (columnName.indexOf(",") > 0) {
                                String pattern = columnName.split(",")[1].trim();
                                String format = null;
                                if (columnName.indexOf("'") > 0) {
                                    if (pattern.startsWith("'") && pattern.endsWith("'")) {
                                        format = pattern.replaceAll("'", "");
                                    } else {
                                        throw new Exception("Syntax error near " + columns[i]);
                                    }
                                } else if (columnName.indexOf("\"") > 0) {
                                    if (pattern.startsWith("\"") && pattern.endsWith("\"")) {
                                        format = pattern.replaceAll("\"", "");
                                    } else {
                                        throw new Exception("Syntax error near " + columns[i]);
                                    }
                                } else {
                                    throw new Exception("Syntax error near " + columns[i]);
                                }

                                if (format != null) {
                                    if (date_formats == null) {
                                        date_formats = new Hashtable();
                                    }
                                    date_formats.put(new Integer(i + 1), format.replaceAll("##", ","));
                                }

                                String rep = columns[i].substring(columns[i].indexOf(columnName), columns[i].indexOf(")"));
                                sql = sql.replaceAll(rep, columnName.split(",")[0]);
                            }
                            String rep = columns[i].trim().substring(date_column_index, 10);
                            date_columns.add(new Integer(i + 1));
                            sql = sql.replaceAll(rep, "");

                        } else {
                            throw new Exception("Syntax error : function LONGTODATE not closed properly!");
                        }
                    }
                }
            }
        }
        Properties prop = new Properties();
        prop.put("SQL", sql);
        prop.put("DATE_FUNCTION_CI", date_columns);
        if (date_formats != null) {
            prop.put("DATE_FORMAT", date_formats);
        }
        return prop;
    }

    /**
     * Get group column from the sql.
     * @param query
     * @param rsm
     * @return ColumnData
     */
    public static ColumnData getGroupColumn(String query, ResultSetMetaData rsm) throws Exception {
        ColumnData cd = null;
        if (query == null) {
            return null;
        }
        try {
            String columnName = query.toLowerCase().split(" order ")[1].trim().split("by")[1].trim().split(",")[0].trim();
            int group_column = -1;
            try {
                group_column = Integer.parseInt(columnName.split(" ")[0].trim());
            } catch (Exception e) {
                if (columnName.startsWith("'")) {
                    columnName = columnName.substring(1, columnName.length() - 1);
                    if (columnName.indexOf("'") > 0) {
                        columnName = getExactColumnName(columnName);
                    }
                }
                int cnt = rsm.getColumnCount();

                String columnNameWithOutKeyWords = columnName.split(" ")[0].trim();
                int columnNameIndex = query.toLowerCase().indexOf(columnNameWithOutKeyWords);
                String columnNames = query.substring(columnNameIndex + columnNameWithOutKeyWords.length());
                columnNames = columnNames.trim().length() > 0 ? columnNames : null;

                String columnToBeCompared = columnNameWithOutKeyWords;
                if (columnNameWithOutKeyWords.contains(".")) {
                    columnToBeCompared = columnNameWithOutKeyWords.substring(columnNameWithOutKeyWords.indexOf(".") + 1);
                }
                if (columnNames != null && (!columnNames.startsWith(" limit ") && (!columnNames.startsWith("\"") || columnNames.startsWith("'")))) {
                    String quote = columnNames.contains("\"") ? "\"" : "'";
                    String aliasName = columnNames;
                    if (columnNames.contains(",")) {
                        aliasName = columnNames.substring(0, columnNames.indexOf(","));
                    }

                    columnToBeCompared = aliasName.substring(aliasName.indexOf(quote) + 1, StringUtil.getInstance().getIndex(aliasName, quote, "last", "start"));
                }
                for (int i = 1; i <= cnt; i++) {
                    if (rsm.getColumnName(i).equals(columnToBeCompared) || rsm.getColumnName(i).toLowerCase().equals(columnToBeCompared)) {
                        group_column = i;
                        break;
                    }
                }
            }
            if (group_column != -1) {
                cd = new ColumnData();
                cd.COLUMN_INDEX = group_column;
                cd.COLUMN_NAME = rsm.getColumnName(group_column);
                cd.DISPLAY_NAME = rsm.getColumnLabel(group_column);
                cd.DATA_TYPE = rsm.getColumnClassName(group_column);
            }
        } catch (Exception e) {
            logger.log(Level.FINE, "NO Group Column Found");
        }

        return cd;
    }

    /**
     * This method will be used to get the SQL Columns except the ignoreColumn ResultSetMetaData and the ColumnData fetched from getGroupColumn method.
     * @param rsm - Object of ResultSetMetaData
     * @param ignoreColumn - Object of ColumnData
     * @return ArrayList
     * @throws java.lang.Exception
     */
    public ArrayList getSQLColumnDetails(ResultSetMetaData rsm, ColumnData ignoreColumn) throws Exception {
        ArrayList cols = null;
        ColumnData cd = null;
        try {
            int cnt = rsm.getColumnCount();
            cols = new ArrayList(cnt);
            for (int i = 1; i <= cnt; i++) {
                if (ignoreColumn.COLUMN_INDEX != i) {
                    cd = new ColumnData();
                    cd.COLUMN_INDEX = i;
                    cd.COLUMN_ID = new Integer(i).toString();
                    cd.COLUMN_NAME = rsm.getColumnName(i);
                    cd.DISPLAY_NAME = rsm.getColumnLabel(i);
                    cd.DATA_TYPE = rsm.getColumnClassName(i);
                    cols.add(cd);
                }
            }
        } catch (Exception e) {
            logger.log(Level.FINE, "NO Group Column Found");
        }
        return cols;
    }

    /**
     * This method will return the column Name.
     * @param columnName
     * @return String
     * @throws java.lang.Exception
     */
    private static String getExactColumnName(String columnName) throws Exception {
        int length = columnName.length();
        for (int i = 0; i < length; i++) {
            if (columnName.charAt(i) == '\'') {
                columnName = columnName.substring(0, i);
                break;
            }
        }
        return columnName;
    }

    /**
     * This method will be used to remove unwanted empty spaces present in the query
     * @param query SQL query
     * @return String after trimming it
     */
    public static String removeUnwantedEmptySpaces(String query) {
        String splitby = " ";
        String[] sqlWords = query.split(splitby);
        StringBuffer trimmedSQLQuery = new StringBuffer();
        int size = sqlWords.length;
        for (int i = 0; i < size; i++) {
            if (!sqlWords[i].trim().equals("")) {
                trimmedSQLQuery.append(splitby + sqlWords[i].trim());
            }
        }
        return trimmedSQLQuery.toString(); //after removing all unwanted empty spaces
    }

    /**
     * This method will be used to get the details about the columns.
     * @param query
     * @return a List of ColumnData
     * @throws java.lang.Exception if any.
     */
    public static ArrayList getSQLColumns(String query) throws Exception {
        return getSQLColumns(query, true, Locale.US);
    }

    public static ArrayList getSQLColumns(String query, boolean parseDateFunction, Locale locale) throws Exception {
        query = removeUnwantedEmptySpaces(query);

        Vector date_columns = null;
        if (parseDateFunction) {
            Properties sprop = parseDateColumns(query);
            query = (String) sprop.get("SQL");
            date_columns = (Vector) sprop.get("DATE_FUNCTION_CI");
        }
        ArrayList sqlCols = null;
        StringUtil strUtil = StringUtil.getInstance();
        int whereLastIndex = strUtil.getIndex(query, "where", "last", "start");
        int groupByIndex = strUtil.getIndex(query, "group by", "last", "start");
        int orderByIndex = strUtil.getIndex(query, "order by", "last", "start");
        // add a false condition so that only the column metadata is fetched
        if (whereLastIndex == -1 && (orderByIndex > 0 || groupByIndex > 0)) {
            orderByIndex = (groupByIndex == -1) ? orderByIndex : groupByIndex;
            StringBuffer buff = new StringBuffer(query);
            buff.insert(orderByIndex, ' ');
            buff.insert(orderByIndex + 1, "where (1=0) ");
            query = buff.toString();
        } else if (whereLastIndex == -1 && query.toLowerCase().indexOf("from") > 0) {
            query = query + " where 1 = 0";
        }
        if (whereLastIndex > 0) {
            StringBuffer buff = new StringBuffer(query);
            buff.insert(whereLastIndex + 6, ' ');
            buff.insert(whereLastIndex + 7, '(');
            orderByIndex = (groupByIndex == -1) ? orderByIndex : groupByIndex;
            if (orderByIndex == -1) {
                buff.append(") and (1 = 0) ");
            } else {
                buff.insert(orderByIndex, ") and (1 = 0) ");
            }
            query = buff.toString();
        }
        Connection conn = null;
        Statement stmt = null;
        ResultSet dst = null;
        try {
            RelationalAPI.getInstance();
            conn = DBUtilities.getInstance().getConnection("Get SQL columns");
            stmt = conn.createStatement();
            String dbserver =ConnectionUtil.getActiveDBServer();
            logger.log(Level.INFO,"DEBUG : debug added {0}",dbserver);
            if("postgres".equalsIgnoreCase(dbserver)){
                query =  query.replaceAll("N'", "'");
            }
            dst = stmt.executeQuery(MDHSettings.getInstance().updateHelpdeskCriteriaForReport(query));
            ResultSetMetaData rsm = dst.getMetaData();
            int numberOfColumns = rsm.getColumnCount();
            sqlCols = new ArrayList(numberOfColumns);
            ColumnData cd = null;
            for (int i = 1; i <= numberOfColumns; i++) {
                cd = new ColumnData();
                cd.COLUMN_ID = rsm.getTableName(i) + "." + rsm.getColumnName(i);
                cd.COLUMN_INDEX = i;
                cd.COLUMN_NAME = rsm.getColumnName(i);
                cd.DISPLAY_NAME = rsm.getColumnLabel(i);
                if (date_columns != null && date_columns.contains(new Integer(i))) {
                    cd.DATA_TYPE = "java.util.Date";
                } else {
                    cd.DATA_TYPE = rsm.getColumnClassName(i);
                }
                sqlCols.add(cd);
            }
        } catch (Exception e) {
            throw e;
        } finally {
            DBUtilities.closeQuietly(dst);
            DBUtilities.closeQuietly(stmt);
            DBUtilities.closeQuietly(conn);
        }
        return sqlCols;
    }
}
