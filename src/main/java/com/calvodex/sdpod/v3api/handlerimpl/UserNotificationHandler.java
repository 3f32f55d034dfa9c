/*
 * Manages user notification templates on top of EscalateToHandler. Create and edit normalize the
 * input: a type name is resolved under a parent, xpath objects become plain strings, and
 * notif_type becomes type. An EscalateToMediator row is ensured when users or xpaths are supplied,
 * and EscalateToN rows are rebuilt from those lists, linked by ESCALATETOID. Edit rejects push
 * notifications outside the Request module and technician lists on types that isTechListAllowed
 * refuses. It also drops the mediator when both lists end up empty. GET reads come from a cached
 * DataObject, and list queries are limited to non-business-rule types in licensed modules.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.helpdesk.util.NotificationUtil;
import com.adventnet.servicedesk.helpdesk.util.SDUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.utils.ChangeUtil;
import com.calvodex.sdpod.v3api.utils.WorkflowUtil;
import com.calvodex.servicedesk.release.utils.ReleaseUtil;
import com.calvodex.servicedesk.utils.WFLicenseUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserNotificationHandler extends EscalateToHandler {

	public UserNotificationHandler(Entity entity) {
		super(entity);
	}

	protected boolean isTechListAllowed(String type) {
		// Returns false for null. Returns true for email and SMS business-rule prefixes, for the
		// "wfnotification" prefix, for the fixed names below, and for any change, release or
		// workflow format.
		if (type == null) {
			return false;
		}
		if (type.startsWith(SDUtil.emailBusinessRuleStr)
				|| type.startsWith(SDUtil.smsBusinessRuleStr)
				|| type.startsWith("wfnotification")) {
			return true;
		}

		List<String> ruleType = Arrays.asList("TechIntimation_SMS", "TechIntimation_E-Mail",
				"RequestCloseTechNotify_E-Mail",
				"RequestCloseTechNotify_SMS", "ProblemCreated",
				"ProblemCreated_SMS",
				"ProblemClosed", "ChangeCreated", "ChangeCreated_SMS", "ChangeClosed",
				"NotifyAdd_UpdateSolution", "NotifyAdd_UpdateComment", "SystemErrorNotification_E-Mail");

		List<String> excludeRuleFormat = new ArrayList<String>();
		excludeRuleFormat.add(ChangeUtil.getNotificationType());
		excludeRuleFormat.add(ReleaseUtil.getNotificationType());
		excludeRuleFormat.addAll(WorkflowUtil.NOTIFICATION_TEMPLATE_TYPE_FORMAT);

		boolean canExclude = false;
		for (int i = 0; i < excludeRuleFormat.size(); i++) {
			// Each format is tried both as a regular expression and as a plain prefix. A match
			// sets canExclude, which makes the method return true.
			if (type.matches(excludeRuleFormat.get(i)) || type.startsWith(excludeRuleFormat.get(i))) {
				canExclude = true;
			}
		}
		return ruleType.contains(type) || canExclude;

	}

	@Override
	protected DataObject convertToDO(APIRequest apiRequest) throws Exception {	
		EntityBeanObject eob = apiRequest.inputData.getCurrentBeanObject();
		// Only a sub-request with a parent id has its type resolved against that parent. The input
		// must then carry a type.
		if (apiRequest.isSubRequest() && apiRequest.navigationInfo != null
				&& apiRequest.navigationInfo.getParentId() != null) {
			eob.put("type", NotificationUtil.getInstance()
					.getNotificationTypeName(eob.get("type").toString(), apiRequest.navigationInfo.getParentId()));
		}
		transformEscalationXPath(apiRequest.inputData.getCurrentBeanObject());
		// The navigation info is cleared, so the parent conversion runs without it.
		apiRequest.navigationInfo = null;
		DataObject dobj = super.convertToDO(apiRequest);
		Field userField = EntityFields.getFieldByName(entity, "users");
		Field xpathField = EntityFields.getFieldByName(entity, "xpaths");
		// A non-empty users or xpaths list needs an escalation id. The existing one is reused, or
		// a new mediator row is added and the value of its first column is used.
		if ((eob.has(userField) && eob.getJSONArray(userField).length() > 0)
				|| (eob.has(xpathField) && eob.getJSONArray(xpathField).length() > 0)) {
			Object escid = dobj.getFirstValue("NotificationContent", "ESCALATETOID");
			if (escid == null) {
				Row r = new Row("EscalateToMediator");
				dobj.addRow(r);
				escid = r.get(1);
			}
			dobj.set("NotificationContent", "ESCALATETOID", escid);
		}
		// Runs in every case, so existing EscalateToN rows are always replaced by those built from
		// the input.
		addEscalationsFromJSON(eob, dobj);
		return dobj;
	}

	@Override
	protected void updateDOForEdit(APIRequest apiRequest, DataObject dobj) throws Exception {
		EntityBeanObject inputJSON = apiRequest.inputData.getCurrentBeanObject();
		if (dobj.containsTable("NotificationContent")) {
			Object escId = dobj.getFirstValue("NotificationContent", "ESCALATETOID");
			boolean isEnabled = inputJSON.has("isenabled") ? inputJSON.optBoolean("isenabled") : (Boolean) dobj.getFirstValue("NotificationContent", "ISENABLED");
			// A module given in the input takes precedence over the stored one.
			String module = inputJSON.has("module") ? inputJSON.optString("module") : (String) dobj.getFirstValue("NotificationContent", "MODULE");
			if (inputJSON.has("push_notification") && (inputJSON.optJSONObject("push_notification") != null) && !"Request".equalsIgnoreCase(module)) {
				// Error 4001 is raised when a non-null push_notification object is sent for a
				// module other than Request.
				throw new SDPAPIException(4001);
			}
			Field userField = EntityFields.getFieldByName(entity, "users");
			Field xpathField = EntityFields.getFieldByName(entity, "xpaths");
			// The type comes from the stored row, not the input.
			String type = (String) dobj.getFirstValue("NotificationContent", "NOTIFICATIONTYPE");
			boolean hasTechList = hasEntries(inputJSON.optJSONArray(userField)) || hasEntries(inputJSON.optJSONArray(xpathField));
			if (!isTechListAllowed(type) && hasTechList) {
				throw new SDPAPIException(4001);
			}
			if (escId == null && hasTechList) {
				Row r = new Row("EscalateToMediator");
				dobj.addRow(r);
				escId = r.get(1);
				dobj.set("NotificationContent", "ESCALATETOID", escId);
			}
			if (inputJSON.has("notif_type")) {
				inputJSON.put("type", inputJSON.getString("notif_type"));
				inputJSON.remove("notif_type");
			}
			transformEscalationXPath(inputJSON);
			// The xpath transform must run before the parent edit, and escalations are rebuilt
			// after it, so the rows use the string list and the current escalation id.
			super.updateDOForEdit(apiRequest, dobj);
			addEscalationsFromJSON(inputJSON, dobj);
			
			// If both lists are absent or empty after the edit, the mediator rows are deleted
			// directly through persistence and the reference is cleared.
			if (escId != null && !hasEntries(inputJSON.optJSONArray(userField))
					&& !hasEntries(inputJSON.optJSONArray(xpathField))) {
				ResourcesUtil.getInstance().getPersistenceLite().delete(
						new Criteria(Column.getColumn("EscalateToMediator", "ESCALATETOID"), escId, QueryConstants.EQUAL));
				dobj.set("NotificationContent", "ESCALATETOID", null);
			}
		}
	}
	@Override
	public DataObject getEntityDO(Long id) throws Exception {
		APIRequest apiRequest=APIContext.getAPIRequest();
		// Only GET operations are served from the cache. The EscalateToN, EscalateToMediator and
		// NotificationContent rows reached from the identifier row are extracted.
		if(apiRequest != null && apiRequest.operation.equals(EntityOperation.GET)) {
			DataObject cachedDO=getFromCache();	
			Field identifierField = EntityFields.getIdentifierField(entity);
			Row row=new Row(identifierField.getTableName());
			row.set(identifierField.getColumnName(), id);
			List<String> tablesList = new ArrayList<String>();
			tablesList.add("EscalateToN");
			tablesList.add("EscalateToMediator");
			tablesList.add("NotificationContent");
			DataObject entityDO = cachedDO.getDataObject(tablesList, row);
			return entityDO;
		}
		return super.getEntityDO(id);
	}

	private static boolean hasEntries(JSONArray array) {
		return array != null && array.length() != 0;
	}

	/**
	 * Only runs when notify_to is present. Xpath objects are replaced by their "xpath" strings, so
	 * [{"xpath":"a"},{"xpath":"b"}] becomes ["a","b"].
	 */
	private static void transformEscalationXPath(EntityBeanObject inputJSON) {
		if (!inputJSON.has("notify_to")) {
			return;
		}
		Field xpathField = EntityFields.getFieldByName(Entity.getByName("user_notification_template"), "xpaths");
		if (!inputJSON.isNull(xpathField)) {
			JSONArray xpaths = new JSONArray();
			JSONArray xpathsAvl = inputJSON.optJSONArray(xpathField);
			for (int index = 0; index < xpathsAvl.length(); index++) {
				JSONObject xpath = xpathsAvl.getJSONObject(index);
				xpaths.put(xpath.optString("xpath"));
			}
			inputJSON.put(xpathField, xpaths);
		}
	}

	private void addEscalationsFromJSON(EntityBeanObject inputJSON, DataObject dobj) throws Exception {
		// All EscalateToN rows are cleared first, so the lists replace the previous escalations
		// rather than add to them.
		dobj.deleteRows("EscalateToN", (Criteria) null);
		Object escId = dobj.getFirstValue("NotificationContent", "ESCALATETOID");
		JSONArray users = inputJSON.optJSONArray(EntityFields.getFieldByName(entity, "users"));
		if (users != null) {
			for (int i = 0; i < users.length(); i++) {
				if (users.get(i) != null) {
					Row row = new Row("EscalateToN");
					// Each user element's id becomes USERID, under the current escalation id.
					row.set("USERID", ((EntityBeanObject) users.getJSONObject(i)).getId());
					row.set("ESCALATETOID", escId);
					dobj.addRow(row);
				}
			}
		}
		if (!inputJSON.isNull("notify_to")) { // NOSONAR
			JSONArray xpath = inputJSON.optJSONObject("notify_to").optJSONArray("xpaths");
			if (xpath != null) {
				// Looked up once, before the loop. Every xpath row uses the user whose FIRST_NAME
				// is "$DEPT_HEAD$" as its USERID and stores the xpath string in XPATH.
				Object departmentHeadId = DataAccessUtil.getInstance().get("AaaUser",new Criteria(Column.getColumn("AaaUser", "FIRST_NAME"), "$DEPT_HEAD$", QueryConstants.EQUAL)).getFirstValue("AaaUser", "USER_ID");					
				for (int i = 0; i < xpath.length(); i++) {
					if (xpath.optString(i) != null) {
						Row row = new Row("EscalateToN");
						row.set("USERID", departmentHeadId);
						row.set("ESCALATETOID", escId);
						row.set("XPATH", xpath.get(i));
						dobj.addRow(row);
					}
				}
			}
		}
	}
	
	@Override
	public void applyScopingRulesForSelectQuery(SelectQuery query,APIRequest apiRequest) throws Exception {
		// With a null request, the query is left unchanged. Otherwise, types containing the email
		// or SMS business-rule strings are excluded, and the module must be enabled. These
		// conditions are ANDed onto any existing criteria.
		if(apiRequest != null) {
			String[] enabledModules = getEnabledModules();
			Criteria emailBRCrit = new Criteria(new Column("NotificationContent","NOTIFICATIONTYPE"), SDUtil.emailBusinessRuleStr, QueryConstants.NOT_CONTAINS);
			Criteria smsBRCrit = new Criteria(new Column("NotificationContent","NOTIFICATIONTYPE"), SDUtil.smsBusinessRuleStr, QueryConstants.NOT_CONTAINS);
			Criteria moduleEnbldCrit = new Criteria(new Column("NotificationContent","MODULE"), enabledModules, QueryConstants.IN);
			Criteria originalCrit = query.getCriteria();
			if(originalCrit!=null) {
				query.setCriteria(originalCrit.and(emailBRCrit.and(smsBRCrit.and(moduleEnbldCrit))));
			}
			else {
				query.setCriteria(emailBRCrit.and(smsBRCrit.and(moduleEnbldCrit)));
			}				
		}
	}
	
	protected SelectQuery getSelectQueryWithoutSelectColumns() throws Exception {
		SelectQuery sql = new SelectQueryImpl(Table.getTable("NotificationContent"));
		return sql;
	}
	private String[] getEnabledModules(){
		// Request, Solution, Task and General_Templet are always included. Each other module is
		// added only when WFLicenseUtil reports it enabled.
		List <String> enabledModules = new ArrayList<String>();
  		enabledModules.add("Request");
  		enabledModules.add("Solution");  		
  		enabledModules.add("Task");
  		enabledModules.add("General_Templet");
  		  		
  		if(WFLicenseUtil.isModuleEnabled("Problems")) {
  			enabledModules.add("Problem");
  		}
  		if(WFLicenseUtil.isModuleEnabled("Changes")) {
  			enabledModules.add("Change");
  		}
  		if(WFLicenseUtil.isModuleEnabled("Projects")) {
  			enabledModules.add("Project");
  		}
  			
  		if(WFLicenseUtil.isModuleEnabled("Assets")) {
  			enabledModules.add("Asset");
  		}
  		
  		if(WFLicenseUtil.isModuleEnabled("Purchase")) {
  			enabledModules.add("Purchase");
  		}
  		
  		if(WFLicenseUtil.isModuleEnabled("Contract")) {
  			enabledModules.add("Contract");
  		}
  		
  		if(WFLicenseUtil.isModuleEnabled("Releases")) {
  			enabledModules.add("Release");
  		}
  		return enabledModules.toArray(new String[enabledModules.size()]);
	}
	
	protected Criteria getCriteriaForRelationship(SelectQuery sq, Entity referringEntity,Long referringEntityId,	Field referringField) throws SDPAPIException {
		// Adds no relationship criteria.
		return null;
	}

	public EntityBeanObject getPartialData(Long id) throws Exception {
		// Partial data is the same as a full get.
		return this.get(id);
	}
}
