/*
 * Validates and prepares downtime beans by pairing the base validator's checks with rules from a
 * DowntimeModuleInterface implementation looked up by the entity's name. On add,
 * validateAndPreProcess first sets time_type from what the request may edit, then runs the base
 * flow. For release_downtime, validate runs the base checks and, when they pass, rejects fields
 * the caller may not set, requires actual times on add or copy, and then hands off to the module
 * implementation's own validate. validateDowntimeWithParentSchedule separately checks each
 * downtime and deployment time against the parent release's scheduled or actual window.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.util.DowntimeModuleInterface;
import com.calvodex.sdpod.v3api.utils.DowntimeOPMSyncUtil;
import com.calvodex.servicedesk.release.utils.ReleaseUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class DowntimeValidator extends DefaultEntityValidator {

    private static final Logger LOGGER = Logger.getLogger(DowntimeValidator.class.getName());

    /**
     * Maps entity name to its downtime module implementation; being static, it is shared by every
     * instance and replaced each time a validator is constructed.
     */
    private static HashMap<String, DowntimeModuleInterface> downtimesImplMap;
    public DowntimeValidator(Entity entity) throws Exception {
        super(entity);
        downtimesImplMap = DowntimeModuleInterface.getDowntimesImpl();
    }

    /**
     * newBean already carries any time_type set by preProcessData when the base validation
     * receives it.
     */
    @Override
    public void validateAndPreProcess(EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
        preProcessData(newBean);
        super.validateAndPreProcess(oldBean, newBean);
    }

    /**
     * Works on adds only; other operations leave the bean untouched. The entity's name must have
     * an entry in the map, or downTimesImpl is null and the first call on it throws
     * NullPointerException.
     */
    protected void preProcessData (EntityBeanObject newBean) throws Exception{
        APIRequest apiRequest = APIContext.getAPIRequest();
        DowntimeModuleInterface downTimesImpl  = downtimesImplMap.get(entity.getName());
        if (EntityOperation.ADD.equals(apiRequest.operation)) {
            // Schedule-only access is tested first, so a request that passes both checks gets
            // SCHEDULED_ACTUAL; if neither passes, no time_type is set.
            if (downTimesImpl.canEditScheduleOnly(apiRequest)) {
                newBean.put("time_type", "SCHEDULED_ACTUAL");
            }
            else if (downTimesImpl.canEditActualOnly(apiRequest)) {
                newBean.put("time_type", "ACTUAL");
            }
        }
    }

    @Override
    public boolean validate(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest) throws Exception{
        boolean validated = super.validate(diff, currentBean, apiRequest);
        // Extra checks run only when the base validation passed and the request's entity is
        // release_downtime. The base result is returned unchanged, since the extra checks report
        // failure by throwing.
        if(validated && apiRequest.entity.getName().equals("release_downtime"))
        {
            // Field-level checks come before the module implementation's validate, so a forbidden
            // or missing field fails here first.
            validateInvalidFields(diff,currentBean,apiRequest);
            DowntimeModuleInterface downTimesImpl  = downtimesImplMap.get(entity.getName());
            downTimesImpl.validate(diff,currentBean,apiRequest);
        }
        return validated;
    }

    /**
     * Picks the locked fields from the module implementation's edit permissions. Schedule-only
     * callers may not touch actual times. Actual-only callers may not touch scheduled times and
     * must supply actual times when adding or copying. The integration id and sync status are
     * locked whenever downtime sync is off.
     */
    private void validateInvalidFields(Map<String, FieldDiff> diff, EntityBeanObject currentBean , APIRequest apiRequest) throws Exception{
        DowntimeModuleInterface downTimesImpl  = downtimesImplMap.get(entity.getName());
        EntityOperation operation = apiRequest.operation;

        if(downTimesImpl.canEditScheduleOnly(apiRequest))
        {
            List<String> nonEditableFields = Arrays.asList(new String[]{"downtime_actual_start","downtime_actual_end","deployment_actual_start","deployment_actual_end"});
            checkNonEditableFields(diff,currentBean,operation,nonEditableFields);
        }
        else if(downTimesImpl.canEditActualOnly(apiRequest))
        {
            // True only when the IS_COPY_OPERATION transient value is present and its string form
            // parses as true; a missing value counts as false instead of failing.
            Boolean isCopyOperation = (apiRequest.getTransientValue("IS_COPY_OPERATION") != null) && Boolean.valueOf(apiRequest.getTransientValue("IS_COPY_OPERATION").toString());

            List<String> nonEditableFields = Arrays.asList(new String[]{"downtime_scheduled_start","downtime_scheduled_end","deployment_scheduled_start","deployment_scheduled_end"});
            checkNonEditableFields(diff,currentBean,operation,nonEditableFields);
            if(isCopyOperation || apiRequest.operation.equals(EntityOperation.ADD))
            {
                // A mutable copy, because the downtime fields may be appended. Deployment actual
                // times are required in this branch; downtime actual times only when is_downtime
                // is present and true.
                List<String> mandatoryFields=  new ArrayList<>(Arrays.asList(new String[]{"deployment_actual_start","deployment_actual_end"}));
                if(currentBean != null && currentBean.has("is_downtime") && currentBean.getBoolean("is_downtime")){
                    mandatoryFields.add("downtime_actual_start");
                    mandatoryFields.add("downtime_actual_end");
                }
                // Collects each required field that is null in currentBean. For example, with
                // is_downtime true and only deployment_actual_start set, it ends as
                // deployment_actual_end, downtime_actual_start, downtime_actual_end.
                List<String> validFields = new ArrayList<>();
                for(String field : mandatoryFields){
                    if(currentBean.isNull(field)){
                        validFields.add(field);
                    }
                }
                if(!validFields.isEmpty()){
                    // A copy fails with one fixed message key, while an add reports the list of
                    // missing fields; both use code 4012.
                    if(isCopyOperation){
                        throw new SDPAPIException("api.downtime.copy.errormsg",4012);
                    }
                    else {
                        throw new SDPAPIException(4012, validFields);
                    }
                }
            }
        }
        // Runs whatever the edit permission, so with sync off no caller may set integ_downtimeid
        // or integ_syncstatus.
        if(!DowntimeOPMSyncUtil.getInstance().isSyncDowntimeEnabled())
        {
            List<String> nonEditableFields = Arrays.asList(new String[]{"integ_downtimeid","integ_syncstatus"});
            checkNonEditableFields(diff,currentBean,operation,nonEditableFields);
        }
    }

    /**
     * Throws 4009 listing every offending field at once instead of stopping at the first. On add,
     * a field counts only if the user supplied it with a non-null value, so an explicit null
     * passes. On update, any presence in diff counts. Other operations never fail here.
     */
    protected void checkNonEditableFields(Map<String, FieldDiff> diff, EntityBeanObject currentBean, EntityOperation operation, List<String> nonEditableFields) throws Exception {
        List<String> invalidFields = new ArrayList<>();
        for( String field: nonEditableFields)
        {
            if((operation.equals(EntityOperation.ADD) && currentBean.isUserGivenField(field) && !currentBean.isNull(field)) || (operation.equals(EntityOperation.UPDATE) && diff.containsKey(field)))
            {
                invalidFields.add(field);
            }
        }
        if(!invalidFields.isEmpty())
        {
            throw new SDPAPIException(4009, invalidFields);
        }
    }

    /**
     * Checks the eight downtime and deployment times in currentBean against the parent release
     * from ReleaseUtil. Actual times must lie within the release's actual start and end, and
     * scheduled times within its scheduled start and end. Times are JSONObjects compared by their
     * long value. A missing bean time or release bound skips that comparison. Other entity or
     * relation names are ignored.
     */
    public void validateDowntimeWithParentSchedule(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest)throws Exception{
        if (currentBean.getEntityOrRelationName().equals("release_downtime")) {
            LOGGER.log(Level.INFO, "in validateDowntimeWithParentSchedule :: {0}", new Object[]{currentBean});
            JSONObject release = ReleaseUtil.getInstance().getParentReleaseObject(apiRequest);
            JSONObject deploymentScheduledStart = currentBean.optJSONObject("deployment_scheduled_start");
            JSONObject deploymentScheduledEnd = currentBean.optJSONObject("deployment_scheduled_end");
            JSONObject deploymentActualStart = currentBean.optJSONObject("deployment_actual_start");
            JSONObject deploymentActualEnd = currentBean.optJSONObject("deployment_actual_end");
            JSONObject downtimeScheduledStart = currentBean.optJSONObject("downtime_scheduled_start");
            JSONObject downtimeScheduledEnd = currentBean.optJSONObject("downtime_scheduled_end");
            JSONObject downtimeActualStart = currentBean.optJSONObject("downtime_actual_start");
            JSONObject downtimeActualEnd = currentBean.optJSONObject("downtime_actual_end");

            JSONObject releaseSchStart = release.optJSONObject("scheduled_start_time");
            JSONObject releaseSchEnd = release.optJSONObject("scheduled_end_time");
            ArrayList<JSONObject> fields = new ArrayList<>();
            JSONObject releaseActStart = release.optJSONObject("actual_start_time");
            JSONObject releaseActEnd = release.optJSONObject("actual_end_time");
            // The first violation throws 4001 naming that field. The order is: deployment actual,
            // deployment scheduled, downtime actual, downtime scheduled, start before end each
            // time. With release actual start 1000, a deployment actual start of 900 fails here;
            // 1000 passes, since comparisons are strict.
            if (deploymentActualStart != null){
                if (releaseActStart != null && releaseActStart.getLong("value") > deploymentActualStart.getLong("value")){
                    fields.add(deploymentActualStart);
                    fields.add(releaseActStart);
                    throw new SDPAPIException("change.release.downtime.validate.time_with_release_time", 4001, "deployment_actual_start");
                }
                // A start after the release end is also out of range, for example start 5000
                // against release end 4000.
                if (releaseActEnd != null && releaseActEnd.getLong("value") < deploymentActualStart.getLong("value") ){
                    fields.add(deploymentActualStart);
                    fields.add(releaseActEnd);
                    throw new SDPAPIException("change.release.downtime.validate.time_with_release_time", 4001, "deployment_actual_start");
                }
            }
            if (deploymentActualEnd != null){
                if (releaseActStart != null && releaseActStart.getLong("value") > deploymentActualEnd.getLong("value") ){
                    fields.add(deploymentActualEnd);
                    fields.add(releaseActStart);
                    throw new SDPAPIException("change.release.downtime.validate.time_with_release_time", 4001, "deployment_actual_end");
                }
                // An end may equal the release end but not exceed it.
                if (releaseActEnd != null && deploymentActualEnd.getLong("value") > releaseActEnd.getLong("value")){
                    fields.add(deploymentActualEnd);
                    fields.add(releaseActEnd);
                    throw new SDPAPIException("change.release.downtime.validate.time_with_release_time", 4001, "deployment_actual_end");
                }
            }
            // Scheduled times are compared only with the release's scheduled bounds, never its
            // actual ones.
            if (deploymentScheduledStart != null){
                if (releaseSchStart != null && releaseSchStart.getLong("value") > deploymentScheduledStart.getLong("value")){
                    fields.add(deploymentScheduledStart);
                    fields.add(releaseSchStart);
                    throw new SDPAPIException("change.release.downtime.validate.time_with_release_time", 4001, "deployment_scheduled_start");
                }
                if (releaseSchEnd != null && releaseSchEnd.getLong("value") < deploymentScheduledStart.getLong("value") ){
                    fields.add(deploymentScheduledStart);
                    fields.add(releaseSchEnd);
                    throw new SDPAPIException("change.release.downtime.validate.time_with_release_time", 4001, "deployment_scheduled_start");
                }
            }
            if (deploymentScheduledEnd != null){
                if (releaseSchStart != null && releaseSchStart.getLong("value") > deploymentScheduledEnd.getLong("value") ){
                    fields.add(deploymentScheduledEnd);
                    fields.add(releaseSchStart);
                    throw new SDPAPIException("change.release.downtime.validate.time_with_release_time", 4001, "deployment_scheduled_end");
                }
                if (releaseSchEnd != null && deploymentScheduledEnd.getLong("value") > releaseSchEnd.getLong("value")){
                    fields.add(deploymentScheduledEnd);
                    fields.add(releaseSchEnd);
                    throw new SDPAPIException("change.release.downtime.validate.time_with_release_time", 4001, "deployment_scheduled_end");
                }
            }
            // Downtime actual times follow the same actual-window rules as the deployment actual
            // times above.
            if ( downtimeActualStart != null){
                if (releaseActStart != null && releaseActStart.getLong("value") > downtimeActualStart.getLong("value")){
                    fields.add(downtimeActualStart);
                    fields.add(releaseActStart);
                    throw new SDPAPIException("change.release.downtime.validate.time_with_release_time", 4001, "downtime_actual_start");
                }
                if (releaseActEnd != null && releaseActEnd.getLong("value") < downtimeActualStart.getLong("value") ){
                    fields.add(downtimeActualStart);
                    fields.add(releaseActEnd);
                    throw new SDPAPIException("change.release.downtime.validate.time_with_release_time", 4001, "downtime_actual_start");
                }
            }
            if (downtimeActualEnd != null){
                if (releaseActStart != null && releaseActStart.getLong("value") > downtimeActualEnd.getLong("value") ){
                    fields.add(downtimeActualEnd);
                    fields.add(releaseActStart);
                    throw new SDPAPIException("change.release.downtime.validate.time_with_release_time", 4001, "downtime_actual_end");
                }
                if (releaseActEnd != null && downtimeActualEnd.getLong("value") > releaseActEnd.getLong("value")){
                    fields.add(downtimeActualEnd);
                    fields.add(releaseActEnd);
                    throw new SDPAPIException("change.release.downtime.validate.time_with_release_time", 4001, "downtime_actual_end");
                }
            }
            // Downtime scheduled times follow the same scheduled-window rules as the deployment
            // scheduled times above.
            if (downtimeScheduledStart != null ){
                if (releaseSchStart != null && releaseSchStart.getLong("value") > downtimeScheduledStart.getLong("value")){
                    fields.add(downtimeScheduledStart);
                    fields.add(releaseSchStart);
                    throw new SDPAPIException("change.release.downtime.validate.time_with_release_time", 4001, "downtime_scheduled_start");
                }
                if (releaseSchEnd != null && releaseSchEnd.getLong("value") < downtimeScheduledStart.getLong("value") ){
                    fields.add(downtimeScheduledStart);
                    fields.add(releaseSchEnd);
                    throw new SDPAPIException("change.release.downtime.validate.time_with_release_time", 4001, "downtime_scheduled_start");
                }
            }
            if (downtimeScheduledEnd !=  null){
                if (releaseSchStart != null && releaseSchStart.getLong("value") > downtimeScheduledEnd.getLong("value") ){
                    fields.add(downtimeScheduledEnd);
                    fields.add(releaseSchStart);
                    throw new SDPAPIException("change.release.downtime.validate.time_with_release_time", 4001, "downtime_scheduled_end");
                }
                if (releaseSchEnd != null && downtimeScheduledEnd.getLong("value") > releaseSchEnd.getLong("value")){
                    fields.add(downtimeScheduledEnd);
                    fields.add(releaseSchEnd);
                    throw new SDPAPIException("change.release.downtime.validate.time_with_release_time", 4001, "downtime_scheduled_end");
                }
            }
        }
    }
}
