/*
 * Creates, validates, updates, copies, deletes and reads back request and service templates. On
 * the write path, setFormValues checks the API JSON and copies it into a RequestTemplateForm (a
 * ServiceTemplateForm for service templates). saveorUpdateTemplateDetails, addFieldDetails, the
 * group savers and saveTemplateDefaultValues then add rows to one DataObject, which is written
 * inside a user transaction. On the read path, getTemplateAPI loads a cached DataObject and turns
 * the list, customization and default-value rows back into a request_templates JSON. Validation
 * errors are recorded as a message key on the form, and isOperationSuccess treats any set key as
 * failure, so each step stops once an earlier one has set a key. The static lookup tables are
 * filled once by getInstance, which must run before any instance method reads them.
 */
package com.calvodex.servicedesk.template.request_templates;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WOTemplateUtil;
import com.calvodex.servicedesk.sdpapi.v2.framework.APIReferEntityInterface;
import com.calvodex.servicedesk.sdpapi.v2.util.SDPAPIV2Util;
import com.calvodex.servicedesk.utils.RequestTemplateCacheUtil;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONArray;
import org.json.JSONObject;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.calvodex.servicedesk.utils.ServiceTemplateUtil;
import java.util.Iterator;
import java.util.Vector;
import com.calvodex.servicedesk.utils.TemplateToGroupUtil;
import com.calvodex.servicedesk.utils.UserGroupUtil;
import com.calvodex.servicedesk.framework.util.MessageUtil;
import java.util.HashSet;
import java.util.Set;
import com.adventnet.servicedesk.util.QueueUtil;
import java.util.Hashtable;
import com.calvodex.servicedesk.framework.form.StatusMessageForm;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.calvodex.servicedesk.sdpapi.v2.framework.SDPAPIFieldTypeConstants;
import com.adventnet.servicedesk.tasks.TemplateTaskReqUtils;
import java.text.SimpleDateFormat;
import java.util.Date;
import com.adventnet.servicedesk.helpdesk.robo.util.RoboUtil;
import com.adventnet.servicedesk.common.FieldDetail;
import com.adventnet.servicedesk.helpdesk.CommonListForm;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.servicedesk.utils.SDPThreadLocal;
import java.io.File;
import java.util.TreeMap;
import com.calvodex.servicedesk.sdpapi.v2.executor.resources.ResourceQuestionUtil;
import com.adventnet.servicedesk.orgroles.util.RoleUtils;
import com.adventnet.persistence.cache.CacheManager;
import com.calvodex.sdpod.v3api.utils.lifecycle.LifeCycleUtil;
import java.util.Collection;
import com.adventnet.ds.query.SortColumn;
import javax.transaction.Status;
import org.apache.commons.io.FileUtils;

/**
 * Apart from the static lookup tables, the class keeps no state between calls. Most methods report
 * validation failures by setting a message key on the form they are given, so callers must check
 * the form, usually through isOperationSuccess, after each call.
 */
public class RequestTemplateAPIHandler {

	private static Logger logger = Logger.getLogger(RequestTemplateAPIHandler.class.getName());
	private static APIReferEntityInterface referEntityUtil = null;
	private static RequestTemplateAPIHandler tempHandler = null;
	/**
	 * Maps an API field name to its RequestTemplate_Fields column, e.g. "subject" to TITLE. Its
	 * key set also decides which non-UDF fields a technician layout may keep
	 * (addFormCustomizerValues, checkValidField) and which default values
	 * saveTemplateDefaultValues stores.
	 */
	private static Map<String, String> systemFieldToTableMap = null;
	/**
	 * Maps Form_Customizer field names to the names passed to
	 * WOTemplateUtil.deleteRuleDetailsForRemovedField. Keys are the stored names, so renamed
	 * fields appear under their Form_Customizer spelling, such as emailcc and service.
	 */
	private static Map<String, String> systemFieldToFAFRMap = null;
	/**
	 * Reverse of systemFieldToTableMap, e.g. TITLE back to "subject". Used when stored columns and
	 * field details are turned back into API names.
	 */
	private static Map<String, String> tableToSystemFieldMap = null;
	/**
	 * Fields that every technician layout must hold. Every requester layout must hold them too
	 * when the template is shown to requesters; setFormValues checks both.
	 */
	private static ArrayList<String> mandatoryFields = null;
	/**
	 * Attributes that each layout section must carry. checkLayoutAttributesPresent checks them
	 * when is_segment is true.
	 */
	private static ArrayList<String> layoutMandatoryAttr = null;
	/**
	 * Attributes that each field inside a section must carry.
	 */
	private static ArrayList<String> fieldMandatoryAttr = null;
	/**
	 * Expected Java type of each layout attribute, looked up by name in checkFieldType. An
	 * attribute name missing from this map fails that check.
	 */
	private static HashMap<String, String> layoutFieldTypeMap = null;
	/**
	 * Maps an API field name to the FIELD_NAME stored in Form_Customizer, for the fields whose
	 * stored name differs, e.g. "subject" to title.
	 */
	private static HashMap<String, String> formCustomizerFieldMap = null;
	/**
	 * Maps a field type label from the field details to the API display_type used by
	 * get_AllowedValues_MetaInfo. A label not listed gives a null display_type.
	 */
	private static HashMap<String, String> fieldTypeMap = null;
	/**
	 * Fields that are removed from layouts when the license type is Standard.
	 */
	private static ArrayList<String> licenseRestrictedFields=null;

	/**
	 * JSON keys for the cost and image parts of a template payload. The methods below spell the
	 * same keys as literals.
	 */
	private static final String COST_DETAILS = "cost_details";
	private static final String COST_COMMEMTS = "cost_comments";
	private static final String SERVICE_COST = "service_cost";
	private static final String IS_COST_ENABLED = "is_cost_enabled";
	private static final String TEMPLATE_IMAGE = "template_image";

	/**
	 * Protected so that callers obtain instances through getInstance, which also fills the static
	 * tables the methods rely on.
	 */
	protected RequestTemplateAPIHandler() {

	}

	/**
	 * Lazy singleton guarded by the class lock. initTableToFieldMapping reverses
	 * systemFieldToTableMap, so it must stay below the line that fills that map. The refer-entity
	 * helper fetched last is what validReferEntityObject uses to resolve approver ids. The tables
	 * are not rebuilt on later calls.
	 */
	public static synchronized RequestTemplateAPIHandler getInstance() throws Exception {
		if (tempHandler == null) {
			tempHandler = new RequestTemplateAPIHandler();
			systemFieldToTableMap = initSystemFieldToTableMapping();
			tableToSystemFieldMap = initTableToFieldMapping();
			mandatoryFields = initMandatoryFields();
			layoutMandatoryAttr = initLayoutMandatoryAttr();
			fieldMandatoryAttr = initFieldMandatoryAttr();
			layoutFieldTypeMap = initLayoutFieldTypeMap();
			formCustomizerFieldMap = init_form_customizer_field_mapping();
			fieldTypeMap = init_form_customizer_field_type_mapping();
			licenseRestrictedFields = init_license_restricted_fields();
			systemFieldToFAFRMap = initSystemFieldToFAFRMapping();
			referEntityUtil = SDPAPIV2Util.getInstance().getReferEntityUtilInstance();
		}
		return tempHandler;
	}

	/**
	 * Sections need all four of these attributes, while fields need only name and position
	 * (initFieldMandatoryAttr).
	 */
	public static ArrayList<String> initLayoutMandatoryAttr(){
		ArrayList<String> mandatoryFields = new ArrayList<String>();
		mandatoryFields.add("name");
		mandatoryFields.add("position");
		mandatoryFields.add("column_count");
		mandatoryFields.add("fields");
		return mandatoryFields;
	}

	/**
	 * Read by licenseCheckForFields. Under a Standard license, getFieldPermissions drops these
	 * fields from the layouts it returns.
	 */
	public static ArrayList init_license_restricted_fields(){
		ArrayList<String> licenseRestrictedFields = new ArrayList<String>(Arrays.asList("impact","impact_details","urgency"));
		return licenseRestrictedFields;
	}

	public static ArrayList<String> initFieldMandatoryAttr(){
		ArrayList<String> mandatoryFields = new ArrayList<String>();
		mandatoryFields.add("name");
		mandatoryFields.add("position");
		return mandatoryFields;
	}

	/**
	 * setFormValues checks these four fields with containsAll against the field names collected
	 * from each layout.
	 */
	public static ArrayList<String> initMandatoryFields(){
		ArrayList<String> mandatoryFields = new ArrayList<String>();
		mandatoryFields.add("requester_name");
		mandatoryFields.add("subject");
		mandatoryFields.add("status");
		mandatoryFields.add("site");
		return mandatoryFields;
	}

	/**
	 * checkFieldType compares these type names as plain strings. "Integer" accepts only Integer
	 * instances and "String" accepts only String, so column_count must arrive as text such as "2",
	 * not as the number 2.
	 */
	public static HashMap initLayoutFieldTypeMap(){
		HashMap<String, String> fieldTypeMap = new HashMap<String, String>();
		fieldTypeMap.put("name","String");
		fieldTypeMap.put("column_count","String");
		fieldTypeMap.put("collapsed_state","String");
		fieldTypeMap.put("fields","JSONArray");
		fieldTypeMap.put("position","JSONObject");
		fieldTypeMap.put("mandatory","Boolean");
		fieldTypeMap.put("field_align","String");
		fieldTypeMap.put("requester_can_view","Boolean");
		fieldTypeMap.put("requester_can_edit","Boolean");
		fieldTypeMap.put("approvers","JSONObject");
		fieldTypeMap.put("org_roles","JSONArray");
		fieldTypeMap.put("users","JSONArray");
		fieldTypeMap.put("level","Integer");
		fieldTypeMap.put("sections","JSONArray");
		fieldTypeMap.put("is_expendable","Boolean");
		fieldTypeMap.put("help_text","String");
		fieldTypeMap.put("technician_help_text","String");
		fieldTypeMap.put("height","Integer");
		fieldTypeMap.put("options_display","String");
		return fieldTypeMap;
	}

	/**
	 * Only the listed fields are renamed; every other API name is stored in Form_Customizer
	 * unchanged.
	 */
	public static HashMap init_form_customizer_field_mapping(){
		HashMap<String, String> fieldTypeMap = new HashMap<String, String>();
		fieldTypeMap.put("request_type","requesttype");
		fieldTypeMap.put("impact_details","impactdetails");
		fieldTypeMap.put("service_category","service");
		fieldTypeMap.put("email_ids_to_notify","emailcc");
		fieldTypeMap.put("subject","title");
		return fieldTypeMap;
	}

	/**
	 * copyTemplate treats asset, resolution, subject, description and impact_details as text
	 * values and every other key here as a lookup id.
	 */
	public static Map<String, String> initSystemFieldToTableMapping(){
		HashMap<String,String> systemFieldsTableMap=new HashMap<String,String>();
		systemFieldsTableMap.put("category", "CATEGORYID");
		systemFieldsTableMap.put("subcategory", "SUBCATEGORYID");
		systemFieldsTableMap.put("item", "ITEMID");
		systemFieldsTableMap.put("status", "STATUSID");
		systemFieldsTableMap.put("mode", "MODEID");
		systemFieldsTableMap.put("priority", "PRIORITYID");
		systemFieldsTableMap.put("site", "SITEID");
		systemFieldsTableMap.put("group", "GROUPID");
		systemFieldsTableMap.put("level", "LEVELID");
		systemFieldsTableMap.put("technician", "TECHNICIANID");
		systemFieldsTableMap.put("request_type", "REQUESTTYPEID");
		systemFieldsTableMap.put("impact", "IMPACTID");
		systemFieldsTableMap.put("impact_details", "IMPACTDETAILS");
		systemFieldsTableMap.put("urgency", "URGENCYID");
		systemFieldsTableMap.put("resolution", "RESOLUTION");
		systemFieldsTableMap.put("subject", "TITLE");
		systemFieldsTableMap.put("description", "DESCRIPTION");
		systemFieldsTableMap.put("asset","ASSET");
		systemFieldsTableMap.put("service_category","SERVICEID");
		return systemFieldsTableMap;
	}

	/**
	 * Long and short labels for the same kind of field, e.g. "Numeric" and "Numeric Field", map to
	 * one API value.
	 */
	public static HashMap init_form_customizer_field_type_mapping(){
		HashMap<String, String> fieldTypeMap = new HashMap<String, String>();
		fieldTypeMap.put("Pick List", "pick_list");
		fieldTypeMap.put("Single Line", "single_line");
		fieldTypeMap.put("Multi Line", "multi_line");
		fieldTypeMap.put("Decimal", "decimal");
		fieldTypeMap.put("Decimal Field", "decimal");
		fieldTypeMap.put("Numeric", "numeric");
		fieldTypeMap.put("Numeric Field", "numeric");
		fieldTypeMap.put("MultiSelect", "multi_select");
		fieldTypeMap.put("CheckBox", "checkbox");
		fieldTypeMap.put("Date/Time", "date/time");
		fieldTypeMap.put("Date/Time Field", "date/time");
		fieldTypeMap.put("Radio", "radio");
		fieldTypeMap.put("Rich Text Area", "rich_text_area");
		return fieldTypeMap;
	}

	/**
	 * Request type and impact details appear in both camel-case and lower-case spelling, so either
	 * form of a stored field name is converted.
	 */
	public static Map<String, String> initSystemFieldToFAFRMapping() {
		HashMap<String,String> systemFieldsTableMap=new HashMap<String, String>();
		systemFieldsTableMap.put("category", "CATEGORY");
		systemFieldsTableMap.put("subcategory", "SUBCATEGORY");
		systemFieldsTableMap.put("item", "ITEM");
		systemFieldsTableMap.put("status", "STATUS");
		systemFieldsTableMap.put("mode", "MODE");
		systemFieldsTableMap.put("priority", "PRIORITY");
		systemFieldsTableMap.put("site", "SITE");
		systemFieldsTableMap.put("group", "GROUP");
		systemFieldsTableMap.put("level", "LEVEL");
		systemFieldsTableMap.put("technician", "TECHNICIAN");
		systemFieldsTableMap.put("requestType", "REQUESTTYPE");
		systemFieldsTableMap.put("requesttype", "REQUESTTYPE");
		systemFieldsTableMap.put("impact", "IMPACT");
		systemFieldsTableMap.put("impactDetails", "IMPACTDETAILS");
		systemFieldsTableMap.put("impactdetails", "IMPACTDETAILS");
		systemFieldsTableMap.put("urgency", "URGENCY");
		systemFieldsTableMap.put("subject", "SUBJECT");
		systemFieldsTableMap.put("emailcc", "EMAILCC");
		systemFieldsTableMap.put("service", "SERVICECATEGORY");
		return systemFieldsTableMap;
	}

	/**
	 * Assigns the reversed map to the static field as a side effect and also returns it. If
	 * reversing throws, the stack trace is printed and the field's current value is returned,
	 * which is null on the first run.
	 */
	public static Map<String, String> initTableToFieldMapping(){
		try {
			tableToSystemFieldMap = ServiceDeskUtil.getInstance().reverseMap(systemFieldToTableMap);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return tableToSystemFieldMap;
	}

	/**
	 * Updates only the two approval flags of a template. A null configuration returns after the
	 * template is read, writing nothing. Both flags true sets an error and writes nothing.
	 * Exceptions are logged and swallowed, and the form is then left without a message.
	 */
	public void updateApprovalConfigurations(RequestTemplateForm reqTempForm, Long templateId, JSONObject approvalConf) throws Exception {
		try {
			WOTemplateUtil.getInstance().isCatalogTemplate(templateId);

			SelectQuery reqTempSql = new SelectQueryImpl(Table.getTable("RequestTemplate_List"));
			reqTempSql.addSelectColumn(Column.getColumn("RequestTemplate_List", "*"));

			Criteria crit = new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATEID"), templateId, QueryConstants.EQUAL);
			reqTempSql.setCriteria(crit);

			DataObject tempDO = DataAccess.get(reqTempSql);
			Row tempRow = tempDO.getRow("RequestTemplate_List");
			if(approvalConf == null){
				return;
			}
			// optBoolean yields false for a missing key, so an omitted flag is stored as false
			// rather than left unchanged.
			Boolean all_should_approve = approvalConf.optBoolean("all_should_approve");
			Boolean any_can_approve = approvalConf.optBoolean("any_one_can_approve");

			// All-must-approve and any-one-can-approve exclude each other. For example, both true
			// in the input gives the error and no write.
			if(all_should_approve && any_can_approve){
				reqTempForm.setResponseObj("Cannot.set.all.can.approve.and.any.can.approve.msg", "error", null, null);
			}
			else {
				reqTempForm.setAnyCanApprove(any_can_approve);
				reqTempForm.setAllShouldApprove(all_should_approve);

				tempRow.set("ALLSHOULDAPPROVE", reqTempForm.getAllShouldApprove());
				// FIRSTRESPONSE is the column that holds the any-one-can-approve flag;
				// getTemplateDetails reads it back under that name.
				tempRow.set("FIRSTRESPONSE", reqTempForm.getAnyCanApprove());

				tempDO.updateRow(tempRow);
				ResourcesUtil.getInstance().update(tempDO);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			logger.log(Level.INFO, "Exception while updating approval configurations for incident template");
		}
	}

	/**
	 * A service template's approvals from the template's JSON (an edition's handler takes its account's)
	 */
	public void updateApprovalConfigurations(ServiceTemplateForm servTempForm, Long templateId, JSONObject inputJson) throws Exception {
		// Both keys must exist in the JSON, because the getJSONObject and getJSONArray lookups
		// throw before the four-argument overload runs.
		updateApprovalConfigurations(servTempForm, templateId, inputJson.getJSONObject("approval_configurations"), inputJson.getJSONArray("approval_levels"));
	}

	/**
	 * For service templates, the approval levels are validated first, and the
	 * ServiceApproverMapping rows are joined into the same DataObject so that
	 * updateApproverDetails can edit them together with the template row. Incident templates get
	 * only the shared flags. Exceptions are logged and swallowed.
	 */
	public void updateApprovalConfigurations(ServiceTemplateForm servTempForm, Long templateId, JSONObject approvalConf, JSONArray approval_levels)
			throws Exception {
		try {
			Boolean isServTemp = WOTemplateUtil.getInstance().isCatalogTemplate(templateId);

			SelectQuery reqTempSql = new SelectQueryImpl(Table.getTable("RequestTemplate_List"));
			reqTempSql.addSelectColumn(Column.getColumn("RequestTemplate_List", "*"));

			if(isServTemp){
				// When validateApprovalLevels returns false, it has already set the error message
				// on the form.
				if(!validateApprovalLevels(servTempForm, approval_levels)){
					return;
				}

				Join approverMap_Join = new Join("RequestTemplate_List", "ServiceApproverMapping",
						new String[] { "TEMPLATEID" },
						new String[] { "SERVICETEMPLATEID" }, Join.LEFT_JOIN);

				reqTempSql.addJoin(approverMap_Join);
				reqTempSql.addSelectColumn(Column.getColumn("ServiceApproverMapping", "*"));
			}

			Criteria crit = new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATEID"), templateId, QueryConstants.EQUAL);
			reqTempSql.setCriteria(crit);

			DataObject tempDO = DataAccess.get(reqTempSql);
			Row tempRow = tempDO.getRow("RequestTemplate_List");
			// Copies the flags and per-stage approver lists from the JSON into the form. It can
			// set an error for conflicting flags, in which case no success message is set below.
			initApprovalConf(servTempForm, isServTemp, approvalConf, approval_levels);

			tempRow.set("ALLSHOULDAPPROVE", servTempForm.getAllShouldApprove());
			tempRow.set("FIRSTRESPONSE", servTempForm.getAnyCanApprove());
			if(isServTemp){
				tempRow.set("ASSIGNTECHIFAPPROVED", servTempForm.getAssignTechIfApproved());
				// AUTOAPPROVAL holds approval_notification_on_create, the same pairing
				// getTemplateDetails uses when reading it back.
				tempRow.set("AUTOAPPROVAL", servTempForm.getApprovalNotification());
				updateApproverDetails(tempDO, servTempForm);
			}

			tempDO.updateRow(tempRow);
			ResourcesUtil.getInstance().update(tempDO);
			// The success message is set only if no step above has left an error key on the form.
			if(isOperationSuccess(servTempForm)){
				ArrayList paramList = new ArrayList();
				paramList.add("common.approval.configurations");
				servTempForm.setResponseObj("api.updated.success", "success", paramList, null);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			logger.log(Level.INFO, "Exception while updating approval configurations");
		}
	}

	/**
	 * Updates how tasks are triggered. trigger_after_creation, trigger_after_approval and
	 * manual_trigger must all be present, and at most one may be true. If a key is missing,
	 * getBoolean throws; the exception is logged and no message is set.
	 */
	public void updateTaskConfigurations(RequestTemplateForm reqTempForm, Long templateId, JSONObject taskConf) {
		try {
			Criteria crit = new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATEID"), templateId, QueryConstants.EQUAL);
			DataObject tempDO = DataAccess.get("RequestTemplate_List", crit);

			Row tempRow = tempDO.getRow("RequestTemplate_List");

			Boolean trigger_after_creation = taskConf.getBoolean("trigger_after_creation");
			Boolean trigger_after_approval = taskConf.getBoolean("trigger_after_approval");
			Boolean manual_trigger = taskConf.getBoolean("manual_trigger");

			// Any pair of true flags is rejected; for example, creation true with manual true
			// gives the error. There are three flags but only two columns below.
			if((trigger_after_creation && trigger_after_approval) ||
					(trigger_after_creation && manual_trigger) ||
					(trigger_after_approval && manual_trigger)){
				reqTempForm.setResponseObj("trigger.task.after.creation.or.approval.msg", "error", null, null);
				return;
			}
			else {
				// manual_trigger has no column of its own: choosing it leaves both stored triggers
				// false.
				tempRow.set("TRIGGERTASKONCREATE", trigger_after_creation);
				tempRow.set("TRIGGERTASKONAPPROVE", trigger_after_approval);
				tempDO.updateRow(tempRow);
				ResourcesUtil.getInstance().update(tempDO);

				ArrayList paramList = new ArrayList();
				paramList.add("common.task.configurations");
				reqTempForm.setResponseObj("api.updated.success", "success", paramList, null);
			}
		} catch (Exception e) {
			e.printStackTrace();
			logger.log(Level.INFO, "Exception while updating task configurations");
		}
	}

	/**
	 * Sets the SLA of a service template. For a non-service or unknown id, isServiceTemplate sets
	 * the error and nothing is written. Any other failure sets the SLA failure message.
	 */
	public void configureSLA(RequestTemplateForm reqTempForm, Long templateId, Long slaId) {
		try {
			ArrayList paramList = new ArrayList();

			if (!isServiceTemplate(reqTempForm, templateId)) {
				return;
			}

			Criteria tempCrit = new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATEID"), templateId, QueryConstants.EQUAL);
			DBUtilities.getInstance().updateColumnStatus("RequestTemplate_List", "SLAID", slaId, tempCrit);

			paramList.add("common.sla.label");
			reqTempForm.setResponseObj("api.updated.success", "success", paramList, null);
		}
		catch (Exception e) {
			e.printStackTrace();
			logger.log(Level.INFO, "Exception while updating SLA" + templateId);
			reqTempForm.setResponseObj("sla.updation.failure.msg", "error", null, null);
		}
	}

	/**
	 * Deletes each listed template except the default one, which is skipped without a message. For
	 * each id, the list row and its Form_Customizer rows are removed and its rules deleted. An id
	 * with no row is recorded as missing. A DataAccessException during deletion marks the template
	 * ISDELETED instead. The response reports missing ids first, else soft-deleted ids, else
	 * success. When the cached template DataObject is empty, the loop does not run and the success
	 * message is still set.
	 */
	public void deleteTemplate(RequestTemplateForm reqTempForm, List templateIds) throws Exception {
		ArrayList<String> paramList = new ArrayList<String>();
		ArrayList failedList = new ArrayList();
		ArrayList tempIdsUsedInOtherModule = new ArrayList();
		DataObject rtDO = null;
		String templateName = null;
		Boolean isService = false;
		String module=null;
		DataObject tempDO = RequestTemplateCacheUtil.getInstance().getAllTemplatesDOFromCache();
		if (!tempDO.isEmpty()) {
			for (int i=0; i < templateIds.size();i++) {
				// Entries must be Long. Any other type throws out of the method, because the catch
				// inside the loop handles only DataAccessException.
				Long delTempId = (Long)templateIds.get(i);
				if(WOTemplateUtil.getInstance().getDefaultTemplateID().equals(delTempId)){
					// skip the default template
					continue;
				}
				try {
					Criteria tempCriteria = new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATEID"), delTempId, QueryConstants.EQUAL);
					rtDO = DataAccessUtil.getInstance().get("RequestTemplate_List", tempCriteria);
					if (!rtDO.isEmpty()) {
						templateName = (String)rtDO.getFirstValue("RequestTemplate_List", "TEMPLATENAME");
						isService = (Boolean)rtDO.getFirstValue("RequestTemplate_List", "IS_CATALOG_TEMPLATE");
						// The module name selects which rule set deleteTemplateRules clears for
						// this template.
						module = isService?"SERVICE":"INCIDENT";
						// Form_Customizer forms are keyed by "WorkOrder_" plus the template name.
						// addFormCustomizerValues writes the same key and updateFieldDetails reads
						// it.
						templateName = "WorkOrder_"+templateName;
						Criteria delRTCustomizations = new Criteria(Column.getColumn("Form_Customizer", "FORM_NAME"), templateName, QueryConstants.EQUAL);
						// When reordering is enabled, the template is moved to the last sort
						// position under its parent service before its row is deleted.
						if(ServiceCatalogUtil.getInstance().isReorderEnabled()) {
							Long parentService = (Long)rtDO.getFirstValue("RequestTemplate_List", "PARENT_SERVICE");
							ServiceCatalogUtil.getInstance().moveTemplateToLastIndex(delTempId, parentService, null, isService, false);
						}
						ResourcesUtil.getInstance().delete(tempCriteria);
						ResourcesUtil.getInstance().delete(delRTCustomizations);
						
						WOTemplateUtil.getInstance().deleteTemplateRules(templateIds.get(i).toString(), module);
						logger.log(Level.FINE, "Template rules are deleted successfully for template Id::::"+templateIds.get(i));

						ServiceDeskUtil.getInstance().populateSystemLog(
								"Admin",
								"Request Template",
								"Id: \"" + templateIds.get(i) + "\" has deleted.",
								"",
								2,
								3);
					}
					else {
						failedList.add(templateIds.get(i));
					}
				}
				catch (DataAccessException dae) {
					// The deletion failed at the database level, so the template row is kept and
					// flagged ISDELETED; makeTemplateActive can clear that flag later. Its id is
					// reported separately from ids that did not exist.
					logger.log(Level.INFO,"DAE while deleting template " + templateName + ". Setting it to DELETED state");
					Row rtlRow = rtDO.getRow("RequestTemplate_List");
					if(rtlRow != null) {
						rtlRow.set("ISDELETED", true);
						rtDO.updateRow(rtlRow);
						ResourcesUtil.getInstance().update(rtDO);
						tempIdsUsedInOtherModule.add(delTempId);
					}
					else {
						logger.log(Level.SEVERE,"No REQUESTTEMPLATE_LIST row found for template " + templateName + delTempId+" \n Exception while deleting and setting ISDELETED status");
					}
				}
			}
		}
		// Missing ids take priority over soft-deleted ones in the response, even when both lists
		// are non-empty.
		if(failedList.size() > 0) {
			String failedTempID = failedList.toString();
			// Strips the brackets from the list's text form, e.g. "[12, 15]" becomes "12, 15", for
			// use as the message parameter.
			failedTempID = failedTempID.replaceAll("[\\[\\]]", "");
			paramList.add(failedTempID);
			reqTempForm.setResponseObj("template.id.not.exist.msg", "error", paramList, null);
		}
		else if (tempIdsUsedInOtherModule.size() > 0) {
			String tempIDs = tempIdsUsedInOtherModule.toString();
			tempIDs = tempIDs.replaceAll("[\\[\\]]", "");			
			paramList.add(tempIDs);
			reqTempForm.setResponseObj("marked.for.further.use.deleted.templateIds", "error", paramList, null);
		}
		else {
			paramList.add("common.request.templates");
			reqTempForm.setResponseObj("api.deleted.success", "success", paramList, null);
		}
	}

	/**
	 * Returns true when the name may be used: either no template has it, or the template that has
	 * it is tempId itself (an update keeping its own name). Returns false when another template
	 * already holds the name. With a null tempId (a new template), any existing holder of the name
	 * counts as a clash.
	 */
	public Boolean checkTemplateNameExists(Long tempId, String tempName) throws Exception {
		Long fromdb_tempId = WOTemplateUtil.getInstance().getTemplateId(tempName);
		if(fromdb_tempId == null) {
			return true;
		}
		else {
			if(tempId != null && fromdb_tempId.longValue() == tempId.longValue()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Writes statusValue into STATUS as given. Only "ACTIVE" selects the enabled message and log
	 * text; any other value is reported as a disable. The default template is refused before any
	 * write.
	 */
	public void enableOrdisableTemplate(RequestTemplateForm reqTempForm, Long templateId, String statusValue) {
		try
		{
			String msg = null;
			ArrayList paramList = new ArrayList();
			if(WOTemplateUtil.getInstance().getDefaultTemplateID().equals(templateId))
			{
				logger.log(Level.INFO,"Default template cannot be disabled. ");
				// The literal sentence is passed in the position where other calls pass a resource
				// key.
				reqTempForm.setResponseObj("Default template cannot be disabled.", "error", null, null);
				return;
			}
			msg = statusValue.equals("ACTIVE") ? "common.enabled.success.msg" : "common.disabled.success.msg";
			Criteria crit = new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATEID"), templateId,QueryConstants.EQUAL);
			DBUtilities.getInstance().updateColumnStatus("RequestTemplate_List","STATUS",statusValue,crit);
			paramList.add("common.templates");
			reqTempForm.setResponseObj(msg, "success", paramList, null) ;
			// For the system log entry, the template name is looked up after the status write,
			// once in each branch.
			String msg2 =  statusValue.equals("ACTIVE") ? "Activated the template : "+WOTemplateUtil.getInstance().getTemplateName(templateId) : "Deactivated the template : "+WOTemplateUtil.getInstance().getTemplateName(templateId);
			HdServiceDeskUtil.getInstance().populateSystemLog("Admin", "Request Template", msg2, " ", 2, 2);
	
		}catch(Exception e) {
			e.printStackTrace();
			logger.log(Level.INFO,"Exception while enabling template Id"+templateId);
		}
	}

	/**
	 * Clears ISDELETED, undoing the soft delete that deleteTemplate falls back to. The id is first
	 * checked against the cached list DataObject, so an unknown id gets the not-exist message and
	 * no write.
	 */
	public void makeTemplateActive(RequestTemplateForm reqTempForm, Long templateId) {
		try
		{
			ArrayList paramList = new ArrayList();
			DataObject reqTempDO = WOTemplateUtil.getInstance().getRequestTemplateListDO();
			Criteria crit = new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATEID"), templateId,QueryConstants.EQUAL);
			if(reqTempDO.isEmpty() || reqTempDO.getRow("RequestTemplate_List", crit) == null) {
				paramList.add(templateId);
				reqTempForm.setResponseObj("template.id.not.exist.msg", "error", paramList, null) ;
				return;
			}
			DBUtilities.getInstance().updateColumnStatus("RequestTemplate_List","ISDELETED",Boolean.FALSE,crit);
			reqTempForm.setResponseObj("template.activate.success.msg", "success", null, null) ;
		}
		catch(Exception e) {
			e.printStackTrace();
			logger.log(Level.INFO,"Exception while enabling template for further Use"+templateId);
		}

	}

	/**
	 * Copies the stored task and approval flags into the form before setFormValues runs; for
	 * service templates it also copies the SLA, approval notification and assign-technician flags.
	 * setFormValues overwrites task flags only when task_configurations is present, and approval
	 * values only when approval_levels is present, so absent keys keep the stored values.
	 * isServTemplate true requires the form to be a ServiceTemplateForm.
	 */
	public void setOldDO(DataObject oldDO,RequestTemplateForm reqTempForm, Boolean isServTemplate) throws Exception {
		Row reqTempRow = oldDO.getRow("RequestTemplate_List");
		Boolean triggerTaskOnApprove = (Boolean) reqTempRow.get("TRIGGERTASKONAPPROVE");
		Boolean triggerTaskOnCreate = (Boolean) reqTempRow.get("TRIGGERTASKONCREATE");
		Boolean allApprove = (Boolean) reqTempRow.get("ALLSHOULDAPPROVE");
		Boolean anyCanApprove = (Boolean) reqTempRow.get("FIRSTRESPONSE");

		reqTempForm.setTriggerTaskOnCreate(triggerTaskOnCreate);
		reqTempForm.setTriggerTaskOnApprove(triggerTaskOnApprove);
		reqTempForm.setAllShouldApprove(allApprove);
		reqTempForm.setAnyCanApprove(anyCanApprove);

		if(isServTemplate) {
			ServiceTemplateForm servTempForm  = (ServiceTemplateForm) reqTempForm;
			Long slaId = (Long) reqTempRow.get("SLAID");
			Boolean apprNotification = (Boolean) reqTempRow.get("AUTOAPPROVAL");
			Boolean assignTech = (Boolean) reqTempRow.get("ASSIGNTECHIFAPPROVED");
			servTempForm.setSLAId(slaId);
			servTempForm.setApprovalNotification(apprNotification);
			servTempForm.setAssignTechIfApproved(assignTech);
		}
	}

	/**
	 * Updates an existing template from API JSON. All validation happens before any write. The
	 * writes to the template row, layout, groups, resources, defaults, description and image run
	 * inside one user transaction, which is rolled back if any step sets an error or throws. Sort
	 * order and rule cleanup for removed fields follow after commit. Every failure ends as an
	 * error message on the form; nothing is thrown.
	 */
	public void updateTemplate(RequestTemplateForm reqTempForm, JSONObject inputData, Long templateId, Long userId) {

		try
		{
			JSONObject reqTemplates = inputData.getJSONObject("request_templates");
			// realPath must be present in inputData; it is used later to rewrite inline image URLs
			// in the description.
			String templateName = reqTemplates.getString("name");
			String realPath = inputData.getString("realPath");
			// A false result means another template already uses this name (see
			// checkTemplateNameExists).
			if(!checkTemplateNameExists(templateId, templateName)) {
				reqTempForm.setResponseObj("temp.name.already.exists.msg", "error", null, null);
				return;
			}
			// Names made only of digits, dots and spaces are refused, e.g. "2.0" or "1 2".
			// addTemplate's pattern leaves out the space.
			if(templateName.matches("[\\d. ]+")) {
				reqTempForm.setResponseObj("sdp.admin.request.template.save.err.nonnumeric", "error", null, null);
				return;
			}

			// This is a clone of the cached DataObject, so the edits below do not change the cache
			// until they are written.
			DataObject tempDO = getReqTemplateDO(templateId);
			if(!tempDO.isEmpty()) {

				Row tempRow      = tempDO.getRow("RequestTemplate_List");
				String tempName  = (String) tempRow.get("TEMPLATENAME");
				Boolean is_service_template  = (Boolean) tempRow.get("IS_CATALOG_TEMPLATE");
				Long old_parent_service = (Long) tempRow.get("PARENT_SERVICE");
				Long new_parent_service = null;

				// Flagging the default template makes saveorUpdateTemplateDetails leave
				// TEMPLATENAME and COMMENTS untouched.
				if(tempName.equals("Default Request")) {
					reqTempForm.setDefaultTemplate(true);
					reqTempForm.setTempName(tempName);
				}
				if(tempName.equals("Default Request") && !templateName.equals("Default Request")) {
					reqTempForm.setResponseObj("sdp.admin.request.template.save.default.error", "error", null, null);
					return;
				}
				// The old name is kept because updateFieldDetails finds the existing
				// Form_Customizer rows under "WorkOrder_" plus the old name.
				reqTempForm.setOldTempName(tempName);
				reqTempForm.setTemplateId(templateId);
				reqTempForm.setTemplateType(is_service_template);
				reqTempForm.setUserId(userId);
				reqTempForm.setRealPath(realPath);
				// Must run before setFormValues so that stored flags survive when the input omits
				// them.
				setOldDO(tempDO,reqTempForm,is_service_template);
				setFormValues(false,reqTemplates, reqTempForm,templateName);
				if(is_service_template && isOperationSuccess(reqTempForm)) {
					ServiceTemplateForm servTempForm = (ServiceTemplateForm) reqTempForm;
					// Cost enabled with no positive template cost is accepted only when
					// resource-level cost is enabled for this template. For example, a cost of 0
					// with no resource cost gives the error.
					if(servTempForm.getIsCostEnabled()) {
						if(servTempForm.getTemplateCost() <= 0 && !(ServiceCatalogUtil.getInstance().isResourceCostEnabled(templateId))) {
							reqTempForm.setResponseObj("sdp.scatalog.cost.enable.error", "error", null, null);
							return;
						}
					}
				}
				if(isOperationSuccess(reqTempForm)) {
					if(is_service_template) {
						// The resource view from the resource layout must be on the form before
						// saveorUpdateTemplateDetails writes RESOURCE_VIEW and before
						// updateResourceDetails chooses relative or position-based placement.
						// getInt throws if resource_view is absent.
						JSONArray layoutObj = reqTempForm.getLayoutDetails();
						int resIndex = getLayoutIndex(layoutObj,"resource_layout");
						if(resIndex != -1){
							JSONObject resLayout = layoutObj.getJSONObject(resIndex);
							Integer res_view = resLayout.getInt("resource_view");
							((ServiceTemplateForm)reqTempForm).setResourceView(res_view);
						}
					}
					try
					{
						// Everything from here to the commit is one transaction.
						// updateFieldDetails also writes the deletion of the old Form_Customizer
						// rows inside it.
						ResourcesUtil.getInstance().getUserTransaction().begin();

						// saveorUpdateTemplateDetails returns true whenever it does not throw, so
						// this block runs on every normal return.
						if(saveorUpdateTemplateDetails(reqTempForm, tempDO, is_service_template)) {
							updateLayoutDetails(reqTempForm, tempDO);
							// Support groups are handled first, then user groups; the boolean
							// selects which mapping is edited.
							updateGroups(reqTempForm, tempDO, true); //for support groups
							updateGroups(reqTempForm, tempDO, false);//for user groups
							if(is_service_template) {
								// Resource rows live in their own DataObject and are written
								// separately, before the defaults are added to tempDO.
								DataObject resDO = updateResourceDetails(reqTempForm);
								ResourcesUtil.getInstance().update(resDO);
							}
							saveTemplateDefaultValues(reqTempForm, tempDO);
							// An error key set by any step since begin, for example during group
							// conversion, rolls back the whole update.
							if(!(isOperationSuccess(reqTempForm))) {
								ResourcesUtil.getInstance().getUserTransaction().rollback();
								return;
							}
							// Runs after the default values are saved, so the description just
							// stored is replaced by the version with rewritten inline image URLs.
							saveDescriptionVal(reqTempForm,tempDO,true);
							logger.log(Level.FINE, "UpdateRequestTemplate >> Updated DO "+tempDO);
							// The previous image name is read before handleTemplateImages can
							// change IMAGE, so the log entry can show both the old and the new
							// image.
							String oldImage = (String) tempRow.get("IMAGE");
							if(reqTemplates.has("template_image")) {
								handleTemplateImages(reqTempForm,tempRow,true);
							}
							DataObject updated_DO = ResourcesUtil.getInstance().update(tempDO);
							// PARENT_SERVICE is read from the written DataObject, because
							// saveTemplateDefaultValues may have changed it from service_category.
							new_parent_service = (Long) updated_DO.getFirstValue("RequestTemplate_List","PARENT_SERVICE");
							tempRow = updated_DO.getRow("RequestTemplate_List");
							String templateInfo = getTemplateInfoForErrorLogEntry(reqTempForm,updated_DO,oldImage);
							HdServiceDeskUtil.getInstance().populateSystemLog("Admin","Request Template" , templateInfo ,"",2,2);
						}
						
						ResourcesUtil.getInstance().getUserTransaction().commit();
						
						// Only incident templates are re-sorted. A service template keeps the
						// parent service set at creation, since saveorUpdateTemplateDetails writes
						// it only on add. This runs after commit, outside the transaction.
						if((!is_service_template) && (ServiceCatalogUtil.getInstance().isReorderEnabled())){
							updateTemplateSortOrder(old_parent_service, new_parent_service, templateId);
						}
					}catch(Exception e) {
						e.printStackTrace();
						// The exception may come before begin or after commit, so a rollback is
						// attempted only while a transaction is active.
						if(ResourcesUtil.getInstance().getUserTransaction().getStatus() != Status.STATUS_NO_TRANSACTION) {
							ResourcesUtil.getInstance().getUserTransaction().rollback();
						}
						reqTempForm.setResponseObj("req.templates.updation.failure.msg", "error", null, null);
					}
				}
			}

			// Rule cleanup compares the Form_Customizer rows saved by updateFieldDetails with the
			// new ones in tempDO. Any earlier error skips it.
			if(isOperationSuccess(reqTempForm)) {
				removeRulesForRemovedFields(reqTempForm.getTemplateType(),reqTempForm.getTemplateId(),reqTempForm.getOldFormDO(),tempDO);
				if(reqTempForm.getTemplateType()){
					// Rules that refer to the resource question keys collected by
					// updateResourceDetails are removed as well.
					WOTemplateUtil.getInstance().deleteRuleDetailsForRemovedField(templateId.toString(),"SERVICE", reqTempForm.getResQnIdForRuleRemoval(), false);
				}
			}
		}
		catch(Exception ex) {
			ex.printStackTrace();
			reqTempForm.setResponseObj("req.templates.updation.failure.msg", "error", null, null);
		}
	}

	/**
	 * Applies the resource layout held in the form to the stored CatalogResource and
	 * Resource_Question rows. Resources and questions missing from the layout are deleted, and a
	 * key of the form "RES_<resource>_QUS_<question>" is recorded for each one for rule removal.
	 * Changes are made only to the returned DataObject; the caller writes it. For incident
	 * templates, or when there is no resource layout, the DataObject is returned unchanged and an
	 * empty key list is set.
	 */
	public DataObject updateResourceDetails(RequestTemplateForm reqTempForm) throws Exception{
		ArrayList fieldList = new ArrayList();
		Long tempID = reqTempForm.getTemplateId();
		SelectQuery sql = ServiceTemplateUtil.getInstance().getResourceDetailsSQL(tempID);
		DataObject resDO = DataAccessUtil.getInstance().get(sql);
		logger.log(Level.FINE,"came into updateResourceDetails");
		Long tempId = reqTempForm.getTemplateId();
		Integer res_order = null;
		Integer res_col = null;
		ArrayList<Long> resIdList = new ArrayList<Long>();
		Boolean is_expandable = false;
		JSONArray layouts = reqTempForm.getLayoutDetails();
		int resIndex = getLayoutIndex(layouts, "resource_layout");
		if(resIndex != -1 && reqTempForm.getTemplateType()){
			JSONObject resLayoutDetails = layouts.getJSONObject(resIndex);
			int resource_view = ((ServiceTemplateForm)reqTempForm).getResourceView();
			// A resource_view of 1 means placement by list order; any other value means the
			// explicit row and col from each section's position.
			Boolean relative_view = resource_view == 1 ? true : false;
			JSONArray resLayoutConf = resLayoutDetails.getJSONArray("sections");
			for(int j=0; j<resLayoutConf.length(); j++){
				ArrayList<Long> qnIds = new ArrayList<Long>();
				JSONObject resource = resLayoutConf.getJSONObject(j);
				String resName = resource.getString("name");
				// Section names carry the resource id after the first underscore, e.g. "res_42"
				// gives 42, matching the names built by getResourceLayoutDetails.
				Long resId = new Long(resName.split("_")[1]);
				JSONArray question_layout = resource.getJSONArray("fields");
				resIdList.add(resId);
				// In relative view, the order is the section's index plus one and every resource
				// goes in column 1; for example, the third section gets order 3. is_expandable is
				// read only in this branch, so the position-based view stores false.
				if(relative_view) {
					res_order = j+1;
					res_col = 1;
					is_expandable = resource.getBoolean("is_expandable");
				}
				else {
					JSONObject posObj = resource.getJSONObject("position");
					Integer row  = posObj.getInt("row");
					Integer col  = posObj.getInt("col");
					res_order = row;
					res_col = col;
				}

				Criteria crit = new Criteria(Column.getColumn("CatalogResource", "UID"), resId, QueryConstants.EQUAL);
				Row resRow = resDO.getRow("CatalogResource", crit);
				if(resRow != null) {
					resRow.set("RESOURCE_COLUMN", res_col);
					resRow.set("RESOURCE_ORDER", res_order);
					resRow.set("IS_EXPENDABLE", is_expandable);
					resDO.updateRow(resRow);
					for(int qn=0; qn<question_layout.length(); qn++){
						JSONObject questions = question_layout.getJSONObject(qn);
						String qnName = questions.getString("name");
						// The question id is the third underscore-separated part of the field
						// name.
						Long qnId = new Long(qnName.split("_")[2]);
						JSONObject position = questions.getJSONObject("position");
						Integer qn_row  = position.getInt("row");
						Integer qn_col  = position.getInt("col");
						Criteria resCrit = new Criteria(Column.getColumn("Resource_Question", "CatResID"), resId, QueryConstants.EQUAL);
						Criteria qnCrit = resCrit.and(new Criteria(Column.getColumn("Resource_Question","QUESTIONID"), qnId, QueryConstants.EQUAL));
						Iterator itr = resDO.getRows("Resource_Question",qnCrit);
						Row qnRow = itr.hasNext() ? (Row)itr.next() : null;
						if(qnRow != null) {
							qnRow.set("QUESTION_COLUMN", qn_col);
							qnRow.set("QUESTION_ORDER", qn_row);
							resDO.updateRow(qnRow);
							qnIds.add(qnId);
						}
					}
					//Remove catalog resource fields which are no longer in the custom layout
					Criteria resIdCrit = new Criteria(Column.getColumn("Resource_Question", "CatResID"), resId, QueryConstants.EQUAL);
					// Selects the questions of this resource that are not placed in the layout.
					// Their ids are read from the database before the rows are dropped from the
					// DataObject, so their rule keys can still be built.
					Criteria deletedQnIDs = resIdCrit.and(new Criteria(Column.getColumn("Resource_Question", "QUESTIONID"), qnIds.toArray(), QueryConstants.NOT_IN));
					Vector deletedQnIDList = DBUtilities.getInstance().getResultVector("Resource_Question", deletedQnIDs, "QUESTIONID");
					resDO.deleteRows("Resource_Question", deletedQnIDs);
					for(int i=0; i < deletedQnIDList.size(); i++){
						fieldList.add("RES_"+resId+"_QUS_"+deletedQnIDList.get(i));
					}
				}
			}

			//Removing resources which are no longer in the custom layout
			Criteria tempCrit = new Criteria(Column.getColumn("CatalogResource", "SERVICEID"), tempId, QueryConstants.EQUAL);
			// The same pattern one level up: resources of this template that are missing from the
			// layout are dropped, and each of their stored questions contributes a rule key.
			Criteria deletedresIDs = tempCrit.and(new Criteria(Column.getColumn("CatalogResource", "UID"), resIdList.toArray(), QueryConstants.NOT_IN));
			Vector deletedResIDList = DBUtilities.getInstance().getResultVector("CatalogResource", deletedresIDs, "UID");
			resDO.deleteRows("CatalogResource", deletedresIDs);
			for(int res=0; res < deletedResIDList.size(); res++){
				Long curResId = (Long) deletedResIDList.get(res);
				Criteria resIdCrit = new Criteria(Column.getColumn("Resource_Question", "CatResID"), curResId, QueryConstants.EQUAL);
				Vector resQnIDList = DBUtilities.getInstance().getResultVector("Resource_Question", resIdCrit, "QUESTIONID");
				for(int qn=0; qn < resQnIDList.size(); qn++){
					fieldList.add("RES_"+curResId+"_QUS_"+resQnIDList.get(qn));
				}
			}
		}
		// Set on every call, possibly as an empty list, replacing any earlier list on the form.
		reqTempForm.setResQnIdsForRuleRemoval(fieldList);
		return resDO;
	}

	/**
	 * Rewrites one kind of group mapping for an existing template. User groups are passed only
	 * when the template is shown to requesters; otherwise an empty array goes to handleUserGroups.
	 * The module name selects the user-group mapping for service or incident templates.
	 */
	public void updateGroups(RequestTemplateForm reqTempForm, DataObject tempDO, Boolean support_group) throws Exception {
		logger.log(Level.FINE,"came into updateLayoutDetails");
		Boolean isCatalog = reqTempForm.getTemplateType();
		JSONArray groupArray = new JSONArray();
		if (support_group) {	// Add Technician Groups
			groupArray = reqTempForm.getSelectedGroupsId();	
		} else {	// Add User Groups
			if(reqTempForm.getShowToRequester()) {
				groupArray = reqTempForm.getSelectedUserGroupsId();
			}
		}
		// convertJSONArraytoList turns objects into their "id" values and bare numbers into text;
		// for example, [{"id":3}, 7] becomes ["3", "7"].
		ArrayList<String> groups = convertJSONArraytoList(reqTempForm,groupArray,"id");
		String[] groupsArr = groups.toArray(new String[groups.size()]);
		String module = isCatalog ? "ServiceCatalog" : "RequestTemplate";
		if (support_group) {
			TemplateToGroupUtil.getInstance().handleTechnicianGroups(tempDO,groupsArr,"edit");
		} else {
			UserGroupUtil.getInstance().handleUserGroups(tempDO,groupsArr,"edit",module);
		}
	}

	/**
	 * The customization row is deleted and a new one added, rather than updated in place; the new
	 * row carries the trimmed layout from updateFieldDetails.
	 */
	public void updateLayoutDetails(RequestTemplateForm reqTempForm, DataObject tempDO) throws Exception {
		logger.log(Level.FINE,"came into updateLayoutDetails");

		Long tempId = reqTempForm.getTemplateId(); 
		JSONArray layoutConfiguration = updateFieldDetails(reqTempForm,tempDO);

		Row tempRow = tempDO.getRow("Template_Customization");
		if(tempRow != null) {
			tempDO.deleteRow(tempRow);
		}

		Row newTempRow = new Row("Template_Customization");
		newTempRow.set("TEMPLATEID",tempId);
		newTempRow.set("CUSTOM_JSON",layoutConfiguration.toString());

		tempDO.addRow(newTempRow);

	}

	/**
	 * Loads the template's current Form_Customizer rows, keeps them on the form for rule cleanup,
	 * and deletes them in the database. It then builds the new rows into tempDO through
	 * addFieldDetails. The deletion goes through a clone, so the saved copy still holds the old
	 * rows that removeRulesForRemovedFields compares against.
	 */
	public JSONArray updateFieldDetails(RequestTemplateForm reqTempForm, DataObject tempDO) throws Exception {
		JSONArray tempConfJSON = new JSONArray();

		// Uses the old name, because after a rename the stored rows are still keyed by it.
		String tempName = "WorkOrder_"+reqTempForm.getOldTempName();

		Criteria crit = new Criteria(Column.getColumn("Form_Customizer", "FORM_NAME"),tempName,QueryConstants.EQUAL);
		DataObject oldFieldDO = DataAccessUtil.getInstance().get("Form_Customizer", crit);
		reqTempForm.setOldFormDO(oldFieldDO);

		DataObject updatedDO = (DataObject) oldFieldDO.clone();
		updatedDO.deleteRows("Form_Customizer", crit);

		ResourcesUtil.getInstance().update(updatedDO);

		tempConfJSON = addFieldDetails(reqTempForm,tempDO);

		return tempConfJSON;
	}

    /**
     * Finds the fields dropped from the technician or requester layout and deletes the rules that
     * refer to them. Four sets are each computed as old minus new: system fields and UDF fields,
     * each taken over all rows (technician) and over the rows placed on the requester layout. For
     * example, old technician fields {category, priority} and new {category} leave priority, which
     * is sent on as PRIORITY with the requester flag false.
     */
    public void removeRulesForRemovedFields(Boolean is_service_template, Long tempId, DataObject oldFieldDO, DataObject updatedDO) throws Exception {
        // Rows whose INDEX_REQ is not -1 count as placed on the requester layout; addReqIndex
        // writes INDEX_REQ only for those.
        Criteria reqCrit = new Criteria(Column.getColumn("Form_Customizer", "INDEX_REQ"), "-1", QueryConstants.NOT_EQUAL);
        // Names matching the udf_* pattern are treated as UDFs; all others are treated as system
        // fields.
        Criteria sysCrit = new Criteria(Column.getColumn("Form_Customizer", "FIELD_NAME"), "udf_*", QueryConstants.NOT_LIKE);
        Criteria udfCrit = new Criteria(Column.getColumn("Form_Customizer", "FIELD_NAME"), "udf_*", QueryConstants.LIKE);
        Vector oldReqFields = getResultVectorFromDO(oldFieldDO, "Form_Customizer", "FIELD_NAME", sysCrit.and(reqCrit));
        Vector oldTechFields = getResultVectorFromDO(oldFieldDO, "Form_Customizer", "FIELD_NAME", sysCrit);
        Vector oldUdfTechFields = getResultVectorFromDO(oldFieldDO, "Form_Customizer", "FIELD_NAME", udfCrit);
        Vector oldUdfReqFields = getResultVectorFromDO(oldFieldDO, "Form_Customizer", "FIELD_NAME", udfCrit.and(reqCrit));
        String module = is_service_template ? "SERVICE" : "INCIDENT";
        Vector updatedReqFields = getResultVectorFromDO(updatedDO, "Form_Customizer", "FIELD_NAME", sysCrit.and(reqCrit));
        Vector updatedTechFields = getResultVectorFromDO(updatedDO, "Form_Customizer", "FIELD_NAME", sysCrit);
        Vector updatedUdfTechFields = getResultVectorFromDO(updatedDO, "Form_Customizer", "FIELD_NAME", udfCrit);
        Vector updatedUdfReqFields = getResultVectorFromDO(updatedDO, "Form_Customizer", "FIELD_NAME", udfCrit.and(reqCrit));

        oldTechFields.removeAll(updatedTechFields); //fields removed from technician layout, so any rules using this field should be deleted
        oldReqFields.removeAll(updatedReqFields);
        oldUdfTechFields.removeAll(updatedUdfTechFields);
        oldUdfReqFields.removeAll(updatedUdfReqFields);

        // System names are converted through systemFieldToFAFRMap; a name missing from that map
        // becomes a null entry.
        ArrayList modifiedTechFields = modifySystemFields(oldTechFields);
        ArrayList modifiedReqFields = modifySystemFields(oldReqFields);

        //UDF ID's are converted to the table and column based names used by FAFR
        ArrayList modifiedUdfTechFields = modifyUdfIdToUDFDataTypes(oldUdfTechFields);
        ArrayList modifiedUdfReqFields = modifyUdfIdToUDFDataTypes(oldUdfReqFields);

        // system field name and cql name(udf) has been changed and put on same array as mentioned below
        modifiedTechFields.addAll(modifiedUdfTechFields);
        modifiedReqFields.addAll(modifiedUdfReqFields);
        // System and UDF names are sent together for each layout, with one call for the technician
        // layout and one for the requester layout.
        if (modifiedTechFields.size() != 0) {
            logger.log(Level.INFO, "Field that are removed from techlayout, to delete FAFR {0} ", modifiedTechFields);
            WOTemplateUtil.getInstance().deleteRuleDetailsForRemovedField(tempId.toString(), module, new ArrayList(modifiedTechFields), false);
        }
        if (modifiedReqFields.size() != 0) {
            logger.log(Level.INFO, "Field that are removed from reqlayout, to delete FAFR {0} ", modifiedReqFields);
            WOTemplateUtil.getInstance().deleteRuleDetailsForRemovedField(tempId.toString(), module, new ArrayList(modifiedReqFields), true);
        }
    }

    /**
     * Converts UDF field names into the names the rule deletion expects. The id after the last
     * underscore is looked up in the UDF cache. A column name containing GUDF is used on its own;
     * otherwise the table and column names are joined, e.g. table T with column C gives "T_C".
     */
    public ArrayList modifyUdfIdToUDFDataTypes(Vector<String> fieldList) throws Exception {
        Iterator itr = fieldList.iterator();
        String udfIdStr;
        ArrayList<String> changed_FieldList = new ArrayList<String>();
        while (itr.hasNext()) {
            udfIdStr = (String) itr.next();
            Long udfId = new Long(udfIdStr.substring(udfIdStr.lastIndexOf("_") + 1));
            JSONObject udfObj = RequestTemplateCacheUtil.getInstance().getUDFDetails(udfId);
            String table_name = udfObj.getString("table_name");
            String col_name = udfObj.getString("column_name");
            String modifiedName = col_name.indexOf("GUDF") >= 0 ? col_name : table_name + '_' + col_name;
            changed_FieldList.add(modifiedName);
        }
        return changed_FieldList;
    }

    /**
     * Converts each system field name through systemFieldToFAFRMap, keeping the list order;
     * unmapped names become null.
     */
    public ArrayList modifySystemFields(Vector<String> fieldList) throws Exception {
        Iterator itr = fieldList.iterator();
        String fieldName;
        ArrayList<String> changed_FieldList = new ArrayList<String>();
        while (itr.hasNext()) {
            fieldName = (String) itr.next();
            String modifiedName = systemFieldToFAFRMap.get(fieldName);
            changed_FieldList.add(modifiedName);
        }
        return changed_FieldList;
    }

    /**
     * A plain API add, not a copy, so the cost check in the five-argument form applies.
     */
    public Long addTemplate(RequestTemplateForm reqTempForm, JSONObject reqTemplates, Long userId, String templateName) throws Exception {
        return addTemplate(reqTempForm, reqTemplates, userId, templateName, false);
    }

    /**
     * Creates a template and returns its new id. It returns null when validation fails or the
     * insert throws, and the form then carries the message. A non-null templateName marks a copy,
     * which skips layout validation in setFormValues; fromCopyTemplate separately skips the cost
     * check. All rows are built into one new DataObject and added inside a user transaction.
     */
    public Long addTemplate(RequestTemplateForm reqTempForm, JSONObject reqTemplates, Long userId, String templateName, boolean fromCopyTemplate) throws Exception {
        Long tempId = null;
        Boolean isCatalog = reqTemplates.getBoolean("is_service_template");
        DataObject tempDO;
        Boolean fromCopyTemp = false;

        // Service templates require the service catalog module; without it an exception is thrown
        // rather than a form message set.
        if (isCatalog) {
            if (!ServiceCatalogUtil.getInstance().isServiceCatalogModuleEnabled()) {
                throw MessageUtil.getInstance().constructSDException("sdp.common.noprivilege");
            }
        }
        if (templateName == null) {
            templateName = reqTemplates.getString("name");
        } else {
            fromCopyTemp = true;
        }

        if (!this.checkTemplateNameExists(null, templateName)) {
            reqTempForm.setResponseObj("temp.name.already.exists.msg", "error", null, null);
            return null;
        }
        // Rejects names made only of digits and dots, e.g. "123" or "1.5".
        if (templateName.matches("[\\d.]+")) {
            reqTempForm.setResponseObj("sdp.admin.request.template.save.err.nonnumeric", "error", null, null);
            return null;
        }
        reqTempForm.setUserId(userId);
        setFormValues(fromCopyTemp, reqTemplates, reqTempForm, templateName);
        reqTempForm.setRealPath(reqTemplates.getString("realPath"));

        if (isCatalog) {
            if (!fromCopyTemplate) {
                ServiceTemplateForm servTempForm = (ServiceTemplateForm) reqTempForm;
                if (servTempForm.getIsCostEnabled()) { // if cost is enable it is mandatory to assign its cost
                    // With cost enabled, a positive cost is required here; updateTemplate also
                    // accepts resource-level cost.
                    if (servTempForm.getTemplateCost() <= 0.0) {
                        reqTempForm.setResponseObj("sdp.scatalog.cost.enable.error", "error", null, null);
                        return null;
                    }
                }
            }
        }

        reqTempForm.setCreatedBy(userId);

        try {
            if (!isOperationSuccess(reqTempForm)) {
                return tempId;
            }

            Boolean is_service_template = reqTempForm.getTemplateType();
            // A new DataObject without a RequestTemplate_List table, which makes
            // saveorUpdateTemplateDetails take its add branch.
            tempDO = ResourcesUtil.getInstance().constructDataObject();

            if (!saveorUpdateTemplateDetails(reqTempForm, tempDO, is_service_template)) {
                return tempId;
            }
            // Copies take the resource view from the copied layout. saveorUpdateTemplateDetails
            // has already written the form's earlier value, so the row is patched here.
            if (is_service_template && fromCopyTemp) {
                JSONArray layoutObj = reqTempForm.getLayoutDetails();
                int resIndex = getLayoutIndex(layoutObj, "resource_layout");
                if (resIndex != -1) {
                    JSONObject resLayout = layoutObj.getJSONObject(resIndex);
                    Integer res_view = resLayout.getInt("resource_view");
                    ((ServiceTemplateForm) reqTempForm).setResourceView(res_view);
                    Row templateRow = tempDO.getRow("RequestTemplate_List");
                    templateRow.set("RESOURCE_VIEW", res_view);
                    tempDO.updateRow(templateRow);
                }
            }
            // Each of these reads TEMPLATEID from the list row added just above, so they must run
            // after saveorUpdateTemplateDetails.
            saveLayoutDetails(reqTempForm, tempDO);
            saveSupportGroups(reqTempForm, tempDO);
            saveUserGroups(reqTempForm, tempDO);
            saveTemplateDefaultValues(reqTempForm, tempDO);

            if (isOperationSuccess(reqTempForm)) {
                logger.log(Level.FINE, "addRequestTemplate >> added DO " + tempDO);
                // The transaction starts only after all rows are built, so the early returns above
                // leave no transaction open.
                ResourcesUtil.getInstance().getUserTransaction().begin();
                ResourcesUtil.getInstance().add(tempDO);
                Row tempRow = tempDO.getRow("RequestTemplate_List");
                // The generated TEMPLATEID is read back after the add. The description image
                // rewrite and the image copy below need it, which is why a second write follows.
                tempId = (Long) tempRow.get("TEMPLATEID");
                saveDescriptionVal(reqTempForm, tempDO, true);
                handleTemplateImages(reqTempForm, tempRow, false);
                ResourcesUtil.getInstance().update(tempDO);
                ResourcesUtil.getInstance().getUserTransaction().commit();
                // Logged after the commit, so an add that is rolled back leaves no system log
                // entry.
                String templateInfo = getTemplateInfoForErrorLogEntry(reqTempForm, tempDO, null);
                HdServiceDeskUtil.getInstance().populateSystemLog("Admin", "Request Template", templateInfo, "", 2, 1);
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (ResourcesUtil.getInstance().getUserTransaction().getStatus() != Status.STATUS_NO_TRANSACTION) {
                ResourcesUtil.getInstance().getUserTransaction().rollback();
            }
            reqTempForm.setResponseObj("req.templates.addition.failure.msg", "error", null, null);
            return tempId;
        }
        return tempId;
    }

    /**
     * Adds approver rows for each stage from the form's stage-to-list map. Duplicates within a
     * stage are collapsed by the set. A null map adds nothing.
     */
    public void saveApproverDetails(DataObject tempDO, ServiceTemplateForm servTempForm) throws Exception {
        HashMap approverDetails = servTempForm.getSelectedApproversList();
        if (approverDetails != null) {
            Set sets = approverDetails.keySet();
            Iterator itr = sets.iterator();
            while (itr.hasNext()) {
                Long stageId = (Long) itr.next();
                ArrayList approvers = (ArrayList) approverDetails.get(stageId);
                Set selApprovers = new HashSet();
                for (int i = 0; i < approvers.size(); i++) {
                    selApprovers.add(approvers.get(i));
                }
                ServiceTemplateUtil.getInstance().addServiceApprovers(selApprovers, tempDO, stageId);
            }
        }
    }

    /**
     * Edits the approvers for stages 1 to 5 in order. Keys must be Long stage numbers, as
     * initApprovalConf stores them. A stage with no entry is passed null, so
     * handleServiceApprovers receives no approvers for it.
     */
    public void updateApproverDetails(DataObject reqTempDO, ServiceTemplateForm servTempForm) throws Exception {
        HashMap approverDetails = servTempForm.getSelectedApproversList();
        Set sets = approverDetails.keySet();
        Iterator itr = sets.iterator();
        for (long i = 1L; i <= 5L; i++) {
            Long stageId = new Long(i);
            ArrayList<String> approvers = (ArrayList) approverDetails.get(stageId);
            if (approvers != null) {
                String[] approverArray = approvers.toArray(new String[approvers.size()]);
                ServiceTemplateUtil.getInstance().handleServiceApprovers(approverArray, reqTempDO, "edit", stageId);
            } else {
                ServiceTemplateUtil.getInstance().handleServiceApprovers(null, reqTempDO, "edit", stageId);
            }
        }

    }

    /**
     * Adds the Template_Customization row for a new template. The JSON stored is the trimmed
     * layout returned by addFieldDetails, not the raw input.
     */
    public void saveLayoutDetails(RequestTemplateForm reqTempForm, DataObject tempDO) throws Exception {
        logger.log(Level.FINE, "came into saveLayoutDetails");
        Row tempRow = tempDO.getRow("RequestTemplate_List");
        JSONArray layoutConfiguration = addFieldDetails(reqTempForm, tempDO);

        Row layoutRow = new Row("Template_Customization");
        layoutRow.set("TEMPLATEID", tempRow.get("TEMPLATEID"));
        layoutRow.set("CUSTOM_JSON", layoutConfiguration.toString());
        tempDO.addRow(layoutRow);

    }

    /**
     * Works on a deep copy made by a string round trip, so the form's own layout, which is read
     * again later for the resource layout, is not trimmed. Technician sections are replaced by
     * their filtered form while Form_Customizer rows are added for their fields. Requester
     * sections are filtered in place and only set INDEX_REQ on rows the technician pass has added,
     * so the technician layout must come earlier in the array or every requester field is dropped.
     * The resource layout is removed from the stored copy.
     */
    public JSONArray addFieldDetails(RequestTemplateForm reqTempForm, DataObject tempDO) throws Exception {
        JSONArray trimmed_layout = null;
        JSONArray layoutDetails = reqTempForm.getLayoutDetails();
        JSONArray tech_fields = new JSONArray();
        String layoutStr = layoutDetails.toString();
        trimmed_layout = new JSONArray(layoutStr);
        for (int i = 0; i < trimmed_layout.length(); i++) {
            JSONObject layout = trimmed_layout.getJSONObject(i);
            String layout_name = layout.getString("name");
            if (layout_name.equals("technician_layout")) {
                JSONArray segmentArray = layout.getJSONArray("sections");
                tech_fields = addFormCustomizerValues(reqTempForm, tempDO, segmentArray);
                layout.put("sections", tech_fields);
            } else if (layout_name.equals("requester_layout")) {
                JSONArray segmentArray = layout.getJSONArray("sections");
                addReqIndex(tempDO, segmentArray);
            } else if (layout_name.equals("resource_layout")) {
                // Stepping i back keeps the loop on the element that has shifted into this index.
                trimmed_layout.remove(i);
                i--;
            }
        }
        return trimmed_layout;
    }

    /**
     * Sets INDEX_REQ on the technician Form_Customizer row of each requester field, and strips the
     * permission attributes, which live on that row. A requester field with no technician row is
     * removed, and a section left empty is removed too. Exceptions are printed and the array is
     * returned as processed so far.
     */
    public JSONArray addReqIndex(DataObject tempDO, JSONArray segmentArray) {

        try {
            // insertOrderinJSON writes each field's "order" into this same array, which the loop
            // then reads.
            segmentArray = insertOrderinJSON(segmentArray);
            for (int seg = 0; seg < segmentArray.length(); seg++) {
                JSONObject segment = segmentArray.getJSONObject(seg);
                JSONArray segment_fields = segment.getJSONArray("fields");
                for (int j = 0; j < segment_fields.length(); j++) {
                    JSONObject field = segment_fields.getJSONObject(j);
                    String field_name = field.getString("name");
                    field.remove("mandatory");
                    field.remove("requester_can_view");
                    field.remove("requester_can_edit");
                    field.remove("help_text");
                    // The field is looked up under its stored name; for example, "subject" is
                    // found as title.
                    if (formCustomizerFieldMap.containsKey(field_name)) {
                        field_name = formCustomizerFieldMap.get(field_name);
                    }
                    Criteria crit = new Criteria(Column.getColumn("Form_Customizer", "FIELD_NAME"), field_name, QueryConstants.EQUAL);
                    Row r = tempDO.getRow("Form_Customizer", crit);
                    if (r != null) {
                        r.set("INDEX_REQ", field.getInt("order"));
                        tempDO.updateRow(r);
                        field.remove("order");
                    } else {
                        segment_fields.remove(j);
                        j--;
                        if (segment_fields.length() <= 0) {
                            segmentArray.remove(seg);
                            seg--;
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return segmentArray;
    }

    /**
     * Filters the technician sections and adds one Form_Customizer row for each kept field. The
     * row carries mandatory, editable, viewable, help text, and INDEX_TECH taken from the field's
     * order. A field is kept if it is a system field, a UDF of this module, a mandatory field or
     * an exception field; other fields are dropped without a message. Sections left empty are
     * removed.
     */
    public JSONArray addFormCustomizerValues(RequestTemplateForm reqTempForm, DataObject tempDO, JSONArray segmentArray) throws Exception {
        Boolean is_mandatory = false;
        Boolean is_req_viewable = false;
        Boolean is_req_editable = false;
        Boolean exceptionFields = false;
        String help_text = null;
        String technician_help_text = null;

        Boolean isServiceCatalog = reqTempForm.getTemplateType();

        ArrayList<String> moduleSpecificUDFFields = reqTempForm.getModuleSpecificUDFFields();

        segmentArray = insertOrderinJSON(segmentArray);
        JSONObject udfFields = new JSONObject();
        // UDF default values come from request.udf_fields and are stored on each field's
        // Form_Customizer row.
        JSONObject default_values = reqTempForm.getDefaultValues();
        if (default_values.has("udf_fields")) {
            udfFields = default_values.getJSONObject("udf_fields");
        }
        for (int seg = 0; seg < segmentArray.length(); seg++) {
            JSONObject segment = segmentArray.getJSONObject(seg);
            JSONArray segment_fields = segment.getJSONArray("fields");
            if (segment_fields.length() <= 0) {
                segmentArray.remove(seg);
                seg--;
                continue;
            }
            for (int j = 0; j < segment_fields.length(); j++) {
                JSONObject field = segment_fields.getJSONObject(j);
                String field_name = field.getString("name");
                help_text = field.optString("help_text");
                is_mandatory = field.optBoolean("mandatory");
                is_req_viewable = field.optBoolean("requester_can_view");
                is_req_editable = field.optBoolean("requester_can_edit");
                // Uses the new name; for updates, updateFieldDetails has already deleted the rows
                // stored under the old name.
                String tempName = "WorkOrder_" + reqTempForm.getTempName();
                // editor and approvers are allowed only on service templates, and
                // email_ids_to_notify on both kinds. The flag is reset once the row has been
                // added.
                if ((isServiceCatalog) && ((field_name.equals("editor") || field_name.equals("approvers")))) {
                    exceptionFields = true;
                }

                if (field_name.equals("email_ids_to_notify")) {
                    exceptionFields = true;
                }

                if (!(systemFieldToTableMap.containsKey(field_name)) && !(moduleSpecificUDFFields.contains(field_name)) && !(mandatoryFields.contains(field_name)) && !(exceptionFields)) {
                    segment_fields.remove(j);
                    j--;
                } else {
                    if (formCustomizerFieldMap.containsKey(field_name)) {
                        field_name = formCustomizerFieldMap.get(field_name);
                    }
                    Row form_customizer_row = new Row("Form_Customizer");
                    form_customizer_row.set("FIELD_NAME", field_name);
                    form_customizer_row.set("FORM_NAME", tempName);
                    form_customizer_row.set("MANDATORY", is_mandatory);
                    form_customizer_row.set("EDIT", is_req_editable);
                    form_customizer_row.set("VIEWABLE", is_req_viewable);
                    form_customizer_row.set("HELP_TEXT", help_text);
                    form_customizer_row.set("INDEX_TECH", field.getInt("order"));
                    field.remove("order");

                    // Only UDF names reach this check unmapped, because formCustomizerFieldMap
                    // renames none of them.
                    if (moduleSpecificUDFFields.contains(field_name) && udfFields.has(field_name)) {
                        Object field_default_value = udfFields.get(field_name);
                        // A UDF whose name contains "date" sends its default as an object, and the
                        // millisecond "value" inside it is what gets stored.
                        if (field_name.contains("date")) {
                            Long date_str = ((JSONObject) field_default_value).getLong("value");
                            if (date_str != null) {
                                form_customizer_row.set("DEFAULT_VALUE", date_str);
                            }
                        } else {
                            form_customizer_row.set("DEFAULT_VALUE", field_default_value);
                        }
                    }
                    tempDO.addRow(form_customizer_row);

                    // Permission attributes are removed from the layout JSON because
                    // Form_Customizer holds them; getFieldPermissions puts them back when the
                    // template is read.
                    field.remove("mandatory");
                    field.remove("requester_can_view");
                    field.remove("requester_can_edit");
                    field.remove("help_text");
                    exceptionFields = false;
                }
            }
            if (segment_fields.length() <= 0) {
                segmentArray.remove(seg);
                seg--;
            }
        }
        return segmentArray;
    }

    /**
     * Adds one TemplateToGroupMapping row for each selected support group of a new template. Each
     * row stores the queue name looked up from the id, so an id with no matching queue gives a
     * null QUEUENAME. An entry of any other type reuses the id from the previous entry.
     */
    public void saveSupportGroups(RequestTemplateForm reqTempForm, DataObject tempDO) throws Exception {
        logger.log(Level.FINE, "came into saveSupportGroups");
        Row supportRow;
        Hashtable groupHash = QueueUtil.getInstance().getAllQueues();
        JSONArray supportGroups = reqTempForm.getSelectedGroupsId();
        Row tempRow = tempDO.getRow("RequestTemplate_List");
        Long supportGroupID = null;

        if (supportGroups != null) {
            for (int i = 0; i < supportGroups.length(); i++) {
                // An entry may be a bare numeric id or an object with an "id". The id is turned into
                // its queue name, which is what the mapping row stores.
                if (supportGroups.get(i) instanceof Long || supportGroups.get(i) instanceof Integer) {
                    supportGroupID = ((Number) supportGroups.get(i)).longValue();
                }
                if (supportGroups.get(i) instanceof JSONObject) {
                    JSONObject userGroupObj = supportGroups.getJSONObject(i);
                    supportGroupID = userGroupObj.getLong("id");
                }
                String queuename = (String) groupHash.get(supportGroupID);
                supportRow = new Row("TemplateToGroupMapping");
                supportRow.set("QUEUENAME", queuename);
                supportRow.set("TEMPLATEID", tempRow.get("TEMPLATEID"));
                tempDO.addRow(supportRow);
            }
        }
    }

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
		// The mapping table and the template id column differ between service and incident
		// templates.
		logger.log(Level.FINE, "came into saveUserGroups");
		String tableName = null;
		String temp_id_colName = null;
		Long userGroupID = null;
		Row tempRow = tempDO.getRow("RequestTemplate_List");

		tableName = reqTempForm.getTemplateType() ? "ServiceUserGroupMapping" : "TemplateUGMapping";
		temp_id_colName = reqTempForm.getTemplateType() ? "SERVICETEMPLATEID" : "TEMPLATEID";
		if (reqTempForm.getShowToRequester())
		{
			JSONArray userGroups = reqTempForm.getSelectedUserGroupsId();
			if (userGroups != null)
			{
				for (int i = 0; i < userGroups.length(); i++)
				{
					// Elements may be bare numeric ids or objects carrying an "id". For any other
					// element type, the id from the previous element is reused.
					if (userGroups.get(i) instanceof Long || userGroups.get(i) instanceof Integer)
					{
						userGroupID = ((Number) userGroups.get(i)).longValue();
					}
					if (userGroups.get(i) instanceof JSONObject)
					{
						JSONObject userGroupObj = userGroups.getJSONObject(i);
						userGroupID = userGroupObj.getLong("id");
					}
					Row userGroupRow = new Row(tableName);
					userGroupRow.set("USERGROUPID", userGroupID);
					userGroupRow.set(temp_id_colName, tempRow.get("TEMPLATEID"));
					tempDO.addRow(userGroupRow);
				}
			}
		}
	}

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
		// On an update the existing row is blanked and refilled rather than merged, so a field
		// absent from the input loses its stored default.
		logger.log(Level.FINE, "came into savetemplatedefaultvalues");

		Row templateFieldsRow = null;
		Boolean addOperation = true;
		Row reqTempRow = tempDO.getRow("RequestTemplate_List");
		JSONObject default_values = reqTempForm.getDefaultValues();

		// Status defaults to 1 when absent; the put changes the form's default-values object
		// itself.
		if (!default_values.has("status")) {
			// set the default status while saving template
			default_values.put("status", 1);
		}

		Iterator field_keys = default_values.keys();
		// containsTable distinguishes update from add: the DataObject loaded by updateTemplate
		// already holds a fields row, while a new DataObject does not.
		if (tempDO.containsTable("RequestTemplate_Fields"))
		{ // Update operation. Fetching the existing default value fields, setting all the fields to null and creating the new fields in this list.
			templateFieldsRow = tempDO.getRow("RequestTemplate_Fields");
			addOperation = false;
			Long tempId = (Long) templateFieldsRow.get("TEMPLATEID");
			// The list must match the table's columns: TEMPLATEID first, then one null for each of
			// the other twenty.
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
				// Rich text arrives as an object whose "content" is stored; optString gives ""
				// when the content is missing.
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
				// Other mapped fields store the value as sent, e.g. "priority": 3 goes into
				// PRIORITYID. Keys outside the map, such as udf_fields, are ignored here.
				String field_value = systemFieldToTableMap.get(fieldName);
				templateFieldsRow.set(field_value, default_values.get(fieldName));
				if (fieldName.equals("service_category"))
				{
					// The service category also becomes the template's parent service, replacing
					// the value saveorUpdateTemplateDetails set.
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
		// The list row is updated as well, because PARENT_SERVICE may have changed above.
		tempDO.updateRow(reqTempRow);
	}

	/**
	 * Fills the RequestTemplate_List row from the form. The row is added when tempDO has no such
	 * table and updated otherwise; creation time, creator and template kind are set only on add.
	 * For service templates it also writes the SLA and approval flags, and adds, updates or
	 * deletes the ServiceTemplate_Cost row to match the cost flag. Returns true on every normal
	 * exit.
	 */
	public Boolean saveorUpdateTemplateDetails(RequestTemplateForm reqTempForm, DataObject tempDO, Boolean is_service_template) throws Exception
	{
		logger.log(Level.FINE, "came into saveOrUpdateTemplateDetails function");
		Boolean addOperation = false;
		Row tempRow = null;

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

		// The default template keeps its stored name and comments.
		if (!reqTempForm.getDefaultTemplate())
		{
			tempRow.set("TEMPLATENAME", tempName);
			tempRow.set("COMMENTS", reqTempForm.getTempComments());
		}

		tempRow.set("SHOWTOREQUESTER", reqTempForm.getShowToRequester());

		// HAS_GROUP and HAS_USER_GROUP tell getTemplateDetails whether to load the group mappings
		// at all.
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
			// A service template's parent service is fixed at creation, while incident templates
			// take it on every save.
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
				// Cost comments are cut to 2000 characters; for example, a 2500-character text
				// keeps its first 2000.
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
				// Turning cost off removes the stored cost row, which getTemplateDetails then
				// reads as is_cost_enabled false.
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

		// A new template goes after the current highest sort index under its parent; for example,
		// a maximum of 7 gives 8.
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
		return true;
	}

	/**
	 * Any message key on the form counts as failure, a success key included. This is why
	 * copyTemplate resets the response before each addTemplate call.
	 */
	public Boolean isOperationSuccess(RequestTemplateForm reqTempForm)
	{
		StatusMessageForm respObj = reqTempForm.getResponseObj();
		if (respObj.getMessageKey() != null)
		{
			return false;
		}
		return true;
	}

	/**
	 * Validates the input JSON and copies it into the form; copies (fromCopyTemp true) skip layout
	 * validation. The checks run in this order: layout array shape; the technician grid and
	 * fields, then the requester grid and fields; site added where missing; requester fields
	 * editable in the technician layout; mandatory fields; requester fields present in the
	 * technician layout; the category chain; and impact details. On the first failure an error is
	 * set and the method returns with the form only partly filled, so later values are not copied.
	 */
	public void setFormValues(Boolean fromCopyTemp, JSONObject inputData, RequestTemplateForm reqTemplateForm, String templateName) throws Exception
	{
		SDResourceBundle bnd = new SDResourceBundle(reqTemplateForm.getUserId());
		// Preview input (from getDummyDataObject) skips the request-level service category and the
		// approval settings.
		String isForPreview = inputData.optString("is_for_preview", "false");
		Boolean isCatalog = inputData.getBoolean("is_service_template");
		Boolean isValidLayout = true;
		JSONObject layoutObject = new JSONObject();
		String comments = inputData.optString("description");
		// optString returns "" for a missing key, and the literal text "null" is also treated as
		// empty.
		if (comments == null || comments.trim().equals("null"))
		{
			comments = "";
		}
		Boolean show_to_requester = inputData.optBoolean("show_to_requester");
		String help_text = inputData.optString("help_text");
		String technician_help_text = inputData.optString("technician_help_text");

		reqTemplateForm.setTemplateType(isCatalog);
		reqTemplateForm.setTempName(templateName);
		reqTemplateForm.setShowToRequester(show_to_requester);

		Long servCatId = null;
		if (inputData.has("service_category"))
		{
			servCatId = inputData.getLong("service_category");
			reqTemplateForm.setServiceCategoryId(servCatId);
		}

		JSONObject i_data = inputData.getJSONObject("request");

		// request.service_category overrides the top-level value, except in preview.
		if (isForPreview.equals("false") && i_data.has("service_category"))
		{
			servCatId = i_data.getLong("service_category");
			reqTemplateForm.setServiceCategoryId(servCatId);
		}

		// The UDF list depends on the service category set above. It must be on the form before
		// checkValidField runs during layout validation.
		ArrayList<String> tableList = getUDFTableList(reqTemplateForm);
		ArrayList<String> udfFieldsList = getTemplateUDFFields(tableList);

		reqTemplateForm.setModuleSpecificUDFFields(udfFieldsList);
        JSONArray layouts = inputData.getJSONArray("layouts");
		ArrayList<String> reqFieldsList = new ArrayList<>();
		ArrayList<String> techFieldsList = new ArrayList<>();
		ArrayList<String> requesterCanEditFields = new ArrayList<>();

		JSONObject default_values = inputData.getJSONObject("request");
		if (!fromCopyTemp)
		{
            if (validateLayoutArray(reqTemplateForm, layouts) == false)
			{
				return;
			}
			JSONArray techLayout = getLayoutConf(layouts, "technician_layout");
			// The technician layout's sections form a grid with one row per section and a single
			// column. validateLayoutValues fills techFieldsList with every field name it accepts.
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
			// Site is added as a section of its own at the end of any layout that lacks it, so it
			// ends up on both layouts.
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

			// Every requester field must be requester-editable in the technician layout. For
			// example, requester fields {subject, site, priority} with only subject and site
			// editable give an error listing [priority].
			requesterCanEditFields = getRequesterCanEditFields(techLayout);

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
			// Status need not be on the requester layout: it is added only for the mandatory check
			// below and then removed again.
			Boolean hasStatus = true;
			if (!reqFieldsList.contains("status"))
			{
				hasStatus = false;
				reqFieldsList.add("status");
			}
			// requester_name, subject, status and site must all be on the technician layout; the
			// requester layout needs them only when the template is shown to requesters.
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
			// Requester fields must be a subset of the technician fields; the error lists the
			// extra ones.
			if (!techFieldsList.containsAll(reqFieldsList))
			{
				ArrayList missingTechFieldsList = (ArrayList) reqFieldsList.clone();
				missingTechFieldsList.removeAll(techFieldsList);
				reqTemplateForm.setResponseObj("some.req.fields.not.present.in.tech.fields.msg", "error", missingTechFieldsList,null);
				return;
			}

			// The category chain and impact details are checked on both lists, technician first.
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
			Boolean trigger_after_creation = taskDetails.getBoolean("trigger_after_creation");
			Boolean trigger_after_approval = taskDetails.getBoolean("trigger_after_approval");
			// Only creation plus approval is refused here. Unlike updateTaskConfigurations,
			// manual_trigger is not read.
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
			ServiceTemplateForm servTempForm = (ServiceTemplateForm) reqTemplateForm;

			JSONObject approvalConf = new JSONObject();
			JSONArray approvalLevels = new JSONArray();

			Long slaId = null;
			// SLA is read from the top level as a plain id. copyTemplate flattens the SLA object
			// to its id before calling addTemplate.
			if (inputData.has("sla"))
			{
				slaId = inputData.getLong("sla");
				servTempForm.setSLAId(slaId);
			}

			// Approval settings are taken only when approval_levels is present.
			// approval_configurations on its own leaves the form's approval values as they were.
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

			// Cost is enabled only when the flag is true and cost_details is present; a missing
			// service_cost defaults to 0.
			if (inputData.optBoolean("is_cost_enabled") && inputData.has("cost_details"))
			{
				JSONObject costInfoObject = inputData.getJSONObject("cost_details");

				servTempForm.setIsCostEnabled(true);
				servTempForm.setTemplateCost(costInfoObject.optDouble("service_cost",0));
				servTempForm.setCostInfo(costInfoObject.optString("cost_comments"));
			}

			reqTemplateForm = servTempForm;
		}

		// An explicit null clears the image; an absent key leaves the form's image value as it
		// was.
		if(inputData.has("template_image")) {
			if(inputData.isNull("template_image")){
				reqTemplateForm.setTemplateImage(null);
			} else {
				reqTemplateForm.setTemplateImage(inputData.getString("template_image"));
			}
		}
		// The full layout, resource layout included, is kept for addFieldDetails and
		// updateResourceDetails.
		reqTemplateForm.setLayoutDetails(layouts);
	}

	/**
	 * Each layout needs a string name and an array of sections. A technician layout must exist. A
	 * requester layout is required only when show_to_requester is set, which setFormValues puts on
	 * the form just before calling this.
	 */
	public Boolean validateLayoutArray(RequestTemplateForm reqTempForm, JSONArray layouts) throws Exception {
		for (int i = 0; i < layouts.length(); i++) {
			JSONObject layoutObj = layouts.getJSONObject(i);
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
		if (reqTempForm.getShowToRequester() && reqIndex == -1) {
			paramList.add("common.requester.layout");
			reqTempForm.setResponseObj("sdp.api.validation.mandatory.notfound", "error", paramList, null);
			return false;
		}
		return true;
	}

    /**
     * Checks each approval level object in turn. level and approvers must be present and correctly
     * typed, approvers must hold org_roles and users arrays, level must be between 1 and 5, levels
     * must come in order without gaps, and every approver must resolve. For example, levels [1, 2,
     * 3] pass, [1, 3] fails at 3 and [2, 1] fails at 2. Resolved ids are written back into the
     * approver objects. An exception returns false, possibly without a message.
     */
    public Boolean validateApprovalLevels(RequestTemplateForm reqTempForm, JSONArray approvalLevels) throws Exception {
        boolean[] approvalLevelOrder = new boolean[5];
        JSONObject approverList = null;
        List paramList = new ArrayList();
        try {
            for (int i = 0; i < approvalLevels.length(); i++) {
                JSONObject approvalObj = approvalLevels.getJSONObject(i);
                ArrayList<String> mandField = new ArrayList(Arrays.asList(new String[]{"level", "approvers"}));
                if (!checkMandatoryFields(reqTempForm, mandField, approvalObj, "ApprovalLevels")) {
                    return Boolean.valueOf(false);
                }
                if (!checkFieldType(reqTempForm, approvalObj.get("level"), "level", "ApprovalLevels")) {
                    return Boolean.valueOf(false);
                }
                if (!checkFieldType(reqTempForm, approvalObj.get("approvers"), "approvers", "ApprovalLevels")) {
                    return Boolean.valueOf(false);
                }
                int level = approvalObj.getInt("level");
                approverList = approvalObj.getJSONObject("approvers");
                if (!checkMandatoryFields(reqTempForm, new ArrayList(Arrays.asList(new String[]{"org_roles", "users"})), approverList, "ApprovalLevels")) {
                    return Boolean.valueOf(false);
                }
                if (!checkFieldType(reqTempForm, approverList.get("org_roles"), "org_roles", "Approval")) {
                    return Boolean.valueOf(false);
                }
                if (!checkFieldType(reqTempForm, approverList.get("users"), "users", "ApprovalLevels")) {
                    return Boolean.valueOf(false);
                }
                if (level < 1 || level > 5) {
                    paramList.add(Integer.valueOf(level));
                    reqTempForm.setResponseObj("invalid.approval.levels.msg", "error", paramList, null);
                    return Boolean.valueOf(false);
                }
                // A level L above 1 requires level L-1 to have been marked by an earlier entry.
                // Repeating a level passes.
                approvalLevelOrder[level - 1] = true;
                if (level - 2 >= 0 && !approvalLevelOrder[level - 2]) {
                    reqTempForm.setResponseObj("Approval.level.order.should.given.in.increasing.order", "error", null, null);
                    return Boolean.valueOf(false);
                }
                // Returns the approver entries that could not be resolved; quotes are removed from
                // their text for the message.
                List paramList1 = validateReferEntityValue("org_roles", approverList, "ReferEntity_OrgRoles");
                if (paramList1.size() > 0) {
                    paramList.add(paramList1.toString().replaceAll("\\\"", ""));
                    reqTempForm.setResponseObj("invalid.approverId.msg", "error", paramList, null);
                    return Boolean.valueOf(false);
                }
                paramList1 = validateReferEntityValue("users", approverList, SDPAPIFieldTypeConstants.REQUEST_APPROVERS);
                if (paramList1.size() > 0) {
                    paramList.add(paramList1.toString().replaceAll("\\\"", ""));
                    reqTempForm.setResponseObj("invalid.approverId.msg", "error", paramList, null);
                    return Boolean.valueOf(false);
                }
            }
        } catch (Exception exp) {

            exp.printStackTrace();
            return Boolean.valueOf(false);
        }
        return Boolean.valueOf(true);
    }

    /**
     * The site section is named "-1", the name validateLayoutValues allows to repeat. It goes on
     * the row after the last section; for example, three sections put it on row 4.
     * requester_can_view is set only on the technician copy, because that is the copy whose flags
     * are stored.
     */
    public void addSiteFieldAtLayoutEnd(JSONArray fieldLayout, Boolean isTechLayout) throws Exception { // To Follow the Layout we are adding site field inside a segment 
        int layout_length = fieldLayout.length();
        JSONObject siteFieldObj = new JSONObject();
        JSONObject siteFieldPosObj = new JSONObject();
        JSONObject segmentObj = new JSONObject();
        JSONObject segPositionObj = new JSONObject();
        segPositionObj.put("row", layout_length + 1);
        segPositionObj.put("col", 1);
        segPositionObj.put("field_align", "left-right");
        segmentObj.put("name", "-1");
        segmentObj.put("collapsed_state", "expanded");
        segmentObj.put("position", segPositionObj);
        segmentObj.put("column_count", "2");

        siteFieldPosObj.put("row", 1);
        siteFieldPosObj.put("col", 1);

        siteFieldObj.put("name", "site");
        siteFieldObj.put("position", siteFieldPosObj);
        siteFieldObj.put("mandatory", false);
        siteFieldObj.put("requester_can_edit", true);
        if (isTechLayout) {
            siteFieldObj.put("requester_can_view", true);
        }
        JSONArray layout = new JSONArray();
        layout.put(siteFieldObj);
        segmentObj.put("fields", layout);

        fieldLayout.put(segmentObj);

    }

    /**
     * Copies a template up to five times. The source is read as API JSON and its lookup values are
     * flattened back to ids. Each copy goes through addTemplate, then approvals, tasks, resources,
     * the optional inactive status, and rules. A failing copy is logged and skipped. The result
     * reports how many copies succeeded and the last rule-copy message.
     */
    public JSONObject copyTemplate(RequestTemplateForm reqTempForm, String realPath, Long serviceId, Long templateId, int copyCount, boolean copy_as_inactive, Long userId) throws Exception {
        // getTemplateAPI also puts the template id, name and kind on the form. A missing template
        // returns null with its message set.
        JSONObject result = getTemplateAPI(reqTempForm, templateId, userId, "copyTemplate");
        if (result == null) {
            return null;
        }
        JSONObject reqTemplates = null;
        reqTemplates = result.getJSONObject("request_templates");
        Boolean is_service_template = reqTemplates.getBoolean("is_service_template");
        isOperationSuccess(reqTempForm);
        // The limit is checked after the fetch; more than five copies is refused.
        if (copyCount > 5) {
            reqTempForm.setResponseObj("sdp.admin.servicecatalog.copyTemplate.maxLimitNote", "error", null, null);
            return null;
        }
        String ruleResult = null;
        int resultCount = 0;
        // The SLA object built by getTemplateDetails is replaced by its plain id, which is what
        // setFormValues expects.
        if (is_service_template && reqTemplates.has("sla")) { // no sla for request templates
            Long slaId = reqTemplates.getJSONObject("sla").optLong("id");
            reqTemplates.put("sla", slaId);
        }
        if (reqTemplates.has("request")) {
            JSONObject default_values = reqTemplates.getJSONObject("request");
            Iterator itr = default_values.keys();
            ArrayList<String> textFields = new ArrayList(Arrays.asList(new String[]{"asset", "resolution", "subject", "description", "impact_details"}));
            while (itr.hasNext()) {
                String field_key = (String) itr.next();
                // Lookup fields arrive as objects and are put back as ids, e.g. "priority": {"id":
                // 3, "name": "High"} becomes "priority": 3. Text fields keep their values.
                if (systemFieldToTableMap.containsKey(field_key) && !textFields.contains(field_key)) {
                    Long id = default_values.getJSONObject(field_key).getLong("id");
                    default_values.put(field_key, id);
                }
            }
            // For incident templates, the top-level service category follows the request default,
            // which is already an id at this point, or is dropped.
            if (!is_service_template) {
                if (default_values.has("service_category")) {
                    reqTemplates.put("service_category", default_values.get("service_category"));
                } else {
                    reqTemplates.remove("service_category");
                }
            }
        }
        // When serviceId is given, service template copies are placed under that service, both at
        // the top level and in the defaults.
        if (is_service_template && serviceId != null) {
            reqTemplates.put("service_category", serviceId);
            JSONObject defValues = reqTemplates.getJSONObject("request");
            defValues.put("service_category", serviceId);
        }

        reqTemplates.put("realPath", realPath);
        JSONObject approvalConf = reqTemplates.getJSONObject("approval_configurations");
        logger.log(Level.INFO, "Approval configurations to be copied:" + approvalConf);
        JSONArray approval_levels = new JSONArray();
        JSONObject serviceResources = new JSONObject();
        if (is_service_template) {
            approval_levels = reqTemplates.getJSONArray("approval_levels");
            serviceResources = ServiceCatalogUtil.getInstance().getServiceResources(templateId);
        }
        if (reqTemplates.optBoolean("is_cost_enabled") && reqTemplates.has("cost_details")) {
            JSONObject costInfoObject = reqTemplates.getJSONObject("cost_details");
            double serviceCost = costInfoObject.optDouble("service_cost");
            // With a zero service cost, cost stays enabled only if some resource question has cost
            // enabled; otherwise the copy turns cost off.
            if (serviceCost == 0.0) {  // To check if service cost is not explicity mentioned and it is dependent on quantity of resources
                boolean questionsHasCost = false;
                JSONArray resourcesList = serviceResources.getJSONArray("resources");
                for (int i = 0; i < resourcesList.length(); i++) {
                    JSONObject resourceJSON = resourcesList.getJSONObject(i);
                    JSONArray questionsList = resourceJSON.getJSONArray("questions");
                    for (int j = 0; j < questionsList.length(); j++) {
                        JSONObject questionJSON = questionsList.getJSONObject(j);
                        questionsHasCost = questionJSON.getBoolean("isCostEnabled");
                        if (questionsHasCost) {
                            break;
                        }
                    }
                    if (questionsHasCost) {
                        break;
                    }
                }
                if (!questionsHasCost) {
                    reqTemplates.put("is_cost_enabled", false);
                    reqTemplates.put("cost_details", JSONObject.NULL);
                }
            }
        }
        String originalTempName = reqTemplates.getString("name");
        String copyTempName = "";
        // The timestamp is computed once, so all copies from one call share it and only the copy
        // number differs.
        String timeStampStr = " [" + new SimpleDateFormat("d MMM yyyy HH:mm:ss").format(new Date()) + "]"; // adding timestamp to copied template name
        for (int i = 0; i < copyCount; i++) {
            try {
                copyTempName = originalTempName + "- Copy " + (i + 1) + timeStampStr;
                // Clears any message from the fetch or from an earlier copy, because a set key
                // makes addTemplate stop early.
                reqTempForm.initResponseObj();
                Long copyTemplateId = addTemplate(reqTempForm, reqTemplates, userId, copyTempName, true);
                if (copyTemplateId == null) {
                    reqTempForm.setResponseObj("req.templates.addition.failure.msg", "error", null, null);
                }
                logger.log(Level.FINE, "Template copied successfully>>");
                logger.log(Level.INFO, "Copied TemplateId:" + copyTemplateId);
                if (is_service_template) {
                    // Service templates re-run the full approval update, levels included; incident
                    // templates update only the two flags.
                    updateApprovalConfigurations((ServiceTemplateForm) reqTempForm, copyTemplateId, reqTemplates);
                } else {
                    updateApprovalConfigurations(reqTempForm, copyTemplateId, approvalConf);
                }
                TemplateTaskReqUtils.getInstance().copyTemplateTasks(templateId, copyTemplateId);
                if (is_service_template) {
                    JSONArray resList = serviceResources.getJSONArray("resources");
                    if (resList.length() > 0) {
                        ServiceCatalogUtil.getInstance().addResourcesFromJSON(copyTemplateId, serviceResources);
                    }
                }
                if (copy_as_inactive) {
                    enableOrdisableTemplate(reqTempForm, copyTemplateId, "INACTIVE");
                }
                if (is_service_template) {
                    ruleResult = WOTemplateUtil.getInstance().CopyAllRulesToTemplates(templateId, copyTemplateId, "SERVICE");
                } else {
                    ruleResult = WOTemplateUtil.getInstance().CopyAllRulesToTemplates(templateId, copyTemplateId, "INCIDENT");
                }
                resultCount++;
            } catch (Exception exp) {
                logger.log(Level.SEVERE, "Exception when creating {0}th copy of template", i + 1);
                exp.printStackTrace();
                String msg = "Exception when creating copy " + (i + 1) + " for template - " + originalTempName;
                ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Request Template", msg, exp.getMessage(), 1, 1);
            }

        }
        // At most one summary log entry is written per call, and only when at least one copy was
        // made.
        if (resultCount > 0) {
            String msg = resultCount + " copies created for template - " + originalTempName;
            ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Request Template", msg, "", 2, 1);
        }
        reqTempForm.setResponseObj("copy.template.success.msg", "success", null, null);
        JSONObject tempresult = new JSONObject();
        tempresult.put("templateName", originalTempName);
        tempresult.put("message", ruleResult);

        JSONObject respJson = new JSONObject();
        respJson.put("successful_copies", resultCount);
        respJson.put("template_rules", tempresult);
        // With zero successful copies, the failure message replaces the success message set just
        // above.
        if (resultCount <= 0) {
            reqTempForm.setResponseObj("copy.template.failure.msg", "error", null, null);
        }
        JSONObject outputjson = new JSONObject();
        outputjson.put("request_templates", respJson);
        return outputjson;
    }

    /**
     * Category, subcategory and item form a chain: subcategory needs category, and item needs
     * subcategory. Both checks run, so when both fail the item message is the one left on the
     * form.
     */
    public Boolean validateCSIFieldCheck(RequestTemplateForm reqTempForm, ArrayList templateFields) {
        Boolean csi_field_check = Boolean.valueOf(true);
        if (templateFields.contains("subcategory") && !templateFields.contains("category")) {
            csi_field_check = Boolean.valueOf(false);
            reqTempForm.setResponseObj("subcategory.cannot.exist.without.category.msg", "error", null, null);
        }
        if (templateFields.contains("item") && !templateFields.contains("subcategory")) {
            csi_field_check = Boolean.valueOf(false);
            reqTempForm.setResponseObj("item.cannot.exist.without.subcategory.msg", "error", null, null);
        }
        return csi_field_check;
    }
    
    /**
     * impact_details requires impact to be in the same list.
     */
    public Boolean validateImpactDetailsCheck(RequestTemplateForm reqTempForm, ArrayList templateFields) {
        Boolean impact_details_check = Boolean.valueOf(true);
        if (templateFields.contains("impact_details") && !templateFields.contains("impact")) {
           impact_details_check = Boolean.valueOf(false);
            reqTempForm.setResponseObj("Impact.field.missing.msg", "error", null, null);
        }
        return impact_details_check;
	}

	/**
	 * Returns the live sections array, so changes such as addSiteFieldAtLayoutEnd alter the layout
	 * itself. An unknown name gives a new empty array.
	 */
	public JSONArray getLayoutConf(JSONArray layouts, String layout_name) throws Exception {
        JSONArray sections = new JSONArray();
        for (int i = 0; i < layouts.length(); i++) {
            JSONObject layout = layouts.getJSONObject(i);
            if (layout.getString("name").equals(layout_name)) {
                sections = layout.getJSONArray("sections");
                break;
            }
        }
        return sections;
    }

    /**
     * Returns -1 when the layout is absent, so callers must check before indexing. A layout
     * without a "name" throws.
     */
    public int getLayoutIndex(JSONArray layouts, String layout_name) throws Exception {
        int index = -1;
        for (int i = 0; i < layouts.length(); i++) {
            JSONObject layout = layouts.getJSONObject(i);
            if (layout.getString("name").equals(layout_name)) {
                index = i;
                break;
            }
        }
        return index;
    }

    /**
     * Flattens a layout into names. Segments (objects with "fields") contribute their fields'
     * "name" values recursively, not their own attribute. Other objects contribute attr_name, and
     * Long or Integer entries contribute their string form. Any other entry type is skipped.
     */
    public ArrayList<String> convertJSONArraytoList(RequestTemplateForm reqTempForm, JSONArray json_arr, String attr_name) {
        // attr_name is read before the check for "fields", so sections must also carry it or
        // getString throws. An exception ends the walk and returns the names collected so far. If
        // an error key is on the form after a nested walk, null is returned.
        ArrayList<String> fieldList = new ArrayList();
        try {
            if (json_arr != null) {
                for (int i = 0; i < json_arr.length(); i++) {
                    Object jsonObj = json_arr.get(i);
                    if (jsonObj instanceof JSONObject) {
                        JSONObject json_obj = (JSONObject) jsonObj;
                        String attr_value = json_obj.getString(attr_name);
                        if (json_obj.has("fields")) {
                            JSONArray segment_fields = json_obj.getJSONArray("fields");
                            ArrayList<String> segFieldsList = convertJSONArraytoList(reqTempForm, segment_fields, "name");
                            if (!isOperationSuccess(reqTempForm)) {
                                return null;
                            }
                            fieldList.addAll(segFieldsList);
                        } else {
                            fieldList.add(attr_value);
                        }
                    } else if (jsonObj instanceof Long || jsonObj instanceof Integer) {
                        Long field = ((Number) jsonObj).longValue();
                        fieldList.add(field.toString());
                    }
                }
            }
            return fieldList;
        } catch (Exception exp) {
            exp.printStackTrace();
            return fieldList;
        }
    }

    /**
     * Uses the same acceptance rule as addFormCustomizerValues, but a rejected field sets an error
     * naming it instead of being dropped.
     */
    public Boolean checkValidField(RequestTemplateForm reqTempForm, String field_name) {
         Boolean isExceptionFields = Boolean.valueOf(false);
         ArrayList<String> moduleSpecificUDFFields = reqTempForm.getModuleSpecificUDFFields();
        if(reqTempForm.getTemplateType() &&  (field_name.equals("editor") || field_name.equals("approvers"))){
         isExceptionFields = true;
        }
        if(field_name.equals("email_ids_to_notify")) {
            isExceptionFields = true;
        }
         if (!systemFieldToTableMap.containsKey(field_name) && !moduleSpecificUDFFields.contains(field_name) && !mandatoryFields.contains(field_name) && !isExceptionFields) {
            ArrayList params = new ArrayList();
            params.add(field_name);
            reqTempForm.setResponseObj("invalid.field.present.inside.layout.msg", "error", params, null);
            return Boolean.valueOf(false);
        } else {
            return Boolean.valueOf(true);
        }
    }

    /**
     * Checks one section or field. Required attributes are checked first, and the first missing
     * one is reported. Then the type of every attribute present is checked, so an attribute
     * unknown to layoutFieldTypeMap fails. A position needs row and col. An invalid field_align
     * records an error without returning false here.
     */
    public Boolean checkLayoutAttributesPresent(RequestTemplateForm reqTemplateForm, JSONObject layoutField, Boolean is_segment) throws Exception {
        ArrayList<Object> paramList = new ArrayList();
        String segOrField = is_segment ? "Segment" : "Field";
        Iterator keys = is_segment ? layoutMandatoryAttr.iterator() : fieldMandatoryAttr.iterator();
        while (keys.hasNext()) {
            String attribute = (String) keys.next();
            if (!layoutField.has(attribute)) {
                paramList.add(attribute);
                paramList.add(segOrField);
                reqTemplateForm.setResponseObj("attr.missing.in.layout.msg", "error", paramList, null);
                return Boolean.valueOf(false);
            }
        }

        Iterator attrKeys = layoutField.keys();
        while (attrKeys.hasNext()) {
            String attribute = (String) attrKeys.next();
            // checkFieldType also rejects JSON null and the empty string; for example, "name": ""
            // fails here as an invalid type.
            if (!checkFieldType(reqTemplateForm, layoutField.get(attribute), attribute, segOrField + "Layout")) {
                return Boolean.valueOf(false);
            }
            if (attribute.equals("position")) {
                JSONObject positionObj = layoutField.getJSONObject("position");
                if (!positionObj.has("row") || !positionObj.has("col")) {
                    reqTemplateForm.setResponseObj("row.col.must.be.specified.for.position.obj.msg", "error", null, null);
                    return Boolean.valueOf(false);
                }
            }
            if (attribute.equals("field_align")) {
                String field_align = layoutField.getString("field_align");
                if (!field_align.equals("left-right") && !field_align.equals("top-down")) {
                    reqTemplateForm.setResponseObj("invalid.field.layout.value", "error", null, null);
                }
            }
        }
        if (!is_segment) {
            if (layoutField.has("mandatory") && !checkFieldType(reqTemplateForm, layoutField.get("mandatory"), "mandatory", "Field")) {
                return Boolean.valueOf(false);
            }
            if (layoutField.has("requester_can_view") && !checkFieldType(reqTemplateForm, layoutField.get("requester_can_view"), "requester_can_view", "Field")) {
                return Boolean.valueOf(false);
            }
            if (layoutField.has("requester_can_edit") && !checkFieldType(reqTemplateForm, layoutField.get("requester_can_edit"), "requester_can_edit", "Field")) {
                return Boolean.valueOf(false);
            }

        }
        return Boolean.valueOf(true);
    }

	public Boolean isServiceTemplate(RequestTemplateForm reqTempForm, Long tempId) throws Exception {
        ArrayList paramList = new ArrayList();
        paramList.add(tempId);
        DataObject reqDO = WOTemplateUtil.getInstance().getRequestTemplateListDO();
        Criteria crit = new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATEID"), tempId, QueryConstants.EQUAL);
        if (!reqDO.isEmpty() && reqDO.getRow("RequestTemplate_List", crit) != null) {
            Row tempRow = reqDO.getRow("RequestTemplate_List",crit);
            Boolean isService = (Boolean) tempRow.get("IS_CATALOG_TEMPLATE");
            if (!isService) {
                reqTempForm.setResponseObj("api.invalid.service.template.msg", "error", null, null);
                return Boolean.valueOf(false);
            }
        } else {
            reqTempForm.setResponseObj("template.id.not.exist.msg", "error", null, null);
            return Boolean.valueOf(false);
        }

        return Boolean.valueOf(true);
    }

    public ArrayList<String> getRequesterCanEditFields(JSONArray layoutConf) {
        ArrayList<String> fieldList = new ArrayList();
        for (int row = 0; row < layoutConf.length(); row++) {
            JSONObject layoutFields = layoutConf.getJSONObject(row);
            if (layoutFields.has("fields")) {
                JSONArray segment_fields = layoutFields.getJSONArray("fields");
                for (int count = 0; count < segment_fields.length(); count++) {
                    JSONObject Fields = segment_fields.getJSONObject(count);
                    String fieldName = Fields.getString("name");
                    boolean reqCanEdit = Fields.optBoolean("requester_can_edit");
                    if (reqCanEdit) {
                        fieldList.add(fieldName);
                    }
                }
            }
        }
        return fieldList;
    }

    /**
     * Validates one level of a layout against a grid of maxRow rows by maxCols columns, recursing
     * into each section's fields. At the top level the grid has one row per section and one
     * column, so sections must sit in rows 1 to n of column 1. Field names accumulate in the
     * shared layoutFieldsList, so a field name may appear only once in the whole layout. Section
     * names must be unique within a layout, except "-1".
     */
    public Boolean validateLayoutValues(RequestTemplateForm reqTemplateForm, ArrayList layoutFieldsList, JSONArray layoutConf, int maxRow, int maxCols, Boolean is_segment, String layoutName) throws Exception {
        boolean[][] layoutGrid = new boolean[maxRow][maxCols];
        ArrayList segmentTemp = new ArrayList();
        ArrayList paramList = new ArrayList();
        for(int i = 0; i < layoutConf.length(); i++) {
            try {
                JSONObject layoutFields = layoutConf.getJSONObject(i);

                if(!checkLayoutAttributesPresent(reqTemplateForm, layoutFields,is_segment)) {
                    return false;
                }

                String fieldName = layoutFields.getString("name");
                if(fieldName.equals("")) {
                    reqTemplateForm.setResponseObj("segment.or.field.name.cannot.be.empty", "error", null, null);
                    return false;
                }
                // Sections named "-1", such as the added site section, may repeat.
                if (is_segment && !fieldName.equals("-1") && segmentTemp.contains(fieldName)) {
                    paramList.add(fieldName);
                    reqTemplateForm.setResponseObj("duplicate.section.name.exists.msg", "error", paramList, null);
                    return false;
                }
                if (layoutFieldsList.contains(fieldName)) {
                    paramList.add(fieldName);
                    reqTemplateForm.setResponseObj("duplicate.field.name.exists.msg", "error", paramList, null);
                    return false;
                }

                if(!is_segment) {
                    layoutFieldsList.add(fieldName);
                }


                if(!is_segment && !checkValidField(reqTemplateForm, fieldName)) {
                    return false;
                }
                segmentTemp.add(fieldName);

                JSONObject positionObj = layoutFields.getJSONObject("position");
                // Positions are 1-based in the JSON. A row or col outside the grid, e.g. row 4
                // with three sections, throws ArrayIndexOutOfBoundsException, which is reported
                // below as out of layout.
                int rowValue = positionObj.getInt("row") -1;
                int colValue = positionObj.getInt("col") -1;
                String fieldAlign = positionObj.optString("field_align");
                if (layoutGrid[rowValue][colValue]) {
                    paramList.add(rowValue + 1);
                    paramList.add(colValue + 1);
                    paramList.add(layoutName);
                    if(!is_segment) {
                        reqTemplateForm.setResponseObj("Two.fields.cannot.be.placed.in.same.position", "error", paramList, null);
                    }
                    else {
                        reqTemplateForm.setResponseObj("Two.sections.cannot.be.placed.in.same.position", "error", paramList,null);
                    }
                    return false;
                } else {
                    layoutGrid[rowValue][colValue] = true;
                }
                // Entries must arrive in row order without gaps; see checkLayoutOrder.
                if(!checkLayoutOrder(reqTemplateForm, layoutGrid, rowValue, colValue)) {
                    return false;
                }
                if(layoutFields.has("fields")) {
                    JSONArray segment_fields = layoutFields.getJSONArray("fields");
                    // getInt also parses the string form that column_count is required to have,
                    // e.g. "2".
                    int seg_maxCol = layoutFields.getInt("column_count");
                    if(segment_fields.length() <= 0) {
                        reqTemplateForm.setResponseObj("no.fields.inside.the.section.msg", "error", null, null);
                        return false;
                    }
                    else if(seg_maxCol < 1 || seg_maxCol > 2) {
                        reqTemplateForm.setResponseObj("invalid.column.count.msg", "error", null, null);
                        return false;
                    }
                    // A section's field grid has one row per field and column_count columns; for
                    // example, three fields in a two-column section may use rows 1 to 3 and
                    // columns 1 to 2.
                    if(!validateLayoutValues(reqTemplateForm, layoutFieldsList, segment_fields, segment_fields.length(), seg_maxCol, false, layoutName)) {
                        return false;
                    }
                }
            }
            catch (ArrayIndexOutOfBoundsException e){
                reqTemplateForm.setResponseObj("Field.position.out.of.layout.msg", "error", null, null);
                return false;
            }
        }
        return true;
    }

    /**
     * Called after each placement at (row, col). It fails when any later row already holds an
     * entry, meaning entries came out of row order, or when an earlier row is empty. Traced with
     * three rows: placing row 1 then row 3 finds row 2 empty and reports it as missing; placing
     * row 2 then row 1 finds row 2 occupied and reports the order error.
     */
    private Boolean checkLayoutOrder(RequestTemplateForm reqTempForm, boolean grid[][], int row, int col ) throws Exception {
        ArrayList paramList = new ArrayList();
        int gridLength = grid.length;
        int gridWidth = grid[0].length;
        for(int i = 0; i < gridLength; i++) {
            boolean rowEmpty = true;
            for(int j = 0; j < gridWidth; j++) {
                if(i == row || (i<row && grid[i][j])) {
                    rowEmpty = false;
                    break;
                }
                else if(i > row) {
                    if(grid[i][j]) {
                        paramList.add(row+1);
                        paramList.add(col+1);
                        reqTempForm.setResponseObj("sdp.api.template.index.invalidorder.higherordercomesafterlowerorder","error",paramList,null);
                        return false;
                    }
                    rowEmpty = false;
                }
            }
            if(rowEmpty) {
                paramList.add(i+1);
                reqTempForm.setResponseObj("sdp.api.template.index.invalidorder.missingrow","error", paramList ,null);
                return false;
            }
        }
        return true;
    }

    /**
     * Copies the approval flags and levels into the form. Conflicting all/any flags set an error
     * and return before the levels are read. Each level becomes a list of id strings keyed by its
     * array position plus one, not by its level value. Org role ids get the "_orgRoleId" suffix,
     * e.g. role 4 becomes "4_orgRoleId", while user ids stay bare.
     */
    public void initApprovalConf(ServiceTemplateForm sform, Boolean isServTemp, JSONObject approvalConf, JSONArray approvalLevels) throws Exception {


        if(approvalConf != null) {


            Boolean assign_tech_after_approve = approvalConf.optBoolean("assign_tech_after_approve");
            Boolean all_should_approve = approvalConf.optBoolean("all_should_approve");
            Boolean any_can_approve = approvalConf.optBoolean("any_one_can_approve");
            Boolean autoApprovalNotification = approvalConf.optBoolean("approval_notification_on_create");
            if(all_should_approve && any_can_approve) {
                sform.setResponseObj("Cannot.set.all.can.approve.and.any.can.approve.msg","error",null,null);
                return ;

            }
            sform.setApprovalNotification(autoApprovalNotification);
            sform.setAssignTechIfApproved(assign_tech_after_approve);
            sform.setAnyCanApprove(any_can_approve);
            sform.setAllShouldApprove(all_should_approve);
        }

        if(isServTemp && approvalLevels != null) {

            HashMap approversDetails = new HashMap();
            for(int i = 0; i < approvalLevels.length(); i++) {

                JSONObject approversObj = approvalLevels.getJSONObject(i);
                JSONObject approvers = approversObj.getJSONObject("approvers");
                ArrayList<String> approversList = new ArrayList<>();
                JSONArray org_roles = approvers.getJSONArray("org_roles");
                for(int j = 0 ; j < org_roles.length(); j++) {
                     String approverId = org_roles.getJSONObject(j).getString("id");
                     approversList.add(approverId+"_orgRoleId");
                }
                JSONArray users = approvers.getJSONArray("users");
                for(int j = 0 ; j < users.length(); j++) {
                    String approverId = users.getJSONObject(j).getString("id");
                    approversList.add(approverId);
                }
                approversDetails.put((long)i+1, approversList);
            }
            sform.setSelectedApproversList(approversDetails);
        }
    }

    /**
     * Fills empty non-date UDF defaults with the default stored on the UDF's ColumnAliases row,
     * writing into udfFields itself. The object returned is a new empty one;
     * getFieldIndexPositions relies only on the in-place change. The UDF id is the third
     * underscore-separated part of the key.
     */
    public JSONObject replaceEmptyUDFValues(JSONObject udfFields) {

        JSONObject udfField_withId = new JSONObject();
        try {

            Long userId = ServiceDeskUtil.getInstance().getUserId();
            DataObject udfFieldDO = RequestTemplateCacheUtil.getInstance().getAllUDFDOFromCache();
            Iterator keys = udfFields.keys();
            while (keys.hasNext()) {
                String udf_field = (String)keys.next();
                if(!udf_field.contains("date")) {
                    String default_value = (String)udfFields.get(udf_field);
                    if(default_value == null || default_value.equals("")) {
                        String[] udfFieldSplitArr = udf_field.split("_");
                        Long udfFieldId = Long.valueOf(udfFieldSplitArr[2]);

                        Criteria field_crit = new Criteria(Column.getColumn("ColumnAliases", "COLUMNALIASESID"), udfFieldId, QueryConstants.EQUAL);
                        Row udfRow = udfFieldDO.getRow("ColumnAliases", field_crit);
                        if(udfRow != null) {
                            String udf_default_value = (String)udfRow.get("DEFAULT_VALUE");
                            if(udf_default_value != null) {
                                default_value = udf_default_value;
                            }
                            udfFields.put(udf_field, default_value);
                        }
                    }
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return udfField_withId;
    }


    /**
     * Strips the creator, creation time, task, approval and group details from the JSON a
     * requester receives.
     */
    protected void removeFieldsForRequester(JSONObject reqTempJSON) {
        reqTempJSON.remove("created_by");
        reqTempJSON.remove("created_time");
        reqTempJSON.remove("task_configurations");
        reqTempJSON.remove("approval_configurations");
        reqTempJSON.remove("user_groups");
        reqTempJSON.remove("support_groups");
    }

    /**
     * Builds the request_templates JSON for a template. It holds the details, the layouts with
     * permissions, the default values (with udf_fields when there are any), the resource layout
     * and approval levels for service templates, the robo flag and the task list.
     * getTemplateDetails runs first because it puts the template name and kind on the form, which
     * the layout and resource steps read. A success message is set whose key depends on operation.
     * An unknown id returns null with an error.
     */
    public JSONObject getTemplateAPI(RequestTemplateForm reqTempForm, Long tempId, Long userId, String operation) throws Exception {

        JSONObject outputJSON = new JSONObject();
        JSONObject udfFields = new JSONObject();
        try {
            String userType = ServiceDeskUtil.getInstance().getUserType(userId);

            DataObject reqTempDO = getReqTemplateDO(tempId);
            if (reqTempDO.isEmpty()) {

                ArrayList paramList = new ArrayList();
                paramList.add(tempId);
                reqTempForm.setResponseObj("template.id.not.exist.msg", "error", paramList, null);
                return null;
            }

            JSONObject reqTempJSON = getTemplateDetails(reqTempForm, reqTempDO, tempId);
            // udfFields is filled here as a side channel with the UDF default values taken from
            // the technician layout.
            JSONArray all_layouts = getFieldIndexPositions(reqTempForm, reqTempDO, tempId, udfFields);
            JSONObject field_default_val = getSystemDefaultValues(reqTempDO, userId);
            if (udfFields.keys().hasNext()) {
                field_default_val.put("udf_fields", udfFields);
            }
            // Requesters do not receive the administrative keys or the technician layout.
            if("Requester".equals(userType)) {
                removeFieldsForRequester(reqTempJSON);
                int tech_index = getLayoutIndex(all_layouts, "technician_layout");
                all_layouts.remove(tech_index);
            }
            // Only the request-form operation gets the extra section of date fields.
            if(operation.equals("getTemplate_for_request")) {
                all_layouts = includeDateFieldsLayout(all_layouts);
            }
            if (reqTempForm.getTemplateType()) {
                // The resource layout is added for every operation except addTemplate. Approval
                // levels are hidden from requesters.
                if (!operation.equals("addTemplate")) {
                    JSONObject resLayout = getResourceLayoutDetails(reqTempForm, tempId);
                    all_layouts.put(resLayout);
                }
                if (!"Requester".equals(userType)) {
                    JSONArray approverLevels = getApproverDetails(tempId);
                    reqTempJSON.put("approval_levels", approverLevels);
                }

            }

            Boolean isRoboTemplate = RoboUtil.getInstance().isRoboTemplate(new Long(tempId));

            if(isRoboTemplate) {
                reqTempJSON.put("isRoboTemplate", true);
            }
            reqTempJSON.put("layouts", all_layouts);
            reqTempJSON.put("request", field_default_val);

            JSONArray tasks_list = getTemplateTaskList(tempId);
            reqTempJSON.put("task_templates", tasks_list);
            outputJSON.put("request_templates", reqTempJSON);
        }
        catch (Exception e) {
            e.printStackTrace();
            throw e;
        }

        String msgkey = null;
        // Operations without a listed key, such as copyTemplate, pass a null key.
        if(operation.equals("addTemplate")) {
            msgkey = "api.saved.success";
        }
        else if(operation.equals("getTemplate") || operation.equals("getTemplate_for_request") || operation.equals("getDefaultTemplate")) {
            msgkey = "api.fetched.success";
        }
        else if(operation.equals("updateTemplate")) {
            msgkey = "api.updated.success";
        }

        List paramList = new ArrayList();
        if(operation.equals("getDefaultTemplate")) {
            paramList.add("common.default.template");
        }
        else {
            paramList.add("common.request.templates");
        }
        reqTempForm.setResponseObj(msgkey,"success",paramList,null);
        return outputJSON;
    }

    /**
     * Works out the template kind and, for service templates, its parent service, then builds the
     * technician edit view.
     */
    public JSONObject get_AllowedValues_MetaInfo(RequestTemplateForm reqTempForm, Object templateID) throws Exception {

        boolean isService = WOTemplateUtil.getInstance().isCatalogTemplate(templateID);
        Long serviceId = null;
        if (isService) {
            serviceId = WOTemplateUtil.getInstance().getParentService(templateID);
        }
        return  get_AllowedValues_MetaInfo(reqTempForm, isService, templateID, serviceId, "Technician", "template_edit");
    }
    public JSONObject get_AllowedValues_MetaInfo_for_service(RequestTemplateForm reqTempForm, Long serviceId, Long defaultServiceItemId) throws Exception {

        return  get_AllowedValues_MetaInfo(reqTempForm, true, defaultServiceItemId, serviceId, "Technician", "template_edit");
    }

    public JSONObject get_AllowedValues_MetaInfo_for_incident(RequestTemplateForm reqTempForm , Long defaultTemplateId) throws Exception {
        return  get_AllowedValues_MetaInfo(reqTempForm, false, defaultTemplateId, null , "Technician", "template_edit");
    }

	/**
	 * Builds allowed values and display metadata for every field of a template's form. Field
	 * details come from the incident or the service utility, and service templates also get a
	 * synthetic service pick list. System fields are keyed by API name, and UDFs by their dynamic
	 * key under udf_fields. In edit mode user groups are added, and the icon files in
	 * custom/templateicons are listed under images. The thread-local set for service lookups is
	 * removed in finally.
	 */
	public JSONObject get_AllowedValues_MetaInfo(RequestTemplateForm reqTempForm, boolean isService, Object templateID, Long serviceId, String userType, String mode)
			throws Exception
	{
		JSONObject json = new JSONObject();
		try
		{
			JSONObject allowedValsJSON = new JSONObject();
			JSONObject udf_allowedValsJSON = new JSONObject();
			JSONObject metaInfoJSON = new JSONObject();
			JSONObject udf_metaInfoJSON = new JSONObject();
			String module = "template";
			// A mode such as "template_edit" splits into module "template" and mode "edit". An
			// underscore at index 0 or 1 leaves the mode unsplit.
			if (mode.indexOf("_") > 1)
			{
				String[] arr = mode.split("_");
				module = arr[0];
				mode = arr[1];
			}
			ArrayList fields = null;
			if (!isService)
			{
				fields = WOTemplateUtil.getInstance().getWorkOrderFieldDetails(null, templateID, userType, null, mode, null, false, false);
			}
			else
			{
				// The service id is passed to the field lookup through the thread-local map.
				HashMap locals = new HashMap();
				if (serviceId != null)
				{
					locals.put("SERVICEID", serviceId);
					SDPThreadLocal.set(locals);
				}
				fields = ServiceTemplateUtil.getInstance().getWorkOrderFieldDetails(null, templateID, userType, null, mode, null, false, false);
				if (serviceId != null)
				{
					SDPThreadLocal.remove();
				}
				FieldDetail fd = new FieldDetail("SERVICE", "sdp.request.serviceaffected", "service");
				fd.setAllowedValues(HdServiceDeskUtil.getAsArrayList(ServiceCatalogUtil.getInstance().getActiveServiceMap()));
				fd.setType("Pick List");
				fields.add(fd);
			}
			ArrayList noSelectOptionFields = new ArrayList();
			noSelectOptionFields.add("TECHNICIANID");
			noSelectOptionFields.add("SUBCATEGORYID");
			noSelectOptionFields.add("ITEMID");
			HashMap<String, String> extraFieldMap = new HashMap<String, String>();
			extraFieldMap.put("EDITORID", "editor");
			extraFieldMap.put("APPROVERS", "approvers");
			extraFieldMap.put("EMAILCC", "email_ids_to_notify");
			extraFieldMap.put("SERVICE", "service_category");
			JSONArray optionsJSONArr = new JSONArray();
			JSONObject optionJSON = new JSONObject();
			for (int i = 0; i < fields.size(); i++)
			{
				optionsJSONArr = new JSONArray();
				FieldDetail fd = (FieldDetail) fields.get(i);
				String fieldName = fd.getName();
				boolean isExtraField = extraFieldMap.containsKey(fieldName);
				// Editor, approvers, email and service have their own API names. Other fields are
				// named through the reversed column map, giving null when the column is unknown.
				String sys_fieldname = isExtraField ? extraFieldMap.get(fieldName) : tableToSystemFieldMap.get(fieldName);
				String fieldType = fd.getMajorType();
				boolean isUDF = fd.getIsUDF();
				String apiKey = null;
				if (isUDF)
				{
					fieldType = fd.getType();
					apiKey = WOTemplateUtil.getInstance().getDynamicFieldName(fieldType, fd.getColumnAliasId());
				}
				else
				{
					fieldType = fd.getMajorType();
					if (fieldType == null)
					{
						fieldType = fd.getType();
					}
				}
				// A type of "Not Editable" marks the field as read-only in the metadata.
				boolean read_only = "Not Editable".equals(fieldType);
				if ("site".equals(sys_fieldname))
				{
					// Site options are replaced with the full site definition.
					fd.setAllowedValues(HdServiceDeskUtil.getAsArrayList(WorkOrderUtil.getInstance().siteDefinition()));
				}
				if (fd.getAllowedValues() != null && fd.getAllowedValues().size() > 0)
				{
					optionJSON = new JSONObject();
					Iterator iter = fd.getAllowedValues().iterator();
					while (iter.hasNext())
					{
						String val, key;
						// UDF options are plain values used as both id and name; system options
						// are list forms that carry an id and a name.
						if (isUDF)
						{
							key = val = iter.next().toString();
						}
						else
						{
							CommonListForm f = (CommonListForm) iter.next();
							key = f.getId();
							val = f.getName();
						}
						optionJSON = new JSONObject();
						optionJSON.put("id", key);
						optionJSON.put("name", val);
						optionsJSONArr.put(optionJSON);
					}
				}
				if ("group".equals(sys_fieldname))
				{
					// Group options come from the groups tree map and replace any options
					// collected above.
					TreeMap grp_map = TemplateToGroupUtil.getInstance().getGroupsTreeMap();
					optionsJSONArr = convertTreeMapToJSONArray(grp_map);
				}
				else if ("approvers".equals(sys_fieldname))
				{
					fieldType = "MultiSelect";
					read_only = true;
					Map serviceApproverList = ServiceTemplateUtil.getInstance().getServiceApproverDetails();
					Set<Map.Entry<String, HashMap>> entrySet = serviceApproverList.entrySet();
					JSONArray roles = new JSONArray();
					JSONArray users = new JSONArray();
					for (Map.Entry<String, HashMap> entry : entrySet)
					{
						optionJSON = new JSONObject();
						String id = entry.getKey();
						// Keys with the "_orgRoleId" suffix are org roles and are given without
						// the suffix; all other keys are users.
						int index = id.indexOf("_orgRoleId");
						if (index != -1)
						{
							id = id.substring(0, index);
							optionJSON.put("id", id);
							optionJSON.put("name", entry.getValue().get("NAME"));
							roles.put(optionJSON);
						}
						else
						{
							optionJSON.put("id", entry.getKey());
							optionJSON.put("name", entry.getValue().get("NAME"));
							String email = (String) entry.getValue().get("EMAIL");
							// A non-empty email keeps only the text between its first "[" and its
							// first "]".
							if (!"".equals(email))
							{
								int index1 = email.indexOf("[");
								int index2 = email.indexOf("]");
								email = email.substring(index1 + 1, index2);
							}
							optionJSON.put("email_id", email);
							users.put(optionJSON);
						}
					}
					JSONObject apprs1 = new JSONObject();
					JSONObject apprs2 = new JSONObject();
					apprs1.put("org_roles", roles);
					apprs2.put("users", users);
					// Approver options are two objects: users first, then org roles.
					optionsJSONArr.put(apprs2);
					optionsJSONArr.put(apprs1);
				}
				// Only choice-type fields carry allowed values. Technician, subcategory and item
				// get an empty array.
				if (fieldType.equals("Pick List") || fieldType.equals("MultiSelect") || fieldType.equals("CheckBox") || fieldType.equals("Radio"))
				{
					if (isUDF)
					{
						udf_allowedValsJSON.put(apiKey, optionsJSONArr);
					}
					else if (noSelectOptionFields.contains(fieldName))
					{
						allowedValsJSON.put(sys_fieldname, new JSONArray());
					}
					else
					{
						allowedValsJSON.put(sys_fieldname, optionsJSONArr);
					}
				}
				// Email and editor are described as single-line fields, whatever their stored
				// type.
				if ("email_ids_to_notify".equals(sys_fieldname) || "editor".equals(sys_fieldname))
				{
					fieldType = "Single Line";
				}
				JSONObject field_metainfoJSON = new JSONObject();
				field_metainfoJSON.put("display_type", fieldTypeMap.get(fieldType));
				field_metainfoJSON.put("label", fd.getDisplayName());
				if (read_only)
				{
					field_metainfoJSON.put("read_only", read_only);
				}
				if (isUDF)
				{
					field_metainfoJSON.put("default_value", fd.getDefaultValue());
					field_metainfoJSON.put("is_common", fd.getIs_common_udf()); // distinguish udf field as common or specific
					udf_metaInfoJSON.put(apiKey, field_metainfoJSON);
				}
				else if (tableToSystemFieldMap.containsKey(fieldName) || isExtraField)
				{
					// System fields are added to meta_info only when they have an API name.
					metaInfoJSON.put(sys_fieldname, field_metainfoJSON);
				}
			}
			if (udf_allowedValsJSON.length() > 0)
			{
				allowedValsJSON.put("udf_fields", udf_allowedValsJSON);
			}
			if (udf_metaInfoJSON.length() > 0)
			{
				metaInfoJSON.put("udf_fields", udf_metaInfoJSON);
			}
			if ("edit".equals(mode))
			{
				String temp_module = !isService ? "RequestTemplate" : "ServiceCatalog";
				TreeMap userGroups = UserGroupUtil.getInstance().getUserGroupList(templateID.toString(), temp_module);
				JSONArray usergroupJSON = convertTreeMapToJSONArray(userGroups);
				allowedValsJSON.put("user_groups", usergroupJSON);
			}
			// Pick List values for choosing icon.
			JSONArray templatesIconArray = new JSONArray();
			// Every regular file in the icon folder becomes an option path under
			// /custom/templateicons. A missing folder gives an empty list.
			File templateIconfolder = new File(SDDataManager.getInstance().getRootDir() + "custom" + File.separator + "templateicons" + File.separator);
			if (templateIconfolder.exists())
			{
				File[] listOfFiles = templateIconfolder.listFiles();
				for (int i = 0; i < listOfFiles.length; i++) {
					if (listOfFiles[i].isFile()) {
						templatesIconArray.put("/custom/templateicons/"+listOfFiles[i].getName());
					}
				}
			}
			allowedValsJSON.put("images",templatesIconArray);
			ArrayList<String> fields_for_metaServ = new ArrayList();
			ArrayList<String> param_list = new ArrayList();
			json.put("allowed_values", allowedValsJSON);
			json.put("meta_info", metaInfoJSON);
			String msgkey = "api.fetched.success";
			msgkey = "api.fetched.success";
			List paramList = new ArrayList();
			paramList.add("meta_info");
			reqTempForm.setResponseObj(msgkey, "success", paramList, null);
		}

		catch (Exception e)
		{
			logger.log(Level.SEVERE, "Exception while processing the operation {0}", e);
			throw e;
		}
		finally
		{
			// Runs on every exit, clearing the thread-local even when the service branch threw.
			SDPThreadLocal.remove();
			logger.log(Level.INFO, "IN get meta_info , Removed SDPThreadLocal at finally");
		}
		return json;
	}

	/**
	 * Adds labels keyed "resource_<id>" and "question_<id>" for a template's resources and
	 * questions; questions also get a client display type. Failures are printed, and the metadata
	 * built so far is returned.
	 */
	public JSONObject includeResourceMetaInfo(Object templateID, JSONObject metaInfoJSON)
	{
		try
		{
			DataObject rcDO = getResourceDO((Long) templateID);
			if (!rcDO.isEmpty())
			{
				Iterator it = rcDO.getRows("CatalogResource");
				while (it.hasNext())
				{
					Row r = (Row) it.next();
					Long resId = (Long) r.get("UID");
					JSONObject json = new JSONObject();
					json.put("label", (String) r.get("TITLE"));
					metaInfoJSON.put("resource_" + resId, json);
				}
				DataObject qnDO = ServiceCatalogUtil.getInstance().getQuestionDO();
				Iterator it1 = rcDO.getRows("Resource_Question");
				while (it1.hasNext())
				{
					Row r = (Row) it1.next();
					Long qnId = (Long) r.get("QUESTIONID");
					Criteria qnCrit = new Criteria(Column.getColumn("Questions", "QUESTIONID"), qnId, QueryConstants.EQUAL);
					Row q_r = qnDO.getRow("Questions", qnCrit);
					String answerType = (String) q_r.get("TYPE");
					answerType = ResourceQuestionUtil.getInstance().convertServerToClientTypeName(answerType);
					JSONObject json = new JSONObject();
					json.put("label", (String) q_r.get("QUESTION"));
					json.put("display_type", answerType);
					metaInfoJSON.put("question_" + qnId, json);
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return metaInfoJSON;
	}

	/**
	 * Overwrites the stored CUSTOM_JSON with the given layouts. Failures are only printed.
	 */
	public void updateLayoutAfterUDFFieldRemoval(RequestTemplateForm reqTempForm, JSONArray all_layouts)
	{
		try
		{
			Long tempId = reqTempForm.getTemplateId();
			SelectQuery reqTempSql = new SelectQueryImpl(Table.getTable("Template_Customization"));
			reqTempSql.addSelectColumn(Column.getColumn("Template_Customization", "*"));
			Criteria crit = new Criteria(Column.getColumn("Template_Customization", "TEMPLATEID"), tempId, QueryConstants.EQUAL);
			reqTempSql.setCriteria(crit);
			DataObject tempDO = ResourcesUtil.getInstance().get(reqTempSql);
			Row tempRow = tempDO.getRow("Template_Customization");
			tempRow.set("CUSTOM_JSON", all_layouts.toString());
			tempDO.updateRow(tempRow);
			ResourcesUtil.getInstance().update(tempDO);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return;
	}
	/**
	 * Returns the API names of the UDFs stored in the given tables, plus every UDF flagged as
	 * common, read from the UDF cache.
	 */
	public ArrayList<String> getTemplateUDFFields(ArrayList<String> tableList) throws Exception
	{
		ArrayList<String> udf_fields = new ArrayList();
		String field = null;
		DataObject udfFieldDO = RequestTemplateCacheUtil.getInstance().getAllUDFDOFromCache();
		Criteria tableCrit = new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), tableList.toArray(new String[0]), QueryConstants.IN);
		Criteria commonAddFieldCrit = new Criteria(Column.getColumn("ColumnAliases", "IS_COMMON"), true, QueryConstants.EQUAL);
		tableCrit = tableCrit.or(commonAddFieldCrit);
		Iterator itr = udfFieldDO.getRows("ColumnAliases", tableCrit);
		while (itr.hasNext())
		{
			Row columnAliasRow = (Row) itr.next();
			field = (String) columnAliasRow.get("ALIASNAME");
			Long columnAliasId = (Long) columnAliasRow.get("COLUMNALIASESID");
			String fieldType = (String) columnAliasRow.get("FIELD_TYPE");
			udf_fields.add(WOTemplateUtil.getInstance().getDynamicFieldName(fieldType, columnAliasId));
		}
		return udf_fields;
	}

	/**
	 * Lists the tables whose UDFs belong to the template. For service templates this is the
	 * category's own table, when a category is set, plus ServiceCatalog_Fields. For incident
	 * templates it is the two work order field tables.
	 */
	public ArrayList<String> getUDFTableList(RequestTemplateForm reqTempForm) throws Exception
	{
		ArrayList<String> tableList = new ArrayList();
		Boolean isCatalog = reqTempForm.getTemplateType();
		if (isCatalog)
		{
			ServiceTemplateForm servTempForm = (ServiceTemplateForm) reqTempForm;
			Long servCatId = servTempForm.getServiceCategoryId();
			if (servCatId != null)
			{
				String servCategoryName = ServiceCatalogUtil.getInstance().getServiceTable(servCatId);
				tableList.add(servCategoryName);
			}
			tableList.add("ServiceCatalog_Fields");
		}
		else
		{
			tableList.add("WorkOrder_Fields");
			tableList.add("WorkOrder_Multi_Fields");
		}
		return tableList; // UDF fields related to table
	}

	/**
	 * Reads approvers for up to five stages. Stage 1 is listed even when empty, and reading stops
	 * at the first empty later stage; for example, stages with 2, 0 and 1 approvers give only
	 * stage 1. Ids with the "_orgRoleId" suffix are roles and are shown with role names; other ids
	 * are users, shown with name and email.
	 */
	public JSONArray getApproverDetails(Long tempId)
	{
		JSONArray approverLevels = new JSONArray();
		try
		{
			Map rev_orgRolesMap = RoleUtils.getInstance().getAllRolesMap();
			Map orgRolesMap = ServiceDeskUtil.getInstance().reverseMap(rev_orgRolesMap);
			// Role ids 1 and 2 get fixed placeholder names instead of entries from the roles map.
			orgRolesMap.put(1L, "$DEPT_HEAD$");
			orgRolesMap.put(2L, "$REPORTING_TO$");
			int maxStages = 5;
			for (int stageNo = 1; stageNo <= maxStages; stageNo++)
			{
				JSONObject per_approval_level = new JSONObject();
				JSONObject approvers = new JSONObject();
				JSONArray org_roles = new JSONArray();
				JSONArray users = new JSONArray();
				List approversList = ServiceTemplateUtil.getInstance().getApproversForService(tempId, (long) stageNo);
				if (approversList.size() == 0 && stageNo != 1)
				{
					break;
				}
				for (int k = 0; k < approversList.size(); k++)
				{
					JSONObject per_approver = new JSONObject();
					String approverId = (String) approversList.get(k);
					String approverName = null;
					String[] arr = approverId.split("_");
					if (approverId.indexOf("orgRoleId") > 0)
					{
						Long apprv_id = Long.valueOf(arr[0]);
						approverName = (String) orgRolesMap.get(apprv_id);
						per_approver.put("id", apprv_id);
						per_approver.put("name", approverName);
						org_roles.put(per_approver);
					}
					else
					{
						approverName = ServiceDeskUtil.getInstance().getUserName(Long.valueOf(approverId));
						String emailId = ServiceDeskUtil.getInstance().getUserEMailID(Long.valueOf(approverId));
						per_approver.put("id", approverId);
						per_approver.put("name", approverName);
						per_approver.put("email_id", emailId);
						users.put(per_approver);
					}
				}
				approvers.put("org_roles", org_roles);
				approvers.put("users", users);
				if (approversList.size() > 0 || stageNo == 1)
				{
					per_approval_level.put("level", stageNo);
					per_approval_level.put("approvers", approvers);
					approverLevels.put(per_approval_level);
				}
			}
			return approverLevels;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return approverLevels;
	}
	/**
	 * CUSTOM_JSON must be a JSON array holding technician_layout, and requester_layout when
	 * present; technician sections are processed before requester sections.
	 */
	public JSONArray getFieldIndexPositions(RequestTemplateForm reqTempForm, DataObject tempDO, Long tempId, JSONObject udfFields) throws Exception
	{
		// Permissions are applied to the technician sections, which also supply the UDF defaults,
		// and then to the requester sections if present.
		Boolean isUDFDeleted = false;
		JSONArray techFields = null;
		JSONArray reqFields = null;
		Row temp_index_row = tempDO.getRow("Template_Customization");
		JSONArray all_layouts = new JSONArray((String) temp_index_row.get("CUSTOM_JSON"));
		int tech_index = getLayoutIndex(all_layouts, "technician_layout");
		techFields = all_layouts.getJSONObject(tech_index).getJSONArray("sections");
		getFieldPermissions(reqTempForm, isUDFDeleted, true, tempId, techFields, udfFields);
		int req_index = getLayoutIndex(all_layouts, "requester_layout");
		if (req_index != -1)
		{
			reqFields = all_layouts.getJSONObject(req_index).getJSONArray("sections");
			getFieldPermissions(reqTempForm, isUDFDeleted, false, tempId, reqFields, udfFields);
		}
		if (isUDFDeleted)
		{
			updateLayoutAfterUDFFieldRemoval(reqTempForm, all_layouts);
		}
		replaceEmptyUDFValues(udfFields);
		return all_layouts;
	}

	/**
	 * Turns the RequestTemplate_Fields row into default values. Subject and impact details are
	 * plain values, description and resolution are wrapped as {"content": ...}, and lookup columns
	 * become {"id", "name"}. TEMPLATEID, nulls, empty strings and columns without an API name are
	 * left out. Failures are printed and whatever was built is returned.
	 */
	public JSONObject getSystemDefaultValues(DataObject tempDO, Long userId)
	{
		JSONObject systemDefValues = new JSONObject();
		try
		{
			SDResourceBundle bnd = new SDResourceBundle(userId);
			Row fieldRow = tempDO.getRow("RequestTemplate_Fields");
			if (fieldRow != null)
			{
				List columnList = fieldRow.getColumns();
				for (int i = 0; i < columnList.size(); i++)
				{
					String columnName = (String) columnList.get(i);
					Object columnValue = fieldRow.get(columnName);
					if (!columnName.equals("TEMPLATEID") && columnValue != null && !(columnValue instanceof String && columnValue.equals("")))
					{
						if (columnName.equals("TITLE"))
						{
							systemDefValues.put("subject", columnValue);
						}
						else if (columnName.equals("DESCRIPTION"))
						{
							JSONObject contentObj = new JSONObject();
							contentObj.put("content", columnValue);
							systemDefValues.put("description", contentObj);
						}
						else if (columnName.equals("RESOLUTION"))
						{
							JSONObject resObj = new JSONObject();
							resObj.put("content", columnValue);
							systemDefValues.put("resolution", resObj);
						}
						else if (columnName.equals("IMPACTDETAILS"))
						{
							systemDefValues.put("impact_details", columnValue);
						}
						else
						{
							// A stored status that is no longer defined falls back to the id of
							// the Open status.
							if (columnName.equals("STATUSID") && !WorkOrderUtil.getInstance().statusDefinition().containsKey(columnValue))
							{
								columnValue = HdServiceDeskUtil.getInstance().getStatusID("Open").toString();
							}
							String name = WorkOrderUtil.getInstance().resolveColumnValue(bnd, columnName, columnValue.toString(), null);
							JSONObject obj = new JSONObject();
							obj.put("id", columnValue);
							obj.put("name", name);
							String jsonAttrName = tableToSystemFieldMap.get(columnName);
							if (jsonAttrName != null)
							{
								systemDefValues.put(jsonAttrName, obj);
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return systemDefValues;
	}
	
	/**
	 * Applies the form customizer permissions of the template to the layout fields,
	 * removing fields (and emptied sections) that are not allowed, and collects UDF default values.
	 * @param reqTempForm
	 * @param isUDFDeleted
	 * @param is_tech_layout
	 * @param tempId
	 * @param segments
	 * @param udfFields
	 * @throws Exception
	 */
	
	public void getFieldPermissions(RequestTemplateForm reqTempForm,Boolean isUDFDeleted,Boolean is_tech_layout, Long tempId, JSONArray segments,JSONObject udfFields) throws Exception{
		
		// Processes the given sections in place. Under a Standard license, asset and the
		// license-restricted fields are removed. Fields without a customizer row are handled by
		// name: subject, description and status get default permissions, asset and requester_name
		// are left as they are, and all others are removed.
		JSONArray new_segment_fields = new JSONArray();
		String db_field_name = null;
		Long userId = ServiceDeskUtil.getInstance().getUserId();
		
		DataObject tempDO = WOTemplateUtil.getInstance().getCustomizerDataForTemplate(reqTempForm.getTempName());
		for(int j = 0; j < segments.length(); j++){
			JSONObject segment = segments.getJSONObject(j);
			int col_count = segment.getInt("column_count");
			// Default width: two columns for fields in a one-column section, one column otherwise.
			int col_size = (col_count == 1) ?  2 : 1; 
			
			JSONArray sec_fields = segment.getJSONArray("fields");
			if(sec_fields.length() <= 0){
				segments.remove(j);
				j--;
			}
			for(int k = 0 ; k < sec_fields.length() ; k++){
				
				Boolean isExceptionField = false;
				Boolean fieldNotAllowed = false;
				JSONObject per_field = sec_fields.getJSONObject(k);
				String fieldName  = per_field.getString("name");
				db_field_name = fieldName;
				
				if(fieldName.equals("asset") && ServiceDeskUtil.getInstance().getLicenseType().equals("Standard")){
					sec_fields.remove(k);
					k--;
				}
				
				if(!licenseCheckForFields(fieldName)){
					fieldNotAllowed = true;
				}
				if(!fieldNotAllowed){//here if the field is not allowed their field permissions are not considered
					if(formCustomizerFieldMap.containsKey(fieldName)){
						db_field_name = formCustomizerFieldMap.get(fieldName);
					}
					
					if(reqTempForm.getTemplateType() && (fieldName.equals("editor") || fieldName.equals("approvers"))){
						isExceptionField = true;
					}
					if(fieldName.equals("email_ids_to_notify")){
						isExceptionField = true;
					}
					
					Criteria crit = new Criteria(Column.getColumn("Form_Customizer", "FIELD_NAME"), db_field_name, QueryConstants.EQUAL,false);
					Row fieldRow = tempDO.getRow("Form_Customizer", crit);
					if(fieldRow!=null){
						Boolean mandatory = (Boolean)fieldRow.get("MANDATORY");
						Boolean is_editable = (Boolean)fieldRow.get("EDIT");
						Boolean is_viewable = (Boolean)fieldRow.get("VIEWABLE");
						Object default_value = (String)fieldRow.get("DEFAULT_VALUE");
						String help_text = (String)fieldRow.get("HELP_TEXT");
						
						if(help_text != null && !help_text.equals("")){
							per_field.put("help_text", help_text);
						}
						
						// subject and requester_name are mandatory whatever the stored flag says.
						mandatory = (!fieldName.equals("subject") && !fieldName.equals("requester_name") ? mandatory.booleanValue() : true ) ;
						
						per_field.put("mandatory",mandatory);
						per_field.put("requester_can_edit",is_editable);
						
						if(is_tech_layout){
							per_field.put("requester_can_view",is_viewable);
							// Non-system fields on the technician layout are UDFs. Their stored
							// default goes into udfFields, with date defaults given as a value
							// plus a display string.
							if(!systemFieldToTableMap.containsKey(fieldName) && !mandatoryFields.contains(fieldName) && !formCustomizerFieldMap.containsKey(fieldName) && !isExceptionField){
								if (fieldName.contains("date") && default_value != null){
									JSONObject defValue = new JSONObject();
									defValue.put("value", default_value);
									defValue.put("display_value", ServiceDeskUtil.getTimeAsString(userId, new Long(default_value.toString()), "-"));
									udfFields.put(fieldName, defValue); // UDF Static Default value is stored here
								}else{
									udfFields.put(fieldName, default_value); // UDF Static Default value is stored here
								}
							}
						}
						
						//Default position size for fields that have none
						JSONObject position = per_field.getJSONObject("position");
						if(!position.has("row_size")){
							position.put("row_size", 1);
						}
						if(!position.has("col_size")){
							// Subject and description span two columns by default.
							if(fieldName.equals("description") || fieldName.equals("subject")){
								col_size = 2;
							}
							position.put("col_size", col_size);
						}
					}
					else{
						if(fieldName.equals("subject") || fieldName.equals("description") || fieldName.equals("status")){
							// Subject and status get a mandatory default; description is optional.
							boolean mandatory = (!fieldName.equals("description") ? true : false);
							
							per_field.put("mandatory", mandatory);
							per_field.put("requester_can_edit",true);
							if(is_tech_layout){
								per_field.put("requester_can_view",true);
							}
						}else if(!fieldName.equals("asset") && !fieldName.equals("requester_name")){
							fieldNotAllowed = true;
							isUDFDeleted = true;
						}
					}
				}
				
				if(fieldNotAllowed){
					sec_fields.remove(k);
					k--;
					if(sec_fields.length() <= 0){
						segments.remove(j);
						j--;
					}
				}
			}
		}
	}
	
	
	/**
	 * Returns false only for a restricted field under the Standard license.
	 */
	public Boolean licenseCheckForFields(String field_name) throws Exception{
		String license = ServiceDeskUtil.getInstance().getLicenseType();
		if(license.equals("Standard") && licenseRestrictedFields.contains(field_name)){
			return false;
		}
		return true;
	}
	
	
	/**
	 * Builds the resource layout section from the stored resources and questions. In relative view
	 * (resource_view 1) positions are recomputed with two resources per row, but an expandable
	 * resource takes a row of its own and pushes the next one to a new row. For example, A, B,
	 * expandable C, then D give A row 1 col 1, B row 1 col 2, C row 2 and D row 3. Other views use
	 * the stored order and column.
	 */
	public JSONObject getResourceLayoutDetails(RequestTemplateForm reqTempForm,Long tempId){
		
		int resource_view = ((ServiceTemplateForm)reqTempForm).getResourceView();
		Boolean relative_view = (resource_view == 1) ? true : false;
		Boolean prev_res_expendable = false;
		Boolean curr_res_expendable = false;
		
		JSONObject resource_layout = new JSONObject();
		
		try{
		DataObject resDO = getResourceDO(tempId);
		DataObject quesDO = ServiceCatalogUtil.getInstance().getQuestionDO();
		Iterator itr = resDO.getRows("CatalogResource");
			JSONArray resources = new JSONArray();
			
			int row = 0;
			// Starting at column 2 makes the first resource open row 1.
			int col = 2;
				
				while(itr.hasNext()){
					Row resRow = (Row)itr.next();
					Long resId = (Long)resRow.get("UID");
					String resName = (String)resRow.get("TITLE");
					String description = (String)resRow.get("DESCRIPTION");
					Integer res_col = (Integer)resRow.get("RESOURCE_COLUMN");
					Integer res_order = (Integer)resRow.get("RESOURCE_ORDER");
					Boolean is_expendable = (Boolean)resRow.get("IS_EXPENDABLE");
					curr_res_expendable = is_expendable;
					
					JSONObject resource = new JSONObject();
					JSONObject position = new JSONObject();
					
					if(relative_view){
						
						if(curr_res_expendable || prev_res_expendable){
							row++;
							col = 1;
						}else if(col == 2){
							row++;
							col = 1;
						}else if(col == 1){
							col++;
						}
						
						res_order = row;
						res_col = col;
						prev_res_expendable = curr_res_expendable;
					}
					
					position.put("row", res_order);
					position.put("col", res_col);
					
					resource.put("name", "res_"+resId);
					resource.put("position", position);
					resource.put("is_expandable", is_expendable);
						
						JSONArray questions = new JSONArray();
					
					Criteria crit = new Criteria(Column.getColumn("Resource_Question", "CatResID"), resId, QueryConstants.EQUAL);
					Iterator qnItr = resDO.getRows("Resource_Question",crit);
					while(qnItr.hasNext()){
						Row resQnRow = (Row)qnItr.next();
						Long qnId = (Long)resQnRow.get("QUESTIONID");
						Boolean mandatory = (Boolean)resQnRow.get("MANDATORY");
						Long mappingId = (Long)resQnRow.get("UID");
						Integer question_column = (Integer)resQnRow.get("QUESTION_COLUMN");
						Integer question_order = (Integer)resQnRow.get("QUESTION_ORDER");
						
						JSONObject question = new JSONObject();
						question.put("mandatory", mandatory);
							JSONObject positionObj = new JSONObject();
							positionObj.put("row", question_order);
							positionObj.put("col", question_column);
						question.put("position", positionObj);
						
						Criteria qnCrit = new Criteria(Column.getColumn("Questions", "QUESTIONID"), qnId, QueryConstants.EQUAL);
						String answerType = (String)quesDO.getValue("Questions", "TYPE", qnCrit);
						
						// Question field names are built from the answer type and the question id.
						String question_api_key = WOTemplateUtil.getInstance().getResourceQuestionKey(answerType, qnId);
						question.put("name", question_api_key);
						
						questions.put(question);
					}
					resource.put("fields", questions);
					resources.put(resource);
				}
			resource_layout.put("sections", resources); 
			resource_layout.put("resource_view",resource_view);
			resource_layout.put("name","resource_layout");
		}catch(Exception e){
			e.printStackTrace();
					}
		
		return resource_layout;
				}

	/**
	 * Returns null when loading throws.
	 */
	public DataObject getResourceDO(Long tempId){
		DataObject resDO = null;
		try{
			resDO = ResourceQuestionUtil.getInstance().getCataLogResourcesQuestionsDO(tempId);
		}catch(Exception e){
			e.printStackTrace();
		}
		return resDO;
	}
	
	/**
	 * this method will return the DO having request template details
	 * @param tempId
	 * @return DO
	 * @throws Exception
	 */
	public DataObject getReqTemplateDO(Long tempId) throws Exception{
		// Cached per template under "REQUEST_TEMPLATE_DETAILS" plus the id. On a cache miss, the
		// list row is loaded with left joins on defaults, customization and cost, and the result
		// is cached, even when empty. The clone returned lets callers change rows without altering
		// the cached copy.
		DataObject tempDO = null;
		try{
			final ArrayList requestTemplateTableNames = new ArrayList(3);
			requestTemplateTableNames.add("RequestTemplate_List");
			requestTemplateTableNames.add("RequestTemplate_Fields");
			requestTemplateTableNames.add("Template_Customization");
			requestTemplateTableNames.add("ServiceTemplate_Cost");
			String cacheName = "REQUEST_TEMPLATE_DETAILS" + tempId.toString();
			logger.log(Level.FINE, "getting templateFieldDetails from cache " + cacheName);
			tempDO = (DataObject) CacheManager.getCacheRepository().getFromCache(cacheName, requestTemplateTableNames,false);
			if (tempDO == null || tempDO.isEmpty() || !tempDO.containsTable("RequestTemplate_List")) {
				
				SelectQuery reqTempSql = new SelectQueryImpl(Table.getTable("RequestTemplate_List"));
				Join tempFields_join = new Join("RequestTemplate_List", "RequestTemplate_Fields", new String[] { "TEMPLATEID" }, new String[] { "TEMPLATEID" }, Join.LEFT_JOIN);
				Join fieldIndex_Join = new Join("RequestTemplate_List", "Template_Customization", new String[] { "TEMPLATEID" }, new String[] { "TEMPLATEID" }, Join.LEFT_JOIN);
				Join serviceCostJoin = new Join("RequestTemplate_List", "ServiceTemplate_Cost", new String[] { "TEMPLATEID" }, new String[] { "TEMPLATEID" }, Join.LEFT_JOIN);
				
				reqTempSql.addJoin(tempFields_join);
				reqTempSql.addJoin(fieldIndex_Join);
				reqTempSql.addJoin(serviceCostJoin);
				reqTempSql.addSelectColumn(Column.getColumn("RequestTemplate_List", "*"));
				reqTempSql.addSelectColumn(Column.getColumn("RequestTemplate_Fields", "*"));
				reqTempSql.addSelectColumn(Column.getColumn("Template_Customization", "*"));
				reqTempSql.addSelectColumn(Column.getColumn("ServiceTemplate_Cost", "*"));
			
				Criteria crit = new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATEID"), tempId, QueryConstants.EQUAL);
				reqTempSql.setCriteria(crit);
				tempDO = DataAccessUtil.getInstance().get(reqTempSql);
				
				CacheManager.getCacheRepository().addToCache(cacheName, tempDO, requestTemplateTableNames);
			}
			logger.log(Level.FINE, "getRequestTemplate >> added DO " + tempDO);
		} catch (Exception e) {
			e.printStackTrace();
				}
		return (DataObject) tempDO.clone();
			}
	
	/**
	 * formats request template DO to JSON for representation and returns it
	 * @param reqTempForm
	 * @param tempDO
	 * @param tempId
	 * @return JSONObject
	 */
	public JSONObject getTemplateDetails(RequestTemplateForm reqTempForm,DataObject tempDO,Long tempId){
		
		// Besides building the JSON, this puts the id, name, kind, show-to-requester flag and
		// resource view on the form; getTemplateAPI and getFieldPermissions read those later.
		// Failures are printed and the JSON built so far is returned.
		JSONObject templateJSON = new JSONObject();
		try{
					Row tempRow = tempDO.getRow("RequestTemplate_List");
			Long created_By = (Long)tempRow.get("CREATEDBY");
			Long created_time = (Long)tempRow.get("CREATEDTIME");
			String tempName = (String)tempRow.get("TEMPLATENAME");
			String comments = (String)tempRow.get("COMMENTS");
			Boolean isCatalog = (Boolean)tempRow.get("IS_CATALOG_TEMPLATE");
			Boolean showToRequester = (Boolean)tempRow.get("SHOWTOREQUESTER");
			Boolean is_deleted = (Boolean)tempRow.get("ISDELETED");
			
			int resource_view = (Integer)tempRow.get("RESOURCE_VIEW");
			
			reqTempForm.setTemplateId(tempId);
			reqTempForm.setTempName(tempName);
			reqTempForm.setTemplateType(isCatalog);
			reqTempForm.setShowToRequester(showToRequester);
			
			if(isCatalog){
				((ServiceTemplateForm)reqTempForm).setResourceView(resource_view);
			}
			
			Long servId = (Long)tempRow.get("PARENT_SERVICE");
			Long slaId = (Long)tempRow.get("SLAID");
			Boolean notify_approver = (Boolean)tempRow.get("AUTOAPPROVAL");
			Boolean all_should_approve = (Boolean)tempRow.get("ALLSHOULDAPPROVE");
			Boolean first_response = (Boolean)tempRow.get("FIRSTRESPONSE");
			Boolean assign_tech_after_approve = (Boolean)tempRow.get("ASSIGNTECHIFAPPROVED");
			Boolean trigger_task_on_create = (Boolean) tempRow.get("TRIGGERTASKONCREATE");
			Boolean trigger_task_on_approve = (Boolean) tempRow.get("TRIGGERTASKONAPPROVE");
			Boolean assign_tech_if_approved = (Boolean)tempRow.get("ASSIGNTECHIFAPPROVED");
			
			Boolean has_user_group = (Boolean)tempRow.get("HAS_USER_GROUP");
			Boolean has_group = (Boolean)tempRow.get("HAS_GROUP");
			
			Long userId = ServiceDeskUtil.getInstance().getUserId();
			String status = (String) tempRow.get("STATUS");
			// Any STATUS other than "ACTIVE" is reported as not enabled; "inactive" reflects
			// ISDELETED instead.
			Boolean is_enabled = status.equals("ACTIVE") ? true : false;
			String help_text = (String) tempRow.get("HELP_TEXT");
			String technician_help_text = (String) tempRow.get("TECHNICIAN_HELP_TEXT");
			
			JSONArray groupJSON = new JSONArray();
			if(has_group){
				TreeMap selectedGroups = TemplateToGroupUtil.getInstance().getSelectedGroupsList(tempId);
					groupJSON = convertTreeMapToJSONArray(selectedGroups);
				
			}
			templateJSON.put("support_groups", groupJSON);
			
			JSONArray usergroupJSON = new JSONArray();
			if(has_user_group){
				String module  = isCatalog ? "ServiceCatalog": "RequestTemplate";
				TreeMap userGroups =  UserGroupUtil.getInstance().getSelectedUserGroupsList(tempId,module);
				usergroupJSON = convertTreeMapToJSONArray(userGroups);
			}
			templateJSON.put("user_groups",usergroupJSON);
			
			JSONObject userObj = new JSONObject();
			userObj.put("id",created_By);
			userObj.put("name", ServiceDeskUtil.getInstance().getUserName(created_By));
			
			JSONObject createdTimeObj = new JSONObject();
			createdTimeObj.put("value",created_time);
			createdTimeObj.put("display_value", ServiceDeskUtil.getTimeAsString(userId, created_time, "-"));
			
			templateJSON.put("id",tempId);
			templateJSON.put("name",tempName);
			templateJSON.put("description",comments);
			templateJSON.put("is_service_template",isCatalog);
			templateJSON.put("show_to_requester",showToRequester);
			templateJSON.put("created_by",userObj);
			templateJSON.put("created_time",createdTimeObj);
			templateJSON.put("inactive",is_deleted);
			templateJSON.put("is_enabled",is_enabled);
			
			if(tempRow.get("IMAGE") != null){
				// Only the file name is stored; the path prefix is added for the client.
				templateJSON.put("template_image","../custom/templateicons/"+(String) tempRow.get("IMAGE"));
			}
			
			
			if(help_text != null && !help_text.equals("")){
				templateJSON.put("help_text", help_text);
			}
			if(technician_help_text != null && !technician_help_text.equals("")){
				templateJSON.put("technician_help_text", technician_help_text);
			}
			
			JSONObject servCatIdObj = new JSONObject();
			if(servId != null){
				servCatIdObj.put("id",servId);
				String servCatName = ServiceCatalogUtil.getInstance().getServiceName(servId);
				String servCatDesc = ServiceCatalogUtil.getInstance().getServiceDescription(servId);
				
				servCatIdObj.put("name",servCatName);
				servCatIdObj.put("description",servCatDesc);
			}
			templateJSON.put("service_category",servCatIdObj);
		
			JSONObject taskConf = new JSONObject();
			taskConf.put("trigger_after_creation", trigger_task_on_create);
			taskConf.put("trigger_after_approval", trigger_task_on_approve);
			templateJSON.put("task_configurations", taskConf);
			
			JSONObject approvalConf = new JSONObject();
			
			// Service templates add the SLA, the full approval flags and the cost details. A
			// missing cost row means cost is disabled with a cost of zero.
			if(isCatalog){
				JSONObject slaObj = null;
				if(slaId != null){
					slaObj = new JSONObject();
					slaObj.put("id",slaId);
					slaObj.put("name",WorkOrderUtil.getInstance().getSLAName(slaId));
				}
				templateJSON.put("sla",slaObj);
				
				approvalConf.put("assign_tech_after_approve",assign_tech_after_approve);
				
				approvalConf.put("approval_notification_on_create",notify_approver);
				approvalConf.put("all_should_approve",all_should_approve);
				approvalConf.put("any_one_can_approve",first_response);
				
				Row serviceCostRow = tempDO.getRow("ServiceTemplate_Cost");
				JSONObject costInfo = new JSONObject();
				if(serviceCostRow!=null){
					templateJSON.put("is_cost_enabled",true);
					costInfo.put("cost_comments",serviceCostRow.get("ADDITIONALCOMMENTS"));
					costInfo.put("service_cost",serviceCostRow.get("TEMPLATECOST"));
					
				}else{
					templateJSON.put("is_cost_enabled",false);
					costInfo.put("cost_comments","");
					costInfo.put("service_cost",0.0);
				}
				templateJSON.put("cost_details", costInfo);
				
			}else{//request template will not display these information
				approvalConf.put("all_should_approve",all_should_approve);
				approvalConf.put("any_one_can_approve",first_response);
			}
			
			//As Default Service Item will not have cost set as false and empty string for comments and 0.0 for cost
			if("Default Service Item".equals(tempName)){
				// "Default Service Item" always reports cost as disabled, overriding any cost row.
				JSONObject costInfo = new JSONObject();
				templateJSON.put("is_cost_enabled", false);
				costInfo.put("cost_comments", "");
				costInfo.put("service_cost", 0.0);
				templateJSON.put("cost_details", costInfo);
			}
			
			// The lifecycle summary is included only when the template has a lifecycle and its
			// details come back.
			Long lifeCycleId = LifeCycleUtil.getInstance("request").getLifeCycleForTemplate(tempId);
			if(lifeCycleId!=null){
				JSONArray partialDetailsArr = LifeCycleUtil.getInstance("request").getLifeCyclePartialDetails(new Long[]{lifeCycleId},true);
				if(partialDetailsArr.length()>0){
					templateJSON.put("lifecycle",partialDetailsArr.getJSONObject(0));
		}
			}
			
			templateJSON.put("approval_configurations",approvalConf);
			
			
			logger.log(Level.FINE, "getRequestTemplate Details:"+tempDO);
		}catch(Exception e){
			e.printStackTrace();
	}
		return templateJSON; 
	}

  /**
   * Keys and values are walked in step; they line up because a TreeMap returns both in key order.
   */
  public JSONArray convertTreeMapToJSONArray(TreeMap<String, String> map)
      throws Exception
  {
    JSONArray jsonArr = new JSONArray();
    Set set = map.keySet();
    Collection col = map.values();
    Iterator it = set.iterator();
    Iterator it2 = col.iterator();
    while (it.hasNext()) {
      JSONObject jsonObj = new JSONObject();
      String id = (String)it.next();
      String value = (String)it2.next();
      jsonObj.put("id", id);
      jsonObj.put("name", value);
      jsonArr.put(jsonObj);
    }
    return jsonArr;
  }

  /**
   * Checks one attribute value against layoutFieldTypeMap. An attribute name not in the map, JSON
   * null, or an empty string is invalid. For example, "level": 2 passes as Integer, "level": "2"
   * fails, and "column_count": 2 fails because text is expected. An invalid value sets the message
   * with the attribute name and its context.
   */
  public Boolean checkFieldType(RequestTemplateForm reqTempForm, Object field, String attr_name, String json_attribute) throws Exception {
    Boolean isValid = Boolean.valueOf(true);
    ArrayList paramList = new ArrayList();
    String type = layoutFieldTypeMap.get(attr_name);
    if ((type != null) && (isValid.booleanValue()) && (field != JSONObject.NULL) && (!field.equals("")))
    {
      if (attr_name.equals("approvers")) {
      }

      if (type.equals("String"))
        isValid = Boolean.valueOf(field instanceof String);
      else if (type.equals("Integer"))
        isValid = Boolean.valueOf(field instanceof Integer);
      else if (type.equals("JSONObject"))
        isValid = Boolean.valueOf(field instanceof JSONObject);
      else if (type.equals("JSONArray"))
        isValid = Boolean.valueOf(field instanceof JSONArray);
      else if (type.equals("Boolean"))
        isValid = Boolean.valueOf(field instanceof Boolean);
    }
    else
    {
      isValid = Boolean.valueOf(false);
    }
    if (!isValid.booleanValue()) {
      paramList.add(attr_name);
      paramList.add(json_attribute);
      reqTempForm.setResponseObj("invalid.field.type.msg", "error", paramList, null);
    }
    return isValid;
  }

  /**
   * Reports only the first missing key, in list order.
   */
  public Boolean checkMandatoryFields(RequestTemplateForm reqTempForm, ArrayList mandatoryFields, JSONObject jsonObject, String json_attribute) throws Exception
  {
    ArrayList paramList = new ArrayList();
    Iterator itr = mandatoryFields.iterator();
    while (itr.hasNext()) {
      String key = (String)itr.next();
      if (!jsonObject.has(key)) {
        paramList.add(key);
        paramList.add(json_attribute);
        reqTempForm.setResponseObj("api.validation.mandatory.notfound", "error", paramList, null);
        return Boolean.valueOf(false);
      }
    }
    return Boolean.valueOf(true);
  }

  /**
   * Writes an "order" value into every field of the given array in place and returns the same
   * array. Row and col are numbers (as the site and date sections are added) or numeric text.
   */
  public JSONArray insertOrderinJSON(JSONArray segmentArray)
      throws Exception
  {
    // The first pass records, for each section's row, the highest field row inside that section;
    // for example, a section on row 1 whose fields reach row 3 records 1 to 3. The second pass
    // computes each field's order with getFieldOrder.
    HashMap secrow_fieldrow = new HashMap();
    int segment_row = 1; int max_row = 1; 
    int field_row = 1; int field_col = 1;
    for (int seg = 0; seg < segmentArray.length(); seg++) {
      JSONObject segment = segmentArray.getJSONObject(seg);
      JSONObject segment_position = segment.getJSONObject("position");
      JSONArray segment_fields = segment.getJSONArray("fields");
      segment_row = segment_position.getInt("row");
      max_row = 1;
      field_row = 1;
      for (int fie = 0; fie < segment_fields.length(); fie++) {
        JSONObject field = segment_fields.getJSONObject(fie);
        JSONObject field_position = field.getJSONObject("position");
        field_row = field_position.getInt("row");
        if (field_row > max_row) max_row = field_row;
      }
      secrow_fieldrow.put(Integer.valueOf(segment_row), Integer.valueOf(max_row));
    }

    for (int seg = 0; seg < segmentArray.length(); seg++) {
      JSONObject segment = segmentArray.getJSONObject(seg);
      JSONObject segment_position = segment.getJSONObject("position");
      JSONArray segment_fields = segment.getJSONArray("fields");
      segment_row = segment_position.getInt("row");
      for (int fie = 0; fie < segment_fields.length(); fie++) {
        JSONObject field = segment_fields.getJSONObject(fie);
        JSONObject field_position = field.getJSONObject("position");
        field_row = field_position.getInt("row");
        field_col = field_position.getInt("col");
        int order = getFieldOrder(segment_row, secrow_fieldrow, field_row, field_col);
        field.put("order", order);
      }

    }

    return segmentArray;
  }

	/**
	 * Each field row has two slots: column 1 takes 2r-2 and column 2 takes 2r-1. Two slots are
	 * then added for every field row of each section on an earlier row. For example, a field at
	 * row 1, column 2 of the section on row 2, after a section with three field rows, gets 1 + 3*2
	 * = 7. Missing section rows are skipped.
	 */
	private int getFieldOrder(int segment_row, HashMap secrow_fieldrow,int field_row, int field_col) throws Exception {
		int order = 0;
		if (field_col == 2) {
			order = (field_row * field_col) - 1;
		} else {
			order = (field_row * 2) - 2;
		}
		if(segment_row > 1){
			int prev_sec_rows=0;
			for(int i=1; i<segment_row; i++){
				try{
					prev_sec_rows +=((Integer)secrow_fieldrow.get(new Integer(i))).intValue();
				}catch(Exception e){
					logger.log(Level.FINE,"Ignoring exception");
				}
			}
			order += (prev_sec_rows*2);
		}
		return order;

	}
	/**
	 * Resolves the approver entries under attrName, whether an array or a single object, and
	 * writes the resolved ids back into them. Returns the entries that could not be resolved; an
	 * exception adds the entry being processed.
	 */
	private List validateReferEntityValue(String attrName,JSONObject inputJson,Object type){
		Long idValue=null;
		List praramList = new ArrayList();
		JSONObject json = new JSONObject();
		try {
			Object refEnt = inputJson.get(attrName);
			Object orgID = null;
			if(refEnt instanceof JSONArray){
				JSONArray refEntArr=inputJson.getJSONArray(attrName);
				for (int i = 0; i < refEntArr.length(); i++){
					orgID = null;
					json = refEntArr.getJSONObject(i);
					idValue = validReferEntityObject(json,type.toString());
					if (idValue == null)
						praramList.add(json);
					else
						json.put("id",idValue);
						
				}
			}
			else{
				json = (JSONObject)refEnt;
				idValue = validReferEntityObject(json,type.toString());
				if (idValue==null)
					praramList.add(inputJson.toString());
				else
					json.put("id",idValue);
			}
		} catch (Exception e) {
			logger.log(Level.FINE,"API Attribute Validation failed for attribute  ---> "+attrName);
			e.printStackTrace();
			praramList.add(json);
		}
		
		return praramList;
	}
	
	
  /**
   * With an id, the id is accepted only if the refer entity returns display JSON containing an id.
   * Without one, an id is looked up from the object's other attributes. Returns null when neither
   * succeeds.
   */
  public Long validReferEntityObject(JSONObject inputJson,String type) throws Exception {
    if (inputJson.has("id")) {
      Long idValue = new Long(inputJson.get("id") + "");
      Object[] args = { idValue, Boolean.FALSE };
      JSONObject displayJson = referEntityUtil.getReferEntityDisplayJson(type, args);
      if ((displayJson != null) && (displayJson.has("id"))) {
        return idValue;
      }
    } else {
      Object[] args = { inputJson };
      Long idValue = referEntityUtil.getReferEntityID(type, args);
      if ((!"null".equals(idValue + "")) && (!"".equals(idValue + ""))) {
        return idValue;
      }
    }
    return null;
  }
  
	/**
	 * Builds an unsaved DataObject for previewing a template from its JSON. The input is
	 * normalized (service category object to id, layouts from JSON text to an array), validated
	 * through setFormValues in preview mode, and turned into rows by the same savers addTemplate
	 * uses, except the group savers. Nothing is written. A validation error is thrown as an
	 * exception carrying the form's message key and parameters.
	 */
	public DataObject getDummyDataObject(JSONObject reqTemplates, String userType) throws Exception {
		RequestTemplateForm reqTempForm = null;
		String id = reqTemplates.optString("id", null);
		reqTemplates.put("is_for_preview", "true");
		Boolean isCatalog = Boolean.valueOf(reqTemplates.getBoolean("is_service_template"));
		if (isCatalog) {
			JSONObject sc_json = reqTemplates.getJSONObject("service_category");
			Long serviceID = sc_json.getLong("id");
			// Service templates must send service_category as an object with an id, which replaces
			// the object; incident templates drop the key.
			reqTemplates.remove("service_category");
			reqTemplates.put("service_category", serviceID);
		} else {
			reqTemplates.remove("service_category");
		}
		// Layouts arrive here as JSON text and are parsed into an array.
		JSONArray layouts = new JSONArray(reqTemplates.getString("layouts"));
		reqTemplates.remove("layouts");
		reqTemplates.put("layouts", layouts);
		String templateName = reqTemplates.getString("name");
		reqTempForm = isCatalog.booleanValue() ? new ServiceTemplateForm() : new RequestTemplateForm();
		setFormValues(Boolean.valueOf(false), reqTemplates, reqTempForm, templateName);
		if (id != null) {
			reqTempForm.setTemplateId(new Long(id));
		}
		if (!isOperationSuccess(reqTempForm)) {
			StatusMessageForm respObj = reqTempForm.getResponseObj();
			List paramList = respObj.getParamsList();
			throw MessageUtil.getInstance().constructSDException(respObj.getMessageKey(), paramList);
		}
		Boolean is_service_template = reqTempForm.getTemplateType();
		if (is_service_template.booleanValue()) {
			JSONArray layoutObj = reqTempForm.getLayoutDetails();
			int resIndex = getLayoutIndex(layoutObj, "resource_layout");
			if (resIndex != -1) {
				JSONObject resLayout = layoutObj.getJSONObject(resIndex);
				Integer res_view = Integer.valueOf(resLayout.getInt("resource_view"));
				((ServiceTemplateForm)reqTempForm).setResourceView(res_view);
			}
		}
		DataObject tempDO = ResourcesUtil.getInstance().constructDataObject();
		saveorUpdateTemplateDetails(reqTempForm, tempDO, is_service_template);

		saveLayoutDetails(reqTempForm, tempDO);
		saveTemplateDefaultValues(reqTempForm, tempDO);
		if ((!tempDO.isEmpty()) && (tempDO.containsTable("RequestTemplate_List"))
				&& (tempDO.containsTable("Form_Customizer"))) {
			Row list_row = tempDO.getRow("RequestTemplate_List");
			// Lookup values may still be JSON objects in preview input, so their ids replace them
			// and the rows hold plain ids.
			if ((list_row.get("PARENT_SERVICE") instanceof JSONObject)) {
				JSONObject json = (JSONObject) list_row.get("PARENT_SERVICE");
				list_row.set("PARENT_SERVICE", Long.valueOf(json.getLong("id")));
			}

			tempDO.updateRow(list_row);

			Row field_row = tempDO.getRow("RequestTemplate_Fields");
			if (field_row != null) {
				List cols = field_row.getColumns();
				for (int i = 0; i < cols.size(); i++) {
					String col = (String) cols.get(i);
					if ((field_row.get(col) instanceof JSONObject)) {
						JSONObject json = (JSONObject) field_row.get(col);
						if (json.has("id")) {
							field_row.set(col, Long.valueOf(json.getLong("id")));
						}
					}
				}
				tempDO.updateRow(field_row);
			}
		}
		// For an existing service template, the stored resources are laid out according to the
		// preview layout and sorted by column, then order, for display.
		if ((reqTempForm.getTemplateId() != null) && (isCatalog.booleanValue())) {
			reqTempForm.getTemplateId();
			DataObject resDO = updateResourceDetails(reqTempForm);
			tempDO.merge(resDO);

			SortColumn[] list = { new SortColumn(Column.getColumn("CatalogResource", "RESOURCE_COLUMN"), true),
					new SortColumn(Column.getColumn("CatalogResource", "RESOURCE_ORDER"), true) };

			tempDO.sortRows("CatalogResource", list);

			list = new SortColumn[] {
					new SortColumn(Column.getColumn("Resource_Question", "QUESTION_COLUMN"), true),
					new SortColumn(Column.getColumn("Resource_Question", "QUESTION_ORDER"), true) };

			tempDO.sortRows("Resource_Question", list);
		}
		// false leaves the inline image URLs in the description unchanged.
		saveDescriptionVal(reqTempForm, tempDO, Boolean.valueOf(false));
		return tempDO;
	}
	
	/**
	 * Moves an incident template to the end of its new parent's order when its parent service has
	 * changed. A value of 0 is treated as no parent. For example, 5 to 5 does nothing, while 0 to
	 * 7 and 7 to 9 both move it.
	 */
	private void updateTemplateSortOrder(Long old_parent_service, Long new_parent_service, Long templateId)
      throws Exception
  {
    if ((old_parent_service != null) && (old_parent_service.longValue() == 0L)) {
      old_parent_service = null;
    }
    if ((new_parent_service != null) && (new_parent_service.longValue() == 0L)) {
      new_parent_service = null;
    }
    if (((old_parent_service != null) || (new_parent_service != null)) && ((old_parent_service == null) || (!old_parent_service.equals(new_parent_service))) && ((new_parent_service == null) || (!new_parent_service.equals(old_parent_service))))
    {
      ServiceCatalogUtil.getInstance().moveTemplateToLastIndex(templateId, old_parent_service, new_parent_service, Boolean.FALSE, true);
    }
  }

  /**
   * Filters the rows already in the DataObject, without a database query, and collects one column
   * from each match.
   */
  private Vector getResultVectorFromDO(DataObject doj, String tableName, String colName, Criteria criteria)
      throws Exception
  {
    Vector vtr = new Vector();
    Iterator it = doj.getRows(tableName, criteria);
    while (it.hasNext()) {
      Row row = (Row)it.next();
      Object key = row.get(colName);
      vtr.addElement(key);
    }
    logger.log(Level.FINE, " vtr " + vtr);
    return vtr;
  }

  /**
   * Appends a date section after the technician sections.
   */
  private JSONArray includeDateFieldsLayout(JSONArray layout) throws Exception
  {
    int tech_index = getLayoutIndex(layout, "technician_layout");
    if (tech_index >= 0) {
      JSONArray sections = layout.getJSONObject(tech_index).getJSONArray("sections");
      int sec_size = sections.length();
      JSONObject dateLayout = constructDateLayout(sec_size);
      sections.put(dateLayout);
    }
    return layout;
  }

  /**
   * Places six date fields two per row: odd indexes go in column 2, so rows 1 to 3 hold pairs. The
   * section sits after sec_size sections and is named "-1".
   */
  private JSONObject constructDateLayout(int sec_size) {
    JSONObject dateLayout = new JSONObject();
    String[] dateArr = { "CREATEDDATE", "RESPONDEDDATE", "DUEBYDATE", "FR_DUETIME", "COMPLETEDDATE", "RESOLVEDDATE" };
    JSONObject position = new JSONObject();
    JSONObject field = new JSONObject();
    JSONArray field_arr = new JSONArray();
    int row = 1;
    for (int index = 0; index < dateArr.length; index++) {
      field = new JSONObject();
      int col = index % 2 == 0 ? 1 : 2;
      position = new JSONObject();
      position.put("col", col);
      position.put("row", row);
      field.put("position", position);
      field.put("name", dateArr[index]);
      field_arr.put(field);
      if (col == 2)
        row++; 
    }
    position = new JSONObject();
    position.put("col", 1);
    position.put("row", sec_size + 1); 
    dateLayout.put("position", position);

    dateLayout.put("column_count", 2);
    dateLayout.put("name", "-1");
    dateLayout.put("collapsed_state", "expanded");
    dateLayout.put("fields", field_arr);

    return dateLayout;
  }

	/**
	 * Replaces the stored description with the request's description content. When updateImageURL
	 * is true and the template has an id, inline image references are first rewritten through
	 * updateImageURLInData for the template kind. With no description object, or no
	 * RequestTemplate_Fields table, the row is left untouched.
	 */
	public void saveDescriptionVal(RequestTemplateForm reqTempForm, DataObject tempDO, Boolean updateImageURL) throws Exception {

		if (tempDO.containsTable("RequestTemplate_Fields")) {
			Row templateFieldsRow = tempDO.getRow("RequestTemplate_Fields");
			JSONObject default_values = reqTempForm.getDefaultValues();
			JSONObject descObj = default_values.optJSONObject("description");
			if (descObj != null) {
				JSONArray inlineimagesArray = descObj.optJSONArray("inline_images");
				String content = descObj.optString("content");
				Object tempId = tempDO.getFirstValue("RequestTemplate_List", "TEMPLATEID");
				if ((tempId != null) && (updateImageURL.booleanValue()) && (inlineimagesArray != null) && (inlineimagesArray.length() > 0)) {
					String[] inlineimagesList = new String[inlineimagesArray.length()];
					for (int i = 0; i < inlineimagesArray.length(); i++) {
						inlineimagesList[i] = inlineimagesArray.optString(i);
					}
					String realPath = reqTempForm.getRealPath();
					String templateType = reqTempForm.getTemplateType().booleanValue() ? "ServiceTemplate" : "RequestTemplate";
					content = HdServiceDeskUtil.getInstance().updateImageURLInData(content, (Long) tempId, inlineimagesList, templateType, (String) null, realPath);
				}
				templateFieldsRow.set("DESCRIPTION", content);
				tempDO.updateRow(templateFieldsRow);
			}
		}
	}
	
  /**
   * Lists the id and title of each task template attached to the template. A null id or a failure
   * gives an empty array.
   */
  public JSONArray getTemplateTaskList(Long templateId) {
	  JSONArray tasks_list = new JSONArray();
    if (templateId != null) {	
		try {
			DataObject templateTaskDO = TemplateTaskReqUtils.getInstance().getTemplateTasks(templateId.toString());
			 if(templateTaskDO.containsTable("TaskTemplateDetails")){
					Iterator iter = templateTaskDO.getRows("TaskTemplateDetails");
					while(iter.hasNext()){
						Row ttRow = (Row)iter.next();
						JSONObject task_json = new JSONObject();
						task_json.put("id", (Long)ttRow.get("TEMPLATEID"));
						task_json.put("title", (String)ttRow.get("TITLE"));
						tasks_list.put(task_json);
					}
			 }
	    } catch (Exception e) {
	      e.printStackTrace();
		}
    }
    return tasks_list;
  }
  
	
	/**
	 * Sets IMAGE from the form's image. Names are compared after the last "/", so the same file
	 * under another path changes nothing. A path containing "templateicons" is a stock icon and is
	 * stored by file name. Any other name is treated as an upload in the current user's inline
	 * folder: it is copied into custom/templateicons and the upload is deleted. A null new image
	 * clears IMAGE.
	 */
	public void handleTemplateImages(RequestTemplateForm reqTempForm, Row templateRow, boolean isUpdate) throws Exception {
		String newImage = reqTempForm.getTemplateImage();
		Long templateId = (Long) templateRow.get("TEMPLATEID");
		String oldImage = (String) templateRow.get("IMAGE");
		if (oldImage != null) {
			String odlImageName = oldImage.substring(oldImage.lastIndexOf("/") + 1, oldImage.length());
			String newImageName = null;
			if (newImage != null) {
				newImageName = newImage.substring(newImage.lastIndexOf("/") + 1, newImage.length());
			}
			if (odlImageName.equals(newImageName)) {
				return;
			}
			templateRow.set("IMAGE", null);
		}
		if (newImage != null) {
			if (newImage.contains("templateicons")) {
				templateRow.set("IMAGE", newImage.substring(newImage.lastIndexOf("/") + 1, newImage.length()));
			} else {
				String fileName = newImage.substring(newImage.lastIndexOf("/") + 1, newImage.length());
				Long userId = ServiceDeskUtil.getInstance().getUserId();
				String tempLocation = ServiceDeskUtil.webContenPath + "inline" + File.separator + "template_image" + File.separator + userId.toString() + File.separator;
				String finalLocation = SDDataManager.getInstance().getRootDir() + "custom" + File.separator + "templateicons" + File.separator;
				File source = new File(tempLocation + fileName);
				File target = new File(finalLocation + fileName);
				FileUtils.copyFile(source, target);
				templateRow.set("IMAGE", fileName);
				source.delete();
			}
		}
	}

	/**
	 * Builds the multi-line system log text: name, description and requester visibility, cost
	 * lines for service templates, and a line for an added, removed or changed image.
	 */
	private String getTemplateInfoForErrorLogEntry(RequestTemplateForm reqTempForm, DataObject tempDO, String oldImage) throws Exception {
		StringBuffer templateInfo = new StringBuffer();
		templateInfo.append("Template Name: \"" + reqTempForm.getTempName() + "\"\n");
		templateInfo.append("Description: \"" + reqTempForm.getTempComments() + "\"\n");
		templateInfo.append("ShowToRequester: \"" + reqTempForm.getShowToRequester() + "\"\n");
		Row tempRow = tempDO.getRow("RequestTemplate_List");
		if (((Boolean) tempRow.get("IS_CATALOG_TEMPLATE")).booleanValue()) {
			// Cost enabled implies a cost row exists, because saveorUpdateTemplateDetails adds the
			// row together with the flag.
			if (((Boolean) tempRow.get("IS_COST_ENABLED")).booleanValue()) {
				templateInfo.append("CostEnabled: \"true\"\n");
				Row tempCostRow = tempDO.getRow("ServiceTemplate_Cost");
				templateInfo.append("ServiceCost: \"" + tempCostRow.get("TEMPLATECOST") + "\"\n");
				templateInfo.append("CostComments: \"" + tempCostRow.get("ADDITIONALCOMMENTS") + "\"\n");
			} else {
				templateInfo.append("CostEnabled: \"false\"\n");
			}
		}
		String newImage = (String) tempRow.get("IMAGE");
		if ((oldImage != null) || (newImage != null)) {
			if (oldImage == null) {
				templateInfo.append("Template Image added: \"" + newImage + "\"\n");
			} else if (newImage == null) {
				templateInfo.append("Template Image removed: \"" + oldImage + "\"\n");
			} else if (!oldImage.equals(newImage)) {
				templateInfo.append("Template Image updated. Old image: \"" + oldImage + "\" New image: \"" + newImage + "\"\n");
			}
		}
		return templateInfo.toString();
	}
}
