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

public class RequestTemplateAPIHandler {

	private static Logger logger = Logger.getLogger(RequestTemplateAPIHandler.class.getName());
	private static APIReferEntityInterface referEntityUtil = null;
	private static RequestTemplateAPIHandler tempHandler = null;
	private static Map<String, String> systemFieldToTableMap = null;
	private static Map<String, String> systemFieldToFAFRMap = null;
	private static Map<String, String> tableToSystemFieldMap = null;
	private static ArrayList<String> mandatoryFields = null;
	private static ArrayList<String> layoutMandatoryAttr = null;
	private static ArrayList<String> fieldMandatoryAttr = null;
	private static HashMap<String, String> layoutFieldTypeMap = null;
	private static HashMap<String, String> formCustomizerFieldMap = null;
	private static HashMap<String, String> fieldTypeMap = null;
	private static ArrayList<String> licenseRestrictedFields=null;

	private static final String COST_DETAILS = "cost_details";
	private static final String COST_COMMEMTS = "cost_comments";
	private static final String SERVICE_COST = "service_cost";
	private static final String IS_COST_ENABLED = "is_cost_enabled";
	private static final String TEMPLATE_IMAGE = "template_image";

	private RequestTemplateAPIHandler() {

	}

	/**
	 * All the static lookup tables are filled once, under this method's lock, on the first call.
	 * initTableToFieldMapping reverses systemFieldToTableMap, so it must run after that map is
	 * assigned, or the reverse is built from null.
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
	 * Attributes every layout section must carry. Fields inside a section need only a name and a
	 * position.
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
	 * The impact, impact details and urgency fields, returned as a fresh list on each call.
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

	public static ArrayList<String> initMandatoryFields(){
		ArrayList<String> mandatoryFields = new ArrayList<String>();
		mandatoryFields.add("requester_name");
		mandatoryFields.add("subject");
		mandatoryFields.add("status");
		mandatoryFields.add("site");
		return mandatoryFields;
	}

	/**
	 * Expected JSON type for each layout attribute. Attributes not listed here have no type entry.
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
	 * Maps API field names to RequestTemplate column names. The values must stay distinct for the
	 * reverse map to keep one entry per column, since a map holds only one entry per key.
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
	 * Several display labels collapse to one type. For example, "Decimal" and "Decimal Field" both
	 * give "decimal", so the mapping cannot be inverted one to one.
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
	 * Both the camelCase and the all-lowercase spellings of the request type and impact details
	 * are keys. Either form then resolves to the same value, so keep the pairs in step.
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
	 * Reads the static systemFieldToTableMap and also assigns the static result. If the reversal
	 * throws, the exception is printed and the previous value is returned, which is null on the
	 * first call.
	 */
	public static Map<String, String> initTableToFieldMapping(){
		try {
			tableToSystemFieldMap = ServiceDeskUtil.getInstance().reverseMap(systemFieldToTableMap);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return tableToSystemFieldMap;
	}

	public void updateApprovalConfigurations(RequestTemplateForm reqTempForm, Long templateId, JSONObject approvalConf) throws Exception {
		try {
			WOTemplateUtil.getInstance().isCatalogTemplate(templateId);

			SelectQuery reqTempSql = new SelectQueryImpl(Table.getTable("RequestTemplate_List"));
			reqTempSql.addSelectColumn(Column.getColumn("RequestTemplate_List", "*"));

			Criteria crit = new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATEID"), templateId, 0);
			reqTempSql.setCriteria(crit);

			DataObject tempDO = DataAccess.get(reqTempSql);
			Row tempRow = tempDO.getRow("RequestTemplate_List");
			// A null configuration returns after the read, leaving the row unchanged and setting
			// no response.
			if(approvalConf == null){
				return;
			}
			// optBoolean yields false for a missing key, so an omitted flag counts as false.
			Boolean all_should_approve = approvalConf.optBoolean("all_should_approve");
			Boolean any_can_approve = approvalConf.optBoolean("any_one_can_approve");

			if(all_should_approve && any_can_approve){
				reqTempForm.setResponseObj("Cannot.set.all.can.approve.and.any.can.approve.msg", "error", null, null);
			}
			else {
				reqTempForm.setAnyCanApprove(any_can_approve);
				reqTempForm.setAllShouldApprove(all_should_approve);

				tempRow.set("ALLSHOULDAPPROVE", reqTempForm.getAllShouldApprove());
				// The any-one-can-approve flag is stored in the FIRSTRESPONSE column.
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

	public void updateApprovalConfigurations(ServiceTemplateForm servTempForm, Long templateId, JSONObject approvalConf, JSONArray approval_levels)
			throws Exception {
		try {
			Boolean isServTemp = WOTemplateUtil.getInstance().isCatalogTemplate(templateId);

			SelectQuery reqTempSql = new SelectQueryImpl(Table.getTable("RequestTemplate_List"));
			reqTempSql.addSelectColumn(Column.getColumn("RequestTemplate_List", "*"));

			// Only catalog templates validate approval levels and join their approver mappings.
			// Incident templates update just the two approval flags below.
			if(isServTemp){
				if(!validateApprovalLevels(servTempForm, approval_levels)){
					return;
				}

				Join approverMap_Join = new Join("RequestTemplate_List", "ServiceApproverMapping",
						new String[] { "TEMPLATEID" },
						new String[] { "SERVICETEMPLATEID" }, 1);

				reqTempSql.addJoin(approverMap_Join);
				reqTempSql.addSelectColumn(Column.getColumn("ServiceApproverMapping", "*"));
			}

			Criteria crit = new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATEID"), templateId, 0);
			reqTempSql.setCriteria(crit);

			DataObject tempDO = DataAccess.get(reqTempSql);
			Row tempRow = tempDO.getRow("RequestTemplate_List");
			initApprovalConf(servTempForm, isServTemp, approvalConf, approval_levels);

			tempRow.set("ALLSHOULDAPPROVE", servTempForm.getAllShouldApprove());
			tempRow.set("FIRSTRESPONSE", servTempForm.getAnyCanApprove());
			// The assignment, auto-approval and approver rows are written only for catalog
			// templates. They go into the same DataObject, so the single update below saves them
			// together with the template row.
			if(isServTemp){
				tempRow.set("ASSIGNTECHIFAPPROVED", servTempForm.getAssignTechIfApproved());
				tempRow.set("AUTOAPPROVAL", servTempForm.getApprovalNotification());
				updateApproverDetails(tempDO, servTempForm);
			}

			tempDO.updateRow(tempRow);
			ResourcesUtil.getInstance().update(tempDO);
			// A success response is set only when isOperationSuccess agrees. Otherwise whatever
			// the earlier steps put on the form stays there.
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

	public void updateTaskConfigurations(RequestTemplateForm reqTempForm, Long templateId, JSONObject taskConf) {
		try {
			Criteria crit = new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATEID"), templateId, 0);
			DataObject tempDO = DataAccess.get("RequestTemplate_List", crit);

			Row tempRow = tempDO.getRow("RequestTemplate_List");

			// getBoolean throws if a key is absent or not a boolean. The catch below then only
			// logs, and no response is set on the form.
			Boolean trigger_after_creation = taskConf.getBoolean("trigger_after_creation");
			Boolean trigger_after_approval = taskConf.getBoolean("trigger_after_approval");
			Boolean manual_trigger = taskConf.getBoolean("manual_trigger");

			// At most one of the three triggers may be true, and all three false is accepted. For
			// example, creation=true with manual=true is rejected and nothing is written.
			if((trigger_after_creation && trigger_after_approval) ||
					(trigger_after_creation && manual_trigger) ||
					(trigger_after_approval && manual_trigger)){
				reqTempForm.setResponseObj("trigger.task.after.creation.or.approval.msg", "error", null, null);
				return;
			}
			else {
				// manual_trigger is only validated and never stored. Only the creation and
				// approval flags reach the row.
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

	public void configureSLA(RequestTemplateForm reqTempForm, Long templateId, Long slaId) {
		try {
			ArrayList paramList = new ArrayList();

			// Only service templates take an SLA. Otherwise the method returns before any write.
			if (!isServiceTemplate(reqTempForm, templateId)) {
				return;
			}

			Criteria tempCrit = new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATEID"), templateId, 0);
			// Updates SLAID directly by criteria, without reading the row first.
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
	 * templateIds must hold Long values. The cast sits outside the per-template try, so another
	 * type stops the whole loop.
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
		// If the cached template set is empty, nothing is deleted and the success response below
		// is still set.
		if (!tempDO.isEmpty()) {
			for (int i=0; i < templateIds.size();i++) {
				Long delTempId = (Long)templateIds.get(i);
				// The default template is skipped without being added to any list, so a request
				// for it alone still reports success.
				if(WOTemplateUtil.getInstance().getDefaultTemplateID().equals(delTempId)){
					// skip the default template
					continue;
				}
				try {
					Criteria tempCriteria = new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATEID"), delTempId, 0);
					rtDO = DataAccessUtil.getInstance().get("RequestTemplate_List", tempCriteria);
					if (!rtDO.isEmpty()) {
						templateName = (String)rtDO.getFirstValue("RequestTemplate_List", "TEMPLATENAME");
						isService = (Boolean)rtDO.getFirstValue("RequestTemplate_List", "IS_CATALOG_TEMPLATE");
						module = isService?"SERVICE":"INCIDENT";
						// Form customizations are keyed by "WorkOrder_" plus the template name, so
						// this prefix must match the form naming used elsewhere.
						templateName = "WorkOrder_"+templateName;
						Criteria delRTCustomizations = new Criteria(Column.getColumn("Form_Customizer", "FORM_NAME"), templateName, 0);
						// The template is moved to the last index before its row is deleted, while
						// its parent service can still be read from rtDO.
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
		// Unknown IDs take precedence: if any ID was not found, the soft-deleted IDs are not
		// reported.
		if(failedList.size() > 0) {
			String failedTempID = failedList.toString();
			// Strips the list brackets. For example, [12, 15] becomes "12, 15".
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
}
