/*
 * Enforces the rules for a change's downtime and deployment records when they are written through
 * the API. validate first runs the inherited checks. It then locks fields the caller may not edit
 * and requires actual times on add or copy. Next it runs the validator for the stage the user
 * named, and finally checks each time against the nearest parent schedule. Later checks report
 * failure by throwing SDPAPIException, so a normal return carries only the superclass result. On
 * add, preProcessData also sets time_type from the same edit permissions that govern the locking.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.DowntimeOPMSyncUtil;
import com.calvodex.servicedesk.changes.util.ChangeODAPIUtil;
import com.calvodex.servicedesk.changes.validator.CMBaseValidator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class ChangeDowntimeValidator extends DowntimeValidator{

    /**
     * Helper obtained from getInstance that decides which time fields the request may edit and
     * fetches the parent change.
     */
    private ChangeODAPIUtil chgODUtil = ChangeODAPIUtil.getInstance();
    /**
     * Stage validators keyed by a stage internal name, read when this validator is built; validate
     * picks one per request.
     */
    private HashMap<String, CMBaseValidator> stageValidatorMap = chgODUtil.getStageValidators();
    private static final Logger LOGGER = Logger.getLogger(ChangeDowntimeValidator.class.getName());

    /**
     * Only delegates to DowntimeValidator; the field initializers above run after this super call
     * returns.
     */
    public ChangeDowntimeValidator(Entity entityObj) throws Exception{
        super(entityObj);
    }


	/**
	 * Runs four checks in a fixed order; only the first returns a value, and the others signal
	 * failure by throwing, so the returned flag reflects only the inherited validation. The
	 * request must carry a USER_GIVEN_STAGE transient JSONObject whose internal_name is a key of
	 * stageValidatorMap.
	 */
	@Override
	public boolean validate(Map<String,FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest) throws Exception {
		boolean validated = super.validate(diff, currentBean, apiRequest);
        validateInvalidFields(diff, currentBean, apiRequest);
        JSONObject userGivenStage = (JSONObject) apiRequest.getTransientValue("USER_GIVEN_STAGE");
        // Hands stage-specific checks of the user's data to the validator registered for that
        // stage name.
        stageValidatorMap.get(userGivenStage.getString("internal_name")).validateUserGivenData(diff, currentBean, apiRequest);
		// Reads times from currentBean only; the diff is passed along but not consulted there.
		validateDowntimeWithParentSchedule(diff, currentBean, apiRequest);
		return validated;
	}

    /**
     * Applies three independent permission gates, each handing a fixed field list to the inherited
     * checkNonEditableFields. When actual times are editable, it then requires them on add and
     * copy. Both the first gate and the mandatory check depend on canEditDowntimeActualOnly, so a
     * request that unlocks actual times must also supply them.
     */
    private void validateInvalidFields(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest) throws Exception {
        EntityOperation operation = apiRequest.operation;
        List<String> nonEditableFields;

        // actual time fields are locked unless actual times may be edited
        if(!chgODUtil.canEditDowntimeActualOnly(apiRequest)) {
            nonEditableFields = Arrays.asList("downtime_actual_start", "downtime_actual_end", "deployment_actual_start", "deployment_actual_end");
            super.checkNonEditableFields(diff, currentBean, operation, nonEditableFields);
        }
        // schedule related fields are locked unless the schedule may be edited
        if(!chgODUtil.canEditDowntimeScheduleOnly(apiRequest)) {
            // Description, configuration items and patch version are locked together with the
            // scheduled times, so they share the schedule permission.
            nonEditableFields = Arrays.asList("downtime_scheduled_start", "downtime_scheduled_end", "deployment_scheduled_start", "deployment_scheduled_end",
                    "downtime_type", "service_to_be_down", "is_downtime",
                    "configuration_items", "patch_version", "description");
            super.checkNonEditableFields(diff, currentBean, operation, nonEditableFields);
        }
        // integration fields are locked when downtime sync is disabled
        if(!DowntimeOPMSyncUtil.getInstance().isSyncDowntimeEnabled()) {
            // The integration id and sync status follow the global sync setting rather than
            // anything in the request.
            nonEditableFields = Arrays.asList("integ_downtimeid", "integ_syncstatus");
            super.checkNonEditableFields(diff, currentBean, operation, nonEditableFields);
        }


        // actual times are mandatory when adding or copying
        if(chgODUtil.canEditDowntimeActualOnly(apiRequest)) {
            // A missing flag means false; otherwise the value's string form is parsed, so only a
            // case-insensitive "true" counts as a copy.
            Boolean isCopyOperation = (apiRequest.getTransientValue("IS_COPY_OPERATION") != null
                    && Boolean.valueOf(apiRequest.getTransientValue("IS_COPY_OPERATION").toString()));
            if(isCopyOperation || apiRequest.operation.equals(EntityOperation.ADD)) {
                // Deployment actual times are always required here. Downtime actual times are
                // added only when the bean has is_downtime set to true; a missing is_downtime
                // leaves them optional.
                List<String> mandatoryFields = new ArrayList<>(Arrays.asList("deployment_actual_end", "deployment_actual_start"));
                if(currentBean != null && currentBean.has("is_downtime") && currentBean.getBoolean("is_downtime")) {
                    mandatoryFields.add("downtime_actual_start");
                    mandatoryFields.add("downtime_actual_end");
                }
                // validFields gathers the required fields that are null in the bean. Example: on
                // ADD with is_downtime false and only deployment_actual_start null, it ends as
                // [deployment_actual_start].
                List<String> validFields = new ArrayList<>();
                for (String mandatoryField : mandatoryFields) {
                    if (currentBean.isNull(mandatoryField)) {
                        validFields.add(mandatoryField);
                    }
                }
                if (!validFields.isEmpty()) {
                    // A copy gets a fixed message key without the field list, while an add gets
                    // code 4012 with the names of the null fields. The copy test comes first, so a
                    // copy flagged on an ADD request takes this branch.
                    if (isCopyOperation) {
                        throw new SDPAPIException("api.downtime.copy.errormsg", 4012);
                    }
                    throw new SDPAPIException(4012, validFields);
                }
            }
        }
    }

    /**
     * Validates downtime and deployment times against the nearest available parent schedule:
     * deployment times first, then release times, then the change scheduled times.
     * @param diff
     * @param currentBean
     * @param apiRequest
     * @throws Exception
     */
	@Override
	public void validateDowntimeWithParentSchedule(Map<String,FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest) throws Exception {
		// Each time field is a JSONObject whose "value" is a long, compared numerically. Bounds
		// are inclusive, so a time equal to a parent's start or end passes. A parent level is used
		// when it has either bound, and lower levels are then ignored even if that level has only
		// one bound. Example: with deployment scheduled end 1000, no deployment start and release
		// start 2000, a downtime start of 500 passes because only the deployment end is checked.
		LOGGER.log(Level.INFO,"in validateDowntimeWithParentSchedule :: {0}", new Object[]{currentBean});
		// Release and change times come from the parent change, not from this bean.
		JSONObject change = chgODUtil.getParentChangeJSON(apiRequest, null, Boolean.TRUE);	
		JSONObject deploymentScheduledStart = currentBean.optJSONObject("deployment_scheduled_start");
		JSONObject deploymentScheduledEnd = currentBean.optJSONObject("deployment_scheduled_end");
		JSONObject deploymentActualStart = currentBean.optJSONObject("deployment_actual_start");
		JSONObject deploymentActualEnd = currentBean.optJSONObject("deployment_actual_end");
		
		JSONObject downtimeScheduledStart = currentBean.optJSONObject("downtime_scheduled_start");
		JSONObject downtimeScheduledEnd = currentBean.optJSONObject("downtime_scheduled_end");
		JSONObject downtimeActualStart = currentBean.optJSONObject("downtime_actual_start");
		JSONObject downtimeActualEnd = currentBean.optJSONObject("downtime_actual_end");
		
		JSONObject releaseSchStart = change.optJSONObject("release_scheduled_start");
		JSONObject releaseSchEnd = change.optJSONObject("release_scheduled_end");
		List<JSONObject> unsequencedMilestones = new ArrayList<>();
		JSONObject releaseActStart = change.optJSONObject("release_actual_start");
		JSONObject releaseActEnd = change.optJSONObject("release_actual_end");
		
		JSONObject chgSchStart = change.optJSONObject("scheduled_start_time");
		JSONObject chgSchEnd = change.optJSONObject("scheduled_end_time");
		// Downtime scheduled start must lie between the deployment, else release, else change
		// scheduled bounds. The error arguments name the child and the parent level, and the last
		// argument names the offending field.
		if(downtimeScheduledStart != null){
			if(deploymentScheduledStart != null || deploymentScheduledEnd != null){
				if(deploymentScheduledStart != null && deploymentScheduledStart.getLong("value") > downtimeScheduledStart.getLong("value")){
			 		throw new SDPAPIException("change.release.downtime.deployment.validation", new Object[]{"Downtime", "Deployment"}, 4001, "downtime_scheduled_start");
				}
				if(deploymentScheduledEnd != null && deploymentScheduledEnd.getLong("value") < downtimeScheduledStart.getLong("value")){
					throw new SDPAPIException("change.release.downtime.deployment.validation", new Object[]{"Downtime", "Deployment"}, 4001, "downtime_scheduled_start");
				}
			} else if(releaseSchStart != null || releaseSchEnd != null){ 
				if(releaseSchStart != null && releaseSchStart.getLong("value") > downtimeScheduledStart.getLong("value")){
			 		throw new SDPAPIException("change.release.downtime.deployment.validation", new Object[]{"Downtime", "Release"}, 4001, "downtime_scheduled_start");
				}
				if(releaseSchEnd != null && releaseSchEnd.getLong("value") < downtimeScheduledStart.getLong("value")){
					throw new SDPAPIException("change.release.downtime.deployment.validation", new Object[]{"Downtime", "Release"}, 4001, "downtime_scheduled_start");
				}
			} else if(chgSchStart != null || chgSchEnd != null){
				if(chgSchStart != null && chgSchStart.getLong("value") > downtimeScheduledStart.getLong("value")){
			 		throw new SDPAPIException("change.release.downtime.deployment.validation", new Object[]{"Downtime", "Change"}, 4001, "downtime_scheduled_start");
				}
				if(chgSchEnd != null && chgSchEnd.getLong("value") < downtimeScheduledStart.getLong("value")){
					throw new SDPAPIException("change.release.downtime.deployment.validation", new Object[]{"Downtime", "Change"}, 4001, "downtime_scheduled_start");
				}
			}
		}
		
		// Same ladder for the downtime scheduled end, so a downtime may end exactly at its
		// parent's end.
		if(downtimeScheduledEnd != null){ 
			if(deploymentScheduledStart != null || deploymentScheduledEnd != null) {
				if(deploymentScheduledStart != null && deploymentScheduledStart.getLong("value") > downtimeScheduledEnd.getLong("value")){
			 		throw new SDPAPIException("change.release.downtime.deployment.validation", new Object[]{"Downtime", "Deployment"}, 4001, "downtime_scheduled_end");
				} if(deploymentScheduledEnd != null && deploymentScheduledEnd.getLong("value") < downtimeScheduledEnd.getLong("value")){
					throw new SDPAPIException("change.release.downtime.deployment.validation", new Object[]{"Downtime", "Deployment"}, 4001, "downtime_scheduled_end");
				}
			} else if(releaseSchStart != null || releaseSchEnd != null) {
				if(releaseSchStart != null && releaseSchStart.getLong("value") > downtimeScheduledEnd.getLong("value")){
			 		throw new SDPAPIException("change.release.downtime.deployment.validation", new Object[]{"Downtime", "Release"}, 4001, "downtime_scheduled_end");
				} if(releaseSchEnd != null && releaseSchEnd.getLong("value") < downtimeScheduledEnd.getLong("value")){
					throw new SDPAPIException("change.release.downtime.deployment.validation", new Object[]{"Downtime", "Release"}, 4001, "downtime_scheduled_end");
				}
			} else if(chgSchStart != null || chgSchEnd != null) {
				if(chgSchStart != null && chgSchStart.getLong("value") > downtimeScheduledEnd.getLong("value")){
			 		throw new SDPAPIException("change.release.downtime.deployment.validation", new Object[]{"Downtime", "Change"}, 4001, "downtime_scheduled_end");
				} if(chgSchEnd != null && chgSchEnd.getLong("value") < downtimeScheduledEnd.getLong("value")){
					throw new SDPAPIException("change.release.downtime.deployment.validation", new Object[]{"Downtime", "Change"}, 4001, "downtime_scheduled_end");
				}
			}
		}
		
		// Deployment scheduled times skip their own level and start at release scheduled times,
		// then change scheduled times.
		if(deploymentScheduledStart != null) {
			if(releaseSchStart != null || releaseSchEnd != null) {
				if(releaseSchStart != null && releaseSchStart.getLong("value") > deploymentScheduledStart.getLong("value")){
			 		throw new SDPAPIException("change.release.downtime.deployment.validation", new Object[]{"Deployment", "Release"}, 4001, "deployment_scheduled_start");
				} if(releaseSchEnd != null && releaseSchEnd.getLong("value") < deploymentScheduledStart.getLong("value")){
					throw new SDPAPIException("change.release.downtime.deployment.validation", new Object[]{"Deployment", "Release"}, 4001, "deployment_scheduled_start");
				}
			} else if(chgSchStart != null || chgSchEnd != null) {
				if(chgSchStart != null && chgSchStart.getLong("value") > deploymentScheduledStart.getLong("value")){
			 		throw new SDPAPIException("change.release.downtime.deployment.validation", new Object[]{"Deployment", "Change"}, 4001, "deployment_scheduled_start");
				} if(chgSchEnd != null && chgSchEnd.getLong("value") < deploymentScheduledStart.getLong("value")){
					throw new SDPAPIException("change.release.downtime.deployment.validation", new Object[]{"Deployment", "Change"}, 4001, "deployment_scheduled_start");
				}
			}
		} 
		
		if(deploymentScheduledEnd != null) {
			if(releaseSchStart != null || releaseSchEnd != null){
				if(releaseSchStart != null && releaseSchStart.getLong("value") > deploymentScheduledEnd.getLong("value")){
			 		throw new SDPAPIException("change.release.downtime.deployment.validation", new Object[]{"Deployment", "Release"}, 4001, "deployment_scheduled_end");
				} if (releaseSchEnd != null && releaseSchEnd.getLong("value") < deploymentScheduledEnd.getLong("value")){
					throw new SDPAPIException("change.release.downtime.deployment.validation", new Object[]{"Deployment", "Release"}, 4001, "deployment_scheduled_end");
				}
			} else if(chgSchStart != null || chgSchEnd != null) {
				if(chgSchStart != null && chgSchStart.getLong("value") > deploymentScheduledEnd.getLong("value")){
			 		throw new SDPAPIException("change.release.downtime.deployment.validation", new Object[]{"Deployment", "Change"}, 4001, "deployment_scheduled_end");
				} if(chgSchEnd != null && chgSchEnd.getLong("value") < deploymentScheduledEnd.getLong("value")){
					throw new SDPAPIException("change.release.downtime.deployment.validation", new Object[]{"Deployment", "Change"}, 4001, "deployment_scheduled_end");
				}
			}
		} 
		
		/*
		 * Final validation - actual times
		 */
		if(downtimeActualStart != null){
			// Actual downtime times are bounded by actual deployment times, then actual release
			// times. The last fallback uses the change's scheduled start and end, since no actual
			// change times are read here.
			if(deploymentActualStart != null || deploymentActualEnd != null){
				if(deploymentActualStart != null && deploymentActualStart.getLong("value") > downtimeActualStart.getLong("value")){
			 		throw new SDPAPIException("change.release.downtime.deployment.validation", new Object[]{"Downtime", "Deployment"}, 4001, "downtime_actual_start");
				} if(deploymentActualEnd != null && deploymentActualEnd.getLong("value") < downtimeActualStart.getLong("value")){
					throw new SDPAPIException("change.release.downtime.deployment.validation", new Object[]{"Downtime", "Deployment"}, 4001, "downtime_actual_start");
				}
			} else if(releaseActStart != null || releaseActEnd != null){ 
				if(releaseActStart != null && releaseActStart.getLong("value") > downtimeActualStart.getLong("value")){
			 		throw new SDPAPIException("change.release.downtime.deployment.validation", new Object[]{"Downtime", "Release"}, 4001, "downtime_actual_start");
				}
				if(releaseActEnd != null && releaseActEnd.getLong("value") < downtimeActualStart.getLong("value")){
					throw new SDPAPIException("change.release.downtime.deployment.validation", new Object[]{"Downtime", "Release"}, 4001, "downtime_actual_start");
				}
			} else if(chgSchStart != null || chgSchEnd != null){
				if(chgSchStart != null && chgSchStart.getLong("value") > downtimeActualStart.getLong("value")){
			 		throw new SDPAPIException("change.release.downtime.deployment.validation", new Object[]{"Downtime", "Change"}, 4001, "downtime_actual_start");
				}
				if(chgSchEnd != null && chgSchEnd.getLong("value") < downtimeActualStart.getLong("value")){
					throw new SDPAPIException("change.release.downtime.deployment.validation", new Object[]{"Downtime", "Change"}, 4001, "downtime_actual_start");
				}
			}
		}
		
		// Mirrors the actual start check for the actual end, with the same three-level precedence.
		if(downtimeActualEnd != null){ 
			if(deploymentActualStart != null || deploymentActualEnd != null){
				if(deploymentActualStart != null && deploymentActualStart.getLong("value") > downtimeActualEnd.getLong("value")){
			 		throw new SDPAPIException("change.release.downtime.deployment.validation", new Object[]{"Downtime", "Deployment"}, 4001, "downtime_actual_end");
				}
				if(deploymentActualEnd != null && deploymentActualEnd.getLong("value") < downtimeActualEnd.getLong("value")){
					throw new SDPAPIException("change.release.downtime.deployment.validation", new Object[]{"Downtime", "Deployment"}, 4001, "downtime_actual_end");
				}
			} else if(releaseActStart != null || releaseActEnd != null){
				if(releaseActStart != null && releaseActStart.getLong("value") > downtimeActualEnd.getLong("value")){
			 		throw new SDPAPIException("change.release.downtime.deployment.validation", new Object[]{"Downtime", "Release"}, 4001, "downtime_actual_end");
				}
				if(releaseActEnd != null && releaseActEnd.getLong("value") < downtimeActualEnd.getLong("value")){
					throw new SDPAPIException("change.release.downtime.deployment.validation", new Object[]{"Downtime", "Release"}, 4001, "downtime_actual_end");
				}
			} else if(chgSchStart != null || chgSchEnd != null){
				if(chgSchStart != null && chgSchStart.getLong("value") > downtimeActualEnd.getLong("value")){
			 		throw new SDPAPIException("change.release.downtime.deployment.validation", new Object[]{"Downtime", "Change"}, 4001, "downtime_actual_end");
				}
				if(chgSchEnd != null && chgSchEnd.getLong("value") < downtimeActualEnd.getLong("value")){
					throw new SDPAPIException("change.release.downtime.deployment.validation", new Object[]{"Downtime", "Change"}, 4001, "downtime_actual_end");
				}
			}
		}
		
		// Deployment actual times compare against release actual times, or failing those, the
		// change's scheduled times.
		if(deploymentActualStart != null) {
			if(releaseActStart != null || releaseActEnd != null){
				if(releaseActStart != null && releaseActStart.getLong("value") > deploymentActualStart.getLong("value")){
			 		throw new SDPAPIException("change.release.downtime.deployment.validation", new Object[]{"Deployment", "Release"}, 4001, "deployment_actual_start");
				}
				if(releaseActEnd != null && releaseActEnd.getLong("value") < deploymentActualStart.getLong("value")){
					throw new SDPAPIException("change.release.downtime.deployment.validation", new Object[]{"Deployment", "Release"}, 4001, "deployment_actual_start");
				}
			} else if(chgSchStart != null || chgSchEnd != null){
				if(chgSchStart != null && chgSchStart.getLong("value") > deploymentActualStart.getLong("value")){
			 		throw new SDPAPIException("change.release.downtime.deployment.validation", new Object[]{"Deployment", "Change"}, 4001, "deployment_actual_start");
				}
				if(chgSchEnd != null && chgSchEnd.getLong("value") < deploymentActualStart.getLong("value")){
					throw new SDPAPIException("change.release.downtime.deployment.validation", new Object[]{"Deployment", "Change"}, 4001, "deployment_actual_start");
				}
			}
		}
		
		// Same comparison for the deployment actual end; reaching the end of the method without a
		// throw means every present time fits its parent.
		if(deploymentActualEnd != null) {
			if(releaseActStart != null || releaseActEnd != null){
				if(releaseActStart != null && releaseActStart.getLong("value") > deploymentActualEnd.getLong("value")){
			 		throw new SDPAPIException("change.release.downtime.deployment.validation", new Object[]{"Deployment", "Release"}, 4001, "deployment_actual_end");
				}
				if (releaseActEnd != null && releaseActEnd.getLong("value") < deploymentActualEnd.getLong("value")){
					throw new SDPAPIException("change.release.downtime.deployment.validation", new Object[]{"Deployment", "Release"}, 4001, "deployment_actual_end");
				}
			} else if(chgSchStart != null || chgSchEnd != null){
				if(chgSchStart != null && chgSchStart.getLong("value") > deploymentActualEnd.getLong("value")){
			 		throw new SDPAPIException("change.release.downtime.deployment.validation", new Object[]{"Deployment", "Change"}, 4001, "deployment_actual_end");
				}
				if(chgSchEnd != null && chgSchEnd.getLong("value") < deploymentActualEnd.getLong("value")){
					throw new SDPAPIException("change.release.downtime.deployment.validation", new Object[]{"Deployment", "Change"}, 4001, "deployment_actual_end");
				}
			}
		}

    }


    /**
     * On create, sets the time type depending on whether the schedule or the actual times may be edited.
     * @param newBean
     */
    @Override
    protected void preProcessData(EntityBeanObject newBean) throws Exception {
        // Reads the request from APIContext because this hook receives only the bean.
        APIRequest apiRequest = APIContext.getAPIRequest();
        // Other operations leave time_type untouched.
        if(EntityOperation.ADD.equals(apiRequest.operation)) {
            // The schedule permission is tested first, so when both permissions hold the type
            // becomes SCHEDULED_ACTUAL; if neither holds, time_type is not set here.
            if(chgODUtil.canEditDowntimeScheduleOnly(apiRequest)) {
                newBean.put("time_type", "SCHEDULED_ACTUAL");
            }
            else if(chgODUtil.canEditDowntimeActualOnly(apiRequest)) {
                newBean.put("time_type", "ACTUAL");
            }
        }
    }
}
