/*
 * Implements entity data for service desk requests, whose rows live in the WorkOrder,
 * WorkOrderStates and WorkOrder_Queue tables. Reading goes from rows to server-format JSON
 * (generateOutputReqJson over the template's fields), then to v3 JSON (invokeConstructResponse).
 * Writing goes the other way: updateInputJSONToDO cleans the v3 input, and convertJSONToForm
 * validates it into a WorkOrderForm against a clone of the rows. WorkOrderUtil then applies the
 * form to the original DataObject, and updateEntityPropertiesAfterUpdate merges the reported
 * results into entityProperties. The statusID field is state shared between these paths: when set,
 * it overrides the status in cloned rows and in the new side's server JSON, and a successful
 * update refreshes it from the updated rows.
 */
package com.calvodex.servicedesk.setup.workflow.entitydata;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ResultObject;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.servlet.util.RequestV3OperationUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.adventnet.servicedesk.workorder.form.WorkOrderForm;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAPIUtil;
import com.calvodex.servicedesk.framework.util.MessageUtil;
import com.calvodex.servicedesk.sdpapi.request.RequestV3APIUtil;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;
import com.calvodex.servicedesk.workorder.util.WorkOrderValidationUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class RequestEntityData extends EntityData {
	private static Logger logger = Logger.getLogger(RequestEntityData.class.getName());
	/**
	 * Department name written into the placeholder DepartmentDefinition row when the requester has
	 * no department.
	 */
	private static final String NONEVALUE = "None";
	/**
	 * Status forced onto the new state; null leaves the status in the rows as it is.
	 */
	private Long statusID;

	public RequestEntityData(DataObject newEntityDO, DataObject oldEntityDO) {
		super("Request", newEntityDO, oldEntityDO, null);
	}

	/**
	 * Only the new state is known, so getDiffJSONObject returns {} and the old-side fetch returns
	 * null for this entity.
	 */
	public RequestEntityData(DataObject newEntityDO) {
		super("Request", newEntityDO, null, null);
	}

	/**
	 * A request given as its v3 beans (WorkOrder) before and after the change.
	 */
	public RequestEntityData(JSONObject newEntityJSON, JSONObject oldEntityJSON) {
		super("Request", newEntityJSON, oldEntityJSON, null);
	}

	public Long getStatusID() {
		return this.statusID;
	}

	public void setStatusID(Long statusID) {
		this.statusID = statusID;
	}

	public Long getEntityIDFromDO(DataObject dataObject) throws NullPointerException, DataAccessException, Exception {
		Long workOrderID = null;
		// Anything that is not a Long gives null instead of a ClassCastException; the other row
		// getters below cast directly.
		Object woID = dataObject.getFirstValue("WorkOrder", "WORKORDERID");
		if (woID instanceof Long) {
			workOrderID = (Long) woID;
		}
		return workOrderID;
	}

	public Long getSiteIDFromDO(DataObject dataObject) throws NullPointerException, DataAccessException, Exception {
		Long siteID = (Long) dataObject.getFirstValue("WorkOrder", "SITEID");
		return siteID;
	}

	public Long getStatusIDFromDO(DataObject dataObject) throws NullPointerException, DataAccessException, Exception {
		Long status = (Long) dataObject.getFirstValue("WorkOrderStates", "STATUSID");
		return status;
	}

	public Long getTemplateIDFromDO(DataObject dataObject) throws NullPointerException, DataAccessException, Exception {
		Long templateID = (Long) dataObject.getFirstValue("WorkOrder", "TEMPLATEID");
		return templateID;
	}

	public Long getStatusIDFromJSON(JSONObject requestJSON) throws Exception {
		return getReferredID(requestJSON, "status");
	}

	public Long getTemplateIDFromJSON(JSONObject requestJSON) throws Exception {
		return getReferredID(requestJSON, "template");
	}

	public Long getOwnerID(JSONObject requestJSON) throws Exception {
		return getReferredID(requestJSON, "technician");
	}

	public Long getOwnerID(DataObject dataObject) throws Exception {
		return (Long) dataObject.getFirstValue("WorkOrderStates", "OWNERID");
	}

	public Long getGroupID(JSONObject requestJSON) throws Exception {
		return getReferredID(requestJSON, "group");
	}

	public Long getGroupID(DataObject dataObject) throws Exception {
		// Without a WorkOrder_Queue table the request has no group, and null is returned rather
		// than reading a table that is not there.
		return dataObject.containsTable("WorkOrder_Queue") ? (Long) dataObject.getFirstValue("WorkOrder_Queue", "QUEUEID") : null;
	}

	/**
	 * The id of the entity that the request's field refers to ({"id": ...} in the v3 JSON), or null
	 * when the field is empty.
	 */
	private Long getReferredID(JSONObject requestJSON, String fieldName) {
		// Example: field "template" of {"template": {"id": "5"}} gives 5L, and a numeric id 5 is
		// read the same way. A missing field, a value that is not an object, or a missing or empty
		// "id" all give null. An id that is not a number throws NumberFormatException.
		JSONObject referred = requestJSON == null ? null : requestJSON.optJSONObject(fieldName);
		String id = referred == null ? null : referred.optString("id", null);
		return id == null || id.isEmpty() ? null : Long.valueOf(id);
	}

	public Boolean checkIsCatalogTemplateFromDO(DataObject dataObject) throws NullPointerException,
			DataAccessException, Exception {
		Boolean isCatalogTemplate = (Boolean) dataObject.getFirstValue("WorkOrder", "IS_CATALOG_TEMPLATE");
		return isCatalogTemplate;
	}

	public DataObject getEntityDOWithRequesterData() throws DataAccessException, Exception {
		return getEntityDOWithRequesterData(this.newEntityDO);
	}

	/**
	 * The given request rows (a clone) with its requester's rows, as the no-argument form gives
	 * them for newEntityDO.
	 */
	public DataObject getEntityDOWithRequesterData(DataObject entityDO) throws DataAccessException, Exception {
		// Rows are added to this clone, not to the given DataObject.
		DataObject dup_entityDO = (DataObject) entityDO.clone();
		Long requesterID = (Long) dup_entityDO.getFirstValue("WorkOrder", "REQUESTERID");
		if (requesterID != null) {
			// Only the first row of each of the requester's AaaContactInfo, SDUser and
			// DepartmentDefinition tables is added.
			DataObject userDO = HdServiceDeskUtil.getInstance().getUserFromLRUCache(requesterID);
			if (userDO.containsTable("AaaContactInfo")) {
				Row row = (Row) userDO.getFirstRow("AaaContactInfo");
				dup_entityDO.addRow(row);
			}
			if (userDO.containsTable("SDUser")) {
				Row row = (Row) userDO.getFirstRow("SDUser");
				dup_entityDO.addRow(row);
			}
			if (userDO.containsTable("DepartmentDefinition")) {
				Row row = (Row) userDO.getFirstRow("DepartmentDefinition");
				dup_entityDO.addRow(row);
			} else {
				// With a requester set, the result therefore always carries a DepartmentDefinition
				// table, falling back to this placeholder with DEPTNAME "None".
				Row deptDefRow = new Row("DepartmentDefinition");
				deptDefRow.set("DEPTNAME", NONEVALUE);
				dup_entityDO.addRow(deptDefRow);
			}
		}
		// Expects a WorkOrderStates row in the clone whenever statusID is set.
		if (statusID != null) {
			Row wosRow = dup_entityDO.getRow("WorkOrderStates");
			wosRow.set("STATUSID", statusID);
		}
		return dup_entityDO;
	}

	public JSONObject fetchDOAsServerFormatJSON(boolean forNewEntityDO, HashMap additionalProps) throws Exception {

		// A null side, such as the old side of an entity built from only the new rows, makes the
		// method return null.
		DataObject woDO = forNewEntityDO ? this.newEntityDO : this.oldEntityDO;

		if (woDO != null) {
			String operationType = "update";

			if ((additionalProps != null) && additionalProps.containsKey("OPERATION_TYPE")) {
				// The caller may override the operation type
				operationType = (String) additionalProps.get("OPERATION_TYPE");
			}

			// Carries id, operation and template so getTemplateFields can resolve the fields of
			// the request's template, passed with the "Technician" argument.
			JSONObject requestJson = new JSONObject(); // Request JSON to get template specific field
			Long requestId = this.getEntityIDFromDO(woDO);
			requestJson.put("id", requestId);
			requestJson.put("operation", operationType);
			Long reqTemplate = this.getTemplateIDFromDO(woDO);
			requestJson.put("template", reqTemplate);
			HashMap templateHash = RequestV3OperationUtil.getInstance().getTemplateFields(requestJson, woDO,
					"Technician"); // Get the template fields
			List<String> fieldsRequired = null;
			// The presence of the ForAPIValidation key, whatever its value, selects the validation
			// field list; otherwise the default list is used. convertJSONToForm sets this key
			// while reading current values.
			if ((additionalProps != null) && (additionalProps.containsKey("ForAPIValidation"))) {
				fieldsRequired = Arrays.asList(RequestV3APIUtil.getInstance().getValidationReqFields());
			}
			if (fieldsRequired == null) {
				fieldsRequired = new ArrayList<>(Arrays.asList(RequestV3APIUtil.defaultFields));
			}
			JSONObject serverFormatReqDetailsJson = new JSONObject();

			DataObject workOrderDO = woDO;
			if (forNewEntityDO) { // For New entity DO the status may not be fetched properly , so update the
									// dataobject
				Long statusIdInDO = getStatusIDFromDO(woDO);
				if (statusIdInDO == null) { // If status is not present in newEntityDO get it from the property and
											// then set it to new DO copy
					workOrderDO = (DataObject) woDO.clone();
					Row wosRow = workOrderDO.getFirstRow("WorkOrderStates");
					wosRow.set("STATUSID", getStatusID());
					workOrderDO.updateRow(wosRow);
				}
			}

			serverFormatReqDetailsJson = RequestV3APIUtil.getInstance().generateOutputReqJson(requestId, workOrderDO,
					templateHash, "Technician", fieldsRequired); // Get the Request details from the wo_DO
			if (forNewEntityDO && (statusID != null) && (serverFormatReqDetailsJson != null)) {
				serverFormatReqDetailsJson.put("status", statusID); // For new Entity provide the status from statusID
																	// property
			}

			if (operationType.equals("add") && serverFormatReqDetailsJson.has("id")) {
				serverFormatReqDetailsJson.remove("id"); // For add operation, if id key is present in new DO, remove it
			}
			return serverFormatReqDetailsJson;
		}
		return null;
	}

	public JSONObject convertServerJSONToV3JSON(JSONObject serverFormatReqDetailsJson, HashMap additionalProps)
			throws Exception {
		if (serverFormatReqDetailsJson != null) {
			JSONObject entityJSON = new JSONObject();
			// The input is rebuilt from its string form, so invokeConstructResponse works on a
			// separate object from the caller's JSON.
			SDPAPIForm apiForm = RequestV3APIUtil.getInstance()
					.invokeConstructResponse(new JSONObject(serverFormatReqDetailsJson.toString()), null);
			JSONObject apiOutput = apiForm.getResponseOutput();
			if (apiOutput != null) {
				// The output is wrapped under the module's singular name, and only the inner
				// object is kept: {"<singular name>": {...}} yields {...}. Without any output an
				// empty JSONObject is returned, while null input gives null.
				apiOutput = apiOutput.getJSONObject(apiForm.getModuleExecutor().getSingularModuleName());
				entityJSON = new JSONObject(apiOutput.toString());
			}
			return entityJSON;
		}
		return null;

	}

	/**
	 * Validates v3 input in two passes and returns a WorkOrderForm for woDO.
	 * validateAPIInputForRequestUpdate must return "success", and then the API validation runs
	 * against the current server-format values. A failure in either pass throws
	 * ServiceDeskException with error code 80002, and with REASON on its ResultObject when a
	 * message exists. Any other exception is logged and null is returned, which makes
	 * updateInputJSONToDO skip the update. additionalProps must not be null, since it is written
	 * to.
	 */
	private WorkOrderForm convertJSONToForm(DataObject woDO, JSONObject inputData, String operationType,
			HashMap additionalProps) throws ServiceDeskException {
		WorkOrderForm woForm = null;
		try {
			boolean isValidJson = false;
			String errorMessage = null;
			Long loggedInUserId = HdServiceDeskUtil.getInstance().getUserId();
			boolean skipSecurityFWValidation = false;
			if ((loggedInUserId == null) || loggedInUserId.equals(HdServiceDeskUtil.getInstance().getSystemUser())) {
				// skip FW validation for workflow/scheduler execution by system user
				skipSecurityFWValidation = true;
			}
			String validationMessage = WorkOrderValidationUtil.getInstance().validateAPIInputForRequestUpdate(inputData,
					this.newEntityJSON, HdServiceDeskUtil.getInstance().getSystemUser(), skipSecurityFWValidation); // validation
																													// for
																													// update
																													// operation

			isValidJson = "success".equals(validationMessage);

			if (isValidJson) {
				SDPAPIForm apiForm = new SDPAPIForm();
				Long woID = this.getEntityIDFromDO(woDO);
				woID = woID != null ? woID : 9999999999L; // Dummy value when the request has no ID yet
				inputData.put("id", woID);
				// Set only around this fetch, so that fetchDOAsServerFormatJSON uses the
				// validation field list for the current values.
				additionalProps.put("ForAPIValidation", true);
				JSONObject currentEntityServerFormatJSON = this.fetchDOAsServerFormatJSON(true, additionalProps);
				additionalProps.remove("ForAPIValidation");
				apiForm.setEntityCurrentValues(woID.toString(), currentEntityServerFormatJSON);
				isValidJson = RequestV3APIUtil.getInstance().invokeAPIInputValidation(woID, "update", inputData,
						apiForm);
				if (isValidJson) {

					// Only the first validated input entry is used.
					JSONObject inputServerFormatJson = apiForm.getEntityInputArray().getJSONObject(0);
					inputServerFormatJson.put("operation", operationType);

					// When the input names no template, the current template is carried over as a
					// string.
					if (!inputServerFormatJson.has("template")) {
						inputServerFormatJson.put("template", currentEntityServerFormatJSON.optString("template"));
					}

					if (inputServerFormatJson.has("resources")) {
						if (this.newEntityJSON.has("resources") && !WorkOrderAPIUtil.getInstance()
								.isResourceModified(this.newEntityJSON, inputServerFormatJson)) {
							// The resource attribute is present but not modified.
							inputServerFormatJson.remove("resources");
						}
					}

					woForm = RequestV3OperationUtil.getInstance().validateandSetInputToForm(inputServerFormatJson,
							woDO, true, false);
					// Here the input value will be having the current values in case of no input
					// value.
					RequestV3APIUtil.getInstance().setCurrentReqValuesToInput(currentEntityServerFormatJSON,
							inputServerFormatJson, woForm);

				} else {
					// The API validation messages become the exception's reason.
					Object messageArray = MessageUtil.getInstance().getStatusMessagesAsJson(apiForm);
					errorMessage = messageArray != null ? messageArray.toString() : null;
				}

			} else {
				errorMessage = validationMessage;
			}
			if (!isValidJson) {
				logger.log(Level.INFO,
						"Api validation failed for input : " + inputData.toString() + " message : " + errorMessage);
				ServiceDeskException validationExp = new ServiceDeskException("JSON validation failure");
				if (errorMessage != null) {
					ResultObject resultObj = new ResultObject();

					resultObj.setAttribute("REASON", errorMessage);
					validationExp.setResultObj(resultObj);
				}

				validationExp.setErrorCode(80002);
				throw validationExp;
			}
		} catch (ServiceDeskException sde) {
			// Validation failures are rethrown unchanged after logging.
			sde.printStackTrace();
			logger.log(Level.INFO, "ServiceDesk Exception occured while converting JSON to Form" + sde);
			throw sde;
		} catch (Exception e) {
			e.printStackTrace();
			logger.log(Level.INFO, "Exception occured while converting JSON to Form" + e);
		}
		return woForm;
	}

	public void updateInputJSONToDO(DataObject woDO, JSONObject inputJSON, String operationType,
			HashMap additionalProps) throws ServiceDeskException, Exception {

		// For add, any id is dropped. For other operations, the id from the rows overrides one in
		// the input, and if the rows have no id, the input's id stays.
		if ("add".equals(operationType)) {
			inputJSON.remove("id");
		} else {
			Long woID = getEntityIDFromDO(woDO);
			if (woID != null) {
				inputJSON.put("id", woID);
			}
		}

		removeUnsupportedFieldsForUpdate(inputJSON, operationType, additionalProps); // Remove the fields and their
																						// properties which will not be
																						// allowed for update.

		// Convert the JSON to DO through Form route, validating against a clone of the original DO
		DataObject woDOCloned = (DataObject) woDO.clone();

		if (woDOCloned != null) {
			// The status override goes only on the clone used for validation and as the second
			// argument of updateWOFormToDO.
			if (statusID != null) { // Set the status Id from the statusID property.
				woDOCloned.set("WorkOrderStates", "STATUSID", statusID);
			}
		}

		WorkOrderForm updateForm = convertJSONToForm(woDOCloned, inputJSON, operationType, additionalProps);
		// A null form, from an exception inside convertJSONToForm, skips the update and leaves
		// woDO and entityProperties untouched.
		if (updateForm != null) {
			// updateEntityPropertiesAfterUpdate reads this map back for resourceModified, newCIs
			// and statusChangeInfo entries.
			HashMap updateAdditionalProps = new HashMap();
			updateAdditionalProps.put("isForAPI", true);
			updateAdditionalProps.put("forBusinessRules", true);
			WorkOrderUtil.getInstance().updateWOFormToDO(woDO, woDOCloned, woDO.getFirstValue("WorkOrder", "WORKORDERID"),
					updateForm, null, updateAdditionalProps);

			updateEntityPropertiesAfterUpdate(woDO, updateAdditionalProps, operationType, additionalProps);
		}

	}

	/**
	 * Strips fields only when ACTION_INFO marks the call as coming from BUSINESS_RULE_WORKFLOW;
	 * input from any other caller is left whole.
	 */
	private void removeUnsupportedFieldsForUpdate(JSONObject inputJSON, String operationType, HashMap additionalProps) {
		if ((inputJSON != null) && (additionalProps != null) && additionalProps.containsKey("ACTION_INFO")) {
			HashMap actionInfo = (HashMap) additionalProps.get("ACTION_INFO");
			if (actionInfo.containsKey("OPERATION_INVOKE")
					&& "BUSINESS_RULE_WORKFLOW".equals(actionInfo.get("OPERATION_INVOKE"))) {
				// The operation is from biz rule update
				inputJSON.remove("template");
				inputJSON.remove("attachments");
				inputJSON.remove("requester");
				inputJSON.remove("resolution");
				inputJSON.remove("first_response_due_by_time");
				inputJSON.remove("due_by_time");
				inputJSON.remove("editor");
				inputJSON.remove("site");
				inputJSON.remove("onhold_scheduler");
				// Inside closure_info only the two requester acknowledgement entries are dropped;
				// the rest is kept.
				if (inputJSON.has("closure_info")) {
					JSONObject closureInfo = inputJSON.optJSONObject("closure_info"); // To make sure we get the JSONOBject
					closureInfo.remove("requester_ack_comments");
					closureInfo.remove("requester_ack_resolution");
				}

			}
		}
	}

	private void updateEntityPropertiesAfterUpdate(
			DataObject woDO, HashMap updateAdditionalProps, String operationType, HashMap additionalProps) throws Exception {
		// statusID is refreshed from the updated rows so a later fetch of the new side reports the
		// new status; a null status keeps the previous value.
		Long newStatus = getStatusIDFromDO(woDO);
		if (newStatus != null) {
			this.setStatusID(newStatus);
		}
		// The flag accumulates across updates. A true from an earlier update stays true even if
		// this one reports false or nothing: before true and after absent gives true.
		Boolean resourceModifiedBeforeUpdate = entityProperties.containsKey("resourceModified")
				? (Boolean) entityProperties.get("resourceModified")
				: false;
		Boolean resourceModifiedAfterUpdate = updateAdditionalProps.containsKey("resourceModified")
				? (Boolean) updateAdditionalProps.get("resourceModified")
				: false;
		entityProperties.put("resourceModified", (resourceModifiedBeforeUpdate || resourceModifiedAfterUpdate));

		// The latest update's newCIs replace earlier ones; when this update reports none, the
		// earlier array is kept.
		Long[] newCIsBeforeUpdate = entityProperties.containsKey("newCIs") ? (Long[]) entityProperties.get("newCIs")
				: null;
		Long[] newCIsAfterUpdate = updateAdditionalProps.containsKey("newCIs")
				? (Long[]) updateAdditionalProps.get("newCIs")
				: null;
		entityProperties.put("newCIs", newCIsAfterUpdate != null ? newCIsAfterUpdate : newCIsBeforeUpdate);

		HashMap statusChangeInfo = updateAdditionalProps.containsKey("statusChangeInfo")
				? (HashMap) updateAdditionalProps.get("statusChangeInfo")
				: null;
		// An earlier statusChangeInfo stays unless this update reports a new map.
		if (statusChangeInfo != null) {
			entityProperties.put("statusChangeInfo", statusChangeInfo);
		}

	}

}
