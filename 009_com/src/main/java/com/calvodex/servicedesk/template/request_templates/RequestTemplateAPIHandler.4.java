package com.calvodex.servicedesk.template.request_templates;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.calvodex.servicedesk.framework.form.StatusMessageForm;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Turns request and service template API input into form values, and copies those values into the
 * template rows of a DataObject.
 */
public class RequestTemplateAPIHandler
{

	private static Logger logger = Logger.getLogger(RequestTemplateAPIHandler.class.getName());

	/**
	 * Null here. It must be filled before saveTemplateDefaultValues reads it, or any default value
	 * key other than resolution or description throws.
	 */
	private static Map<String, String> systemFieldToTableMap = null;
	/**
	 * Null here. It must be filled before setFormValues runs its layout checks, or they throw.
	 */
	private static ArrayList<String> mandatoryFields = null;

	/**
	 * Method used to save user group mapping for service/request template.
	 * Adds one mapping row per selected user group when the template is shown to requesters.
	 *
	 * @param reqTempForm RequestTemplateForm
	 * @param tempDO      DataObject
	 * @throws Exception
	 */
	public void saveUserGroups(RequestTemplateForm reqTempForm, DataObject tempDO) throws Exception
	{
		logger.log(Level.FINE, "came into saveUserGroups");
		String tableName = null;
		String temp_id_colName = null;
		Long userGroupID = null;
		Row tempRow = tempDO.getRow("RequestTemplate_List");

		// A true template type means a service template, so mappings go to the service tables and
		// use the service template id column.
		tableName = reqTempForm.getTemplateType() ? "ServiceUserGroupMapping" : "TemplateUGMapping";
		temp_id_colName = reqTempForm.getTemplateType() ? "SERVICETEMPLATEID" : "TEMPLATEID";
		if (reqTempForm.getShowToRequester())
		{
			JSONArray userGroups = reqTempForm.getSelectedUserGroupsId();
			if (userGroups != null)
			{
				for (int i = 0; i < userGroups.length(); i++)
				{
					// Elements may be bare Long ids or objects carrying an "id". For any other
					// element type, the id from the previous element is reused.
					if (userGroups.get(i) instanceof Long)
					{
						userGroupID = (Long) userGroups.get(i);
					}
					if (userGroups.get(i) instanceof JSONObject)
					{
						JSONObject userGroupObj = userGroups.getJSONObject(i);
						userGroupID = userGroupObj.getLong("id");
					}
					Row userGroupRow = new Row(tableName);
					userGroupRow.set("USERGROUPID", userGroupID);
					// The mapping always points at TEMPLATEID of the template row, whichever
					// column name it is stored under.
					userGroupRow.set(temp_id_colName, tempRow.get("TEMPLATEID"));
					tempDO.addRow(userGroupRow);
				}
			}
		}
	}

	/**
	 * Turns placeholder tokens back into their characters. None of the tokens holds a regex
	 * metacharacter, so replaceAll matches them as plain text. Only the resolution content goes
	 * through this; the description does not.
	 */
	private String checkJSONString(String jsonString)
	{
		jsonString = jsonString.replaceAll("@@hash@@", "#");
		jsonString = jsonString.replaceAll("@@ampersand@@", "&");
		jsonString = jsonString.replaceAll("@@percentage@@", "%");
		jsonString = jsonString.replaceAll("@@question@@", "?");
		jsonString = jsonString.replaceAll("@@rightarrow@@", ">");
		jsonString = jsonString.replaceAll("@@leftarrow@@", "<");
		return jsonString;
	}

	/**
	 * Method used to save Template default values mapping for service/request template
	 * Operations like 1. addition of new default values
	 * 2. update of existing default values (clearing the existing row and setting the new values)
	 *
	 * @param reqTempForm RequestTemplateForm
	 * @param tempDO      DataObject
	 * @throws Exception
	 */
	public void saveTemplateDefaultValues(RequestTemplateForm reqTempForm, DataObject tempDO) throws Exception
	{
		logger.log(Level.FINE, "came into savetemplatedefaultvalues");

		Row templateFieldsRow = null;
		Boolean addOperation = true;
		Row reqTempRow = tempDO.getRow("RequestTemplate_List");
		JSONObject default_values = reqTempForm.getDefaultValues();

		// Status is added before the keys are iterated, so a default of 1 is saved whenever the
		// input leaves status out.
		if (!default_values.has("status")) {
			// set the default status while saving template
			default_values.put("status", 1);
		}

		Iterator field_keys = default_values.keys();
		if (tempDO.containsTable("RequestTemplate_Fields"))
		{ // Update operation. Fetching the existing default value fields, setting all the fields to null and creating the new fields in this list.
			templateFieldsRow = tempDO.getRow("RequestTemplate_Fields");
			addOperation = false;
			Long tempId = (Long) templateFieldsRow.get("TEMPLATEID");
			// Keeps TEMPLATEID and clears the other twenty positions. This stops fields left out
			// of this request from keeping their old defaults. The list has 21 entries in all.
			List emptyRow = new ArrayList<>(Arrays.asList(new Long[]{tempId, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null}));
			templateFieldsRow.setAll(emptyRow);
		}
		else
		{ // Create a new row
			templateFieldsRow = new Row("RequestTemplate_Fields");
			templateFieldsRow.set("TEMPLATEID", reqTempRow.get("TEMPLATEID"));
		}
		while (field_keys.hasNext())
		{
			String fieldName = (String) field_keys.next();
			if (fieldName.equals("resolution"))
			{
				String resolution_content = default_values.getJSONObject("resolution").optString("content");
				resolution_content = checkJSONString(resolution_content);
				templateFieldsRow.set("RESOLUTION", resolution_content);
			}
			else if (fieldName.equals("description"))
			{
				String desc_content = default_values.getJSONObject("description").optString("content");
				templateFieldsRow.set("DESCRIPTION", desc_content);
			}

			else if (systemFieldToTableMap.containsKey(fieldName))
			{
				String field_value = systemFieldToTableMap.get(fieldName);
				templateFieldsRow.set(field_value, default_values.get(fieldName));
				// A service category default also moves the template under that parent service.
				// That is why the template row is updated at the end even when only defaults
				// change.
				if (fieldName.equals("service_category"))
				{
					reqTempRow.set("PARENT_SERVICE", default_values.get(fieldName));
				}
			}
		}
		if (addOperation)
		{
			tempDO.addRow(templateFieldsRow);
		}
		else
		{
			tempDO.updateRow(templateFieldsRow);
		}
		tempDO.updateRow(reqTempRow);
	}

	public Boolean saveorUpdateTemplateDetails(RequestTemplateForm reqTempForm, DataObject tempDO, Boolean is_service_template) throws Exception
	{
		logger.log(Level.FINE, "came into saveOrUpdateTemplateDetails function");
		Boolean addOperation = false;
		Row tempRow = null;

		// Whether the DataObject already holds the template row decides between adding and
		// updating.
		if (tempDO.containsTable("RequestTemplate_List"))
		{
			tempRow = tempDO.getRow("RequestTemplate_List");
		}
		else
		{
			tempRow = new Row("RequestTemplate_List");
			addOperation = true;
		}

		String tempName = reqTempForm.getTempName();

		if (addOperation)
		{
			tempRow.set("CREATEDTIME", System.currentTimeMillis());
			tempRow.set("CREATEDBY", reqTempForm.getCreatedBy());
			tempRow.set("IS_CATALOG_TEMPLATE", reqTempForm.getTemplateType());
		}

		// A default template keeps its stored name and comments.
		if (!reqTempForm.getDefaultTemplate())
		{
			tempRow.set("TEMPLATENAME", tempName);
			tempRow.set("COMMENTS", reqTempForm.getTempComments());
		}

		tempRow.set("SHOWTOREQUESTER", reqTempForm.getShowToRequester());

		if (reqTempForm.getSelectedGroupsId() != null && reqTempForm.getSelectedGroupsId().length() > 0)
		{
			tempRow.set("HAS_GROUP", true);
		}
		else
		{
			tempRow.set("HAS_GROUP", false);
		}
		if (reqTempForm.getSelectedUserGroupsId() != null && reqTempForm.getSelectedUserGroupsId().length() > 0)
		{
			tempRow.set("HAS_USER_GROUP", true);
		}
		else
		{
			tempRow.set("HAS_USER_GROUP", false);
		}
		tempRow.set("ALLSHOULDAPPROVE", reqTempForm.getAllShouldApprove());
		tempRow.set("FIRSTRESPONSE", reqTempForm.getAnyCanApprove());
		if (is_service_template)
		{
			ServiceTemplateForm servTempForm = (ServiceTemplateForm) reqTempForm;
			tempRow.set("SLAID", servTempForm.getSLAId());
			tempRow.set("AUTOAPPROVAL", servTempForm.getApprovalNotification());
			tempRow.set("ASSIGNTECHIFAPPROVED", servTempForm.getAssignTechIfApproved());
			// For service templates the parent service is set only on creation. Later changes come
			// from the service_category default value.
			if (addOperation)
			{
				tempRow.set("PARENT_SERVICE", reqTempForm.getServiceCategoryId());
			}
			tempRow.set("RESOURCE_VIEW", servTempForm.getResourceView());

			boolean isCostEnabled = servTempForm.getIsCostEnabled();
			tempRow.set("IS_COST_ENABLED", isCostEnabled);
			Row serviceCostRow = tempDO.getRow("ServiceTemplate_Cost");
			if (isCostEnabled)
			{

				String costInfo = servTempForm.getCostInfo();
				// Cost comments are cut to 2000 characters. A 2500-character text keeps its first
				// 2000.
				if (costInfo != null && costInfo.length() > 2000)
				{
					costInfo = costInfo.substring(0, 2000);
				}

				if (serviceCostRow == null)
				{// save the cost details into ServiceTemplate_Cost table
					serviceCostRow = new Row("ServiceTemplate_Cost");
					serviceCostRow.set("TEMPLATEID", tempRow.get("TEMPLATEID"));
					serviceCostRow.set("TEMPLATECOST", servTempForm.getTemplateCost());
					serviceCostRow.set("ADDITIONALCOMMENTS", costInfo);
					tempDO.addRow(serviceCostRow);
				}
				else
				{// update the cost details
					serviceCostRow.set("TEMPLATECOST", servTempForm.getTemplateCost());
					serviceCostRow.set("ADDITIONALCOMMENTS", costInfo);
					tempDO.updateRow(serviceCostRow);
				}
			}
			else if(serviceCostRow != null)
			{// delete one entry from ServiceTemplate_Cost table
				tempDO.deleteRow(serviceCostRow);
			}
		}
		else
		{
			tempRow.set("PARENT_SERVICE", reqTempForm.getServiceCategoryId());
		}

		tempRow.set("TRIGGERTASKONAPPROVE", reqTempForm.getTriggerTaskOnApprove());
		tempRow.set("TRIGGERTASKONCREATE", reqTempForm.getTriggerTaskOnCreate());
		tempRow.set("HELP_TEXT", reqTempForm.getHelpText());
		tempRow.set("TECHNICIAN_HELP_TEXT", reqTempForm.getTechnicianHelpText());

		// Places a new template last under its parent service. With a current maximum of 4, it
		// gets sort index 5.
		if (addOperation && ServiceCatalogUtil.getInstance().isReorderEnabled())
		{
			Long parentService = (Long) tempRow.get("PARENT_SERVICE");
			Long sortIndex = ServiceCatalogUtil.getInstance().getMaximumSortIndex("RequestTemplate_List", parentService, is_service_template);
			sortIndex = sortIndex + 1;
			tempRow.set("SORTINDEX", sortIndex);
		}

		if (addOperation)
		{
			tempDO.addRow(tempRow);
		}
		else
		{
			tempDO.updateRow(tempRow);
		}
		// Always true. Failures surface as exceptions.
		return true;
	}

	public Boolean isOperationSuccess(RequestTemplateForm reqTempForm)
	{
		StatusMessageForm respObj = reqTempForm.getResponseObj();
		// Any message key on the response counts as a failure.
		if (respObj.getMessageKey() != null)
		{
			return false;
		}
		return true;
	}

	public void setFormValues(Boolean fromCopyTemp, JSONObject inputData, RequestTemplateForm reqTemplateForm, String templateName) throws Exception
	{
		SDResourceBundle bnd = new SDResourceBundle(reqTemplateForm.getUserId());
		String isForPreview = inputData.optString("is_for_preview", "false");
		Boolean isCatalog = inputData.getBoolean("is_service_template");
		Boolean isValidLayout = true;
		JSONObject layoutObject = new JSONObject();
		String tempName = templateName;
		String comments = inputData.optString("description");
		// The literal text "null" counts as no description.
		if (comments == null || comments.trim().equals("null"))
		{
			comments = "";
		}
		Boolean show_to_requester = inputData.optBoolean("show_to_requester");
		String help_text = inputData.optString("help_text");
		String technician_help_text = inputData.optString("technician_help_text");

		reqTemplateForm.setTemplateType(isCatalog);
		reqTemplateForm.setTempName(tempName);
		// This must be set before validateLayoutArray, which requires a requester layout only when
		// the template is shown to requesters.
		reqTemplateForm.setShowToRequester(show_to_requester);

		Long servCatId = null;
		if (inputData.has("service_category"))
		{
			servCatId = inputData.getLong("service_category");
			reqTemplateForm.setServiceCategoryId(servCatId);
		}

		JSONObject i_data = inputData.getJSONObject("request");

		// Outside preview, the category inside "request" overrides the top-level one. Any
		// is_for_preview value other than "false" counts as preview.
		if (isForPreview.equals("false") && i_data.has("service_category"))
		{
			servCatId = i_data.getLong("service_category");
			reqTemplateForm.setServiceCategoryId(servCatId);
		}

		ArrayList<String> tableList = getUDFTableList(reqTemplateForm);
		ArrayList<String> udfFieldsList = getTemplateUDFFields(tableList);

		reqTemplateForm.setModuleSpecificUDFFields(udfFieldsList);
        JSONArray layouts = inputData.getJSONArray("layouts");
		ArrayList<String> reqFieldsList = new ArrayList<>();
		ArrayList<String> techFieldsList = new ArrayList<>();
		ArrayList<String> requesterCanEditFields = new ArrayList<>();

		JSONObject default_values = inputData.getJSONObject("request");
		// Copying a template skips every layout check. Each failed check records an error on the
		// form and returns with the form only partly filled, so callers must check
		// isOperationSuccess.
		if (!fromCopyTemp)
		{
            if (validateLayoutArray(reqTemplateForm, layouts) == false)
			{
				return;
			}
			JSONArray techLayout = getLayoutConf(layouts, "technician_layout");
			isValidLayout = validateLayoutValues(reqTemplateForm, techFieldsList, techLayout, techLayout.length(),1, true, bnd.getString("common.technician.layout"));
			if (!isValidLayout)
			{
				return;
			}
			JSONArray reqLayout = getLayoutConf(layouts, "requester_layout");
			isValidLayout = validateLayoutValues(reqTemplateForm, reqFieldsList, reqLayout, reqLayout.length(),1, true, bnd.getString("common.requester.layout"));
			if (!isValidLayout)
			{
				return;
			}
			// Site is always present in both layouts. It is appended at the end when missing.
			if (!techFieldsList.contains("site"))
			{
				addSiteFieldAtLayoutEnd(techLayout, true);
				techFieldsList.add("site");
			}
			if (!reqFieldsList.contains("site"))
			{
				addSiteFieldAtLayoutEnd(reqLayout, false);
				reqFieldsList.add("site");
			}

			requesterCanEditFields = getRequesterCanEditFields(techLayout);

			// Every requester layout field must be marked requester-editable in the technician
			// layout. The error lists the fields that are not.
			if (requesterCanEditFields != null && !requesterCanEditFields.containsAll(reqFieldsList))
			{
				ArrayList fieldslist = new ArrayList(reqFieldsList);
				ArrayList paramList = new ArrayList();
				fieldslist.removeAll(requesterCanEditFields);
				paramList.add(fieldslist.toString());
				paramList.add("common.requester.layout");
				reqTemplateForm.setResponseObj("sdp.requester.can.edit.fields.error", "error", paramList, null);
				return;
			}
			Boolean hasStatus = true;
			// Status is added for a moment so that the mandatory check does not fail on status
			// alone. It is removed again before requester fields are compared with technician
			// fields.
			if (!reqFieldsList.contains("status"))
			{
				hasStatus = false;
				reqFieldsList.add("status");
			}
			if (techFieldsList == null || !techFieldsList.containsAll(mandatoryFields))
			{
				ArrayList paramList = new ArrayList();
				paramList.add(mandatoryFields.toString());
				paramList.add("common.technician.layout");
				reqTemplateForm.setResponseObj("Mandatory.fields.not.found.in.layout", "error", paramList, null);
				return;
			}
			else if (reqFieldsList == null || (show_to_requester && !reqFieldsList.containsAll(mandatoryFields)))
			{
				ArrayList paramList = new ArrayList();
				paramList.add(mandatoryFields.toString());
				paramList.add("common.requester.layout");
				reqTemplateForm.setResponseObj("Mandatory.fields.not.found.in.layout", "error", paramList, null);
				return;
			}
			if (!hasStatus)
			{
				reqFieldsList.remove("status");
			}
			// Requester layout fields must be a subset of the technician layout fields. The error
			// lists the requester fields missing from the technician layout.
			if (!techFieldsList.containsAll(reqFieldsList))
			{
				ArrayList missingTechFieldsList = (ArrayList) reqFieldsList.clone();
				missingTechFieldsList.removeAll(techFieldsList);
				reqTemplateForm.setResponseObj("some.req.fields.not.present.in.tech.fields.msg", "error", missingTechFieldsList,null);
				return;
			}

			// Both CSI and impact checks run on the technician list first, so its error is the one
			// reported.
			if (!validateCSIFieldCheck(reqTemplateForm, techFieldsList))
			{
				return;
			}
			else if (!validateCSIFieldCheck(reqTemplateForm, reqFieldsList))
				return;

			if (!validateImpactDetailsCheck(reqTemplateForm, techFieldsList))
			{
				return;
			}
			else if (!validateImpactDetailsCheck(reqTemplateForm, reqFieldsList))
				return;
		}

		JSONObject taskDetails = inputData.optJSONObject("task_configurations");

		JSONArray user_groups = inputData.optJSONArray("user_groups");
		JSONArray support_groups = inputData.optJSONArray("support_groups");

		reqTemplateForm.setTempComments(comments);
		reqTemplateForm.setSelectedGroupsId(support_groups);
		reqTemplateForm.setSelectedUserGroupsId(user_groups);
		reqTemplateForm.setTemplateType(isCatalog);
		reqTemplateForm.setHelpText(help_text);
		reqTemplateForm.setTechnicianHelpText(technician_help_text);
		reqTemplateForm.setDefaultValues(default_values);
		reqTemplateForm.getDefaultValues();

		if (taskDetails != null)
		{
			// getBoolean throws when either flag is missing from task_configurations.
			Boolean trigger_after_creation = taskDetails.getBoolean("trigger_after_creation");
			Boolean trigger_after_approval = taskDetails.getBoolean("trigger_after_approval");
			// A task set cannot trigger both on creation and on approval.
			if (trigger_after_creation && trigger_after_approval)
			{
				reqTemplateForm.setResponseObj("trigger.after.creation.and.approval.not.possible.msg", "error", null, null);
				return;
			}
			reqTemplateForm.setTriggerTaskOnCreate(trigger_after_creation);
			reqTemplateForm.setTriggerTaskOnApprove(trigger_after_approval);
		}
		if (isCatalog)
		{
			// A service template form is required here; any other form type throws on this cast.
			ServiceTemplateForm servTempForm = (ServiceTemplateForm) reqTemplateForm;

			JSONObject approvalConf = new JSONObject();
			JSONArray approvalLevels = new JSONArray();

			Long slaId = null;
			if (inputData.has("sla"))
			{
				slaId = inputData.getLong("sla");
				servTempForm.setSLAId(slaId);
			}

			// Approval levels are read only outside preview and only when the input has them.
			if ("false".equals(isForPreview))
			{
				approvalConf = inputData.optJSONObject("approval_configurations");
				approvalLevels = inputData.optJSONArray("approval_levels");
                if(approvalLevels != null) {
                    if(!validateApprovalLevels(reqTemplateForm, approvalLevels)){
                        return;
                    }
                    initApprovalConf(servTempForm, isCatalog, approvalConf, approvalLevels);
                }
			}

			if (inputData.optBoolean("is_cost_enabled") && inputData.has("cost_details"))
			{
				JSONObject costInfoObject = inputData.getJSONObject("cost_details");

				servTempForm.setIsCostEnabled(true);
				// A missing service_cost is stored as 0.
				servTempForm.setTemplateCost(costInfoObject.optDouble("service_cost",0));
				servTempForm.setCostInfo(costInfoObject.optString("cost_comments"));
			}

			reqTemplateForm = servTempForm;
		}

		// An explicit null clears the image. An absent key leaves the current image unchanged.
		if(inputData.has("template_image")) {
			if(inputData.isNull("template_image")){
				reqTemplateForm.setTemplateImage(null);
			} else {
				reqTemplateForm.setTemplateImage(inputData.getString("template_image"));
			}
		}
		reqTemplateForm.setLayoutDetails(layouts);
	}

	public Boolean validateLayoutArray(RequestTemplateForm reqTempForm, JSONArray layouts) throws Exception {
		for (int i = 0; i < layouts.length(); i++) {
			JSONObject layoutObj = layouts.getJSONObject(i);
			// This local list shadows the static mandatoryFields and holds only the attributes
			// every layout must carry.
			ArrayList<String> mandatoryFields = new ArrayList<>(Arrays.asList("name", "sections"));
			if (checkMandatoryFields(reqTempForm, mandatoryFields, layoutObj, "Layout") == false) {
				return false;
			}
			if (checkFieldType(reqTempForm, layoutObj.get("name"), "name", "Layouts Attribute") == false) {
				return false;
			}
			if (checkFieldType(reqTempForm, layoutObj.get("sections"), "sections", "Layouts Attribute") == false) {
				return false;
			}
		}
		int techIndex = getLayoutIndex(layouts, "technician_layout");
		int reqIndex = getLayoutIndex(layouts, "requester_layout");
		ArrayList<String> paramList = new ArrayList<>();
		if (techIndex == -1) {
			paramList.add("common.technician.layout");
			reqTempForm.setResponseObj("sdp.api.validation.mandatory.notfound", "error", paramList, null);
			return false;
		}
		// The technician layout is always required. The requester layout is required only when the
		// template is shown to requesters.
		if (reqTempForm.getShowToRequester() && reqIndex == -1) {
			paramList.add("common.requester.layout");
			reqTempForm.setResponseObj("sdp.api.validation.mandatory.notfound", "error", paramList, null);
			return false;
		}
		return true;
	}

}
