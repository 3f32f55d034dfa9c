/*
 * Serves the report API's convenience operations: running a saved report by ID, running a query
 * sent by the caller, and listing the reports a user can choose from. handleOperation dispatches
 * on the operation name. Both run paths first turn the report or query into SQL through
 * CoreReportDesigner, then getReportJSON executes that SQL and writes an audit entry. The listing
 * path reads report and folder rows and orders them by the user's saved arrangement. Exceptions
 * and lexical TokenMgrErrors become failure messages on the response instead of propagating to the
 * caller.
 */
package com.calvodex.servicedesk.reports.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.reports.utils.CoreReportDesigner;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.swissqlapi.sql.parser.TokenMgrError;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.servicedesk.common.util.PersonalizationUtil;
import com.calvodex.servicedesk.reports.apifw.data.APIReportData;
import com.calvodex.servicedesk.reports.data.ReportDataUtil;
import com.calvodex.servicedesk.utils.SDQueryExecutor;
import com.calvodex.servicedesk.v3api.utils.UserAuditUtil;

import java.util.HashMap;
import java.util.Locale;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReportAPIUtil{
    
    /**
     * Shared instance, filled lazily by getInstance; it may be a subclass obtained through the
     * REPORT_API_UTIL lookup.
     */
    private static ReportAPIUtil instance;
    
    /**
     * Operation names that handleOperation's switch compares against
     * apiRequest.convenienceOperationName.
     */
    protected static final String EXECUTE = "execute";
    protected static final String EXECUTE_QUERY = "execute_query";
    private static final String QUERY_REPORT = "query_reports";
    /**
     * Key in the request's input JSON that holds the query text for execute_query.
     */
    private static final String QUERY = "query";
	
    /**
     * Protected, so subclasses can extend this class and be handed out by getInstance.
     */
    protected ReportAPIUtil() {
    }
    
    /**
     * Tries the class registered under REPORT_API_UTIL first. If that lookup throws or returns
     * null, the error is logged and a plain ReportAPIUtil is created instead. Later calls return
     * the cached object.
     */
    public static ReportAPIUtil getInstance() {
        if(instance == null) {
            try {
                instance=(ReportAPIUtil)ServiceDeskUtil.getUtilClassInstance("REPORT_API_UTIL",null);
            } catch (Exception ex) {
                LOGGER.log(Level.SEVERE, "API Report :: Exception while instantiating ReportAPIUtil : ", ex);
            }
            if(instance == null) {      
                instance = new ReportAPIUtil();
            }
        }
        return instance;
    }
    
    private static final Logger LOGGER = Logger.getLogger(ReportAPIUtil.class.getName());
        
    /**
     * Builds an entity response named after the operation, fills its data from the matching
     * branch, and always attaches the message list, whether or not a failure was added. An unknown
     * operation name leaves the data unset but still returns a result.
     */
    public APIResult handleOperation(APIRequest apiRequest) throws Exception{
        
        String convenienceOperationName = apiRequest.convenienceOperationName;
        
        EntityOrRelationshipResponse response = new EntityOrRelationshipResponse(convenienceOperationName);
        EntityMessages messages = new EntityMessages();
        try{
                
        // A null operation name makes the string switch throw NullPointerException, which is
        // reported through the Exception branch below as a failure message.
        switch(convenienceOperationName){
            case EXECUTE:
                response.setData(getReportJSON(getQuery(apiRequest.userId, apiRequest.entityId)));
                break;
            case EXECUTE_QUERY:
                response.setData(getReportJSON(alterQuery(apiRequest.userId, apiRequest.inputData.getInputJSON().getString(QUERY))));
                break;
            case QUERY_REPORT:
                response.setData(getReports(apiRequest.userId));
                break;
                }
        }
        catch(Exception e){
            LOGGER.log(Level.INFO,"API Report :: Exception while executing report API: {0} \n {1}", new Object[]{e.getMessage(), e});
            messages.addFailure(e);
        }
        catch(TokenMgrError lexicalErr){
            messages.addFailure(new SDPAPIException(4001));

        }
        response.addMessages(messages);

        return new APIResult(response);    
    }
    
    /**
     * Returns {"reports":[{"name","id","reports_list":[{"id","name"}]}]} with IDs as strings.
     * Folder and report order follow the user's "report-reorder" personalization, and the database
     * rows only supply names. Any failure is wrapped in a RuntimeException, which handleOperation
     * reports as a failure message.
     */
    private JSONObject getReports(Long userId){
        JSONObject query_reports = new JSONObject();
        try{
        Locale locale = ResourcesUtil.getInstance().getLocale(userId);
        SDResourceBundle bnd = new SDResourceBundle(locale);
        ReportDataUtil.getInstance().getReportFolderDetails(null, null, userId);
        // The saved arrangement is a JSON object keyed "0", "1", … whose entries carry folderId
        // and a reportJSON object. reportJSON is likewise keyed "0", "1", … and maps each key to a
        // report ID.
        JSONObject reorderJSON = new JSONObject(PersonalizationUtil.getInstance().getUserPersonalization("report-reorder", "reorderJSON"));
        SelectQueryImpl reportQuery = new SelectQueryImpl(Table.getTable("CustomReport_Details"));
        reportQuery.addSelectColumn(new Column( "CustomReport_Details", "REPORTID" ));
        reportQuery.addSelectColumn(new Column( "CustomReport_Details", "REPORT_NAME" ));
        reportQuery.addSelectColumn(new Column( "CustomReport_Details", "FOLDER_ID" ));
        reportQuery.addSelectColumn(new Column( "CustomReport_Details", "REPORTTYPE_ID" ));
        reportQuery.addSelectColumn(new Column( "CustomReport_Folder", "FOLDER_NAME" ));
        reportQuery.addSelectColumn(new Column( "CustomReport_Folder", "FOLDER_ID" ));
        // Only report rows whose REPORTTYPE_ID matches 2 under this criterion are fetched, so
        // saved IDs of other report types find no row and are dropped.
        Column column = Column.getColumn("CustomReport_Details","REPORTTYPE_ID");
        Criteria criteria = new Criteria(column, 2L, 0);
        reportQuery.setCriteria(criteria);
        String leftTables[] = {"FOLDER_ID"};
        String rightTables[] = {"FOLDER_ID"};
        // Joins each report to its folder on FOLDER_ID so that a single DataObject holds both the
        // report rows and the folder rows looked up below.
        Join join = new Join("CustomReport_Details", "CustomReport_Folder", leftTables , rightTables, 1);
        reportQuery.addJoin(join);
        DataObject reportDO = ResourcesUtil.getInstance().get(reportQuery);
        JSONArray folderArray = new JSONArray();
        // Keys are read as "0" up to length-1, so they must be contiguous. For example,
        // {"0":…,"2":…} has length 2, and the lookup of "1" throws.
        for(int jsonIter = 0;jsonIter < reorderJSON.length();jsonIter++){
            JSONObject folder = reorderJSON.getJSONObject(Integer.toString(jsonIter));
            JSONObject reportJSON = folder.getJSONObject("reportJSON");
            Long folderId = folder.getLong("folderId");
            column = Column.getColumn("CustomReport_Folder", "FOLDER_ID");
            criteria = new Criteria(column, folderId, 0);
            Row folderRow = reportDO.getRow("CustomReport_Folder",criteria);
            // Folders in the saved arrangement that have no fetched row are skipped entirely. The
            // same applies to reports further down.
            if(folderRow!=null){
                String folderName = (String) folderRow.get("FOLDER_NAME");
                JSONObject folderJSON = new JSONObject();
                // The stored name is treated as a resource key. If the bundle lookup throws, the
                // raw stored name is kept.
                try{folderName = bnd.getString(folderName);}catch(Exception e){}
                JSONArray reportArray  = new JSONArray();
                for(int reportIter = 0;reportIter < reportJSON.length();reportIter++){
                    Long reportId = reportJSON.getLong(Integer.toString(reportIter));
                    column = Column.getColumn("CustomReport_Details", "REPORTID");
                    criteria = new Criteria(column, reportId, 0);
                    Row reportRow = reportDO.getRow("CustomReport_Details",criteria);
                    if(reportRow!=null){
                        JSONObject report = new JSONObject();
                        report.put("id",String.valueOf(reportId));
                        String reportName = (String) reportRow.get("REPORT_NAME");
                        try{reportName = bnd.getString(reportName);}catch(Exception e){}
                        report.put("name", reportName);
                        reportArray.put(report);
                    }
                }
                folderJSON.put("name", folderName);
                folderJSON.put("id", String.valueOf(folderId));
                folderJSON.put("reports_list", reportArray);
                folderArray.put(folderJSON);
            }
        }
        query_reports.put("reports", folderArray);
        }
        catch(Exception e){
            e.printStackTrace();
            throw new RuntimeException(e);
        }
        return query_reports;
    }

    /**
     * Runs the SQL through SDQueryExecutor with the query API transformer. Every call also
     * produces an audit record whose name is the SQL text itself.
     */
    private JSONObject getReportJSON(String sql) throws Exception{
        JSONObject output = null;
        JSONObject userAuditObject = new JSONObject();
        userAuditObject.put("module", "report");
        userAuditObject.put("action", "Execute_Report_Query");
        userAuditObject.put("sub_module", "api_query_report");
        userAuditObject.put("name", sql);
        try{
            output = SDQueryExecutor.execQuery(sql, QueryAPITransformer.getTransformer());
        }catch(Exception e){
            userAuditObject.put("status_code", 400);
            throw e;
        }finally{
            UserAuditUtil.getInstance().addUserAuditLogs(userAuditObject, null);
        }
        return output;
    }
    
    /**
     * Produces the SQL for a saved report. The report info map must contain IS_PUBLIC, and that
     * value's string form is compared with "false". A private report may only be run by its owner;
     * for anyone else, error 4002 is thrown.
     */
    private String getQuery(Long userId, Long reportId) throws Exception{
        HashMap reportInfo = APIReportData.getInstance().getReportInformation(reportId);
        if("false".equals(reportInfo.get("IS_PUBLIC").toString())) {
            Object reportOwnerID =  reportInfo.get("OWNERID");
            // The ownership check applies only when both IDs are known. With owner 5 and user 7,
            // the strings "7" and "5" differ and 4002 is thrown; if either ID is null, the report
            // is allowed.
            if(reportOwnerID != null && userId != null && !userId.toString().equals(reportOwnerID.toString())) {
                throw new SDPAPIException(4002);
            }
        }
        // Generation is driven by the report ID here, with the query argument null; alterQuery
        // makes the same call with the roles swapped.
        return new CoreReportDesigner(userId).generateSQLReport(null, null, false, new Properties(), null, false,true, null, reportId).toString();
    }
    
    private String alterQuery(Long userId, String query) throws Exception {
        // Same generation call as getQuery, but driven by the caller's query text with no report
        // ID and no ownership check.
        return new CoreReportDesigner(userId).generateSQLReport(null, null, false, new Properties(), null, false,true, query, null).toString();
    }
    
    /**
     * Combines the two cases as (IS_PUBLIC true) OR (IS_PUBLIC false AND OWNERID is the user). The
     * result is a filter over CustomReport_Details that keeps public reports plus the user's own
     * private ones.
     */
    public Criteria getReportScopingCriteria(Long userId) throws Exception{
        Criteria reportCriteria = new Criteria(Column.getColumn("CustomReport_Details","IS_PUBLIC"),true,0);
        Criteria privateReportCriteria = new Criteria(Column.getColumn("CustomReport_Details","IS_PUBLIC"),false,0);
        privateReportCriteria = privateReportCriteria.and(new Criteria(Column.getColumn("CustomReport_Details","OWNERID"),userId,0));
        reportCriteria = reportCriteria.or(privateReportCriteria);
        return reportCriteria;
    }
}
