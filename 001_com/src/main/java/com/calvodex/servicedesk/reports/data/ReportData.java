/*
 * Handles the server side of saving, duplicating and preparing to save custom reports, and reads a
 * report's stored filter criteria back into display-ready objects. The save methods take a
 * per-user report designer from ReportUtil, fill it from request parameters and save it. They then
 * record the new report id in per-user properties, keyed by the user id plus a suffix such as
 * "_reportId". Those properties are the state shared between the page-preparation methods and the
 * save methods, and both save methods reply with plain text of the form status_reportId_false.
 * getCriteriaFrom runs one joined query and resolves each filter row's column and criteria names
 * from that result, optionally unwrapping JSON-encoded values during migration.
 */
package com.calvodex.servicedesk.reports.data;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.reports.utils.CoreReportDesigner;
import com.adventnet.servicedesk.reports.utils.CriteriaDetails;
import com.adventnet.servicedesk.reports.utils.ReportUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.reports.apifw.data.APIReportData;
import com.calvodex.servicedesk.reports.apifw.utils.APIReportUtil;

import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

/**
 * Shared as a single lazily created instance; its own fields are final, and all per-user state
 * lives in ReportUtil properties.
 */
public class ReportData {

    private static ReportData reportData = null;

    private ReportData() {
    }


    /**
     * The first call creates the instance and later calls return that same one.
     */
    public static ReportData getInstance()
    {
        if(reportData == null){
            reportData = new ReportData();
        }
        return reportData;
    }


    /**
     * Cached ReportUtil singleton; several methods below call ReportUtil.getInstance() directly
     * instead of using this field.
     */
    private final ReportUtil reportUtil = ReportUtil.getInstance();
    /**
     * Used only by extractValueFromJson, at FINE level, so JSON parse failures are not shown under
     * the default logging level.
     */
    private final Logger logger = Logger.getLogger(ReportData.class.getName());


    /**
     * Copies the folder of the user's current report into the "_folderId" property; when no
     * "_reportId" property is set, nothing changes.
     */
    public void showReportSavePage(Long userId) throws Exception{
        if(reportUtil.getUserReportProperties(userId + "_reportId") != null){
            // getFolderID takes the report id in string form, and its result is boxed into a Long
            // before it is stored.
            reportUtil.setUserReportProperties(userId + "_folderId", new Long(reportUtil.getFolderID(reportUtil.getUserReportProperties(userId + "_reportId").toString())));
        }
    }

    /**
     * Does the same folder copy as showReportSavePage, then offers a name for the copy as the
     * request attribute duplicateReportName.
     */
    public void showDuplicateReportPage(HttpServletRequest req, Long userId)
            throws Exception {
        CoreReportDesigner crd = reportUtil.getDesignerObject(userId,req);
        if (ReportUtil.getInstance().getUserReportProperties(userId + "_reportId") != null)  {

            ReportUtil.getInstance().setUserReportProperties(userId + "_folderId",new Long(ReportUtil.getInstance()
                .getFolderID(ReportUtil.getInstance().getUserReportProperties(userId + "_reportId").toString())));
        }
        // The suffix is Math.random()*100 rounded, so it runs from 0 to 100 and can repeat; for
        // example 0.374 gives "Copy of Open Tickets_37".
        req.setAttribute("duplicateReportName", "Copy of " + crd.getReportName()
                + "_"
                + Math.round(Math.random()*100));
    }

    /**
     * Saves the designer held for this user with the name, description, folder and visibility from
     * the request, then writes the outcome to the response.
     */
    public void saveReport(Long userId, HttpServletRequest req,
                           HttpServletResponse res) throws Exception 
    {
        CoreReportDesigner crd = ReportUtil.getInstance().getDesignerObject(userId,req);
        String reportName = req.getParameter("reportName");
        // The name passes through replaceVulnarableChar before use, and this filtered name is also
        // the one the system log records later.
        reportName = StringUtil.getInstance().replaceVulnarableChar(reportName);
        crd.setReportName(reportName);
        crd.setReportDesc(req.getParameter("desc"));
        // folderId must be numeric: a missing or non-numeric parameter throws here, before
        // anything is saved or written to the response.
        Long folder_Id=new Long(req.getParameter("folderId"));
        crd.setFolderId(folder_Id);
        crd.setReportVisibility(req.getParameter("ispublic"));
        ReportUtil.getInstance().removeUserProperty(userId+ "_editedReport");
                                
                                
        // A designer with no module gets the MODULE_ID from the first Report_Modules row; if that
        // table has no rows, the module stays null.
        if (crd.getModuleID() == null) {
            // Setting Module ID
            DataObject moduleNames = ReportUtil.getInstance().getModuleNames();
            if (moduleNames.size("Report_Modules") > 0) {
                Row row = moduleNames.getFirstRow("Report_Modules");
                crd.setModuleID((Long) row.get("MODULE_ID"));
            }

        }


        // Stays "success" unless saveReport throws, in which case it becomes the exception
        // message, which can itself be null.
        String status = "success";

        Long reportId = null;
        try {
            DataObject dObj = crd.saveReport(req);
            // If the saved object has no CustomReport_Details table, reportId stays null and
            // "_reportId" is left as it was, yet status is still success and the log step below
            // runs with a null id.
            if (dObj.containsTable("CustomReport_Details")) {
                reportId = (Long)dObj.getFirstRow("CustomReport_Details").get("REPORTID");
                ReportUtil.getInstance().setUserReportProperties(userId + "_reportId", reportId);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            status = ex.getMessage();
        }

        res.setContentType("text/plain");
        PrintWriter pout = res.getWriter();
        // For example, a successful save of id 42 prints success_42_false, and a throw from
        // crd.saveReport prints its message followed by _null_false; the trailing false never
        // changes.
        pout.print(status + "_" + reportId + "_"+false) ;
        // The writer is closed before the logging steps, so the client already has its reply even
        // if the folder lookup below fails.
        pout.close();
        
        // Uses the id returned by this save. A failed save writes no system log entry.
        Long report_Id = reportId;
        // These two properties are cleared whether or not the save succeeded, because the status
        // check comes after them.
        ReportUtil.getInstance().removeUserProperty(userId + "_freshReport");
        ReportUtil.getInstance().removeUserProperty(userId + "_editedReport");                        
        if (!"success".equals(status)) {
            return;
        }
        HashMap hashFolderNames = ReportDataUtil.getInstance().getFolderNames(folder_Id);
        // The folder map is looked up by the folder id's string form, not by the Long itself.
        String folder_Name = hashFolderNames.get(folder_Id.toString()).toString();                        
        // The log entry lists the report id, report name, folder id and folder name on separate
        // lines.
        com.adventnet.servicedesk.utils.ServiceDeskUtil.getInstance().populateSystemLog("Reports","Report","Report Added\nReport ID:" +report_Id+"\nReport Name: " +reportName+"\nFolder ID: "+folder_Id+ "\nFolder Name: "+ folder_Name, "Report Added",  2,1);
    }


    /**
     * Saves the user's designer as a new report with the name, description, folder and visibility
     * from the request, and replies in the same status_reportId_false form as saveReport, but it
     * writes no system log entry.
     */
    public void  createDuplicateReport(HttpServletRequest req,
                                               HttpServletResponse res, Long userId) throws Exception {
        ReportUtil rutil = ReportUtil.getInstance();
        CoreReportDesigner crd =  reportUtil.getDesignerObject(userId, req);
        Long reportId = null;
        // The source report id is read before the property is cleared. If saving throws, it is
        // stored back for the user and the response carries no report id.
        if (rutil.getUserReportProperties(userId + "_reportId") != null) {
            reportId = new Long(rutil.getUserReportProperties(
                        userId + "_reportId").toString());
        }
        Long sourceReportId = reportId;
        // "_reportId" is cleared before the save and set again only from the saved row, so after a
        // successful save that returns CustomReport_Details it holds the copy's id, not the
        // source's.
        rutil.removeUserProperty(userId + "_reportId");
        rutil.removeUserProperty(userId + "_freshReport");
        crd.setReportName(req.getParameter("reportName"));
        crd.setReportDesc(req.getParameter("desc"));
        crd.setFolderId(new Long(req.getParameter("folderId")));
        crd.setReportVisibility(req.getParameter("ispublic"));


        String status = "success";

        try {
            rutil.showUserReportProperties();
            DataObject dObj = crd.saveReport(req);

            if (dObj.containsTable("CustomReport_Details")) {
                reportId = (Long)dObj.getFirstRow("CustomReport_Details").get("REPORTID");
                rutil.setUserReportProperties(
                    userId + "_reportId", reportId);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            status = ex.getMessage();
            reportId = null;
            if (sourceReportId != null) {
                rutil.setUserReportProperties(userId + "_reportId", sourceReportId);
            }
        }
        res.setContentType("text/plain");
        PrintWriter pout = res.getWriter();
        pout.print(status + "_" + reportId + "_" + false);
        pout.close();
        rutil.showUserReportProperties();
    }




    /**
     * Overload for normal reads: stored values are used as they are, without JSON unwrapping.
     */
    public ArrayList<CriteriaDetails> getCriteriaFrom(Long reportId, Locale loc) throws Exception{ 
        return getCriteriaFrom(reportId, loc, false);
    }

    /**
     * Returns one CriteriaDetails for each filter row of the report, in row order, or an empty
     * list when the report has no filters.
     */
    public ArrayList<CriteriaDetails> getCriteriaFrom(Long reportId, Locale loc, boolean isFromMigration) throws Exception{ 
             ArrayList<CriteriaDetails> criteriaList = new ArrayList<CriteriaDetails>();
            // The base query comes from APIReportData; the two joins below add each filter's
            // column metadata and criteria name, so every lookup in the loop reads from this one
            // result instead of running new queries.
            SelectQueryImpl sql = APIReportData.getInstance().getBaseTableAsJoinInSQ("CustomReportFilterColumns", "REPORTID");
            	String[] baseColumns= {"COLUMN_ID"};
        	String[] refColumns = {"COLUMN_ID"};
        	Join join2 = new Join("CustomReportFilterColumns","ReportColumnDetails",baseColumns,refColumns,2);
        	sql.addJoin(join2);
        	String[] baseCriteria = {"CRITERIA_ID"};
        	String[] refCriteria = {"CRITERIA_ID"};
                Join join3 = new Join("CustomReportFilterColumns", "ReportCriteria", baseCriteria, refCriteria, 2);
                sql.addJoin(join3);
                Column column1 = Column.getColumn("CustomReportFilterColumns", 
                                                  "REPORTID");
                // Limits the filter rows to the given report id.
                Criteria cri = new Criteria(column1,reportId, 0);
                sql.setCriteria(cri);
                sql.addSelectColumn(Column.getColumn("CustomReportFilterColumns", 
                                                     "FILTERID"));
                sql.addSelectColumn(Column.getColumn("CustomReportFilterColumns", 
                                                     "REPORTID"));
                sql.addSelectColumn(Column.getColumn("CustomReportFilterColumns", 
                                                     "MATCH_TYPE"));
                sql.addSelectColumn(Column.getColumn("CustomReportFilterColumns", 
                                                     "VALUE"));
                sql.addSelectColumn(Column.getColumn("CustomReportFilterColumns", 
                                                     "COLUMN_ID"));
                sql.addSelectColumn(Column.getColumn("CustomReportFilterColumns", 
                                                     "CRITERIA_ID"));
				sql.addSelectColumn(Column.getColumn("ReportColumnDetails", 
                                                     "COLUMN_ID"));
                   	sql.addSelectColumn(Column.getColumn("ReportColumnDetails", 
                                                     "DISPLAY_NAME"));
                   	sql.addSelectColumn(Column.getColumn("ReportColumnDetails", 
                                                     "DATA_TYPE"));
                sql.addSelectColumn(Column.getColumn("ReportCriteria","CRITERIA_ID"));
                sql.addSelectColumn(Column.getColumn("ReportCriteria", "CRITERIA_NAME"));
            DataObject dObject = DataAccessUtil.getInstance().get(sql);
                // When the report has no filter rows the table is absent and the empty list is
                // returned.
                if (dObject.containsTable("CustomReportFilterColumns")) {
                    SDResourceBundle bnd = new SDResourceBundle(loc);
                    Iterator it = dObject.getRows("CustomReportFilterColumns");
                    while (it.hasNext()) {
                        Row userRow = (Row) it.next();
                        CriteriaDetails cd = new CriteriaDetails();
                        Long colId = (Long) userRow.get("COLUMN_ID");
                        Long criId = (Long) userRow.get("CRITERIA_ID");
                        cd.matchType = userRow.get("MATCH_TYPE")
                                              .toString();
                        // Criteria ids 20 through 25 hold VALUE as epoch milliseconds and are
                        // shown as yyyy-MM-dd in the JVM default time zone, for example 86400000
                        // becomes 1970-01-02 under UTC; these values skip the JSON unwrapping and
                        // the data-type conversion.
                        if (criId >= 20 && criId<=25) {
                            cd.value = new SimpleDateFormat("yyyy-MM-dd").format(new Date(new Long(userRow.get("VALUE")
                                                                                                         .toString())));
                        } else {
                            // Every other criterion keeps its text value, unwrapped first when the
                            // method is called for migration.
                            String rawValue = userRow.get("VALUE").toString();
                            
                            if (isFromMigration) {
                                rawValue = extractValueFromJson(rawValue);
                            }
                            cd.value = rawValue;
                            Column col = new Column("ReportColumnDetails", "COLUMN_ID");
                            Criteria c = new Criteria(col, colId, 0);
                            // Finds the filter's column among the rows already fetched; if no
                            // column row matches, the value is left unconverted.
                            Iterator it1 = dObject.getRows("ReportColumnDetails", c);
                            if (it1.hasNext()) {
                                Row userRow1 = (Row) it1.next();
                                Long dataType = (Long)userRow1.get("DATA_TYPE");
                                APIReportUtil apiReportUtil = APIReportUtil.getInstance();
                                //Converting the value to time format
                                if (dataType.longValue() == 7L) {
                                    cd.value = apiReportUtil.convertToTimeFormat(cd.value);
                                } else if (dataType.longValue() == 9L){//Converting the actual value to MB
                                    cd.value = apiReportUtil.convertBytesToMB(cd.value);
                                }
                            }
                        }
                        // columnID is the same value as colId, while criteriaID is stored as a
                        // string.
                        cd.columnID = (Long) userRow.get("COLUMN_ID");
                        cd.criteriaID = (userRow.get("CRITERIA_ID")
                                                .toString());
                        Column col = Column.getColumn("ReportColumnDetails", "COLUMN_ID");
                        Criteria c = new Criteria(col, colId, 0);
                        Iterator it1 = dObject.getRows("ReportColumnDetails", c);
                        if (it1.hasNext()) {
                            Row userRow1 = (Row) it1.next();
                            // The display name is used as a resource key; if the bundle lookup
                            // throws, the raw name is shown instead.
                            String columnName = userRow1.get("DISPLAY_NAME").toString();
                            try {
                                cd.columnName = bnd.getString(columnName);
                            }
                            catch (Exception e) {
                                cd.columnName = columnName;
                            }
                                    
                        }
                        col = Column.getColumn("ReportCriteria", "CRITERIA_ID");
                        c = new Criteria(col, criId, 0);
                        Iterator it2 = dObject.getRows("ReportCriteria", c);
                        if (it2.hasNext()) {
                            Row userRow1 = (Row) it2.next();
                            // The stored name is the fallback; a bundle key of the form
                            // sdp.criteria.<id>, such as sdp.criteria.3, replaces it when found,
                            // and lookup errors are ignored.
                            cd.criteriaName = userRow1.get("CRITERIA_NAME").toString();
                            try {
                                cd.criteriaName = bnd.getString("sdp.criteria." + userRow1.get("CRITERIA_ID"));
                            }
                            catch (Exception e) {
                            }
                        }
                        criteriaList.add(cd);
                    }
                    
                }
                return criteriaList;

    }

        /**
         * Turns migrated filter values made of JSON objects with a name field into plain names;
         * null, empty or non-matching input, or any part that fails to parse, is returned
         * unchanged.
         */
        private String extractValueFromJson(String value) {
            if (value == null || value.isEmpty()) {
                return value;
            }
        
            try {
                // If the string doesn't look like our JSON array format, return as is
                if (!value.contains("{\"name\":")) {
                    return value;
                }
        
                // Handle multiple JSON objects in a single string
                StringBuilder extractedValues = new StringBuilder();
                
                // Split if multiple JSONs by pattern "},{"
                String[] jsonParts = value.split("\\},\\{");
                
                for (int i = 0; i < jsonParts.length; i++) {
                    String part = jsonParts[i];
                    // Add back the curly braces that were removed during split
                    if (i > 0) {
                        part = "{" + part;
                    }
                    if (i < jsonParts.length - 1) {
                        part = part + "}";
                    }
                    
                    try {
                        JSONObject json = new JSONObject(part);
                        // Parts without a name are skipped, and each name after the first is
                        // preceded by "," so the names end up separated by quote-comma-quote.
                        if (json.has("name")) {
                            if (extractedValues.length() > 0) {
                                extractedValues.append("\",\"");
                            }
                            extractedValues.append(json.getString("name"));
                        }
                    } catch (Exception e) {
                        // If any parsing fails, return original value
                        logger.log(Level.FINE, "Failed to parse JSON filter value: " + part, e);
                        return value;
                    }
                }
        
                // If we successfully extracted at least one value
                if (extractedValues.length() > 0) {
                    // Multiple values are wrapped in quotes so they are handled as a single string
                    if (jsonParts.length > 1) {
                        // The two-part example above returns "a","b" with outer quotes added,
                        // while a single {"name":"a"} returns just a.
                        return "\"" + extractedValues.toString() + "\"";
                    } else {
                        return extractedValues.toString();
                    }
                }
        
                // Reached when no part had a name, so the input is returned exactly as it came in.
                return value;
            } catch (Exception e) {
                logger.log(Level.FINE, "Error extracting value from JSON: " + value, e);
                return value;
            }
        }

}
