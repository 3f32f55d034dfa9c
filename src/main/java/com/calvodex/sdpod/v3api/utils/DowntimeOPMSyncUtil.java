/*
 * Pushes the downtime windows of a change or release to OpManager and records each outcome
 * locally. The three public drivers (sync, disable, delete) page through the record's downtimes
 * 100 at a time via the internal list API as the system user. For each downtime they call
 * addDowntimeToOPM, updateDowntimeToOPM or deleteDowntimeFromOPM. Those build a parameter map,
 * take the endpoint and key from getOpmConfig, POST through sendDowntimeScheduleRequest and pass
 * the JSON reply to handleOPMResponse or handleDowntimeDeletion. The handlers write
 * INTEG_DOWNTIMEID and INTEG_SYNCSTATUS to Change_DownTimeDetails or ReleaseDownTimeDetails and
 * add a history entry; isSyncDowntimeEnabled is a separate cached check that the drivers do not
 * call themselves.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.util.TimeZoneUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.URIParseResult;
import com.calvodex.sdpod.v3api.entity.EntityLocator;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.integrations.IntegrationUtil;
import com.calvodex.servicedesk.change.api.ChangeOldUIUtil;
import com.calvodex.servicedesk.release.utils.ReleaseUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps no per-call fields; all state lives in the downtime tables, the IS_SYNC_DOWNTIME_ENABLED
 * cache entry and the OpManager integration settings, so every method works from its arguments and
 * those stores.
 */
public class DowntimeOPMSyncUtil {
    public static final Logger LOGGER = Logger.getLogger(DowntimeOPMSyncUtil.class.getName());

    /**
     * Holder idiom: the JVM loads InstanceHolder, and so builds the single instance, on the first
     * getInstance call, with class initialisation providing the locking.
     */
    private static class InstanceHolder {
        static final DowntimeOPMSyncUtil INSTANCE = new DowntimeOPMSyncUtil();
    }

    public static DowntimeOPMSyncUtil getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * Returns true only when the CMDBModule is enabled and the OpManager integration's
     * sync_downtimes variable has value true. The CMDB check runs on every call and is never
     * cached; only the OpManager part is cached, under IS_SYNC_DOWNTIME_ENABLED.
     */
    public boolean isSyncDowntimeEnabled() {
        // Boxed so that a failed lookup leaves null, which the next check treats the same as
        // disabled.
        Boolean isCMDBEnabled = null;
        try {
            isCMDBEnabled = ServiceDeskUtil.getInstance().isModuleEnabled("CMDBModule");
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while fetching isCMDBEnabled configuration" + e.getLocalizedMessage());
        }

        if (isCMDBEnabled == null || !isCMDBEnabled) {
            return false;
        }

        // A cached false is returned just like a cached true, so a false computed after a failed
        // lookup below keeps being reported until the cache entry goes away.
        Boolean cachedValue = (Boolean) CacheUtil.getFromCache("IS_SYNC_DOWNTIME_ENABLED");
        if (cachedValue != null) {
            return cachedValue;
        }

        boolean syncEnabled = false;
        try {
            Long opmServiceId = IntegrationUtil.getInstance().getServiceID("OpManager");
            if (opmServiceId == null) {
                // Thrown only to reach the catch below, which turns a missing OpManager
                // integration into false.
                throw new IllegalStateException("OpManager Service ID is null");
            }

            JSONObject variables = IntegrationUtil.getInstance().getIntegrationVariables(opmServiceId);
            // A sync_downtimes entry whose value is not an object makes optJSONObject return null
            // and the next call throw; the catch maps that to false as well.
            if (variables.has("sync_downtimes")) {
                syncEnabled = variables.optJSONObject("sync_downtimes").optBoolean("value", false);
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception when fetching OPM Sync downtime settings", e);
            syncEnabled = false;
        }    
        
        try{
            // Stored with ServiceActionConfig as its dependency list; a failure to cache is only
            // logged, and the computed value is still returned to the caller.
            CacheUtil.addToCache("IS_SYNC_DOWNTIME_ENABLED",syncEnabled,Collections.singletonList("ServiceActionConfig"));
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while fetching OPM downtime sync configuration"+ e.getLocalizedMessage());
        }
        return syncEnabled;
    }


    /**
     * Synchronizes downtimes associated with a CR/Release to CalvoDex OPManager.
     *
     * @param crReleaseId Identifier for the CR or Release
     * @param module      Name of the module (Change/Release)
     * @throws Exception on failure during API call or processing
     */
    public void syncDowntimesWithOPM(Long crReleaseId, String module) throws Exception {
        // Reconciles each downtime of one change or release with OpManager: add when it qualifies
        // and has no OpManager schedule ID, update when it qualifies and has one, delete when it
        // no longer qualifies but still has one. An exception from any OpManager call propagates
        // out of the loop, so the rest of that page and any later pages are not processed.
        int startIndex = 0;
        boolean hasMore = false;
        // Any module value other than Change is treated as a release. Example: module Change with
        // ID 42 gives /changes/42/downtimes.
        String urlPath = (module.equals("Change") ? "/changes/" : "/releases/") + crReleaseId + "/downtimes";
        // do-while so the first page is always fetched; start_index advances by the row count (0,
        // 100, 200, ...) until the list reports has_more_rows as false.
        do {
            JSONObject listInfo = new JSONObject()
                    .put("start_index", startIndex)
                    .put("row_count", 100);
            URIParseResult uriContext = EntityLocator.getURIParseResult(urlPath);
            NavigationInfo navInfo = uriContext.navigationInfo;
            String firstTokenInPath = uriContext.firstTokenInPath;
            HashMap transientValue = new HashMap();
            String entityName = module.equals("Change") ? "change_downtime" : "release_downtime";
            // Runs the list as the system user against the entity matching the module, giving a
            // result with list_info and a downtimes array that the code below reads.
            APIRequest oldDtRequest = SDPAPIUtil.invokeListAPICall(entityName,
                    new JSONObject().put("list_info", listInfo),
                    navInfo,
                    urlPath,
                    firstTokenInPath,
                    ServiceDeskUtil.getInstance().getSystemUser(),
                    true, false, null, null, transientValue, true);
            JSONObject resultJSON = oldDtRequest.er.getResultJSON(EntityOperation.GET);
            // has_more_rows must be present and boolean; get throws if the key is missing, which
            // ends the sync with an exception.
            hasMore = (Boolean) resultJSON.getJSONObject("list_info").get("has_more_rows");
            JSONArray downtimes = resultJSON.getJSONArray("downtimes");
            for (int i = 0; i < downtimes.length(); i++) {
                JSONObject downtime = downtimes.getJSONObject(i);
                JSONObject startObj = downtime.optJSONObject("downtime_scheduled_start");
                // Null when the start object is absent; when the object is present without a value
                // it becomes 0, the epoch.
                Long ms = startObj != null ? startObj.optLong("value", 0L) : null;
                String dtStart = ms != null ? ServiceDeskUtil.getInstance().getTimeAsString(ms, null) : null;

                JSONObject endObj = downtime.optJSONObject("downtime_scheduled_end");
                Long msEnd = endObj != null ? endObj.optLong("value", 0L) : null;
                String dtEnd = msEnd != null ? ServiceDeskUtil.getInstance().getTimeAsString(msEnd, null) : null;

                String dtDesc = downtime.getString("description");
                JSONArray cisInvolved = downtime.optJSONArray("configuration_items");
                // opt returns JSONObject.NULL for an explicit JSON null, which yields a null
                // integration ID, meaning no OpManager schedule exists for this downtime yet.
                Long integrationId = downtime.opt("integ_downtimeid") != JSONObject.NULL ? downtime.getLong("integ_downtimeid") : null;
                // optLong gives 0 when the id key is absent.
                Long downtimeId = downtime.optLong("id");
                String cis = getCIString(cisInvolved);

                // Qualification is decided by shouldSyncDowntime; the three branches keep the
                // OpManager schedule in step with the local downtime flag, times and CI list.
                if (shouldSyncDowntime(downtime)) {
                    if (integrationId == null) {
                        JSONObject responseData = addDowntimeToOPM(crReleaseId, downtimeId, dtDesc, ms, msEnd, cis, module);
                        // integrationId is still null here, which tells handleOPMResponse to store
                        // the scheduleID returned by the add call.
                        handleOPMResponse(responseData, crReleaseId, downtimeId, integrationId, module, "Enabled");
                    } else {
                        JSONObject responseData = updateDowntimeToOPM(crReleaseId, integrationId, downtimeId, dtDesc, ms, msEnd, cis, module, "Enabled");
                        handleOPMResponse(responseData, crReleaseId, downtimeId, integrationId, module, "Enabled");
                    }
                } else if (integrationId != null) {
                    // Downtime does not meet sync criteria but has an integration ID; delete it
                    JSONObject responseData = deleteDowntimeFromOPM(integrationId, crReleaseId, downtimeId, module);
                    // On success the local link is cleared, so if the downtime qualifies again
                    // later it is added as a new schedule.
                    handleDowntimeDeletion(responseData, crReleaseId, downtimeId, integrationId, module);
                }
            }
            startIndex += 100;
        } while (hasMore);
    }

    /**
     * Disables downtimes associated with a CR/Release in CalvoDex OPManager.
     *
     * @param crReleaseId Identifier for the CR or Release
     * @param module      Name of the module (Change/Release)
     * @throws Exception on failure during API call or processing
     */
     public void disableDowntimesFromOPM(Long crReleaseId, String module) throws Exception {
        // Turns off in OpManager every schedule linked to this record's downtimes, resending name,
        // times, description and CIs with status Disabled. Downtimes with a null or 0 schedule ID
        // are skipped; unlike the sync path, shouldSyncDowntime is not consulted, so a downtime no
        // longer flagged is still disabled.
        int startIndex = 0;
        boolean hasMore = false;
        String urlPath = (module.equals("Change") ? "/changes/" : "/releases/") + crReleaseId + "/downtimes";
        do {
            JSONObject listInfo = new JSONObject()
                    .put("start_index", startIndex)
                    .put("row_count", 100);
            URIParseResult uriContext = EntityLocator.getURIParseResult(urlPath);
            NavigationInfo navInfo = uriContext.navigationInfo;
            String firstTokenInPath = uriContext.firstTokenInPath;
            HashMap transientValue = new HashMap();
            String entityName = module.equals("Change") ? "change_downtime" : "release_downtime";
            APIRequest oldDtRequest = SDPAPIUtil.invokeListAPICall(entityName,
                    new JSONObject().put("list_info", listInfo),
                    navInfo,
                    urlPath,
                    firstTokenInPath,
                    ServiceDeskUtil.getInstance().getSystemUser(),
                    true, false, null, null, transientValue, true);
            JSONObject resultJSON = oldDtRequest.er.getResultJSON(EntityOperation.GET);
            hasMore = (Boolean) resultJSON.getJSONObject("list_info").get("has_more_rows");
            JSONArray downtimes = resultJSON.getJSONArray("downtimes");
            for (int i = 0; i < downtimes.length(); i++) {
                JSONObject downtime = downtimes.getJSONObject(i);
                Long integrationId = downtime.opt("integ_downtimeid") != JSONObject.NULL ? downtime.getLong("integ_downtimeid") : null;
                Long downtimeId = downtime.optLong("id");
                if (integrationId != null && integrationId != 0) {
                    // Unlike the sync path, start, end and configuration_items are read with get
                    // and a cast, so a downtime where any of them is missing or JSON null throws
                    // and stops the loop.
                    JSONObject responseData = updateDowntimeToOPM(
                        crReleaseId, 
                        integrationId, 
                        downtimeId, 
                        downtime.getString("description"), 
                        ((JSONObject)downtime.get("downtime_scheduled_start")).optLong("value"), 
                        ((JSONObject)downtime.get("downtime_scheduled_end")).optLong("value"), 
                        getCIString(downtime.getJSONArray("configuration_items")), 
                        module, 
                        "Disabled"
                    );
                    // Passing the existing integration ID routes handleOPMResponse to its update
                    // branch, which writes the disable-success history message.
                    handleOPMResponse(responseData, crReleaseId, downtimeId, integrationId, module, "Disabled");
                }
            }
            startIndex += 100;
        } while (hasMore);
    }

    /**
     * Deletes downtimes associated with a CR/Release from CalvoDex OPManager.
     *
     * @param changeId The ID of the CR or Release
     * @param module The module name (Change/Release)
     * @throws Exception on failure
     */
    public void deleteDowntimesFromOPM(Long changeId, String module) throws Exception {
        // Removes each downtime's schedule from OpManager and resets the local row so it can be
        // added again later. Every downtime on the record is first marked yet_to_sync, including
        // ones never synced; only those with a non-zero schedule ID trigger a delete call.
        int startIndex = 0;
        boolean hasMore = false;
        String urlPath = (module.equals("Change") ? "/changes/" : "/releases/") + changeId + "/downtimes";

        do {
            JSONObject listInfo = new JSONObject().put("start_index", startIndex).put("row_count", 100);
            URIParseResult uriContext = EntityLocator.getURIParseResult(urlPath);
            NavigationInfo navInfo = uriContext.navigationInfo;
            String firstTokenInPath = uriContext.firstTokenInPath;
            HashMap transientValue = new HashMap();
            String entityName = module.equals("Change") ? "change_downtime" : "release_downtime";

            APIRequest oldDtRequest = SDPAPIUtil.invokeListAPICall(entityName,
                new JSONObject().put("list_info", listInfo), navInfo, urlPath, firstTokenInPath,
                ServiceDeskUtil.getInstance().getSystemUser(), true, false, null, null, transientValue, true);

            JSONObject resultJSON = oldDtRequest.er.getResultJSON(EntityOperation.GET);
            hasMore = (Boolean) resultJSON.getJSONObject("list_info").get("has_more_rows");
            JSONArray downtimes = resultJSON.getJSONArray("downtimes");

            for (int i = 0; i < downtimes.length(); i++) {
                JSONObject downtime = downtimes.getJSONObject(i);
                Long integrationId = downtime.opt("integ_downtimeid") != JSONObject.NULL 
                    ? downtime.getLong("integ_downtimeid") 
                    : null;
                Long downtimeId = downtime.optLong("id");
                // Set before the delete call so the row is reset even when no OpManager schedule
                // exists; if the delete then fails, its catch block overwrites this with Failure.
                if(module.equals("Release")) {
                    updateIntegrationSyncStatus("ReleaseDownTimeDetails", "DTID", "INTEG_SYNCSTATUS", downtimeId, "yet_to_sync");
                } else if (module.equals("Change")) {
                    updateIntegrationSyncStatus("Change_DownTimeDetails", "DTID", "INTEG_SYNCSTATUS", downtimeId, "yet_to_sync");
                }

                if (integrationId != null && integrationId != 0) {
                    JSONObject responseData = deleteDowntimeFromOPM(integrationId, changeId, downtimeId, module);
                    // On success this also clears the schedule ID in any row of the other module's
                    // table that references the same schedule.
                    handleDowntimeDeletion(responseData, changeId, downtimeId, integrationId, module);
                }
            }

            startIndex += 100;
        } while (hasMore);
    }


    /**
     * Creates the schedule in OpManager and returns the parsed JSON reply without inspecting it;
     * the caller passes it to handleOPMResponse. The name encodes module and IDs: Change 42 with
     * downtime 7 gives SDP_CHANGE42_DT7, the same name later used in history messages.
     */
    public JSONObject addDowntimeToOPM(Long crReleaseId, Long downtimeId, String dtDesc, Long scheduledStartInStr, Long scheduledEndInStr, String cisInvolved, String module) throws Exception {
        String dtName = (module.equals("Change") ? "SDP_CHANGE" : "SDP_RELEASE") + crReleaseId + "_DT" + downtimeId;
        try {
            // Passing both IDs makes the map carry tpi_change_request_Id and tpi_downTime_Id,
            // which are sent only on creation.
            Map<String, String> parameterMap = buildOpmDowntimeParameterMap(dtName, scheduledStartInStr, scheduledEndInStr, cisInvolved, dtDesc, crReleaseId, downtimeId, true);
            JSONObject opmConfig = getOpmConfig();
            // getOpmConfig returns an empty object when syncing is off or the integration is
            // missing; this getJSONObject then throws and the catch below records the failure.
            StringBuilder url = new StringBuilder(opmConfig.getJSONObject("request_params").getString("url"));
            url.append("/api/json/admin/addDowntimeSchedule?operation=Add");
            for (Map.Entry<String, String> entry : parameterMap.entrySet()) {
                // Each value is URL-encoded into the query string; parameter order follows HashMap
                // iteration and is not fixed.
                String param = entry.getKey() + "=" + URLEncoder.encode(entry.getValue(), "UTF-8");
                url.append("&").append(param);
            }
            String url_string = url.toString();
            String apiKey = opmConfig.getJSONObject("auth_details").getString("accesstoken");
            // The same map is also handed over as the request body, in its toString form.
            JSONObject responseData = sendDowntimeScheduleRequest(url_string, apiKey, parameterMap);
            LOGGER.log(Level.INFO, "Response from OpManager: " + responseData.toString());
            return responseData;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "OPM sync failed for CR/Release ID: " + crReleaseId + ", Downtime ID: " + downtimeId, e);
            logHistory(crReleaseId, downtimeId, SDPAPIUtil.getI18NString("cr.release.opmsync.connectionfailure",new Object[]{downtimeId}) , module);
            if (module.equals("Change")) {
                updateIntegrationSyncStatus("Change_DownTimeDetails", "DTID", "INTEG_SYNCSTATUS", downtimeId, "Failure");
            } else {
                updateIntegrationSyncStatus("ReleaseDownTimeDetails", "DTID", "INTEG_SYNCSTATUS", downtimeId, "Failure");
            }
            throw e;
        }
    }

    /**
     * Edits the OpManager schedule identified by integrationId, sending the full current
     * definition each time. A status of Disabled, in any letter case, turns the schedule off and
     * adds stopDTS=true; any other value keeps the map's default Enabled.
     */
    public JSONObject updateDowntimeToOPM(Long crReleaseId, Long integrationId, Long downtimeId, String dtDesc, Long scheduledStartInStr, Long scheduledEndInStr, String cisInvolved, String module, String status) throws Exception {
        // Rebuilding the name from the IDs keeps scheduleName identical to the one sent when the
        // schedule was created.
        String dtName = (module.equals("Change") ? "SDP_CHANGE" : "SDP_RELEASE") + crReleaseId + "_DT" + downtimeId;
        try {
            // Null IDs keep the tpi_ reference parameters out of the edit request.
            Map<String, String> parameterMap = buildOpmDowntimeParameterMap(dtName, scheduledStartInStr, scheduledEndInStr, cisInvolved, dtDesc, null, null, false);
            if(status.equalsIgnoreCase("Disabled")) {
                parameterMap.put("status", "Disabled");
                parameterMap.put("stopDTS", "true");
            }
            // The same OpManager ID is sent under both scheduleId and MS_INSTANCEID.
            parameterMap.put("scheduleId", integrationId.toString());
            parameterMap.put("MS_INSTANCEID", integrationId.toString());
            JSONObject opmConfig = getOpmConfig();
            StringBuilder url = new StringBuilder(opmConfig.getJSONObject("request_params").getString("url"));
            url.append("/api/json/admin/updateDowntimeSchedule?operation=Edit");
            for (Map.Entry<String, String> entry : parameterMap.entrySet()) {
                String param = entry.getKey() + "=" + URLEncoder.encode(entry.getValue(), "UTF-8");
                url.append("&").append(param);
            }
            String url_string = url.toString();
            String apiKey = opmConfig.getJSONObject("auth_details").getString("accesstoken");
            JSONObject responseData = sendDowntimeScheduleRequest(url_string, apiKey, parameterMap);
            LOGGER.log(Level.INFO, "Response from OpManager: " + responseData.toString());
            return responseData;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "OPM sync failed for CR/Release ID: " + crReleaseId + ", Downtime ID: " + downtimeId, e);
            logHistory(crReleaseId, downtimeId, SDPAPIUtil.getI18NString("cr.release.opmsync.connectionfailure",new Object[]{downtimeId}) , module);
            if (module.equals("Change")) {
                updateIntegrationSyncStatus("Change_DownTimeDetails", "DTID", "INTEG_SYNCSTATUS", downtimeId, "Failure");
            } else {
                updateIntegrationSyncStatus("ReleaseDownTimeDetails", "DTID", "INTEG_SYNCSTATUS", downtimeId, "Failure");
            }
            throw e;
        }
    }

    /**
     * Deletes one OpManager schedule by its ID. Only scheduleId and tpiTool go in the URL, and the
     * empty map makes the body {}. Failure handling matches the add and update calls: history
     * entry, Failure status, rethrow.
     */
    public JSONObject deleteDowntimeFromOPM(Long integrationId, Long crReleaseId, Long downtimeId, String module) throws Exception {
        try {
            JSONObject opmConfig = getOpmConfig();
            StringBuilder url = new StringBuilder(opmConfig.getJSONObject("request_params").getString("url"));
            url.append("/api/json/admin/deleteDownTimeSchedules?scheduleId=").append(integrationId);
            url.append("&tpiTool=SDPOP");
            String url_string = url.toString();
            String apiKey = opmConfig.getJSONObject("auth_details").getString("accesstoken");
            JSONObject responseData = sendDowntimeScheduleRequest(url_string, apiKey, new HashMap<>());
            LOGGER.log(Level.INFO, "Response from OpManager: " + responseData.toString());
            return responseData;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "OPM sync failed for opm downtime id" + integrationId, e);
            logHistory(crReleaseId, downtimeId, SDPAPIUtil.getI18NString("cr.release.opmsync.connectionfailure",new Object[]{downtimeId}) , module);
            if (module.equals("Change")) {
                updateIntegrationSyncStatus("Change_DownTimeDetails", "DTID", "INTEG_SYNCSTATUS", downtimeId, "Failure");
            } else {
                updateIntegrationSyncStatus("ReleaseDownTimeDetails", "DTID", "INTEG_SYNCSTATUS", downtimeId, "Failure");
            }
            throw e;
        }
    }

    /**
     * Assembles the parameters shared by add and edit requests: a one-off, device-based, enabled
     * schedule tagged with tpiTool SDPOP. Callers adjust status and add IDs afterwards;
     * crReleaseId and downtimeId are added only when non-null.
     */
    public Map<String, String> buildOpmDowntimeParameterMap(String dtName, long scheduledStartMillis, long scheduledEndMillis, String cisInvolved, String dtDesc, Long crReleaseId,Long downtimeId, Boolean isAddition) {
        Map<String, String> parameterMap = new HashMap<>();
        parameterMap.put("scheduleName", dtName);
        parameterMap.put("status", "Enabled");
        parameterMap.put("recurrence", "OnceOnly");
        parameterMap.put("selectDevicesMethod", "Device");
        // Times are rendered at minute precision, so a start at 10:15:59 is sent as 10:15. The
        // zone used is the one from TimeZoneUtil, the same one sent as the timeZone parameter.
        DateTimeFormatter outputFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");
        Instant startInstant = Instant.ofEpochMilli(scheduledStartMillis);
        Instant endInstant = Instant.ofEpochMilli(scheduledEndMillis);
        // TimeZone.getTimeZone falls back to GMT for an ID it does not recognise, while the raw
        // string is still sent unchanged as timeZone.
        String timezone = TimeZoneUtil.getInstance().retrieveTimeZone();
        ZoneId zone = TimeZone.getTimeZone(timezone).toZoneId();
        ZonedDateTime startZoned = startInstant.atZone(zone);
        ZonedDateTime endZoned = endInstant.atZone(zone);
        // Example: an instant at 09:30 UTC with zone Asia/Kolkata formats as 15:00 on the same
        // day, since that zone is 5:30 ahead.
        String scheduledStart = startZoned.format(outputFormatter);
        String scheduledEnd = endZoned.format(outputFormatter);
        if (dtDesc != null) {
            // Each character outside letters, digits, underscore, dot, slash, pipe, question mark,
            // space and hyphen becomes an underscore, so "DB patch: phase #2" becomes "DB patch_
            // phase _2".
            dtDesc = dtDesc.replaceAll("[^a-zA-Z0-9_./|? -]", "_");
            // Truncation happens after replacement, keeping at most the first 250 characters.
            if (dtDesc.length() > 250) {
                dtDesc = dtDesc.substring(0, 250);          
            }
        }
        parameterMap.put("once_startat", scheduledStart);
        parameterMap.put("once_endat", scheduledEnd);
        // Comma-separated CI IDs as produced by getCIString.
        parameterMap.put("selectedDevices", cisInvolved);
        parameterMap.put("tpiTool", "SDPOP");
        parameterMap.put("scheduleDesc", dtDesc);
        if(crReleaseId != null) {
            parameterMap.put("tpi_change_request_Id", String.valueOf(crReleaseId));
        }
        if(downtimeId != null) {
            parameterMap.put("tpi_downTime_Id", String.valueOf(downtimeId));
        }
        parameterMap.put("timeZone", timezone);
        return parameterMap;
    }

    /**
     * Returns the first action's request_configs from the OpManager integration, with
     * auth_details.accesstoken set to the integration's API key when one exists. It returns an
     * empty object when the integration is missing, when sync_downtimes is not true, or on any
     * error, because all exceptions are logged and swallowed here; callers then fail when they
     * read request_params or auth_details.
     */
    public JSONObject getOpmConfig() {
        JSONObject opmConfig = new JSONObject();
        try {
            Long opMId = IntegrationUtil.getInstance().getServiceID("OpManager");
            // Thrown only so the catch below returns the empty config.
            if (opMId == null) {
                throw new Exception("OpManager Service ID is null");
            }

            JSONObject variables = IntegrationUtil.getInstance().getIntegrationVariables(opMId);
            boolean syncDowntimes = false;

            // Reads the setting from the integration variables directly and does not use the
            // IS_SYNC_DOWNTIME_ENABLED cache entry.
            if (variables.has("sync_downtimes")) {
                syncDowntimes = variables.optJSONObject("sync_downtimes").optBoolean("value", false);
            }
            if (!syncDowntimes) {
                return opmConfig;
            }

            JSONObject serviceData = IntegrationUtil.getInstance().getFullServiceData(opMId);
            JSONArray actions = serviceData.getJSONArray("actions");
            // Only the first action is used; with no actions the config stays empty apart from any
            // auth_details added below.
            if (actions != null && !actions.isEmpty()) {
                opmConfig = actions.getJSONObject(0).getJSONObject("request_configs");
            }

            // The stored API key replaces any accesstoken already present in request_configs.
            String apiKey = IntegrationUtil.getInstance().getApiKey(opMId);
            if(apiKey != null) {
                if (!opmConfig.has("auth_details")) {
                    opmConfig.put("auth_details", new JSONObject());
                }
                opmConfig.getJSONObject("auth_details").put("accesstoken", apiKey);
            }

        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception when fetching OPM Sync downtime sync parameters", e);
        }
        return opmConfig;
    }

    /**
     * POSTs to the given URL with the API key in an apiKey header and returns the reply body
     * parsed as a JSON object; a body that is not a JSON object makes the JSONObject constructor
     * throw.
     */
    public JSONObject sendDowntimeScheduleRequest(String url, String apiKey, Map<String, String> parameterMap) throws Exception {
        HashMap<String, Object> hmpConnectionDetails = new HashMap<>();
        hmpConnectionDetails.put("Content-Type", "x-www-form-urlencoded");
        hmpConnectionDetails.put("ishttps", url.toLowerCase().startsWith("https:"));
        JSONObject headers = new JSONObject();
        headers.put("apiKey", apiKey);
        hmpConnectionDetails.put("url", url);
        hmpConnectionDetails.put("requestType", "POST");
        hmpConnectionDetails.put("headers", headers);
        // The body is the map's toString form, such as {scheduleId=15, tpiTool=SDPOP}; the query
        // string built by the caller carries the same values URL-encoded.
        hmpConnectionDetails.put("content", parameterMap.toString());

        HttpURLConnection connection = com.calvodex.servicedesk.utils.CommonUtil.getInstance().getResponseAsConnection(hmpConnectionDetails, true);
        // disconnect runs in finally so the connection is released even when reading or parsing
        // the reply throws.
        try {
            JSONObject response = new JSONObject(com.calvodex.servicedesk.utils.CommonUtil.getInstance().getResponseFromConnection(connection));
            return response;
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Handles the response from CalvoDex OPManager after downtime synchronization and updates related data.
     *
     * @param response      JSONObject containing the response from OPManager
     * @param crReleaseId   Identifier for the CR or Release
     * @param downtimeId    Identifier for the downtime in the system
     * @param integrationId Integration identifier for the downtime in OPManager
     * @param module        Name of the module (Change/Release)
     * @param updateType    Type of update performed (Enabled/Disabled)
     * @throws Exception on failure during processing
     */
    public void handleOPMResponse(JSONObject response, Long crReleaseId, Long downtimeId, Long integrationId, String module, String updateType) throws Exception {
        // A null integrationId means the request was an add, so the scheduleID from result is
        // stored as the downtime's INTEG_DOWNTIMEID. A reply with neither result nor error changes
        // nothing, leaving the previous status in place.
        if (integrationId == null) {
            if (response.has("result")) {
                JSONObject result = response.getJSONObject("result");
                String dtName = (module.equals("Change") ? "SDP_CHANGE" : "SDP_RELEASE") + crReleaseId + "_DT" + downtimeId;
                if ("Release".equals(module)) {
                    updateIntegrationId("ReleaseDownTimeDetails", "DTID", "INTEG_DOWNTIMEID", downtimeId, result.get("scheduleID"));
                    updateIntegrationSyncStatus("ReleaseDownTimeDetails", "DTID", "INTEG_SYNCSTATUS", downtimeId, "Success");
                } else if ("Change".equals(module)) {
                    updateIntegrationId("Change_DownTimeDetails", "DTID", "INTEG_DOWNTIMEID", downtimeId, result.get("scheduleID"));
                    updateIntegrationSyncStatus("Change_DownTimeDetails", "DTID", "INTEG_SYNCSTATUS", downtimeId, "Success");
                }
                logHistory(crReleaseId, downtimeId, SDPAPIUtil.getI18NString("cr.release.opmsync.add.success", new Object[]{result.get("scheduleID"),dtName}), module);
            } else if (response.has("error")) {
                // The error branch expects error to be an object holding a message string;
                // OpManager's text goes into the history entry as it is.
                String errorMsg = ((JSONObject) response.get("error")).getString("message");
                if ("Change".equals(module)) {
                    updateIntegrationSyncStatus("Change_DownTimeDetails", "DTID", "INTEG_SYNCSTATUS", downtimeId, "Failure");
                } else if ("Release".equals(module)) {
                    updateIntegrationSyncStatus("ReleaseDownTimeDetails", "DTID", "INTEG_SYNCSTATUS", downtimeId, "Failure");
                }
                logHistory(crReleaseId, downtimeId, errorMsg, module);
            }
        } else {
            // With an existing ID, success only updates the status and the ID is not rewritten.
            // History is written only for updateType Enabled or Disabled.
            String dtName = (module.equals("Change") ? "SDP_CHANGE" : "SDP_RELEASE") + crReleaseId + "_DT" + downtimeId;
            if (response.has("result")) {
                if ("Change".equals(module)) {
                    updateIntegrationSyncStatus("Change_DownTimeDetails", "DTID", "INTEG_SYNCSTATUS", downtimeId, "Success");
                } else if ("Release".equals(module)) {
                    updateIntegrationSyncStatus("ReleaseDownTimeDetails", "DTID", "INTEG_SYNCSTATUS", downtimeId, "Success");
                }
                if (updateType.equals("Enabled")) {
                    logHistory(crReleaseId, downtimeId, SDPAPIUtil.getI18NString("cr.release.opmsync.update.success", new Object[]{integrationId,dtName}), module);                     
                } else if(updateType.equals("Disabled")){
                    logHistory(crReleaseId, downtimeId, SDPAPIUtil.getI18NString("cr.release.opmsync.disable.success", new Object[]{integrationId,dtName}), module);
                }
            } else if (response.has("error")) {
                String errorMsg = ((JSONObject) response.get("error")).getString("message");
                if ("Change".equals(module)) {
                    updateIntegrationSyncStatus("Change_DownTimeDetails", "DTID", "INTEG_SYNCSTATUS", downtimeId, "Failure");
                } else if ("Release".equals(module)) {
                    updateIntegrationSyncStatus("ReleaseDownTimeDetails", "DTID", "INTEG_SYNCSTATUS", downtimeId, "Failure");
                }
                logHistory(crReleaseId, downtimeId, errorMsg, module);
            }
        }
    }

    /**
     * Handles the response from OPManager after attempting to delete a downtime.
     *
     * @param response      JSONObject containing the response from OPManager
     * @param changeId      Identifier for the CR or Release
     * @param downtimeId    Identifier for the downtime in the system
     * @param integrationId Integration identifier for the downtime in OPManager
     * @param module        Name of the module (Change/Release)
     * @throws Exception on failure
     */
    public void handleDowntimeDeletion(JSONObject response, Long changeId, Long downtimeId, Long integrationId, String module) throws Exception {
        // On success the local link is cleared and the status reset to yet_to_sync, so a later
        // sync adds the downtime again as a new schedule.
        String dtName = (module.equals("Change") ? "SDP_CHANGE" : "SDP_RELEASE") + changeId + "_DT" + downtimeId;
        if (response.has("result")) {
            if(module.equals("Release")) {
                updateIntegrationId("ReleaseDownTimeDetails", "DTID", "INTEG_DOWNTIMEID", downtimeId, null);
                updateIntegrationSyncStatus("ReleaseDownTimeDetails", "DTID", "INTEG_SYNCSTATUS", downtimeId, "yet_to_sync");
                // Also clears every Change_DownTimeDetails row pointing at the same OpManager
                // schedule ID, so no row in either table keeps a reference to the deleted
                // schedule.
                UpdateQuery upQuery = new UpdateQueryImpl("Change_DownTimeDetails");
                upQuery.setUpdateColumn("INTEG_DOWNTIMEID", null);
                upQuery.setUpdateColumn("INTEG_SYNCSTATUS", "yet_to_sync");
                upQuery.setCriteria(new Criteria(Column.getColumn("Change_DownTimeDetails", "INTEG_DOWNTIMEID"), integrationId, QueryConstants.EQUAL));
                com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().update(upQuery);
            } else if (module.equals("Change")) {
                updateIntegrationId("Change_DownTimeDetails", "DTID", "INTEG_DOWNTIMEID", downtimeId, null);
                updateIntegrationSyncStatus("Change_DownTimeDetails", "DTID", "INTEG_SYNCSTATUS", downtimeId, "yet_to_sync");
                // Mirror of the release branch, clearing matching rows in ReleaseDownTimeDetails.
                UpdateQuery upQuery = new UpdateQueryImpl("ReleaseDownTimeDetails");
                upQuery.setUpdateColumn("INTEG_DOWNTIMEID", null);
                upQuery.setUpdateColumn("INTEG_SYNCSTATUS", "yet_to_sync");
                upQuery.setCriteria(new Criteria(Column.getColumn("ReleaseDownTimeDetails", "INTEG_DOWNTIMEID"), integrationId, QueryConstants.EQUAL));
                com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().update(upQuery);
            }
            logHistory(changeId, downtimeId, SDPAPIUtil.getI18NString("cr.release.opmsync.delete.success", new Object[]{integrationId,dtName}), module);
        } else if (response.has("error")) {
            String errorMsg = ((JSONObject) response.get("error")).getString("message");
            logHistory(changeId, downtimeId, errorMsg, module);
            if (module.equals("Release")) {
                updateIntegrationSyncStatus("ReleaseDownTimeDetails", "DTID", "INTEG_SYNCSTATUS", downtimeId, "Failure");
            } else if (module.equals("Change")) {
                updateIntegrationSyncStatus("Change_DownTimeDetails", "DTID", "INTEG_SYNCSTATUS", downtimeId, "Failure");
            }
        }
    }

    /**
     * Updates the integration ID in the database for a given downtime.
     *
     * @param tableName          Name of the table to update
     * @param idColumn           Column name for the downtime ID
     * @param integrationIdColumn Column name for the integration ID
     * @param downtimeId         ID of the downtime
     * @param scheduleId         Integration schedule ID to set
     * @throws Exception on database update failure
     */
    private void updateIntegrationId(String tableName, String idColumn, String integrationIdColumn, Long downtimeId, Object scheduleId) throws Exception {
        // Sets one column on the rows whose idColumn equals downtimeId; passing a null scheduleId
        // stores null, which is how a deleted schedule link is cleared.
        UpdateQuery upQuery = new UpdateQueryImpl(tableName);
        upQuery.setUpdateColumn(integrationIdColumn, scheduleId);
        upQuery.setCriteria(new Criteria(Column.getColumn(tableName, idColumn), downtimeId, QueryConstants.EQUAL));
        com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().update(upQuery);
    }

    /**
     * Updates the synchronization status for a downtime in the database.
     *
     * @param tableName         Name of the table to update
     * @param idColumn          Column name for the downtime ID
     * @param syncStatusColumn  Column name for the sync status
     * @param downtimeId        ID of the downtime
     * @param syncStatus        Status to set (e.g., "Success", "Failure", "yet_to_sync")
     * @throws Exception on database update failure
     */
    public void updateIntegrationSyncStatus(String tableName, String idColumn, String syncStatusColumn, Long downtimeId, String syncStatus) throws Exception {
        UpdateQuery upQuery = new UpdateQueryImpl(tableName);
        upQuery.setUpdateColumn(syncStatusColumn, syncStatus);
        upQuery.setCriteria(new Criteria(Column.getColumn(tableName, idColumn), downtimeId, QueryConstants.EQUAL));
        com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().update(upQuery);
    }

    /**
     * Logs a history entry for a downtime synchronization operation.
     *
     * @param crReleaseId CR or Release identifier
     * @param downtimeId  Downtime identifier
     * @param message     Message to log
     * @param module      Module name (Change/Release)
     * @throws Exception on failure
     */
    public void logHistory(Long crReleaseId, Long downtimeId, String message, String module) throws Exception {
        // Writes to the change or release history through that module's own utility; any other
        // module value writes nothing. Both calls pass the message and downtime ID as values,
        // labelled with the response and schedule ID strings; only the change call passes OPM Sync
        // as its fourth argument.
        if (module.equals("Change")) {
            ChangeOldUIUtil.getInstance().addHistoryEntryForFailure(crReleaseId, "opm_dt_sync", new String[]{message, downtimeId.toString()}, "OPM Sync", new String[]{SDPAPIUtil.getI18NString("cr.release.opmsync.response"), SDPAPIUtil.getI18NString("change.deploymentschedule.id")}, null, null, null);
        } else if (module.equals("Release")) {
            ReleaseUtil.getInstance().addHistoryEntryForFailure(crReleaseId, "opm_dt_sync", new String[]{message, downtimeId.toString()}, null, new String[]{SDPAPIUtil.getI18NString("cr.release.opmsync.response"), SDPAPIUtil.getI18NString("change.deploymentschedule.id")}, null, null, null);
        }
    }

    /**
     * Determines if a downtime should be synchronized with CalvoDex OPManager.
     *
     * @param downtime JSONObject representing the downtime
     * @return true if the downtime should be synchronized, false otherwise
     */
    public boolean shouldSyncDowntime(JSONObject downtime) {
        // All four conditions must hold: flagged as downtime, start and end not JSON null, and at
        // least one CI. Evaluation short-circuits, so a false is_downtime skips the remaining
        // checks.
        return downtime.getBoolean("is_downtime") &&
               downtime.opt("downtime_scheduled_start") != JSONObject.NULL &&
               downtime.opt("downtime_scheduled_end") != JSONObject.NULL &&
               downtime.optJSONArray("configuration_items").length() > 0;
    }

    /**
     * Converts a JSONArray of configuration items into a comma-separated string of IDs.
     *
     * @param cis JSONArray containing configuration item IDs
     * @return Comma-separated string of IDs
     */
    public String getCIString(JSONArray cis) {
        // Example: [{"id":5},{"id":9}] gives 5,9, and an empty array gives an empty string. Each
        // element must be an object with a numeric id, or getLong throws.
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < cis.length(); i++) {
            if (i > 0) {
                sb.append(",");
            }
            sb.append(cis.getJSONObject(i).getLong("id"));
        }
        return sb.toString();
    }
}
