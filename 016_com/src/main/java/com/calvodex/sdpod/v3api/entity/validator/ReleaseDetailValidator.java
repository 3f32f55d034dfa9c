/*
 * Validates release and release-role requests after the parent validator and may add template
 * defaults to the bean before saving. validate runs the parent check, then checks that supplied
 * fields belong to the template. For release adds and non-empty updates it then enforces mandatory
 * fields, closure rules, template/workflow rules and stage edit rights, and finally calls the
 * per-stage validators. Template properties and the user-given stage names are read from the
 * request's transient values, and stage validators are looked up by stage internal name. Each
 * failure is reported by throwing SDPAPIException with a numeric code.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.release.utils.ReleaseAPIUtil;
import com.calvodex.servicedesk.release.utils.ReleaseAdminUtil;
import com.calvodex.servicedesk.release.utils.ReleaseAuthUtil;
import com.calvodex.servicedesk.release.utils.ReleaseConstants;
import com.calvodex.servicedesk.release.utils.ReleaseUtil;
import com.calvodex.servicedesk.release.validator.ReleaseBaseValidator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Validates the APIRequest and Modifies the input data before sending to service.
 */
public class ReleaseDetailValidator extends TemplatingEntityValidator {
	
	private static final Logger LOGGER = Logger.getLogger(ReleaseDetailValidator.class.getName());

	
	public ReleaseDetailValidator(Entity entity) {
		super(entity);
	}
	
	@Override
	public boolean validate(Map<String,FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest) throws Exception {
		
		EntityOperation operation = apiRequest.operation;
		// The parent must pass first; if it returns false, none of the release checks run.
		boolean isValidated = super.validate(diff, currentBean, apiRequest);
		String entityName = apiRequest.entity.getName();
		
		if(!isValidated) {
			return false;
		}
		
		// Role-assignment sub-requests stop here with true and skip the template and stage checks.
		if(entityName.equals("release_to_release_role") && apiRequest.isSubRequest()) {
			return true;
		}

		HashMap templateProperties = (HashMap)apiRequest.getTransientValue("RELEASE_TEMPLATE_PROPERTIES");
		// userGivenStageList may be null, and then every per-stage delegation below is skipped.
		ArrayList userGivenStageList = (ArrayList)apiRequest.getTransientValue("USER_GIVEN_STAGES");
		LinkedHashMap<String, ReleaseBaseValidator> validatorInstances =  ReleaseAPIUtil.getInstance().getStageValidators();
		
		// This check runs for every entity and operation that reaches here, before any
		// release-specific rule.
		validateTemplateFields(diff, currentBean, apiRequest, templateProperties);
		
		// Because && binds tighter than ||, this branch covers any ADD of a release but an UPDATE
		// only when the diff is non-empty. An UPDATE with an empty diff skips all of these checks.
		if((operation == EntityOperation.ADD || operation == EntityOperation.UPDATE && diff.size()>0) && entityName.equals("release")) {
			// Mandatory checks run before handleClosureRuleViolation merges template defaults into
			// the bean. On ADD they account for those defaults through the template default JSON
			// instead.
			checkMandatoryFields(diff, currentBean, apiRequest, templateProperties, userGivenStageList, validatorInstances);
			handleClosureRuleViolation(diff, currentBean, apiRequest, templateProperties, validatorInstances);
			validateRelDefaultFields(diff, currentBean, apiRequest);
			if(userGivenStageList != null) {
				// Stages are validated in list order, and the first stage validator that throws
				// stops the rest.
				for (Object o : userGivenStageList) {
					String stageName = (String) o;
					ReleaseBaseValidator stageInstance = validatorInstances.get(stageName);
					stageInstance.validate(diff, currentBean, apiRequest, templateProperties);
				}
			}
		}else if(entityName.equals("release_to_release_role")) {
			if(userGivenStageList != null) {
				// For role assignments only the first listed stage's validator runs.
				ReleaseBaseValidator stageInstance = validatorInstances.get(userGivenStageList.get(0));
				stageInstance.validate(diff, currentBean, apiRequest, templateProperties);
			}
		}

		return isValidated;
	}
	
	
	private void validateRelDefaultFields(Map<String,FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest) throws Exception {
		
		// oldBean is null when the request has no authInfo. It is used below to check stage
		// permissions against the stored release.
		EntityBeanObject oldBean = apiRequest.authInfo != null? apiRequest.authInfo.oldBean : null;
		// A null diff counts as every field edited, so the emergency check also runs then.
		boolean isValueEdited = diff == null || diff.containsKey("template") || diff.containsKey("workflow");
		
		if(isValueEdited && !currentBean.isNull("template") && !currentBean.isNull("workflow")) {
			EntityBeanObject workflow = (EntityBeanObject) currentBean.getEntityBeanObject("workflow");
			EntityBeanObject template = (EntityBeanObject) currentBean.getEntityBeanObject("template");
			
			// An emergency template requires a workflow whose type is "emergency", compared
			// without regard to case. Otherwise error 4001 is raised on "workflow".
			if (template.optBoolean("is_emergency") && (!"emergency".equalsIgnoreCase(workflow.optString("type")))) {
				throw new SDPAPIException("api.common.template.error.emergencywf", 4001, "workflow");

			}
		}
			if(diff != null) {
				if(diff.containsKey("workflow") || diff.containsKey("template")) {
						// Only the keys actually in the diff go into the error. For example, a
						// diff with just "template" yields ["template"].
						List<String> fieldsProvided = Stream.of("workflow", "template").filter(diff::containsKey).collect(Collectors.toList());
						if (!ReleaseAuthUtil.getInstance().canEditStage(oldBean, ReleaseAdminUtil.ReleaseStages.SUBMISSION.getInternalName(), apiRequest.userId)) {
							throw new SDPAPIException("api.validation.unauthorised", 4021, fieldsProvided);
						}
						// Once the release has passed the submission stage, changing template or
						// workflow is refused. The exception is a super user whose bean stage's
						// internal name is the submission stage.
						if (ReleaseUtil.getInstance().isStageCrossed(oldBean,ReleaseAdminUtil.ReleaseStages.SUBMISSION.getInternalName()) && !(ReleaseAuthUtil.getInstance().isSuperUser(oldBean,apiRequest.userId) && currentBean.has("stage") && currentBean.optJSONObject("stage").optString("internal_name").equals(ReleaseAdminUtil.ReleaseStages.SUBMISSION.getInternalName()))) {
							throw new SDPAPIException("api.release.validation.crossedstage.edit_failure", 4001, fieldsProvided);
					}
				}
			}
		// Stage/status validation runs whether or not template or workflow changed, and it also
		// receives a null diff.
		ReleaseUtil.getInstance().validateReleaseStageStatus(diff,currentBean);
	}
	
	/**
	 * Left empty, so calling it on this validator fills no user-defined-field defaults.
	 */
	public void fillUdfDefaultValues(EntityBeanObject bean) {
	}
	
	private void checkMandatoryFields(Map<String,FieldDiff> diff, EntityBeanObject currentBean , APIRequest apiRequest, HashMap templateProperties, ArrayList userGivenStageList, LinkedHashMap<String, ReleaseBaseValidator> validatorInstances) throws Exception {

		// A true transient flag skips every mandatory check; an absent or false flag runs them.
		if(apiRequest.getTransientValue("skip_mandatory_validation")!=null && (Boolean)apiRequest.getTransientValue("skip_mandatory_validation"))
			return;
		HashSet<String> violatedFields = new HashSet<>();
		StringBuilder errMsg = new StringBuilder();
		List fields = new ArrayList();
		EntityOperation operation = apiRequest.operation;
		
		// On ADD, template default values count as supplied values. On UPDATE an empty JSONObject
		// is used, so only the bean's own values count.
		JSONObject templateDefaultJSON = (operation.equals(EntityOperation.ADD)) ? (JSONObject) templateProperties.get("DEFAULT_TEMPLATE_VALUES_FIELDS") : new JSONObject();
		if (operation.equals(EntityOperation.ADD) || (operation.equals(EntityOperation.UPDATE) && diff != null && (diff.containsKey("stage") || diff.containsKey("status")))) {

			HashMap templateMandatoryObj = (HashMap) (HashMap) templateProperties.get("LAYOUT_WISE_MANDATORY_FIELDS");
			HashSet stagemandatoryFields = (HashSet) templateMandatoryObj.get("general");
			// "comment" fails only when the general layout marks it mandatory, the bean's value is
			// null or empty, and the template has no default for it. Example: mandatory, bean
			// comment "", no default gives 4012 on "comment".
			if (stagemandatoryFields.contains("comment") && (currentBean.isNull("comment") || "".equals(currentBean.optString("comment"))) && templateDefaultJSON.isNull("comment")) {
				throw new SDPAPIException("api.validation.mandatory", 4012, "comment");
			}
		}
		
		if (userGivenStageList != null) {
			for (Object o : userGivenStageList) {
				String stageName = (String)o;
				ReleaseBaseValidator stageInstance = validatorInstances.get(stageName);
				// Violations from every stage are gathered into one list, so a single exception
				// names all missing fields across stages.
				violatedFields = stageInstance.getMandatoryViolatedFields(stageName, currentBean, apiRequest, templateProperties, templateDefaultJSON);
				if (!violatedFields.isEmpty()) {
					fields.addAll(violatedFields);
					errMsg.append(stageName).append(":").append(violatedFields.toString());
				}
			}
		}
		
		if(!fields.isEmpty()) {
			throw new SDPAPIException("api.validation.mandatory", 4012, fields);
		}
	}
	
	/**
	 * Check user provided fields are part of template fields or not.
	 * 
	 * @param diff
	 * @param currentBean
	 * @param apiRequest
	 * @param templateProperties
	 * @throws Exception
	 */
	private void validateTemplateFields(Map<String,FieldDiff> diff, EntityBeanObject currentBean , APIRequest apiRequest, HashMap templateProperties) throws Exception {
		Set<String> fieldlist = ReleaseAdminUtil.getInstance().getFieldsNotInTemplate(diff, currentBean, templateProperties, apiRequest);
		if (!fieldlist.isEmpty()) {
			// Internal names are converted to display names for the message. The HashSet drops
			// duplicate display names.
			fieldlist = new HashSet<>(ReleaseAPIUtil.getInstance().getFieldDisplayNames(new JSONArray(fieldlist),Entity.getByName("release")));
			throw new SDPAPIException(SDResourceBundle.getDefaultLocaleResourceBundle().getString("api.validation.common.fieldnotintemplate", new Object[] {fieldlist}),4011,new ArrayList(fieldlist));
		}
	}
	
	private void handleClosureRuleViolation(Map<String, FieldDiff> diff, EntityBeanObject currentBean , APIRequest apiRequest, HashMap templateProperties, LinkedHashMap<String, ReleaseBaseValidator> validatorInstances) throws Exception {
		
		// On ADD, template defaults for stage/status fields are merged when the request is not
		// from the client, has no Referer, or has a Referer containing "forwardTo=apidoc".
		if(apiRequest.operation == EntityOperation.ADD && (!apiRequest.requestPolicy.fromClient || apiRequest.getTransientValue("Referer")==null || apiRequest.getTransientValue("Referer").toString().contains("forwardTo=apidoc") )) { // Operation is Add
			JSONObject defaultValueJSON = (JSONObject) templateProperties.get("DEFAULT_TEMPLATE_VALUES_FIELDS");
			Iterator relDefFields = ReleaseConstants.STAGE_STATUS_FIELDS.iterator();
			while(relDefFields.hasNext()) {
				String field = (String) relDefFields.next();
				// Only fields the bean lacks are filled, so stage or status values the user gave
				// are never overwritten.
				if(!currentBean.has(field) && defaultValueJSON.has(field)) {
					JSONObject tempJSON = new JSONObject();
					tempJSON.put(field, defaultValueJSON.opt(field));
					currentBean.merge(tempJSON); // Sets Default value from Template to bean
				}
			}
		}

		// An empty array means no closure rule applies and nothing below runs.
		JSONArray stagesToCheck = getStagesForClosureRuleViolation(diff, apiRequest,currentBean);
		LOGGER.log(Level.FINE, "stage to be checked for release module :{0}", stagesToCheck.toString());
		if(stagesToCheck.length() > 0) {
			HashSet<String> violatedFields = new HashSet<>();
			String errMsg = "";
			List fields = new ArrayList();
			JSONObject stageJSON;
			HashMap StagewiseClosureFields = ReleaseAdminUtil.getInstance().getStageWiseClosureMandateFields();
			HashMap fieldsVSDisplayNameMap = ReleaseAdminUtil.getInstance().getClosureFieldDisplayNameFromCache();
			for(int i=0 ; i<stagesToCheck.length() ; i++) {
				stageJSON = (JSONObject) stagesToCheck.getJSONObject(i);
				String stageInternalName = stageJSON.optString("internal_name");
				ReleaseBaseValidator stageInstance = validatorInstances.get(stageInternalName);
				violatedFields = stageInstance.checkForClosureRuleViolation(stageInternalName, currentBean, templateProperties, apiRequest, StagewiseClosureFields);
				if(!violatedFields.isEmpty()) {
					// This is the opposite of the merge condition above. For client requests with
					// a non-apidoc Referer, internal field names are swapped for cached display
					// names, in the order the loop visits them.
					if(apiRequest.requestPolicy.fromClient && apiRequest.getTransientValue("Referer")!=null && !apiRequest.getTransientValue("Referer").toString().contains("forwardTo=apidoc")) {
						ArrayList tempList = new ArrayList();
						for(String fieldname : violatedFields) {
							tempList.add((String) fieldsVSDisplayNameMap.get(fieldname));
						}
						violatedFields = new LinkedHashSet(tempList);
					}
					fields.addAll(violatedFields);
					// getStagesForClosureRuleViolation returns at most one stage, so errMsg ends
					// up as that stage's name.
					errMsg = stageJSON.optString("name");
				}
			}
			if(!fields.isEmpty()) {
				throw new SDPAPIException("api.admin.closurerule.error.ruleviolated",errMsg, 4003, fields);
			}
		}
	}
	
	public JSONArray getStagesForClosureRuleViolation(Map<String,FieldDiff> diff, APIRequest apiRequest, EntityBeanObject currentBean) {
		JSONArray stagesToCheck = new JSONArray();
		
		// An UPDATE that changes neither stage nor status returns an empty array. ADD always
		// continues.
		if(apiRequest.operation.equals(EntityOperation.UPDATE) && (diff == null || (!diff.containsKey("stage") && !diff.containsKey("status")))) {
			return stagesToCheck;
		}
		
		EntityBeanObject newStage = (EntityBeanObject) currentBean.getEntityBeanObject("stage");
		EntityBeanObject newStatus = (EntityBeanObject) currentBean.getEntityBeanObject("status");
		// The new stage is added only when the new status type is one of the completed, success or
		// failed types, so the array holds zero or one stage.
		if(Arrays.asList(ReleaseConstants.COMPLETED_SUCCESS_FAILED_STATUS_TYPES).contains(newStatus.optString("status_type"))) {
			stagesToCheck.put(newStage);
		}
		return stagesToCheck;
	}
}
