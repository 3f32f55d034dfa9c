/*
 * Handles three report operations for the v3 API: running a saved report, running a query written
 * by the user, and listing reports grouped by folder. handleOperation picks the branch by the
 * request's convenience operation name. For the first two branches it turns the saved report or
 * the query text into SQL through CoreReportDesigner and runs that SQL through SDQueryExecutor.
 * The folder listing follows the user's saved ordering. Failures are not thrown to the caller;
 * they are recorded as messages on the returned response.
 */
package com.calvodex.servicedesk.reports.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.reports.utils.CoreReportDesigner;
import com.adventnet.servicedesk.reports.utils.CustomReportUtil;
import com.adventnet.servicedesk.reports.utils.ReportUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.swissqlapi.sql.parser.TokenMgrError;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.servicedesk.common.util.PersonalizationUtil;
import com.calvodex.servicedesk.utils.SDQueryExecutor;

import java.util.HashMap;
import java.util.Locale;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Report V3 API Util
 */
public class ReportAPIUtil {

    private static ReportAPIUtil instance;

    /**
     * Operation names matched in handleOperation; QUERY is the key in the input JSON that holds
     * the user's query text.
     */
    private static final String EXECUTE = "execute";
    private static final String EXECUTE_QUERY = "execute_query";
    private static final String QUERY_REPORT = "query_reports";
    private static final String QUERY = "query";
    private static final Logger LOGGER = Logger.getLogger(ReportAPIUtil.class.getName());

    private ReportAPIUtil() {

    }

    /**
     * Creates the single instance on the first call and returns that same instance on later calls.
     */
    public static ReportAPIUtil getInstance() {
        if (instance == null) {
            instance = new ReportAPIUtil();
        }
        return instance;
    }

    /**
     * Handles Request for Custom Report
     */
    public APIResult handleOperation(APIRequest apiRequest) {
        // A name that matches none of the three cases leaves the response without data and returns
        // it with no messages added.
        String convenienceOperationName = apiRequest.convenienceOperationName;
        EntityOrRelationshipResponse response = new EntityOrRelationshipResponse(convenienceOperationName);
        EntityMessages messages = new EntityMessages();
        try {
            switch (convenienceOperationName) {
                case EXECUTE: {
                    // The request's entity id is the saved report's id.
                    response.setData(getReportJSON(getQuery(apiRequest.userId, apiRequest.entityId)));
                    break;
                }
                case EXECUTE_QUERY: {
                    response.setData(getReportJSON(alterQuery(apiRequest.userId, apiRequest.inputData.getInputJSON().getString(QUERY))));
                    break;
                }
                case QUERY_REPORT: {
                    response.setData(getReports(apiRequest.userId));
                    break;
                }
            }
        } catch (Exception e) {
            messages.addFailure(e);
        } catch (TokenMgrError lexicalErr) {
            messages.addFailure(new SDPAPIException(4001));
        }
        response.addMessages(messages);
        return new APIResult(response);
    }

    /**
     * Method for grouping and sending reports
     */
    private JSONObject getReports(Long userId) throws Exception {
        JSONObject query_reports = new JSONObject();
        try {
            Locale locale = ResourcesUtil.getInstance().getLocale(userId);
            SDResourceBundle bnd = new SDResourceBundle(locale);
            CustomReportUtil.getInstance().getReportFolderDetails(null, null, userId);
            // The saved ordering is looked up by the reorder key plus the user id, with
            // ReportUtil.reorderJSON as the default; it maps "0", "1", … to folder objects, and
            // each folder maps "0", "1", … to report ids.
            JSONObject reorderJSON = PersonalizationUtil.getInstance().getPersonalization(ReportUtil.report_Reorder + userId, ReportUtil.reorderJSON);
            // A single query loads every report with REPORTTYPE_ID 2 together with its folder, and
            // the loops below only look rows up in that result.
            SelectQueryImpl reportQuery = new SelectQueryImpl(Table.getTable("CustomReport_Details"));
            reportQuery.addSelectColumn(new Column("CustomReport_Details", "REPORTID"));
            reportQuery.addSelectColumn(new Column("CustomReport_Details", "REPORT_NAME"));
            reportQuery.addSelectColumn(new Column("CustomReport_Details", "FOLDER_ID"));
            reportQuery.addSelectColumn(new Column("CustomReport_Details", "REPORTTYPE_ID"));
            reportQuery.addSelectColumn(new Column("CustomReport_Folder", "FOLDER_NAME"));
            reportQuery.addSelectColumn(new Column("CustomReport_Folder", "FOLDER_ID"));
            Column column = Column.getColumn("CustomReport_Details", "REPORTTYPE_ID");
            Criteria criteria = new Criteria(column, Long.valueOf(2), QueryConstants.EQUAL);
            reportQuery.setCriteria(criteria);
            String[] leftTables = {"FOLDER_ID"}, rightTables = {"FOLDER_ID"};
            Join join = new Join("CustomReport_Details", "CustomReport_Folder", leftTables, rightTables, Join.LEFT_JOIN);
            reportQuery.addJoin(join);
            DataObject reportDO = ResourcesUtil.getInstance().get(reportQuery);
            JSONArray folderArray = new JSONArray();
            // Output order follows the saved ordering rather than the database; folders and
            // reports named in the ordering but missing from the loaded rows are skipped.
            for (int jsonIter = 0; jsonIter < reorderJSON.length(); jsonIter++) {
                JSONObject folder = reorderJSON.getJSONObject(Integer.toString(jsonIter));
                JSONObject reportJSON = folder.getJSONObject(ReportUtil.reportJSON);
                Long folderId = folder.getLong(ReportUtil.folderID);
                column = Column.getColumn("CustomReport_Folder", "FOLDER_ID");
                criteria = new Criteria(column, folderId, QueryConstants.EQUAL);
                Row folderRow = reportDO.getRow("CustomReport_Folder", criteria);
                if (folderRow != null) {
                    String folderTitle = (String) folderRow.get("FOLDER_NAME");
                    JSONObject folderJSON = new JSONObject();
                    try {
                        // The stored name is tried as a resource key; if the lookup throws, the
                        // raw stored name is kept.
                        folderTitle = bnd.getString(folderTitle);
                    } catch (Exception e) {
                        LOGGER.log(Level.INFO, "Key not found for folder: {0}.", folderTitle);
                    }
                    JSONArray reportArray = new JSONArray();
                    for (int reportIter = 0; reportIter < reportJSON.length(); reportIter++) {
                        Long reportId = reportJSON.getLong(Integer.toString(reportIter));
                        column = Column.getColumn("CustomReport_Details", "REPORTID");
                        criteria = new Criteria(column, reportId, QueryConstants.EQUAL);
                        Row reportRow = reportDO.getRow("CustomReport_Details", criteria);
                        if (reportRow != null) {
                            JSONObject report = new JSONObject();
                            // Ids are written as strings in both report and folder objects.
                            report.put("id", String.valueOf(reportId));
                            String reportTitle = (String) reportRow.get("REPORT_NAME");
                            try {
                                reportTitle = bnd.getString(reportTitle);
                            } catch (Exception e) {
                                LOGGER.log(Level.INFO, "Key not found for report: {0}.", reportTitle);
                            }
                            report.put("name", reportTitle);
                            reportArray.put(report);
                        }
                    }
                    folderJSON.put("name", folderTitle);
                    folderJSON.put("id", String.valueOf(folderId));
                    folderJSON.put("reports_list", reportArray);
                    folderArray.put(folderJSON);
                }
            }
            // The result has the shape {"reports":[{"name","id","reports_list":[{"id","name"}]}]},
            // with one entry per folder that was found.
            query_reports.put("reports", folderArray);
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
        return query_reports;
    }

    /**
     * Execute Query using {@link SDQueryExecutor}
     */
    private JSONObject getReportJSON(String sql) throws Exception {
        // Runs the SQL text as given and shapes the rows into JSON through the
        // QueryAPITransformer.
        return SDQueryExecutor.execQuery(sql, QueryAPITransformer.getTransformer());
    }

    /**
     * Get Base Query using {@link CoreReportDesigner}
     */
    private String getQuery(Long userId, Long reportId) throws Exception {
        HashMap reportInfo = ReportUtil.getInstance().getReportInformation(reportId);
        // IS_PUBLIC is compared as text, so only a value whose string form is exactly false
        // triggers the owner check.
        if ("false".equals(reportInfo.get("IS_PUBLIC").toString())) {
            Object reportOwnerID = reportInfo.get("OWNERID");
            // A private report may be run only by its owner; when either the owner id or the user
            // id is null, the check passes.
            if (reportOwnerID != null && userId != null && !(userId.toString().equals(reportOwnerID.toString()))) {
                throw new SDPAPIException(4002);
            }
        }
        // The report id is the last argument and the query argument is null; alterQuery passes
        // them the other way round, so generateSQLReport starts from either a saved report or the
        // user's text.
        return (String) new CoreReportDesigner(userId).generateSQLReport(null, null, false, new Properties(), null, false, true, null, reportId);
    }

    /**
     * Alter Base Query according to user Query using {@link CoreReportDesigner}.
     */
    private String alterQuery(Long userId, String query) throws Exception {
        // Unlike getQuery, no owner check is made here, because the input is query text rather
        // than a saved report id.
        return (String) new CoreReportDesigner(userId).generateSQLReport(null, null, false, new Properties(), null, false, true, query, null);
    }

    /**
     * Returns Report Scoping Criteria: public reports, or private reports owned by the user.
     */
    public Criteria getReportScopingCriteria(Long userId) {
        // Builds IS_PUBLIC = true OR (IS_PUBLIC = false AND OWNERID = userId); e.g. user 5 sees
        // every public report plus the private reports owned by 5.
        Criteria reportCriteria = new Criteria(Column.getColumn("CustomReport_Details", "IS_PUBLIC"), Boolean.valueOf(true), QueryConstants.EQUAL);
        Criteria privateReportCriteria = new Criteria(Column.getColumn("CustomReport_Details", "IS_PUBLIC"), Boolean.valueOf(false), QueryConstants.EQUAL);
        privateReportCriteria = privateReportCriteria.and(new Criteria(Column.getColumn("CustomReport_Details", "OWNERID"), userId, QueryConstants.EQUAL));
        reportCriteria = reportCriteria.or(privateReportCriteria);
        return reportCriteria;
    }
}
