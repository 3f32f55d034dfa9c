/*
 * Serves the performance settings screen over HTTP. GET returns the current settings as a JSON
 * attachment. POST or PUT reads an input_data parameter whose operation field picks one of four
 * updates, then replies with the settings read back afresh. Values live in StabilityGlobalConfig
 * rows keyed by CATEGORY and PARAMETER; writes go through DataAccessUtil and ResourcesUtil, while
 * the reply reads them from StabilityGlobalConfigUtil's cache. General settings cover database
 * statistics scheduling, resource thresholds and the users and roles who get performance email;
 * report limits go to ReportStabilityUtil. Role names are cached under PERFORMANCE_ROLES_DO keyed
 * by the role id list, and that entry is reset whenever the role list is saved.
 */
package com.calvodex.servicedesk.perf.servlet;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.admin.util.AdminUtil;
import com.adventnet.servicedesk.reports.utils.ReportException;
import com.adventnet.servicedesk.reports.utils.ReportStabilityUtil;
import com.adventnet.servicedesk.reports.utils.ReportUtil;
import com.adventnet.servicedesk.tools.ConnectionUtil;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.StabilityGlobalConfigUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.servicedesk.perf.PerformanceUtil;
import com.calvodex.servicedesk.reports.data.ReportDataUtil;
import com.calvodex.servicedesk.utils.SDTxHandler;
import com.calvodex.servicedesk.v3api.utils.AdminAuditHistoryUtil;
import com.calvodex.servicedesk.v3api.utils.UserAuditUtil;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no per-request state in fields; the only fields are static finals, so every request works
 * with its own locals.
 */
public class ConfigurePerformance extends HttpServlet {

    private static final Logger LOGGER = Logger.getLogger(ConfigurePerformance.class.getName());
    /**
     * Used as the module name in the admin audit parameters written when the database statistics
     * rows change.
     */
    private static final String ENTITY = "PerformanceSettings";

    public static final String PERFORMANCE = "performance";
    public static final String PERFORMANCE_SETTINGS = "performance_settings";

    /**
     * Builds the settings JSON, tags it with operation getSettings and a status, and writes it as
     * the whole response. On failure the partly filled object is still written with status failed,
     * so the client receives operation and status unless writing itself fails.
     */
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        JSONObject responseJson = new JSONObject();
        response.setCharacterEncoding("UTF-8");
        PrintWriter out = response.getWriter();
        response.setContentType("application/json");
        // The attachment header makes a browser save the body as PerfSettings.json; doPost sets
        // the same header, so both replies look alike to the client.
        response.setHeader("Content-disposition", "attachment; filename=PerfSettings.json");
        try {
            responseJson = getJSONForSettings(responseJson);
            responseJson.put("operation", "getSettings");
            responseJson.put("status", "success");
            out.print(responseJson);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while getting Performace settings {0}", e);
            try {
                responseJson.put("operation", "getSettings");
                responseJson.put("status", "failed");
                out.print(responseJson);
            } catch (Exception ex) {
                LOGGER.log(Level.SEVERE, "Exception while getting Performace settings {0}", ex);
            }
        }
        // The user audit is recorded after the response is written, whether or not reading
        // succeeded; a failure here is only logged and does not alter the response already sent.
        try {
            JSONObject userAuditObject = new JSONObject();
            userAuditObject.put("module", "performance");
            userAuditObject.put("sub_module", "performance_settings");
            userAuditObject.put("action", "GET");
            userAuditObject.put("name", "getSettings");
            userAuditObject.put("mode", "application");
            UserAuditUtil.getInstance().addUserAuditLogs(userAuditObject, request);
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Exception while including User Audit log during GET operation getSettings: ", ex);
        }
    }

    @Override
    public void doPut(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        doPost(request, response);
    }

    @Override
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        response.setCharacterEncoding("UTF-8");
        PrintWriter out = response.getWriter();
        response.setContentType("application/json");
        response.setHeader("Content-disposition", "attachment; filename=PerfSettings.json");
        JSONObject responseJSON = new JSONObject();
        String operation = null;
        try {
            // Malformed JSON or a missing operation key throws JSONException here and leads to the
            // parse failure reply below.
            final JSONObject requestJSON = new JSONObject(request.getParameter("input_data"));
            operation = requestJSON.getString("operation");
            if (operation.equals("configure_GeneralPerformanceSettings")) {
                // Validation runs before the transaction and only under an MSP license; a rejected
                // user or role throws a plain Exception, which reaches the generic failure reply
                // before any settings are written.
                if(ServiceDeskUtil.isMSPLicense()){
                    validatePerformanceSettings(requestJSON.getJSONObject("GeneralPerformanceSettings"));
                }
                // All row updates, the task scheduling and the admin audit in
                // configureGeneralPerformance run inside the transaction body handed to
                // SDTxHandler.runInTransaction; requestJSON is final so the anonymous class can
                // read it.
                SDTxHandler.runInTransaction(new SDTxHandler.Transaction() {
                    @Override
                    public void execute() throws Exception {
                        configureGeneralPerformance(requestJSON.getJSONObject("GeneralPerformanceSettings"));
                    }
                });
                responseJSON.put("operation", "configure_GeneralPerformanceSettings");
            } else if (operation.equals("configure_ReportsStabilitySettings")) {
                // Report settings are saved without the transaction wrapper; a row limit above the
                // configured ceiling throws ReportException, whose localized message is returned
                // in the reply.
                configureResportStabilitySettings(requestJSON.getJSONObject("reportsSettings"));
                responseJSON.put("operation", "configure_ReportsStabilitySettings");
            } else if (operation.equals("disable_UpdateDBStatisticsBanner")) {
                disableUpdateDBStatisticsBanner();
            } else if (operation.equals("disable_AntiVirusCustomizationBanner")) {
                disableAntiVirusCustomizationBanner();
            }
            else {
                // Any other operation string falls back to the GET reply, including its GET audit
                // entry, and returns early so no UPDATE audit is added.
                doGet(request, response);
                return;
            }

            // getJSONForSettings adds reportsSettings and GeneralPerformanceSettings to the same
            // object that already holds the operation key.
            responseJSON = getJSONForSettings(responseJSON);
                responseJSON.put("status", "success");
                out.print(responseJSON);
            // Report settings saves skip the user audit; the other three operations log an UPDATE
            // entry named after the operation.
            if (!operation.equals("configure_ReportsStabilitySettings")){
            JSONObject userAuditObject = new JSONObject();
            userAuditObject.put("module", "performance");
            userAuditObject.put("sub_module", "performance_settings");
            userAuditObject.put("action", "UPDATE");
            userAuditObject.put("mode", "application");
            if (operation != null && !operation.isEmpty()) {
                userAuditObject.put("name", operation);
            }
            UserAuditUtil.getInstance().addUserAuditLogs(userAuditObject, request);
            }
        } catch (JSONException ex) {
            LOGGER.log(Level.SEVERE, "Exception while parsing input data JSON {0}", ex);
            try {
                responseJSON.put("status", "failed");
                responseJSON.put("reason", "error while parsing input_data");
                out.print(responseJSON);
            } catch (Exception excep) {
                LOGGER.log(Level.SEVERE, "Exception while getting Performace settings {0}", excep);
            }
        } catch (ReportException re) {
            LOGGER.log(Level.SEVERE, "Exception while saving Reports Performace settings {0}", re);
            try {
                responseJSON.put("status", "failed");
                responseJSON.put("operation", "saveSettings");
                responseJSON.put("message", re.getMessage());
                out.print(responseJSON);
            } catch (Exception excep) {
                LOGGER.log(Level.SEVERE, "Exception while getting Reports Performace settings {0}", excep);
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception while saving Performace settings {0}", ex);
            try {
                responseJSON.put("status", "failed");
                responseJSON.put("operation", "saveSettings");
                out.print(responseJSON);
            } catch (Exception excep) {
                LOGGER.log(Level.SEVERE, "Exception while getting Performace settings {0}", excep);
            }
        }

    }

        /**
         * Turns off the antivirus banner by setting PARAMVALUE of the Banner/ShowAntiVirusBanner
         * row to false with a bulk update; no row is read first, and repeating the call leaves the
         * value false.
         */
        private void disableAntiVirusCustomizationBanner() throws Exception {
        UpdateQuery up= new UpdateQueryImpl("StabilityGlobalConfig");
        Criteria criteria=new Criteria(Column.getColumn("StabilityGlobalConfig", "CATEGORY"), "Banner", 0 );
        criteria=criteria.and(new Criteria(Column.getColumn("StabilityGlobalConfig", "PARAMETER"), "ShowAntiVirusBanner", 0 ));
        up.setCriteria(criteria);
        up.setUpdateColumn("PARAMVALUE", "false");
        ResourcesUtil.getInstance().update(up);
    }

        /**
         * Same bulk update as disableAntiVirusCustomizationBanner, aimed at the
         * Banner/ShowUpdateDBStatisticsBanner row.
         */
        private void disableUpdateDBStatisticsBanner() throws Exception {
        UpdateQuery up= new UpdateQueryImpl("StabilityGlobalConfig");
        Criteria criteria=new Criteria(Column.getColumn("StabilityGlobalConfig", "CATEGORY"), "Banner", 0 );
        criteria=criteria.and(new Criteria(Column.getColumn("StabilityGlobalConfig", "PARAMETER"), "ShowUpdateDBStatisticsBanner", 0 ));
        up.setCriteria(criteria);
        up.setUpdateColumn("PARAMVALUE", "false");
        ResourcesUtil.getInstance().update(up);
    }


    /**
     * Reads the report limits, checks the row limit against the configured ceiling, hands all
     * twelve values to ReportStabilityUtil and then clears the report cache directory. Every key
     * read must be present as an integer, or getInt throws JSONException before anything is saved.
     */
    public static void configureResportStabilitySettings(JSONObject settingsJSON) throws Exception {
        Integer descRowsLimit = null;
        Integer udfCharRowsLimit = null;
        Integer descCharactersSizeLimit = null;
        // On an asset build the three description limits are not read and go to setConfiguration
        // as null, so those keys may be absent from the request there.
        if (!ServiceDeskUtil.getInstance().isAssetBuild()) {
            descRowsLimit = settingsJSON.getInt("descRowsLimit");
            udfCharRowsLimit = settingsJSON.getInt("udfCharRowsLimit");
            descCharactersSizeLimit = settingsJSON.getInt("descCharactersSizeLimit");
        }
        Integer maxRowsLimit = settingsJSON.getInt("maxRowsLimit");
        // The ceiling comes from the Reports_Row_Limit/Max_Row_Limit_Restriction report config and
        // is checked before the remaining limits are read; for example a ceiling of 50000 with
        // maxRowsLimit 60000 throws ReportException code 70010 with a localized message, and
        // nothing is saved.
        if (maxRowsLimit>Integer.parseInt(ReportDataUtil.getInstance().getReportConfigParamValue("Reports_Row_Limit","Max_Row_Limit_Restriction"))) {
            throw new ReportException(ResourcesUtil.getInstance().getResourceBundle(ResourcesUtil.getInstance().getLocale(ServiceDeskUtil.getInstance().getLoginId())).getString("reports.maxRowsLimitLabel.error.message"), 70010L);
        }
        Integer maxReportUsers = settingsJSON.getInt("maxReportUsers");
        Integer reportTimeOut = settingsJSON.getInt("reportTimeOut");
        Integer maxWorkstation = settingsJSON.getInt("maxWorkstation");
        Integer criteriaValuesLimit = settingsJSON.getInt("criteriaValuesLimit");
        int maxRowsPerPage = settingsJSON.getInt("maxRowsPerPage");
        int maxRowsToBeExported = settingsJSON.getInt("maxRowsToBeExported");
        int maxFieldsCount = settingsJSON.getInt("maxFieldsCount");
        int reportLinkExpiry = settingsJSON.getInt("reportLinkExpiry");

        ReportStabilityUtil.getInstance().setConfiguration(descRowsLimit, udfCharRowsLimit, maxRowsLimit, maxReportUsers, reportTimeOut, maxWorkstation, criteriaValuesLimit, descCharactersSizeLimit, maxRowsPerPage, maxRowsToBeExported, maxFieldsCount, reportLinkExpiry);
        LOGGER.log(Level.INFO,"Report Stability settings configured successfully");
        // Runs only after setConfiguration returns, so a failed save leaves the cached reports in
        // place.
        ReportUtil.getInstance().clearReportCache(new File(ReportUtil.getInstance().getReportDirectory()));
    }


    /**
     * Writes the general settings in a fixed order: database statistics state and schedule, then
     * the MSSQL log file threshold, disk, CPU, email flag and memory, and last the email
     * recipients. Only the statistics rows are compared with their old values and audited; the
     * later rows are overwritten on every call, each with its own read and update. The disk, CPU,
     * email and memory keys are read on every call; the log file key only on MSSQL.
     */
    public void configureGeneralPerformance(JSONObject settingsJSON) throws Exception {
        String scheduleFormat = null;
        boolean rowModified = false;
        int hour = -1;
        int minutes = -1;
        int dayOfWeek = -1;
        HashMap<String,Object> paramMap = new HashMap<>();
        ArrayList<FieldDiff> fieldDiffArrayList = new ArrayList<>();
        // The names postgres and mssql are rewritten below to Postgres and MSSQL, the spelling
        // used as the PARAMETER of the statistics state row and in the audit field names; any
        // other name is left as returned.
        String DBServer = ConnectionUtil.getActiveDBServer();
        SelectQuery sq = new SelectQueryImpl(Table.getTable("StabilityGlobalConfig"));
        sq.addSelectColumn(Column.getColumn("StabilityGlobalConfig", "*"));
        sq.setCriteria(new Criteria(Column.getColumn("StabilityGlobalConfig", "CATEGORY"), "UpdateDBStatistics", QueryConstants.EQUAL));
        // One read of every UpdateDBStatistics row; the state and schedule edits below change this
        // DataObject in memory and are persisted together only if rowModified is set.
        DataObject dataObject = DataAccessUtil.getInstance().get(sq);
        if (DBServer.equals("postgres")) {
            DBServer = "Postgres";
        } else if(DBServer.equals("mssql")) {
            DBServer = "MSSQL";
        }
        /* Enabling, disabling and scheduling the statistics update is skipped for Postgres. */
        if (!DBServer.equalsIgnoreCase("postgres")) {
            // Disabling compares the stored state first, so a repeat disable changes nothing, adds
            // no audit diff and does not suspend the UpdateDBStatisticsTemplate task again.
            if (settingsJSON.getString("enableType").equals("disable")) {
                Criteria criteria = new Criteria(Column.getColumn("StabilityGlobalConfig", "PARAMETER"), DBServer, QueryConstants.EQUAL);
                criteria = criteria.and(new Criteria(Column.getColumn("StabilityGlobalConfig", "CATEGORY"), "UpdateDBStatistics", QueryConstants.EQUAL));
                String value = (String) dataObject.getValue("StabilityGlobalConfig", "PARAMVALUE", criteria);
                if (!value.equalsIgnoreCase("OFF")) {
                    Row row = dataObject.getRow("StabilityGlobalConfig", criteria);
                    row.set("PARAMVALUE", "OFF");
                    dataObject.updateRow(row);
                    rowModified=true;
                    // Each FieldDiff names the setting as UpdateDBStatistics_ plus the server, for
                    // example UpdateDBStatistics_MSSQL going from ON to OFF, and feeds the admin
                    // audit written after the update.
                    fieldDiffArrayList.add(new FieldDiff("UpdateDBStatistics_" + DBServer, value,"OFF"));
                    AdminUtil.getInstance().suspendTask("UpdateDBStatisticsTemplate");
                }
            } else if (settingsJSON.getString("enableType").equals("enable") && DBServer.equals("Postgres")) {
                Criteria criteria = new Criteria(Column.getColumn("StabilityGlobalConfig", "PARAMETER"), DBServer, QueryConstants.EQUAL);
                criteria = criteria.and(new Criteria(Column.getColumn("StabilityGlobalConfig", "CATEGORY"), "UpdateDBStatistics", QueryConstants.EQUAL));
                String value = (String) dataObject.getValue("StabilityGlobalConfig", "PARAMVALUE", criteria);
                if (!value.equalsIgnoreCase("VA")) {
                    Row row = dataObject.getRow("StabilityGlobalConfig", criteria);
                    row.set("PARAMVALUE", "VA");
                    dataObject.updateRow(row);
                    rowModified=true;
                    fieldDiffArrayList.add(new FieldDiff("UpdateDBStatistics_" + DBServer, value,"VA"));
                }
            } else if(settingsJSON.getString("enableType").equals("enable") && DBServer.equals("MSSQL")) {
                Criteria criteria = new Criteria(Column.getColumn("StabilityGlobalConfig", "PARAMETER"), DBServer, QueryConstants.EQUAL);
                criteria = criteria.and(new Criteria(Column.getColumn("StabilityGlobalConfig", "CATEGORY"), "UpdateDBStatistics", QueryConstants.EQUAL));
                String value = (String) dataObject.getValue("StabilityGlobalConfig", "PARAMVALUE", criteria);
                if (!value.equalsIgnoreCase("ON")) {
                    Row row = dataObject.getRow("StabilityGlobalConfig", criteria);
                    row.set("PARAMVALUE", "ON");
                    dataObject.updateRow(row);
                    rowModified=true;
                    fieldDiffArrayList.add(new FieldDiff("UpdateDBStatistics_" + DBServer, value,"ON"));
                }
            }
            // Any enableType other than disable is treated as enabled for scheduling. The schedule
            // is stored as frequency:minutesOfDay with an optional weekday; for example
            // scheduleHour 2, scheduleMinutes 30, weekly and weekDay 3 give timeOfDay 150 and
            // weekly:150:3, while daily gives daily:150.
            if (!settingsJSON.getString("enableType").equalsIgnoreCase("disable")) {
                hour = settingsJSON.getInt("scheduleHour");
                minutes = settingsJSON.getInt("scheduleMinutes");
                String timeOfDay = "" + (hour * 60 + minutes);
                String scheduleFrequency = settingsJSON.getString("scheduleFrequency");
                if (scheduleFrequency.equalsIgnoreCase("weekly")) {
                    dayOfWeek = settingsJSON.getInt("weekDay");
                    scheduleFormat = scheduleFrequency + ":" + timeOfDay + ":" + dayOfWeek;
                } else if (scheduleFrequency.equalsIgnoreCase("daily")) {
                    scheduleFormat = scheduleFrequency + ":" + timeOfDay;
                }
                Criteria criteria = new Criteria(Column.getColumn("StabilityGlobalConfig", "PARAMETER"), "Schedule", QueryConstants.EQUAL);
                criteria = criteria.and(new Criteria(Column.getColumn("StabilityGlobalConfig", "CATEGORY"), "UpdateDBStatistics", QueryConstants.EQUAL));
                String value = (String) dataObject.getValue("StabilityGlobalConfig", "PARAMVALUE", criteria);
                if (!value.equals(scheduleFormat)) {
                    Row row = dataObject.getRow("StabilityGlobalConfig", criteria);
                    row.set("PARAMVALUE", scheduleFormat);
                    dataObject.updateRow(row);
                    rowModified=true;
                    fieldDiffArrayList.add(new FieldDiff("UpdateDBStatistics_Schedule", value, scheduleFormat));
                }
                // The task is scheduled on every enabled save, even when the stored schedule
                // string is unchanged; timeOfDay is passed as minutes since midnight.
                PerformanceUtil.scheduleUpdateDBStatisticsTask(scheduleFrequency, Long.valueOf(timeOfDay), dayOfWeek);
            }
            // All statistics changes are persisted with one update before the audit, so a failed
            // update throws before any audit entry is written.
            if(rowModified){
                paramMap.put("module", ENTITY);
                paramMap.put("operation", "edit");
                paramMap.put("entityId", 1L);
                ResourcesUtil.getInstance().update(dataObject);

                try{
                    // The isCommonNotification flag is set on the thread only around the audit
                    // call and reset to false in finally, so it does not carry over to later work
                    // on the thread even when the audit throws; the catch only rethrows.
                    MDHThreadLocal.setAdditionalInfo("isCommonNotification","true");
                    AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(fieldDiffArrayList,null,paramMap);
                } catch (Exception ex) {
                    throw ex;
                } finally {
                    MDHThreadLocal.setAdditionalInfo("isCommonNotification","false");
                }
                LOGGER.log(Level.INFO, "UpdateDBStatistics settings configured successfully");
            }
        }
        // The query is rebuilt without criteria and reused for each single-row read below, with
        // its criteria replaced before every read.
        sq = new SelectQueryImpl(Table.getTable("StabilityGlobalConfig"));
        sq.addSelectColumn(Column.getColumn("StabilityGlobalConfig", "*"));
        // Compared ignoring case because DBServer was normalized to MSSQL above.
        if (DBServer.equalsIgnoreCase("mssql")) {
            Criteria criteria = new Criteria(Column.getColumn("StabilityGlobalConfig", "PARAMETER"), "LogFileSizeThreshold", QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(Column.getColumn("StabilityGlobalConfig", "CATEGORY"), "LogFileSizeNotification", QueryConstants.EQUAL));
            sq.setCriteria(criteria);
            dataObject = DataAccessUtil.getInstance().get(sq);
            Row row = dataObject.getRow("StabilityGlobalConfig", criteria);
            row.set("PARAMVALUE", settingsJSON.getInt("databaseLogFileSizeThreshold"));
            dataObject.updateRow(row);
            ResourcesUtil.getInstance().update(dataObject);
        }
        // The disk, CPU, email flag and memory rows follow the same read, set and update pattern
        // as the log file row, each saved by its own update call, and none is compared with its
        // old value.
        Criteria fileSizeCriteria = new Criteria(Column.getColumn("StabilityGlobalConfig", "CATEGORY"), "DiskSpaceNotification", QueryConstants.EQUAL);
        fileSizeCriteria = fileSizeCriteria.and(new Criteria(Column.getColumn("StabilityGlobalConfig", "PARAMETER"), "DiskSizeThreshold", QueryConstants.EQUAL));
        sq.setCriteria(fileSizeCriteria);
        dataObject = DataAccessUtil.getInstance().get(sq);
        Row row = dataObject.getRow("StabilityGlobalConfig", fileSizeCriteria);
        row.set("PARAMVALUE", settingsJSON.getInt("diskspaceThreshold"));
        dataObject.updateRow(row);
        ResourcesUtil.getInstance().update(dataObject);
        Criteria cpuThresholdCriteria = new Criteria(Column.getColumn("StabilityGlobalConfig", "CATEGORY"), "PerformanceMonitor", QueryConstants.EQUAL);
        cpuThresholdCriteria = cpuThresholdCriteria.and(new Criteria(Column.getColumn("StabilityGlobalConfig", "PARAMETER"), "CPULimit", QueryConstants.EQUAL));
        sq.setCriteria(cpuThresholdCriteria);
        dataObject = DataAccessUtil.getInstance().get(sq);
        row = dataObject.getRow("StabilityGlobalConfig", cpuThresholdCriteria);
        row.set("PARAMVALUE", settingsJSON.getInt("cpuThreshold"));
        dataObject.updateRow(row);
        ResourcesUtil.getInstance().update(dataObject);

        Criteria performanceNotificationCriteria = new Criteria(Column.getColumn("StabilityGlobalConfig", "CATEGORY"), "PerformanceEmailNotification", QueryConstants.EQUAL);
        performanceNotificationCriteria = performanceNotificationCriteria.and(new Criteria(Column.getColumn("StabilityGlobalConfig", "PARAMETER"), "ISENABLED", QueryConstants.EQUAL));
        sq.setCriteria(performanceNotificationCriteria);
        dataObject = DataAccessUtil.getInstance().get(sq);
        row = dataObject.getRow("StabilityGlobalConfig", performanceNotificationCriteria);
        // Stored as the request's boolean; getJSONForSettings reads the cached text back with
        // Boolean.parseBoolean.
        row.set("PARAMVALUE", settingsJSON.getBoolean("isPerformanceEmailEnabled"));

        dataObject.updateRow(row);
        ResourcesUtil.getInstance().update(dataObject);
        Criteria memoryThresholdCriteria = new Criteria(Column.getColumn("StabilityGlobalConfig", "CATEGORY"), "PerformanceMonitor", QueryConstants.EQUAL);
        memoryThresholdCriteria = memoryThresholdCriteria.and(new Criteria(Column.getColumn("StabilityGlobalConfig", "PARAMETER"), "UsedMemoryLimit", QueryConstants.EQUAL));
        sq.setCriteria(memoryThresholdCriteria);
        dataObject = DataAccessUtil.getInstance().get(sq);
        row = dataObject.getRow("StabilityGlobalConfig", memoryThresholdCriteria);
        row.set("PARAMVALUE", settingsJSON.getInt("memoryThreshold"));
        dataObject.updateRow(row);
        ResourcesUtil.getInstance().update(dataObject);

        // Splits the recipients into comma lists of user ids and role ids, with -1 as the empty
        // marker; entries of any other type are ignored. For example User 4, User 7 and userrole 2
        // give userIds 4,7 and userRoleIds 2, and an empty array stores -1 for both.
        JSONArray selectedRoleOrUser = settingsJSON.getJSONArray("selectedRoleOrUser");
        String userIds = "-1";
        String userRoleIds = "-1";
        int length = selectedRoleOrUser.length();
        for (int i=0;i< length;i++){
            JSONObject selectedData = selectedRoleOrUser.getJSONObject(i);
            int id = selectedData.getInt("id");
            String type = selectedData.getString("type");
            if(type.equals("User")){
                if(userIds.equals("-1"))
                    userIds = String.valueOf(id);
                else
                    userIds = userIds+","+id;
            } else if (type.equals("userrole")) {
                if(userRoleIds.equals("-1"))
                    userRoleIds = String.valueOf(id);
                else
                    userRoleIds = userRoleIds+","+id;
            }
        }
        Criteria emailCriteriaforUser = new Criteria(Column.getColumn("StabilityGlobalConfig", "CATEGORY"), "PerformanceEmailNotification", QueryConstants.EQUAL);
        emailCriteriaforUser = emailCriteriaforUser.and(new Criteria(Column.getColumn("StabilityGlobalConfig", "PARAMETER"), "UserId", QueryConstants.EQUAL));
        sq.setCriteria(emailCriteriaforUser);
        dataObject = DataAccessUtil.getInstance().get(sq);
        row = dataObject.getRow("StabilityGlobalConfig", emailCriteriaforUser);
        row.set("PARAMVALUE",userIds);
        dataObject.updateRow(row);
        ResourcesUtil.getInstance().update(dataObject);
        Criteria emailCriteriafororgRoleId = new Criteria(Column.getColumn("StabilityGlobalConfig", "CATEGORY"), "PerformanceEmailNotification", QueryConstants.EQUAL);
        emailCriteriafororgRoleId = emailCriteriafororgRoleId.and(new Criteria(Column.getColumn("StabilityGlobalConfig", "PARAMETER"), "OrgRoleId", QueryConstants.EQUAL));
        sq.setCriteria(emailCriteriafororgRoleId);
        dataObject = DataAccessUtil.getInstance().get(sq);
        row = dataObject.getRow("StabilityGlobalConfig", emailCriteriafororgRoleId);
        // The old role list is kept before it is overwritten, because its cache entry must be
        // reset as well.
        String oldUserRoleIds = (String) row.get("PARAMVALUE");
        row.set("PARAMVALUE",userRoleIds);
        dataObject.updateRow(row);
        ResourcesUtil.getInstance().update(dataObject);

        // The cache key is built from the list itself, so the entries for both the old and the new
        // role list are reset; the new one is skipped when it equals the old one, which was just
        // reset.
        clearPerformanceRoleCache(oldUserRoleIds);

        if (!userRoleIds.equals(oldUserRoleIds)) {
            clearPerformanceRoleCache(userRoleIds);
        }
    }

    /**
     * Fills settingsJSON with reportsSettings and GeneralPerformanceSettings, reading values from
     * StabilityGlobalConfigUtil's cache rather than the table. Report and statistics values are
     * optional and left out when absent, while disk, CPU, memory and both recipient lists are
     * required, and a missing one makes the call throw. It can also write: user ids that no longer
     * resolve are pruned from the stored recipient list.
     */
    private JSONObject getJSONForSettings(JSONObject settingsJSON) throws Exception {
        String DBServer = ConnectionUtil.getActiveDBServer();
        JSONObject generalSettingsJSON = new JSONObject();
        JSONObject reportsJSON = new JSONObject();
        int logFileSizeNotification = -1;
        int diskSpaceNotification = -1;
        int cpuThreshold = -1;
        int memoryThreshold = -1;
        int networkMonitoringAccessScope = -1;
        int timeOfDay = -1;
        int weekday = -1;
        int hour = -1;
        int minutes = -1;

        // Search a config value across the ReportUsers/Rows/Time/Audit/API/Reports categories
        Function<String, String> getFromReports = param -> {
            // The first category in this order that yields a non-null value wins; a lookup that
            // throws just moves on to the next category, and null means no category holds the
            // parameter.
            String[] cats = {"Reports", "ReportUsers", "ReportRows", "ReportTime", "AuditReport", "APIReports"};
            for (String c : cats) {
                try {
                    String val = StabilityGlobalConfigUtil.getInstance().getStabilityConfigValueFromCache(param, c);
                    if (val != null) {
                        return val;
                    }
                } catch (Exception ignored) {
                }
            }
            return null;
        };

        String v;
        if ((v = getFromReports.apply("maxReportUsers")) != null) {
            reportsJSON.put("maxReportUsers", v);
        }
        if ((v = getFromReports.apply("maxRowsLimit")) != null) {
            reportsJSON.put("maxRowsLimit", v);
        }
        if ((v = getFromReports.apply("reportTimeOut")) != null) {
            reportsJSON.put("reportTimeOut", v);
        }
        if ((v = getFromReports.apply("maxWorkstation")) != null) {
            // For maxWorkstation, criteriaValuesLimit, descCharactersSizeLimit and
            // maxRowsToBeExported a stored 0 is shown as -, while the other report values pass
            // through as text.
            reportsJSON.put("maxWorkstation", "0".equals(v) ? "-" : v);
        }
        // The stored parameter upperRowsLimit is reported under descRowsLimit, the key
        // configureResportStabilitySettings reads from requests.
        if ((v = getFromReports.apply("upperRowsLimit")) != null) {
            reportsJSON.put("descRowsLimit", v);
        }
        if ((v = getFromReports.apply("udfCharRowsLimit")) != null) {
            reportsJSON.put("udfCharRowsLimit", v);
        }
        if ((v = getFromReports.apply("criteriaValuesLimit")) != null) {
            reportsJSON.put("criteriaValuesLimit", "0".equals(v) ? "-" : v);
        }
        if ((v = getFromReports.apply("descCharactersSizeLimit")) != null) {
            reportsJSON.put("descCharactersSizeLimit", "0".equals(v) ? "-" : v);
        }
        if ((v = getFromReports.apply("maxRowsPerPage")) != null) {
            reportsJSON.put("maxRowsPerPage", v);
        }
        if ((v = getFromReports.apply("maxRowsToBeExported")) != null) {
            reportsJSON.put("maxRowsToBeExported", "0".equals(v) ? "-" : v);
        }
        if ((v = getFromReports.apply("maxFieldsCount")) != null) {
            reportsJSON.put("maxFieldsCount", v);
        }
        if ((v = getFromReports.apply("reportLinkExpiry")) != null) {
            reportsJSON.put("reportLinkExpiry", v);
        }

        SelectQuery sq = new SelectQueryImpl(Table.getTable("StabilityGlobalConfig"));
        sq.addSelectColumn(Column.getColumn("StabilityGlobalConfig", "*"));
        sq.setCriteria(new Criteria(Column.getColumn("StabilityGlobalConfig", "CATEGORY"),
                new String[]{"ReportUsers", "ReportRows", "ReportTime", "ReportRows",
                        "AuditReport", "APIReports", "UpdateDBStatistics",
                        "LogFileSizeNotification", "DiskSpaceNotification", "Reports"}, QueryConstants.IN));

        // enableType is reported only on MSSQL: ON maps to enable and any other stored value to
        // disable, while a failed or empty lookup leaves the key out.
        if (DBServer.equalsIgnoreCase("mssql")) {
            String mssqlState = null;
            try {
                mssqlState = StabilityGlobalConfigUtil.getInstance().getStabilityConfigValueFromCache("MSSQL", "UpdateDBStatistics");
            } catch (Exception ignored) {
            }
            if (mssqlState != null) {
                generalSettingsJSON.put("enableType", "ON".equalsIgnoreCase(mssqlState) ? "enable" : "disable");
            }
        }

        if (!DBServer.equalsIgnoreCase("postgres")) {
            String sched = null;
            try {
                sched = StabilityGlobalConfigUtil.getInstance().getStabilityConfigValueFromCache("Schedule", "UpdateDBStatistics");
            } catch (Exception ignored) {
            }
            if (sched != null) {
                // The stored form weekly:150:3 splits into three parts, giving hour 150 / 60 = 2,
                // minutes 150 % 60 = 30 and weekDay 3. A string with one part or more than three
                // keeps -1 for hour, minutes and weekDay but still reports its first part as the
                // frequency.
                String[] schedule = sched.split(":");
                if ((schedule.length > 1) && (schedule.length < 4)) {
                    timeOfDay = Integer.parseInt(schedule[1]);
                    hour = timeOfDay / 60;
                    minutes = timeOfDay % 60;
                    if ("weekly".equalsIgnoreCase(schedule[0])) {
                        weekday = Integer.parseInt(schedule[2]);
                    }
                }
                generalSettingsJSON.put("scheduleFrequency", schedule[0]);
                generalSettingsJSON.put("scheduleHour", hour);
                generalSettingsJSON.put("scheduleMinutes", minutes);
                generalSettingsJSON.put("weekDay", weekday);
            }
        }

        // Here the server name is compared case-sensitively as returned, since this method does
        // not normalize it.
        if (DBServer.equals("mssql")) {
            String lfs = StabilityGlobalConfigUtil.getInstance().getStabilityConfigValueFromCache("LogFileSizeThreshold", "LogFileSizeNotification");
            if (lfs != null) {
                logFileSizeNotification = Integer.parseInt(lfs);
                generalSettingsJSON.put("databaseLogFileSizeThreshold", logFileSizeNotification);
            }
        }
        // A missing disk, CPU or memory value makes Integer.parseInt throw and fails the whole
        // read, while a missing email flag reads as false.
        String dsk = StabilityGlobalConfigUtil.getInstance().getStabilityConfigValueFromCache("DiskSizeThreshold", "DiskSpaceNotification");
        diskSpaceNotification = Integer.parseInt(dsk);
        generalSettingsJSON.put("diskspaceThreshold", diskSpaceNotification);
        cpuThreshold = Integer.parseInt(StabilityGlobalConfigUtil.getInstance().getStabilityConfigValueFromCache("CPULimit", "PerformanceMonitor"));
        generalSettingsJSON.put("cpuThreshold", cpuThreshold);
        boolean isPerformanceEmailEnabled = Boolean.parseBoolean(StabilityGlobalConfigUtil.getInstance().getStabilityConfigValueFromCache("ISENABLED", "PerformanceEmailNotification"));
        generalSettingsJSON.put("isPerformanceEmailEnabled", isPerformanceEmailEnabled);
        memoryThreshold = Integer.parseInt(StabilityGlobalConfigUtil.getInstance().getStabilityConfigValueFromCache("UsedMemoryLimit", "PerformanceMonitor"));
        generalSettingsJSON.put("memoryThreshold", memoryThreshold);

        String scheme = ServiceDeskUtil.getInstance().getScheme() + "://" + ServiceDeskUtil.getInstance().getSDWebUrl();
        settingsJSON.put("reportsSettings", reportsJSON);
        String userIds = StabilityGlobalConfigUtil.getInstance().getStabilityConfigValueFromCache("UserId", "PerformanceEmailNotification");
        String userRoleIds = StabilityGlobalConfigUtil.getInstance().getStabilityConfigValueFromCache("OrgRoleId", "PerformanceEmailNotification");
        JSONArray selectedRoleOrUser = new JSONArray();
        // Users are read only when the first part is a positive number, so the -1 empty marker and
        // an empty string both give no users; an empty stored value splits into a single empty
        // part, which the isEmpty check catches.
        String[] userIdArray = userIds.split(",");
        if (userIdArray.length > 0 && !userIdArray[0].isEmpty() && Long.parseLong(userIdArray[0]) > 0) {
            String newUserIds = "";
            boolean isInvalidUserIdPresent = false;
            for (int i = 0; i < userIdArray.length; i++) {
                DataObject userDO = ServiceDeskUtil.getInstance().getUserFromLRUCache(userIdArray[i]);
                String isActive = null;
                try {
                    // A lookup that fails or returns nothing is logged and leaves isActive null,
                    // which marks the stored list for pruning.
                    isActive = (String) userDO.getFirstValue("SDUser", "STATUS");
                } catch (Exception e) {
                    LOGGER.log(Level.SEVERE, "Exception while fetching user details from LRU cache for userId: {0}", new String[]{userIdArray[i], Arrays.toString(e.getStackTrace())});
                }
                // Active users are listed and kept in newUserIds; users with any other status are
                // left out of the reply and of newUserIds but do not by themselves trigger a
                // rewrite.
                if (isActive == null) {
                    isInvalidUserIdPresent = true;
                } else if (isActive.equals("ACTIVE")) {
                    newUserIds = (newUserIds.equals("")) ? (userIdArray[i]) : (newUserIds + "," + userIdArray[i]);
                    String text = (String) userDO.getFirstValue("AaaUser", "FIRST_NAME");
                    String emailId = null;
                    if (userDO.containsTable("AaaContactInfo")) {
                        emailId = (String) userDO.getFirstValue("AaaContactInfo", "EMAILID");
                    }
                    String employeeId = null;
                    if (userDO.containsTable("SDUser")) {
                        employeeId = (String) userDO.getFirstValue("SDUser", "EMPLOYEEID");
                    }
                    JSONObject data = new JSONObject();
                    data.put("id", userIdArray[i]);
                    data.put("text", text);
                    data.put("type", "User");
                    data.put("email_id", emailId);
                    data.put("employee_id", employeeId);
                    selectedRoleOrUser.put(data);
                }
            }
            // When some id no longer resolves, the stored list is rewritten to the active ids
            // only; for example 4,9,12 with 9 unknown and 12 inactive becomes 4, and with no
            // active users the stored value becomes an empty string.
            if (isInvalidUserIdPresent) {
                UpdateQuery up = new UpdateQueryImpl("StabilityGlobalConfig");
                Criteria criteria = new Criteria(Column.getColumn("StabilityGlobalConfig", "CATEGORY"),
                        "PerformanceEmailNotification", QueryConstants.EQUAL);
                criteria = criteria.and(new Criteria(Column.getColumn("StabilityGlobalConfig", "PARAMETER"), "UserId", QueryConstants.EQUAL));
                up.setCriteria(criteria);
                up.setUpdateColumn("PARAMVALUE", newUserIds);
                ResourcesUtil.getInstance().update(up);
            }
        }
        String[] userroleIdArray = userRoleIds.split(",");
        // Role ids follow the same positive-first-id rule, and a non-numeric part throws here. The
        // parsed list also builds the cache key: 3,5 gives the key [3, 5] under
        // PERFORMANCE_ROLES_DO.
        if (Long.parseLong(userroleIdArray[0]) > 0) {
            List<Long> roleIdList = new ArrayList<>();
            for (String roleId : userroleIdArray) {
                roleIdList.add(Long.parseLong(roleId));
            }
            String cacheKey = "PERFORMANCE_ROLES_DO";
            String dynamicKey = roleIdList.toString();
            DataObject daObject = (DataObject) CacheUtil.getFromCache(cacheKey, dynamicKey);
            // On a cache miss the names are queried from AaaRole and cached, tied to the AaaRole
            // table, only when at least one row came back; a caching failure is logged and the
            // queried rows are still used.
            if (daObject == null) {
                SelectQuery sql = new SelectQueryImpl(Table.getTable("AaaRole"));
                sql.addSelectColumn(Column.getColumn("AaaRole", "ROLE_ID"));
                sql.addSelectColumn(Column.getColumn("AaaRole", "NAME"));
                Long[] roleIdArray = roleIdList.toArray(new Long[0]);
                Criteria orgRoleCriteria = new Criteria(Column.getColumn("AaaRole", "ROLE_ID"), roleIdArray, QueryConstants.IN);
                sql.setCriteria(orgRoleCriteria);
                daObject = DataAccessUtil.getInstance().get(sql);
                if (!daObject.isEmpty()) {
                    List<String> tableList = new ArrayList<>();
                    tableList.add("AaaRole");
                    try {
                        CacheUtil.addToCache(cacheKey, dynamicKey, daObject, tableList);
                    } catch (Exception e) {
                        LOGGER.log(Level.WARNING, "Failed to add role data to cache", e);
                    }
                }
            }
            // Role ids with no AaaRole row are absent from the reply; role entries follow the
            // DataObject's row order and come after all user entries.
            if (!daObject.isEmpty()) {
                Iterator<Row> rows = daObject.getRows("AaaRole");
                while (rows.hasNext()) {
                    Row row = rows.next();
                    String roleId = String.valueOf(row.get("ROLE_ID"));
                    String text = (String) row.get("NAME");

                    JSONObject data = new JSONObject();
                    data.put("id", roleId);
                    data.put("text", text);
                    data.put("type", "userrole");
                    selectedRoleOrUser.put(data);
                }
            }
        }
        generalSettingsJSON.put("selectedRoleOrUser", selectedRoleOrUser);
        settingsJSON.put("GeneralPerformanceSettings", generalSettingsJSON);
        return settingsJSON;
    }

    /**
     * Resets the PERFORMANCE_ROLES_DO entry for one stored role list by writing null under the key
     * getJSONForSettings builds for it, for example 3,5 gives [3, 5]. Null or blank input and a
     * first id that is not positive do nothing, and parse or cache errors are only logged, so a
     * settings save does not fail here.
     */
    private void clearPerformanceRoleCache(String userRoleIds) {
        if (userRoleIds == null || userRoleIds.trim().isEmpty()) {
            return;
        }
        try {
            String[] roleIdArray = userRoleIds.split(",");
            if (Long.parseLong(roleIdArray[0]) > 0) {
                List<Long> roleIdList = new ArrayList<>();
                for (String roleId : roleIdArray) {
                    roleIdList.add(Long.parseLong(roleId));
                }
                String cacheKey = "PERFORMANCE_ROLES_DO";
                String dynamicKey = roleIdList.toString();
                CacheUtil.addToCache(cacheKey, dynamicKey, null, new ArrayList<>());
                LOGGER.log(Level.INFO, "Cleared performance role cache for roles: {0}", userRoleIds);
            }
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Failed to clear performance role cache for roles: " + userRoleIds, e);
        }
    }

    /**
     * Looks up one role's NAME by id, returning null when no AaaRole row matches.
     */
    private String getRoleName(long roleId) throws Exception {
        SelectQuery sql = new SelectQueryImpl(Table.getTable("AaaRole"));
        sql.addSelectColumn(Column.getColumn("AaaRole", "ROLE_ID"));
        sql.addSelectColumn(Column.getColumn("AaaRole", "NAME"));
        sql.setCriteria(new Criteria(Column.getColumn("AaaRole", "ROLE_ID"), Long.valueOf(roleId), QueryConstants.EQUAL));
        DataObject roleDO = DataAccessUtil.getInstance().get(sql);
        return roleDO.isEmpty() ? null : (String) roleDO.getFirstValue("AaaRole", "NAME");
    }

    /**
     * Rejects a user who is not a technician, and a role whose name is SDGuest, SDAccountManager
     * or SDPointOfContact. The role check uses the name stored for the role id, not the "text"
     * sent in the request. Every entry must carry id, type and text, or a JSONException is thrown.
     */
    public void validatePerformanceSettings(JSONObject settingsJSON) throws Exception {
        JSONArray selectedRoleOrUser = settingsJSON.getJSONArray("selectedRoleOrUser");
        int length = selectedRoleOrUser.length();
        for (int i=0;i< length;i++){
            JSONObject selectedData = selectedRoleOrUser.getJSONObject(i);
            int id = selectedData.getInt("id");
            String type = selectedData.getString("type");
            String rolename = selectedData.getString("text");
            if(type.equals("User")){
                // The license is checked again here, so when this public method runs without an
                // MSP license, user entries pass without the technician check.
                if(ServiceDeskUtil.isMSPLicense() && !ServiceDeskUtil.getInstance().isTechnicianCheck(new Long(id))){
                   throw new Exception("Invalid User provided.");
                }
            } else if (type.equals("userrole")) {
                // A role id with no AaaRole row gives a null name, which matches none of the
                // blocked names.
                rolename = getRoleName(id);
                if("SDGuest".equals(rolename) || "SDAccountManager".equals(rolename) || "SDPointOfContact".equals(rolename)){
                    throw new Exception("Invalid User role provided.");
                }
            }
        }
    }
}
