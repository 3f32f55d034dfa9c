/*
 * Supplies the release-specific hooks for the downtime records of a release: access checks, which
 * fields appear in metadata, which are read-only, stage-based list filtering, and checks that
 * dates fall within the parent release schedule. Most decisions start from the parent release
 * object fetched through releaseUtil. Two per-request flags, computed by canEditScheduleOnly and
 * canEditActualOnly, are cached on the APIRequest as transient values so later calls in the same
 * request reuse them. Scheduled times are tied to the planning stage and actual times to the
 * deployment stage. Each downtime's time_type (SCHEDULED, ACTUAL or SCHEDULED_ACTUAL) decides
 * which of these rules apply. The static helper fields are filled only by the constructor, so
 * instance methods rely on getInstance having been called.
 */
package com.calvodex.servicedesk.release.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.release.ReleaseConstants;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.sdpod.v3api.util.DowntimeModuleInterface;
import com.calvodex.sdpod.v3api.utils.DowntimeOPMSyncUtil;
import com.calvodex.sdpod.v3api.utils.ReleaseWorkflowUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One shared instance answers every downtime callback; it keeps no per-request state itself and
 * stores per-request flags on the APIRequest instead.
 */
public class ReleaseDowntimesUtil extends DowntimeModuleInterface {

    /**
     * Created lazily by the first getInstance call and reused afterwards.
     */
    private static ReleaseDowntimesUtil releaseDowntimesUtil = null;
    private static final Logger LOGGER = Logger.getLogger(ReleaseDowntimesUtil.class.getName());
    /**
     * Both helper references are static but are assigned only in the constructor, so they stay
     * null until getInstance has created the instance.
     */
    private static ReleaseUtil releaseUtil = null;
    private static ReleaseAuthUtil releaseAuthUtil = null;

    /**
     * Private so instances come only from getInstance; each construction reassigns the two static
     * helpers from their own getInstance calls.
     */
    private ReleaseDowntimesUtil() {
        releaseUtil = ReleaseUtil.getInstance();

        releaseAuthUtil = ReleaseAuthUtil.getInstance();
    }

    /**
     * The first call builds the instance and later calls return that same object.
     */
    public static ReleaseDowntimesUtil getInstance() throws Exception {
        if (releaseDowntimesUtil == null) {
            releaseDowntimesUtil = new ReleaseDowntimesUtil();
        }
        return releaseDowntimesUtil;
    }

    /**
     * Checks run in a fixed order. Metadata-style requests pass first, then system or policy
     * bypasses. Next comes the workflow stage gate, which may throw 4002. GET then depends only on
     * view rights, and the OPM sync operation has its own test. The remaining operations need an
     * edit flag plus a per-stage edit right. Anything not matched below returns true.
     */
    @Override
    public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {

        // These read-only helper requests are allowed before any release lookup happens.
        if ("metainfo".equals(info.operationName) || "allowed_values".equals(info.operationName)
                || "_links".equals(info.operationName)) {
            return true;
        }

        // The system user, or a request whose policy skips authorization, bypasses every later
        // check, including the stage gate.
        if (ServiceDeskUtil.getInstance().getSystemUser().equals(apiRequest.userId) || apiRequest.requestPolicy.skipAuthorization) {
            return true;
        }

        // The parent release is fetched once here and used by every later check.
        EntityBeanObject releaseObj = releaseUtil.getParentReleaseObject(apiRequest, info);

        EntityOperation operation = info.originalEntityOperation;

        // The stage gate applies only to releases with workflow-driven stages, and never to _links
        // convenience requests. It compares the stages this release allows with the planning and
        // deployment stage ids.
        if (!"_links".equals(apiRequest.convenienceOperationName) && ReleaseWorkflowUtil.getInstance().isWFDrivenStageEnabled(releaseObj)) {
            List<Long> availableStageList = releaseUtil.getAllowedStageIds(releaseObj);
            // Maps stage internal names to stage ids. A name missing from the map yields a null
            // id, so that stage counts as absent.
            HashMap<String, Long> downtimeStageIds = (HashMap) releaseUtil.getDowntimeStageIds();
            Long planningStageId = downtimeStageIds.get(ReleaseAdminUtil.ReleaseStages.PLANNING.getInternalName());
            Long deploymentStageId = downtimeStageIds.get(ReleaseAdminUtil.ReleaseStages.DEPLOYMENT.getInternalName());
            boolean isPlanningPresent = availableStageList.contains(planningStageId);
            boolean isDeploymentPresent = availableStageList.contains(deploymentStageId);

            if (ReleaseConstants.CUD_OPERATIONS.contains(operation)) {
                String operationKey = ReleaseConstants.CUD_I18N_MAP.get(operation.name());

                // When neither planning nor deployment is available, every create, update or
                // delete is rejected with 4002.
                if (!isPlanningPresent && !isDeploymentPresent) {
                    throw new SDPAPIException(SDPAPIUtil.getI18NString("subentity.operation.not.allowed", new Object[]{SDPAPIUtil.getI18NString("sdp.change.deployment.details"), SDPAPIUtil.getI18NString(operationKey)}), 4002);
                }
                // With only planning available, a bean carrying any actual deployment or downtime
                // field is rejected, unless the operation is a delete. For example, an add with
                // downtime_actual_start throws, while an add with only scheduled fields passes on.
                if (isPlanningPresent && !isDeploymentPresent) {
                    if (eob != null) {
                        if (((eob.has("deployment_actual_start") || eob.has("deployment_actual_end") || eob.has("downtime_actual_start") || eob.has("downtime_actual_end")) && !operation.equals(EntityOperation.DELETE))) {
                            throw new SDPAPIException(SDPAPIUtil.getI18NString("subentity.operation.not.allowed", new Object[]{SDPAPIUtil.getI18NString("sdp.change.deployment.details"), SDPAPIUtil.getI18NString(operationKey)}), 4002);
                        }
                    }
                } else if (!isPlanningPresent && isDeploymentPresent) {
                    // With only deployment available, the bean must carry at least one actual
                    // field. An update holding only scheduled fields therefore throws 4002.
                    if (eob != null) {
                        if (!((eob.has("deployment_actual_start") || eob.has("deployment_actual_end") || eob.has("downtime_actual_start") || eob.has("downtime_actual_end")))) {
                            throw new SDPAPIException(SDPAPIUtil.getI18NString("subentity.operation.not.allowed", new Object[]{SDPAPIUtil.getI18NString("sdp.change.deployment.details"), SDPAPIUtil.getI18NString(operationKey)}), 4002);
                        }
                    }
                    // A delete here is refused by returning false rather than by an exception.
                    if (EntityOperation.DELETE.equals(operation)) {
                        return false;
                    }
                }
            } else if (!isPlanningPresent && !isDeploymentPresent) {
                // Operations outside create, update and delete, such as GET, are also rejected
                // when neither stage is available.
                String operationKey = ReleaseConstants.CUD_I18N_MAP.get(operation.name());
                throw new SDPAPIException(SDPAPIUtil.getI18NString("subentity.operation.not.allowed", new Object[]{SDPAPIUtil.getI18NString("sdp.change.deployment.details"), SDPAPIUtil.getI18NString(operationKey)}), 4002);
            }
        }

        // Reads are decided solely by the user's view right on the release, once the stage gate
        // has passed.
        if (EntityOperation.GET.equals(operation)) {
            return releaseAuthUtil.canView(releaseObj, apiRequest.userId);
        }
        // The OPM sync action needs all four conditions: sync enabled, a super user, and a release
        // that is neither trashed nor closed/completed.
        if ("sync_downtimes_with_opm".equals(info.operationName)) {
            Boolean isSyncDowntimeEnabled = DowntimeOPMSyncUtil.getInstance().isSyncDowntimeEnabled();
            Boolean isSuperUser = ReleaseAuthUtil.getInstance().isSuperUser(releaseObj, apiRequest.userId);
            Boolean isTrashedRelease = ReleaseUtil.getInstance().isTrashed(releaseObj);
            Boolean isClosedRelease = ReleaseUtil.getInstance().isClosed_Completed(releaseObj);
            return isSyncDowntimeEnabled && isSuperUser && !isTrashedRelease && !isClosedRelease;
        }

        // Called through getInstance; both values come from the request cache when an earlier call
        // in this request already computed them.
        boolean canEditScheduledDt = getInstance().canEditScheduleOnly(apiRequest);
        boolean canEditActualDt = getInstance().canEditActualOnly(apiRequest);
        // If neither scheduled nor actual times can be edited, every remaining operation,
        // including copy and add, is denied.
        if (!(canEditActualDt || canEditScheduledDt)) {
            return false;
        }
        // The user's own edit rights on each stage; these are combined below with the
        // release-level flags.
        boolean canEditPlanningStage = releaseAuthUtil.canEditStage(releaseObj, ReleaseAdminUtil.ReleaseStages.PLANNING.getInternalName(), apiRequest.userId);
        boolean canEditDeploymentStage = releaseAuthUtil.canEditStage(releaseObj, ReleaseAdminUtil.ReleaseStages.DEPLOYMENT.getInternalName(), apiRequest.userId);

        // Copying writes actual times, so it needs both the actual-edit flag and the deployment
        // stage edit right.
        if ("copy_scheduled_to_actual".equals(info.operationName)) {
            return canEditActualDt && canEditDeploymentStage;
        } else if (EntityOperation.ADD.equals(operation)) {
            // Adding needs the planning stage not yet crossed, plus one matching pair: scheduled
            // flag with planning right, or actual flag with deployment right. For example,
            // planning open and a user with planning rights can add without any deployment right.
            return !releaseUtil.isStageCrossed(releaseObj, ReleaseAdminUtil.ReleaseStages.PLANNING.getInternalName())
                    && (canEditScheduledDt && canEditPlanningStage || canEditActualDt && canEditDeploymentStage);
        } else if (EntityOperation.DELETE.equals(operation)) {
            // Delete uses exactly the same rule as add.
            return !releaseUtil.isStageCrossed(releaseObj, ReleaseAdminUtil.ReleaseStages.PLANNING.getInternalName())
                    && (canEditScheduledDt && canEditPlanningStage || canEditActualDt && canEditDeploymentStage);
        } else if (eob != null && EntityOperation.UPDATE.equals(operation)) {
            // Once the deployment stage is crossed, no downtime can be updated, whatever its type.
            if (releaseUtil.isStageCrossed(releaseObj, ReleaseAdminUtil.ReleaseStages.DEPLOYMENT.getInternalName())) {
                return false;
            }
            // The stored type, not the incoming one, picks which stage right governs the update; a
            // combined entry accepts either pairing.
            String timeType = info.oldBean.optString("time_type");
            if ("SCHEDULED_ACTUAL".equals(timeType)) {
                return (canEditScheduledDt && canEditPlanningStage) || (canEditActualDt && canEditDeploymentStage);
            } else if ("SCHEDULED".equals(timeType)) {
                return (canEditScheduledDt && canEditPlanningStage);
            } else if ("ACTUAL".equals(timeType)) {
                return (canEditActualDt && canEditDeploymentStage);
            }
        }
        // Reached for operations not matched above, for updates with a null eob, and for updates
        // whose stored time_type is none of the three known values.
        return true;
    }

    /**
     * The CI field is hidden when the CMDB module is off. The two integration fields are shown
     * only while OPM downtime sync is enabled. Every other field is shown. Any exception hides the
     * field being checked.
     */
    @Override
    public boolean includeFieldInMetainfo(Field field, InputData inputData, NavigationInfo parentInfo) {
        try {
            if (field.getName().equals("configuration_items")) {
                if (!ServiceDeskUtil.getInstance().isModuleEnabled("CMDBModule")) {
                    return false;
                }
            } else if (field.getName().equalsIgnoreCase("integ_downtimeid") || field.getName().equalsIgnoreCase("integ_syncstatus")) {
                boolean isDTSyncEnabled = DowntimeOPMSyncUtil.getInstance().isSyncDowntimeEnabled();
                if (isDTSyncEnabled) {
                    return true;
                } else {
                    return false;
                }
            }
        } catch (Exception e) {
            // On failure the field is left out of metadata rather than shown.
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Appends names of read-only fields to the caller's array. Errors are only logged, so the
     * array may be partly filled when an exception occurs.
     */
    @Override
    public void getNonEditableFields(Long eid, EntityBeanObject eob, String oper, JSONArray fields, APIRequest apiRequest) {
        try {
            boolean canEditScheduled = canEditScheduleOnly(apiRequest);
            boolean canEditActual = canEditActualOnly(apiRequest);
            boolean canOnlyEditSchedule;
            boolean isDtSyncEnabled = DowntimeOPMSyncUtil.getInstance().isSyncDowntimeEnabled();

            if (canEditActual && "edit".equals(oper) && eob != null) {
            	// True on an edit when actual times are editable, the downtime is not ACTUAL-only
            	// and scheduled times are not editable. For example, a SCHEDULED_ACTUAL downtime
            	// in the deployment stage with planning crossed locks the five descriptive fields
            	// below, leaving only time fields open.
            	canOnlyEditSchedule = !"ACTUAL".equals(eob.optString("time_type")) && !canEditScheduled;
                if (canOnlyEditSchedule) {
                    fields.put("service_to_be_down");
                    fields.put("downtime_type");
                    fields.put("configuration_items");
                    fields.put("patch_version");
                    fields.put("is_downtime");
                }
            }
            // Users without the ViewCI role cannot edit CIs. The contains check avoids listing
            // configuration_items twice when the block above already added it.
            if (!ServiceDeskUtil.getInstance().isUserContainsRole("ViewCI") && ("edit".equals(oper)) && !fields.toList().contains("configuration_items")) {
                fields.put("configuration_items");
            }
            // With sync off, the integration fields are read-only for every operation, not only
            // edits.
            if (!isDtSyncEnabled) {
                fields.put("integ_downtimeid");
                fields.put("integ_syncstatus");
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception while getting downtime non editable fields", ex);
        }
    }

    /**
     * Narrows downtime lists to the time types that belong to the requested stage. It adds nothing
     * when no stage is given or the stage is unrecognised.
     */
    @Override
    public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) throws Exception {

        JSONObject inputJSON = apiRequest.inputData.getInputJSON();
        // Without input or with a null stage, the query is left untouched and all downtimes are
        // listed.
        if (inputJSON == null || inputJSON.isNull("stage")) {
            return;
        }
        Criteria crit = null;

        String stageParam = inputJSON.getString("stage");

        // Planning shows scheduled downtimes, deployment shows actual ones; combined entries appear in both
        if (ReleaseAdminUtil.ReleaseStages.PLANNING.getInternalName().equals(stageParam)) {
            crit = new Criteria(Column.getColumn("ReleaseDownTimeDetails", "TIME_TYPE"), "SCHEDULED_ACTUAL", QueryConstants.EQUAL);
            crit = crit.or(new Criteria(Column.getColumn("ReleaseDownTimeDetails", "TIME_TYPE"), "SCHEDULED", QueryConstants.EQUAL));
        } else if (ReleaseAdminUtil.ReleaseStages.DEPLOYMENT.getInternalName().equals(stageParam)) {
            crit = new Criteria(Column.getColumn("ReleaseDownTimeDetails", "TIME_TYPE"), "SCHEDULED_ACTUAL", QueryConstants.EQUAL);
            crit = crit.or(new Criteria(Column.getColumn("ReleaseDownTimeDetails", "TIME_TYPE"), "ACTUAL", QueryConstants.EQUAL));
        }

        // Any stage other than planning or deployment leaves crit null, so the query is not
        // changed.
        if (crit != null) {
            Criteria origCrit = query.getCriteria();
            // ANDing keeps every existing condition in force; the stage filter only removes rows.
            query.setCriteria(origCrit == null ? crit : origCrit.and(crit));
        }
    }

    /**
     * No extra data object details are added for release downtimes.
     */
    @Override
    public void addDODetails(DataObject downtimeDO, APIRequest apiRequest) throws Exception {

    }

    /**
     * Strips configuration_items from the returned bean when the CMDB module is off. On error the
     * bean is left as it was.
     */
    @Override
    public void scopeEntityData(APIRequest apiRequest, EntityBeanObject obj) {
        try {
            if (!ServiceDeskUtil.getInstance().isModuleEnabled("CMDBModule")) {
                obj.remove("configuration_items");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * No list-level scoping beyond the criteria from applyScopingRulesForSelectQuery.
     */
    @Override
    public void scopeListData(APIRequest apiRequest, SelectQuery query, ListInfo listInfo, JSONArray result) throws Exception {

    }

    /**
     * No post-save or pre-save processing is done for release downtimes.
     */
    @Override
    public void afterDBEvent(EntityEvent event) {

    }

    @Override
    public void beforeDBEvent(EntityEvent event) {

    }

    /**
     * No pre-processing; all checks for release downtimes happen in validate.
     */
    @Override
    public void validateAndPreProcess(EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {

    }

    /**
     * Date ranges are checked first on every call, even when diff is null. Then any changed field
     * other than the eight time fields is rejected with 4009 when the stage flags forbid editing
     * this downtime.
     */
    @Override
    public void validate(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest) throws Exception {

        // Resolves the release from the request alone, unlike isAuthorized, which also passes the
        // AuthInfo.
        EntityBeanObject releaseObj = releaseUtil.getParentReleaseObject(apiRequest);
        validateDowntimeWithParentSchedule(currentBean, releaseObj);

        if (diff != null) {
            Set<String> diffFields = diff.keySet();
            // keySet is a view of diff, so under the Map contract this removal also drops the time
            // entries from the caller's diff map. What remains are the non-time fields that
            // changed.
            diffFields.removeAll(Arrays.asList("deployment_scheduled_start", "deployment_scheduled_end",
                    "deployment_actual_start", "deployment_actual_end", "downtime_scheduled_start",
                    "downtime_scheduled_end", "downtime_actual_start", "downtime_actual_end"));
            // For ACTUAL downtimes the flag is set when actual times are not editable; for other
            // types, when scheduled times are not editable. For example, a SCHEDULED downtime
            // after planning is crossed, with patch_version changed, throws 4009 listing
            // ["patch_version"].
            boolean canOnlyEditSchedule = "ACTUAL".equals(currentBean.optString("time_type")) ? !getInstance().canEditActualOnly(apiRequest) : !getInstance().canEditScheduleOnly(apiRequest);
            if (!diffFields.isEmpty() && canOnlyEditSchedule) {
                throw new SDPAPIException(4009, new ArrayList<>(diffFields));
            }
        }
    }

    /**
     * Scheduled times stay editable until the release crosses the planning stage. The answer is
     * computed once per request and cached under CAN_EDIT_SCHEDULED.
     */
    @Override
    public boolean canEditScheduleOnly(APIRequest apiRequest) throws Exception {
        // The null check tells "not yet computed" apart from a cached false.
        if (apiRequest.getTransientValue("CAN_EDIT_SCHEDULED") != null) {
            return (boolean) apiRequest.getTransientValue("CAN_EDIT_SCHEDULED");
        }
        EntityBeanObject releaseObj = releaseUtil.getParentReleaseObject(apiRequest);
        boolean allowed = !releaseUtil.isStageCrossed(releaseObj, ReleaseAdminUtil.ReleaseStages.PLANNING.getInternalName());
        apiRequest.setTransientValue("CAN_EDIT_SCHEDULED", allowed);
        return allowed;
    }

    /**
     * Actual times are editable only while the release's current stage is exactly the deployment
     * stage, so they are not editable before or after it. The result is cached per request under
     * CAN_EDIT_ACTUAL.
     */
    @Override
    public boolean canEditActualOnly(APIRequest apiRequest) throws Exception {
        if (apiRequest.getTransientValue("CAN_EDIT_ACTUAL") != null) {
            return (boolean) apiRequest.getTransientValue("CAN_EDIT_ACTUAL");
        }
        EntityBeanObject releaseObj = releaseUtil.getParentReleaseObject(apiRequest);
        // Compares the internal_name of the release's stage sub-object with the deployment stage
        // name, using an exact string match.
        boolean allowed = ReleaseAdminUtil.ReleaseStages.DEPLOYMENT.getInternalName().equals(releaseObj.getEntityBeanObject("stage").getString("internal_name"));
        apiRequest.setTransientValue("CAN_EDIT_ACTUAL", allowed);
        return allowed;
    }

   /**
    * For users lacking the ViewCI role, marks the CI field as not editable in the metadata
    * response, but only if the field is already present.
    */
   @Override
   public void addAdditionalDataInMetaInfo(JSONObject metainfoFields, APIRequest apiRequest) throws Exception {
	   
		  if(!ServiceDeskUtil.getInstance().isUserContainsRole("ViewCI")) {
				String field = "configuration_items";
				if(metainfoFields.has(field)) {
					JSONObject data = metainfoFields.getJSONObject(field);
					data.put("editable", false);
					metainfoFields.put(field, data);	
				}
			}
	}
	
   /**
    * Each given time's epoch "value" must fall inside its window. Downtime times use the
    * deployment window of the same kind, or the release schedule when neither deployment bound is
    * given. Deployment times always use the release schedule. Bounds are inclusive, and the first
    * violation throws 4001 naming that field.
    */
   private void validateDowntimeWithParentSchedule(EntityBeanObject downtimeBean, EntityBeanObject releaseBean) throws Exception {

        // Logs the release bean at INFO on every validation.
        LOGGER.log(Level.INFO, "in validateDowntimeWithParentSchedule :: {0}", new Object[]{releaseBean});

        // optJSONObject yields null for absent fields, and every check below skips null times. A
        // time object lacking a numeric value key makes getLong throw.
        JSONObject deploymentScheduledStart = downtimeBean.optJSONObject("deployment_scheduled_start");
        JSONObject deploymentScheduledEnd = downtimeBean.optJSONObject("deployment_scheduled_end");
        JSONObject deploymentActualStart = downtimeBean.optJSONObject("deployment_actual_start");
        JSONObject deploymentActualEnd = downtimeBean.optJSONObject("deployment_actual_end");
       
        JSONObject downtimeScheduledStart = downtimeBean.optJSONObject("downtime_scheduled_start");
        JSONObject downtimeScheduledEnd = downtimeBean.optJSONObject("downtime_scheduled_end");
        JSONObject downtimeActualStart = downtimeBean.optJSONObject("downtime_actual_start");
        JSONObject downtimeActualEnd = downtimeBean.optJSONObject("downtime_actual_end");
        
        List<JSONObject> deploymentToBeValidated = new ArrayList<>();
        // Release bounds come only from the scheduled times; they serve both scheduled and actual
        // checks below.
        JSONObject ReleaseSchStart = releaseBean.optJSONObject("scheduled_start_time");
        JSONObject ReleaseSchEnd = releaseBean.optJSONObject("scheduled_end_time");
       
        // Downtimes must lie within the deployment window if one is given, otherwise within the release schedule
        if (downtimeScheduledStart != null) {
            // Only the deployment bounds that exist are checked. With deployment 1000 to 2000, a
            // downtime start of 900 throws, 2000 passes, and with only an end of 2000 given, a
            // start of 100 passes.
            if (downtimeScheduledStart != null && (deploymentScheduledStart != null || deploymentScheduledEnd != null)) {
                if (deploymentScheduledStart != null && deploymentScheduledStart.getLong("value") > downtimeScheduledStart.getLong("value")) {
                    throw new SDPAPIException("change.release.downtime.deployment.validation", new Object[]{"Downtime", "Deployment"}, 4001, "downtime_scheduled_start");
                }

                if (deploymentScheduledEnd != null && deploymentScheduledEnd.getLong("value") < downtimeScheduledStart.getLong("value")) {
                    throw new SDPAPIException("change.release.downtime.deployment.validation", new Object[]{"Downtime", "Deployment"}, 4001, "downtime_scheduled_start");
                }
            } else if(ReleaseSchStart!= null || ReleaseSchEnd!=null){
                if (ReleaseSchStart != null && ReleaseSchStart.getLong("value") > downtimeScheduledStart.getLong("value")) {
                    throw new SDPAPIException("change.release.downtime.deployment.validation", new Object[]{"Downtime", "Release"}, 4001, "downtime_scheduled_start");
                }

                if (ReleaseSchEnd != null && ReleaseSchEnd.getLong("value") < downtimeScheduledStart.getLong("value")) {
                    throw new SDPAPIException("change.release.downtime.deployment.validation", new Object[]{"Downtime", "Release"}, 4001, "downtime_scheduled_start");
                }
            }
        }

        // Same window rules for the scheduled end. Start and end are each checked against the
        // window, not against each other.
        if (downtimeScheduledEnd != null) {
            if (downtimeScheduledEnd != null && (deploymentScheduledStart != null || deploymentScheduledEnd != null)) {
                if (deploymentScheduledStart != null && deploymentScheduledStart.getLong("value") > downtimeScheduledEnd.getLong("value")) {
                    throw new SDPAPIException("change.release.downtime.deployment.validation", new Object[]{"Downtime", "Deployment"}, 4001, "downtime_scheduled_end");
                }

                if (deploymentScheduledEnd != null && deploymentScheduledEnd.getLong("value") < downtimeScheduledEnd.getLong("value")) {
                    throw new SDPAPIException("change.release.downtime.deployment.validation", new Object[]{"Downtime", "Deployment"}, 4001, "downtime_scheduled_end");
                }
            } else if(ReleaseSchEnd!= null || ReleaseSchStart!=null){
                if (ReleaseSchStart != null && ReleaseSchStart.getLong("value") > downtimeScheduledEnd.getLong("value")) {
                    throw new SDPAPIException("change.release.downtime.deployment.validation", new Object[]{"Downtime", "Release"}, 4001, "downtime_scheduled_end");
                }

                if (ReleaseSchEnd != null && ReleaseSchEnd.getLong("value") < downtimeScheduledEnd.getLong("value")) {
                    throw new SDPAPIException("change.release.downtime.deployment.validation", new Object[]{"Downtime", "Release"}, 4001, "downtime_scheduled_end");
                }
            }
        }

        // Deployment scheduled times are checked against the release schedule whether or not any
        // downtime time was given.
        if (deploymentScheduledStart != null && (ReleaseSchEnd!=null || ReleaseSchStart!=null )) { 
           if (ReleaseSchStart != null  && ReleaseSchStart.getLong("value") > deploymentScheduledStart.getLong("value")) {
                throw new SDPAPIException("change.release.downtime.deployment.validation", new Object[]{"Deployment", "Release"}, 4001, "deployment_scheduled_start");
            }
            if (ReleaseSchEnd != null && ReleaseSchEnd.getLong("value") < deploymentScheduledStart.getLong("value")) {
                throw new SDPAPIException("change.release.downtime.deployment.validation", new Object[]{"Deployment", "Release"}, 4001, "deployment_scheduled_start");
            }
        }

        if (deploymentScheduledEnd != null && (ReleaseSchStart!=null || ReleaseSchEnd!=null )) {
            if (ReleaseSchStart != null && ReleaseSchStart.getLong("value") > deploymentScheduledEnd.getLong("value")) {
                throw new SDPAPIException("change.release.downtime.deployment.validation", new Object[]{"Deployment", "Release"}, 4001, "deployment_scheduled_end");
            }
            if (ReleaseSchEnd != null && ReleaseSchEnd.getLong("value") < deploymentScheduledEnd.getLong("value")) {
                throw new SDPAPIException("change.release.downtime.deployment.validation", new Object[]{"Deployment", "Release"}, 4001, "deployment_scheduled_end");
            }
        }
        
        // Actual downtimes are bounded by the actual deployment window. Their fallback is still
        // the release's scheduled window, for example a release scheduled end of 5000 rejects an
        // actual start of 5100.
        if (downtimeActualStart != null) {
            if (downtimeActualStart != null && (deploymentActualStart != null || deploymentActualEnd != null)) {
                if (deploymentActualStart != null && deploymentActualStart.getLong("value") > downtimeActualStart.getLong("value")) {
                    throw new SDPAPIException("change.release.downtime.deployment.validation", new Object[]{"Downtime", "Deployment"}, 4001, "downtime_actual_start");
                }
                if (deploymentActualEnd != null && deploymentActualEnd.getLong("value") < downtimeActualStart.getLong("value")) {
                    throw new SDPAPIException("change.release.downtime.deployment.validation", new Object[]{"Downtime", "Deployment"}, 4001, "downtime_actual_start");
                }
            } else if(ReleaseSchStart!= null || ReleaseSchEnd!=null){
                if (ReleaseSchStart != null && ReleaseSchStart.getLong("value") > downtimeActualStart.getLong("value")) {
                    throw new SDPAPIException("change.release.downtime.deployment.validation", new Object[]{"Downtime", "Release"}, 4001, "downtime_actual_start");
                }

                if (ReleaseSchEnd != null && ReleaseSchEnd.getLong("value") < downtimeActualStart.getLong("value")) {
                    throw new SDPAPIException("change.release.downtime.deployment.validation", new Object[]{"Downtime", "Release"}, 4001, "downtime_actual_start");
                }
            }
        }

        // Mirrors the actual-start rules for the actual end: deployment actual bounds first,
        // release schedule only when both are absent.
        if (downtimeActualEnd != null) {
             if (downtimeActualEnd != null && (deploymentActualStart != null || deploymentActualEnd != null)) {
                if (deploymentActualStart != null && deploymentActualStart.getLong("value") > downtimeActualEnd.getLong("value")) {
                    throw new SDPAPIException("change.release.downtime.deployment.validation", new Object[]{"Downtime", "Deployment"}, 4001, "downtime_actual_end");
                }
                if (deploymentActualEnd != null && deploymentActualEnd.getLong("value") < downtimeActualEnd.getLong("value")) {
                    throw new SDPAPIException("change.release.downtime.deployment.validation", new Object[]{"Downtime", "Deployment"}, 4001, "downtime_actual_end");
                }
            } else if(ReleaseSchEnd!= null || ReleaseSchStart!=null){
                if (ReleaseSchStart != null && ReleaseSchStart.getLong("value") > downtimeActualEnd.getLong("value")) {
                    throw new SDPAPIException("change.release.downtime.deployment.validation", new Object[]{"Downtime", "Release"}, 4001, "downtime_actual_end");
                }

                if (ReleaseSchEnd != null && ReleaseSchEnd.getLong("value") < downtimeActualEnd.getLong("value")) {
                    throw new SDPAPIException("change.release.downtime.deployment.validation", new Object[]{"Downtime", "Release"}, 4001, "downtime_actual_end");
                }
            }
        }

        // Actual deployment times must also sit within the release's scheduled window. For
        // example, a release scheduled end of 5000 with a deployment actual start of 5100 throws
        // on deployment_actual_start.
        if (deploymentActualStart != null && (ReleaseSchEnd!=null || ReleaseSchStart!=null )) { 
           if (ReleaseSchStart != null  && ReleaseSchStart.getLong("value") > deploymentActualStart.getLong("value")) {
                throw new SDPAPIException("change.release.downtime.deployment.validation", new Object[]{"Deployment", "Release"}, 4001, "deployment_actual_start");
            }
            if (ReleaseSchEnd != null && ReleaseSchEnd.getLong("value") < deploymentActualStart.getLong("value")) {
                throw new SDPAPIException("change.release.downtime.deployment.validation", new Object[]{"Deployment", "Release"}, 4001, "deployment_actual_start");
            }
        }

        // Last check; reaching the end without an exception means every given time lies within its
        // window.
        if (deploymentActualEnd != null && (ReleaseSchStart!=null || ReleaseSchEnd!=null )) {
            if (ReleaseSchStart != null && ReleaseSchStart.getLong("value") > deploymentActualEnd.getLong("value")) {
                throw new SDPAPIException("change.release.downtime.deployment.validation", new Object[]{"Deployment", "Release"}, 4001, "deployment_actual_end");
            }
            if (ReleaseSchEnd != null && ReleaseSchEnd.getLong("value") < deploymentActualEnd.getLong("value")) {
                throw new SDPAPIException("change.release.downtime.deployment.validation", new Object[]{"Deployment", "Release"}, 4001, "deployment_actual_end");
            }
        }
    }
}
