/*
 * Produces the SQL text of a built-in report for the active database, with its date range filled
 * in. processReportRequest picks a MySQL or PostgreSQL implementation from the active server name,
 * or an MSSQL one for any other name. It maps the report id to one of that implementation's query
 * methods and defaults empty dates to month placeholder tokens. getCriteriaModifiedString then
 * writes both dates into the query. An exception while choosing or fetching the query yields the
 * string Error instead of SQL.
 */
package com.calvodex.servicedesk.reports.utils;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

public class DefaultReports{
    
    private static Logger logger = Logger.getLogger(DefaultReports.class.getName());
    
    /**
     * Replaces every literal occurrence of fromDate, then of toDate, in the query text. A date
     * wrapped in angle brackets, such as the defaults, has its brackets escaped as XML entities,
     * so <from_thismonth> goes in as &lt;from_thismonth&gt;. Any other date is inserted unchanged.
     */
    private String getCriteriaModifiedString(String fromDate,String toDate, String sqlString)
    {
        if(fromDate.startsWith("<") && fromDate.endsWith(">"))
        {
            fromDate = fromDate.replace("<", "&lt;");
            fromDate = fromDate.replace(">", "&gt;");
        }
        sqlString = sqlString.replace("fromDate", fromDate);
        if(toDate.startsWith("<") && toDate.endsWith(">"))
        {
            toDate = toDate.replace("<", "&lt;");
            toDate = toDate.replace(">", "&gt;");
        }
        sqlString = sqlString.replace("toDate", toDate);
        return sqlString;
    }
    /**
     * Constant names are the report ids accepted by processReportRequest, and valueOf matches them
     * exactly, case included.
     */
    public enum DefaultReportEnum
    {
        KPI_TECHNICIAN,
        KPI_TECHNICIAN_GROUP,
        KPI_GROUP_TECHNICIAN_PRIORITY,
        KPI_COUNT_CREATEDANDCOMPLETED_YEARANDMONTH,
        KPI_RESOLVED_COUNT_HOUR,
        KPI_COUNT_TICKETCREATED_HOURRANGE_MONTHYEAR,
        KPI_COUNT_TICKETCREATED_MONTH_IMPACT,
        PENDING_REQUEST_AGE_BY_GROUP,
        PENDING_REQUEST_AGE_BY_CATEGORY,
        PENDING_REQUEST_AGE_BY_TECHNICIAN,
        PENDING_REQUEST_AGE_BY_PRIORITY
    }
    public String processReportRequest(String id,String fromDate,String toDate)
    {
            String sqlString = null;      
        try
        {
            DefaultReportsInterface reportObject = null;
            String dbString = ServiceDeskUtil.getInstance().getActiveDBServer();
            // Matched case-insensitively, so MySQL and POSTGRES also select their implementations.
            if(dbString.equalsIgnoreCase("mysql"))
            {
                reportObject = new MYSQLDefaultReports();
            }
            else if(dbString.equalsIgnoreCase("postgres"))
            {
                 reportObject = new PGSQLDefaultReports();
            }
            else
            {
                 // Any other server name, including an unrecognised one, gets the MSSQL queries.
                 reportObject = new MSSQLDefaultReports();
            }
            // An unknown or null id throws here and is caught below, returning Error.
            DefaultReportEnum selectedReport = DefaultReportEnum.valueOf(id);
            switch(selectedReport)
            {
                case KPI_TECHNICIAN:
                    // Every report defaults a null or blank fromDate to <from_thismonth> and
                    // toDate to <to_thismonth>; dates with content pass through untrimmed.
                    if(fromDate==null||fromDate.trim().equals(""))
                        fromDate="<from_thismonth>";
                    if(toDate==null||toDate.trim().equals(""))
                     toDate="<to_thismonth>";
                    sqlString = reportObject.getKPIReportsOnTechnician();
                    break;
                case KPI_TECHNICIAN_GROUP:
                    if(fromDate==null||fromDate.trim().equals(""))
                        fromDate="<from_thismonth>";
                    if(toDate==null||toDate.trim().equals(""))
                     toDate="<to_thismonth>";
                    sqlString = reportObject.getKPIReportsOnGroupAndTechnician();
                    break;
                case KPI_GROUP_TECHNICIAN_PRIORITY:
                    if(fromDate==null||fromDate.trim().equals(""))
                        fromDate="<from_thismonth>";
                    if(toDate==null||toDate.trim().equals(""))
                     toDate="<to_thismonth>";
                    sqlString = reportObject.getKPIReportsOnGroupTechnicianAndPriority();
                    break;
                case KPI_COUNT_CREATEDANDCOMPLETED_YEARANDMONTH:
                    if(fromDate==null||fromDate.trim().equals(""))
                        fromDate="<from_thismonth>";
                    if(toDate==null||toDate.trim().equals(""))
                     toDate="<to_thismonth>";
                    sqlString = reportObject.getCountofRequestCreatedAndCompletedByYearAndMonth();
                    break;
                case KPI_RESOLVED_COUNT_HOUR:
                    if(fromDate==null||fromDate.trim().equals(""))
                        fromDate="<from_thismonth>";
                    if(toDate==null||toDate.trim().equals(""))
                     toDate="<to_thismonth>";
                    // This id is served by getClosedWithinRangeByGroup.
                    sqlString = reportObject.getClosedWithinRangeByGroup();
                    break;
                case KPI_COUNT_TICKETCREATED_HOURRANGE_MONTHYEAR:
                    if(fromDate==null||fromDate.trim().equals(""))
                        fromDate="<from_thismonth>";
                    if(toDate==null||toDate.trim().equals(""))
                     toDate="<to_thismonth>";
                    sqlString = reportObject.getRequestCreatedbyHour();
                    break;
                case KPI_COUNT_TICKETCREATED_MONTH_IMPACT:
                    if(fromDate==null||fromDate.trim().equals(""))
                        fromDate="<from_thismonth>";
                    if(toDate==null||toDate.trim().equals(""))
                     toDate="<to_thismonth>";
                    sqlString = reportObject.getRequestCountinStatusByImpact();
                    break;
                case PENDING_REQUEST_AGE_BY_GROUP:
                    if(fromDate==null||fromDate.trim().equals(""))
                        fromDate="<from_thismonth>";
                    if(toDate==null||toDate.trim().equals(""))
                     toDate="<to_thismonth>";
                    sqlString = reportObject.getPendingRequestAgeByGroup();
                    break;
                case PENDING_REQUEST_AGE_BY_CATEGORY:
                    if(fromDate==null||fromDate.trim().equals(""))
                        fromDate="<from_thismonth>";
                    if(toDate==null||toDate.trim().equals(""))
                     toDate="<to_thismonth>";
                    sqlString = reportObject.getPendingRequestAgeByCategory();
                    break;
                case PENDING_REQUEST_AGE_BY_TECHNICIAN:
                    if(fromDate==null||fromDate.trim().equals(""))
                        fromDate="<from_thismonth>";
                    if(toDate==null||toDate.trim().equals(""))
                     toDate="<to_thismonth>";
                    sqlString = reportObject.getPendingRequestAgeByTechnician();
                    break;
                case PENDING_REQUEST_AGE_BY_PRIORITY:
                    if(fromDate==null||fromDate.trim().equals(""))
                        fromDate="<from_thismonth>";
                    if(toDate==null||toDate.trim().equals(""))
                     toDate="<to_thismonth>";
                    sqlString = reportObject.getPendingRequestAgeByPriority();
                    break;
                // Not reached for any value valueOf can return, since every constant has its own
                // case.
                default:
                    sqlString = "Error";
                    break;                    
            
            }     
        }
        catch(Exception ex)
        {
            // Logs the failure and returns before date substitution, so the caller gets the bare
            // Error text.
            logger.log(Level.SEVERE,null,ex);
            return "Error";
        }
         // Runs outside the try, so an exception during substitution propagates instead of turning
         // into Error.
         sqlString = getCriteriaModifiedString(fromDate, toDate, sqlString);   
         return sqlString;
    }
 
}
