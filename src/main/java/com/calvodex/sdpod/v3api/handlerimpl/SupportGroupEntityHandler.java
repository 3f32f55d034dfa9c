/*
 * Serves the support_group entity of the v3 API on top of PartialDataHandler by overriding its
 * query, criteria, authorization, JSON-conversion and history hooks. Queries start from
 * QueueDefinition, and the EntityInstanceAssociation join is added on its own, only when the
 * request needs it. Site values are normalised before they reach criteria: a "-1" marker becomes
 * null, and search values are replaced by their referred site ids. History rows and diffs are
 * relabelled, with escalation columns and ids turned into readable names. An AI-agent flag on
 * MDHThreadLocal is switched on in addHistoryForOperation and off in propagateHistoryToParent, so
 * these two calls share thread state.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.QueryConstructor;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.setup.util.SiteUtil;
import com.adventnet.servicedesk.util.QueueUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.SDPMetaDataUtil;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.rule.RuleParser;
import com.calvodex.sdpod.v3api.utils.CMDBApiUtil;
import com.calvodex.sdpod.v3api.workflow.util.WFRuleTransientObject;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;
import com.calvodex.servicedesk.setup.util.GroupUtil;
import com.calvodex.servicedesk.utils.TechQueueMappingUtil;
import com.calvodex.servicedesk.utils.TechSiteMappingUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONObject;

public class SupportGroupEntityHandler extends PartialDataHandler {

	public SupportGroupEntityHandler(Entity entity){
		super(entity);
	}
	 
	@Override
	protected Criteria getCriteriaForField(Field field, Object val, int comparator) throws Exception {

	    // Only site filters on support_group itself are rewritten; any other field, entity or a
	    // null value goes straight to the base criteria builder.
	    if ("site".equals(field.getName()) &&
	        "support_group".equals(entity.getName()) &&
	        val != null) {

	        // For comparators other than EQUAL and NOT_EQUAL, only Object[] values are scanned,
	        // and matching elements are replaced in place, so the caller's array changes too. For
	        // example, {"3","-1"} becomes {"3",null}. A scalar value under these comparators is
	        // left as it is.
	        if (comparator != QueryConstants.EQUAL && comparator != QueryConstants.NOT_EQUAL) {

	            if (val instanceof Object[]) {
	                Object[] valArray = (Object[]) val;

	                for (int i = 0; i < valArray.length; i++) {
	                    if ("-1".equals(valArray[i])) {
	                        valArray[i] = null; 
	                    }
	                }               
	            }

	        } else {
	            // The check uses toString, so both the String "-1" and a number that prints as -1
	            // are turned into null before the base call.
	            if ("-1".equals(val.toString())) {
	                val = null; 
	            }
	        }
	    }


	    return super.getCriteriaForField(field, val, comparator);
	}

	
	@Override
	public Long checkAllowedValueAndGetID(Entity referringEntity,  Field referringField, Long referringEntityId,  JSONObject thisEntityJSON,  Long currentValueInDB) throws Exception {
		// A null JSON means no support group was supplied, so no id is returned. An empty object
		// is treated as an invalid value and raises error 4001 for the referring field.
		if(thisEntityJSON == null)
		{
			return null;
		}
		if(thisEntityJSON.length() == 0){
			throw new SDPAPIException(4001, referringField.getName());
		}
		Field identifierField = EntityFields.getIdentifierField(entity);
		// optLong yields 0 when the identifier is absent. Comparing string forms means a null
		// stored value ("null") never matches, while an unchanged id returns the stored value
		// without calling QueueUtil validation.
		Long entityId = thisEntityJSON.optLong(identifierField.getName());
		if(String.valueOf(entityId).equals(String.valueOf(currentValueInDB))){
			return currentValueInDB;
		}
		// The site module passed to validation is looked up by the referring entity's name. A null
		// result from QueueUtil is reported as the same 4001 error as an empty object.
		Long groupId = QueueUtil.getInstance().validateAndGetGroupId(thisEntityJSON, currentValueInDB, APIContext.getLoggedInUserId(), (String) SiteUtil.entityVsSiteModule.get(referringEntity.getName()));
		if(groupId == null){
			throw new SDPAPIException(4001, referringField.getName());
		}
		return groupId;
	}

	@Override
	public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
		// Extra checks apply only when the base check already passed and the call is a top-level
		// request. Sub-requests and SDAdmin users keep the base result.
		boolean isAuthorized = super.isAuthorized(info, definedRoles, eob, apiRequest);
		if(isAuthorized && !apiRequest.isSubRequest())
		{
			if( !ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {
				Long groupID = eob != null ? eob.getId() : null;
				// When an id is known, access depends only on whether QueueUtil allows the user
				// for that group.
				if(groupID != null) {
					return QueueUtil.getInstance().isUserAllowed(groupID);
				} 
				else if (!apiRequest.operation.equals(EntityOperation.GET)){
					JSONObject siteObject = eob.optJSONObject("site");
					Long siteID = -1L;
					if(siteObject != null) {
						siteID = siteObject.optLong("id");
						String siteName = siteObject.optString("name");
						if(!siteName.isEmpty()) {
							siteID = AssetUtil.getInstance().getSiteId(siteName);
						}
					}
					// A missing site object leaves -1, and a name lookup can yield null. Both deny
					// the request. Otherwise the logged-in user must be mapped to that site.
					if(siteID != null && siteID != -1L) {
						return TechSiteMappingUtil.getInstance().validateSiteTech(siteID, MDHThreadLocal.getUserId());
					}
					else {
						return false;
					}
				}
			}	
		}
		return isAuthorized;
	}

	protected SelectQuery getSelectQueryWithoutSelectColumns() throws Exception {
		// The base list query starts from QueueDefinition alone. EntityInstanceAssociation is kept
		// out of this list and joined later in applyEntityScope when linked data is requested.
		List listViewTables = new ArrayList();
		listViewTables.add("QueueDefinition");
		listViewTables.removeIf(table -> "EntityInstanceAssociation".equals(table));
		SelectQuery query = SDPMetaDataUtil.getSelectQueryWithoutSelectColumns(listViewTables);
		return query;
	}
	
	@Override
	protected void addSelectColumnsToSelectQuery(SelectQuery query, ListInfo input) throws Exception
	{
		Collection<String> neededFields = input.getRequiredFields();
		// Explicitly requested fields are handled by the base class. Only the default-field path
		// below applies the prefix filters.
		if(neededFields != null && !neededFields.isEmpty()) {
			super.addSelectColumnsToSelectQuery(query, input);
		}
		else
		{
			List<Field> defaultFields = EntityFields.getDefaultFieldsForListView(entity); 
			for(Field field : defaultFields)
			{
				// Default list columns skip fields whose names start with "request_" or "role",
				// and under an SCP license also those starting with "account".
				if(!field.getName().startsWith("request_") && !field.getName().startsWith("role") && !(ServiceDeskUtil.isSCPLicense() &&  field.getName().startsWith("account")) ) {
					addColumnInSelectQuery(query, field);
				}
			}
		}
	}

	
	@Override
	protected EntityBeanObject convertToJSON(APIRequest apiRequest, DataObject dobj)throws Exception {
		
		// Escalation rows are copied out before they are deleted from dobj, so the base conversion
		// never sees them. GroupUtil then writes them into the bean. Reversing these steps would
		// lose the escalation data, and the caller's dobj is left without QueueEscalation rows.
		DataObject queueEscalationDO = dobj.getDataObject("QueueEscalation", null);
		dobj.deleteRows("QueueEscalation",(Criteria)null);
		EntityBeanObject eObj= super.convertToJSON(apiRequest,dobj);
		GroupUtil.getInstance().handleGetQueueEscalation(eObj, queueEscalationDO);
		return eObj;
	}
	
	protected Criteria getBaseCriteriaForAllowedValues(Criteria toReturn, Entity referringEntity, Field referringField, Long referringEntityId, JSONObject thisEntityJSON, ArrayList<Long> currentValueInDB, APIRequest apiRequest) throws Exception {
		
		QueueUtil qutilInstance = QueueUtil.getInstance();
		Criteria siteCriteria = qutilInstance.getSiteCriteria();
		// Allowed values are narrowed by the site criteria from QueueUtil when it returns one.
		// Otherwise the incoming criteria pass through unchanged.
		if(siteCriteria != null)
		{
			toReturn = siteCriteria.and(toReturn);
		}
		return toReturn;
	}
		
	public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest)throws Exception {
		
		// Site admins see only support groups whose QueueDefinition.SITEID falls within the sites
		// mapped to them, ANDed with any criteria already on the query.
		if( ServiceDeskUtil.getInstance().isUserContainsRole("SDSiteAdmin") ) {
			Criteria siteCriteria = TechSiteMappingUtil.getInstance().getSiteRestrictedCriteriaForSDSiteAdmin(MDHThreadLocal.getUserId(),"QueueDefinition","SITEID",4);
			query.setCriteria(siteCriteria.and(query.getCriteria()));
		}
		String entity = null;
		if (apiRequest.navigationInfo != null && apiRequest.navigationInfo.getParentEntity() != null) {
			entity = apiRequest.navigationInfo.getParentEntity().getName();
		}
		// Metrics requests made under a widget parent are further limited to the support groups in
		// the user's scope.
		if(apiRequest.firstTokenInPath != null &&  "metrics".equals(apiRequest.convenienceOperationName) && "widget".equals(entity)) {
			query.setCriteria(SDPAPIUtil.mergeCriteria(TechQueueMappingUtil.getInstance().getSupportGroupRestrictedCriteriaBasedOnScope(MDHThreadLocal.getUserId()), query.getCriteria()));
		}
	}
	
	@Override
	protected Criteria getSearchCriteria(ListInfo input, SelectQuery sq) throws Exception
	{
		// Rewriting happens only when the rule text mentions "site" and search_criteria is a
		// single JSON object. Array-form criteria are passed through untouched.
		if(input.getSearchRule() != null && input.getSearchRule().toString().contains("site")) {
			Object searchObj = input.getListInfo().get("search_criteria");
			if(!(searchObj instanceof JSONArray))
			{
				String fieldName = ((JSONObject)searchObj).optString("field");
				String fieldValue = ((JSONObject)searchObj).optString("value");
				JSONArray fieldArray = ((JSONObject)searchObj).optJSONArray("values");
				if(!fieldName.isEmpty() && !fieldValue.isEmpty() && "site".equals(fieldName))
				{
					// Long.valueOf throws on a non-numeric value. The rule is rebuilt only when
					// the referred site differs, e.g. value "12" referring to 5 becomes "5", and a
					// null referral becomes JSON null.
					Long referSiteId = ServiceDeskUtil.getInstance().getReferedSiteID(Long.valueOf(fieldValue),4);
					if(!Long.valueOf(fieldValue).equals(referSiteId)) {
						((JSONObject)searchObj).put("value", (referSiteId!=null?referSiteId.toString():JSONObject.NULL));
						input.setSearchRule(RuleParser.getRule((JSONObject)searchObj));
					}
				}
				if(!fieldName.isEmpty() && fieldArray!=null && fieldArray.length()!=0 && "site".equals(fieldName))
				{
					JSONArray parentSiteArray = new JSONArray();
					// A HashSet removes duplicate referred ids, and any number of null referrals
					// collapse into one JSON null appended last. For example, [7,8,9] where 7 and
					// 8 refer to 5 and 9 to nothing gives [5,null]. Set iteration order is not
					// fixed.
					HashSet parentSiteSet = new HashSet();
					Boolean containsNull = false;
					for(int i=0, size=fieldArray.length(); i<size; i++)
					{
						Long referSiteId = ServiceDeskUtil.getInstance().getReferedSiteID(fieldArray.getLong(i),4);
						if(referSiteId == null)
						{
							containsNull = true;
						}
						else
						{
							parentSiteSet.add(referSiteId);
						}
					}
					for(Object parentSiteID : parentSiteSet)
					{
						parentSiteArray.put(parentSiteID);
					}
					if(containsNull)
					{
						parentSiteArray.put(JSONObject.NULL);
					}
					((JSONObject)searchObj).put("values",parentSiteArray);
					input.setSearchRule(RuleParser.getRule((JSONObject)searchObj));
				}
			}
		}
		return  super.getSearchCriteria(input, sq);
	}

	/**
	 * The base delete runs first. Failures in the follow-up handling are logged and not
	 * rethrown, so the delete is kept.
	 */
	@Override
	protected void markAsDeleted(Entity entity, Long[] ids, List<APIRequest> reqList) throws SDPAPIException {
		super.markAsDeleted(entity,ids,reqList);
		try
		{
			// Set-null handling runs before cascade handling for each id. Because the try wraps
			// the whole loop, an exception skips the remaining ids as well as the rest of the
			// current one.
			for(Long id : ids) {
				QueueUtil.getInstance().handleOnDeleteSetNull(id);
				QueueUtil.getInstance().handleOnDeleteCascade(id);
			}
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE, "Exception occurred while marking as deleted", e);
		}
		
	}
	
	@Override
	protected JSONObject transformHistoryJson(JSONObject historyJson, Row historyRowData) throws Exception {
		super.transformHistoryJson(historyJson, historyRowData);
		// Keys are field or column names in history diffs, and values are i18n keys. The days,
		// hours and minutes keys match the names that fillHistoryDiffRow gives to
		// escalation_after_* columns.
		HashMap<String, String> i18NHashmap = new HashMap<String, String>();
		i18NHashmap.put("notifyEditReqTechList", "sdp.admin.queue.add.mail.editqrequest");
		i18NHashmap.put("notifyEditReqRoleList", "sdp.admin.queue.add.mail.editqrequest");
		i18NHashmap.put("notifyUnpickedReqTechList", "sdp.admin.queue.add.mail.unpickedqrequest");
		i18NHashmap.put("notifyUnpickedReqRoleList", "sdp.admin.queue.add.mail.unpickedqrequest");
		i18NHashmap.put("notifyAddReqTechList", "sdp.admin.queue.add.mail.newqrequest");
		i18NHashmap.put("notifyAddReqRoleList", "sdp.admin.queue.add.mail.newqrequest");
		i18NHashmap.put("technicians", "sdp.admin.queue.add.qtechs");
		i18NHashmap.put("days", "common.day");
		i18NHashmap.put("hours", "sdp.change.sla.hours");
		i18NHashmap.put("minutes", "sdp.admin.sla.addsla.minutes");
		
		// Role-association history stores user ids as values and ends OPERATION with "_<roleId>",
		// so the diff is rewritten as an edit with user names as values and the role name as the
		// field.
		if(historyRowData.getString("OPERATION").startsWith("support_group_role_association")){
			JSONArray diffJSONArray = historyJson.getJSONArray("diff");
			for(int i=0,len=diffJSONArray.length();i<len;i++){
				JSONObject unitJSONObject = diffJSONArray.getJSONObject(i);
				JSONObject field = unitJSONObject.getJSONObject("field");
				String previous_value = unitJSONObject.optString("previous_value");
				String current_value = unitJSONObject.optString("current_value");
				if(!previous_value.equals("")){
					// Non-empty values must parse as long user ids. getString throws if the user
					// lookup returns data without a name.
					JSONObject partialData = SDPAPIUtil.getRefEntityPartialData(Entity.getByName("user"), Long.parseLong(previous_value));
					String previous_name = partialData.getString("name");
					unitJSONObject.put("previous_value", previous_name);
				}
				if(!current_value.equals("")){
					JSONObject partialData = SDPAPIUtil.getRefEntityPartialData(Entity.getByName("user"), Long.parseLong(current_value));
					String current_name = partialData.getString("name");
					unitJSONObject.put("current_value", current_name);
				}
				
				String operationName = historyRowData.getString("OPERATION");
				// The role id is the text after the last underscore, e.g. a suffix "_42" gives 42.
				// The trimmed operationName is recomputed for every diff entry.
				String orgRoleIDString = operationName.substring(operationName.lastIndexOf("_")+1);
				operationName = operationName.substring(0,operationName.lastIndexOf("_"));
				Long orgRoleID = Long.parseLong(orgRoleIDString);
				JSONObject partialData = SDPAPIUtil.getRefEntityPartialData(Entity.getByName("org_role"), orgRoleID);
				// A role not found among live org_role records is looked up among deleted
				// group_role records. Lookup errors are ignored so the fallback label below is
				// used.
				if (partialData == null || partialData.length() == 0) {
					try {
						partialData = getPartialDataForDeletedRecords(Entity.getByName("group_role"), orgRoleID);
					} catch (Exception e) {
						//do nothing;
					}
				}
				if (partialData == null || partialData.length() == 0) {
					// If neither lookup yields data, the field is labelled with the role id, e.g.
					// "Deleted_Group_Role_42".
					field.put("name", "Deleted_Group_Role_"+orgRoleID);
				} else {
					Object orgRoleName = partialData.get("name");
					field.put("name", orgRoleName);
				}
				historyJson.put("operation", "edit");
			}
		}else if(historyRowData.getString("OPERATION").startsWith("edit")) {

			JSONArray diffJSONArray = historyJson.getJSONArray("diff");
			for(int i=0,len=diffJSONArray.length();i<len;i++){
				JSONObject unitJSONObject = diffJSONArray.getJSONObject(i);
				JSONObject field = unitJSONObject.getJSONObject("field");
				String fieldName = field.optString("name");  
				// Only diff fields listed in the map are relabelled. Unlisted fields keep their
				// names and raw values.
				if(!fieldName.equals("") && i18NHashmap.containsKey(fieldName)){
					if(fieldName.equals("days") || fieldName.equals("hours") || fieldName.equals("minutes")){
						// Escalation delay units get a combined label: the translated "notify
						// after" text, a hyphen, then the translated unit. Their values are left
						// as recorded.
						field.put("name", SDPAPIUtil.getI18NString("sdp.notifiaction.notifyafter")+"-"+SDPAPIUtil.getI18NString(i18NHashmap.get(fieldName)));
					}else{
						field.put("name", SDPAPIUtil.getI18NString(i18NHashmap.get(fieldName)));
					// List values are stored as bracketed id lists. Stripping the brackets and
					// splitting on commas turns "[3, 8]" into the ids 3 and 8.
					String previous_value = unitJSONObject.optString("previous_value").replace("[", "").replace("]", "");
					String current_value = unitJSONObject.optString("current_value").replace("[", "").replace("]", "");
					if(!previous_value.equals("")){
						String previous_valueArr[] =  previous_value.split(",");
						String name = null;
						JSONObject partialData = null;
						ArrayList<String> nameArr = new ArrayList<String>();
						for(String str:previous_valueArr){
							str = str.trim();
							name = null;
							// Field names containing "Role" resolve ids against org_role with a
							// deleted-record fallback. All other fields resolve ids against users.
							if(fieldName.indexOf("Role") == -1){
							partialData = SDPAPIUtil.getRefEntityPartialData(Entity.getByName("user"), Long.parseLong(str));
							name = partialData != null ? partialData.optString("name", null) : null;
							}else {
								 partialData = SDPAPIUtil.getRefEntityPartialData(Entity.getByName("org_role"), Long.parseLong(str));
								if (partialData == null || partialData.length() == 0) {
									try {
										partialData = getPartialDataForDeletedRecords(Entity.getByName("org_role"), Long.parseLong(str));
									} catch (Exception e) {
										//do nothing;
									}
								}
								if (partialData != null && partialData.length() != 0) {
									name = partialData.getString("name");
								}
							}
							// Ids with no resolvable name stay as the raw id, so "[3, 8]" can
							// become "[name3, 8]" through ArrayList.toString.
							nameArr.add(name == null ? str : name);
						}
						unitJSONObject.put("previous_value", nameArr.toString());
					}
					if(!current_value.equals("")){
						String current_valueArr[] =  current_value.split(",");
						String name = null;
						JSONObject partialData = null;
						ArrayList<String> nameArr = new ArrayList<String>();
						for(String str:current_valueArr){
							str = str.trim();
							name = null;
							if(fieldName.indexOf("Role") == -1){
							partialData = SDPAPIUtil.getRefEntityPartialData(Entity.getByName("user"), Long.parseLong(str));
							name = partialData != null ? partialData.optString("name", null) : null;
							}else {
								
								 partialData = SDPAPIUtil.getRefEntityPartialData(Entity.getByName("org_role"), Long.parseLong(str));
								if (partialData == null || partialData.length() == 0) {
									try {
										partialData = getPartialDataForDeletedRecords(Entity.getByName("org_role"), Long.parseLong(str));
									} catch (Exception e) {
										//do nothing;
									}
								}
								if (partialData != null && partialData.length() != 0) {
									name = partialData.getString("name");
								}
								
							}
							nameArr.add(name == null ? str : name);
						}
						unitJSONObject.put("current_value", nameArr.toString());
					}
				}
				}
			}
		
		}
		return historyJson;
	}
	
	@Override
	protected void addHistoryForChildOperation(Long parentId, Entity childEntity, String operation, String desc, EntityBeanObject childObj,DataObject childDO,Map<String, Long> entityIDMap) throws Exception{

		// Adding an escalation and any role-association child operation create no separate parent
		// history entry. Role changes surface through transformHistoryJson instead.
		if(operation.equals("group_escalation_add") || childEntity.getName().equals("support_group_role_association")) {
			return;
		} else {
			super.addHistoryForChildOperation(parentId, childEntity, operation, desc, childObj, childDO,entityIDMap);
		}
	}

	@Override
	protected void fillHistoryRow(Row r, String operation, Long userId, String desc, DataObject currentOrChildEntityDO, EntityBeanObject partialChildObj, Map<String, Long> entityIDMap, JSONObject additionalInfo) throws Exception{
		super.fillHistoryRow(r, operation, userId, desc, currentOrChildEntityDO, partialChildObj,entityIDMap,additionalInfo);
		if(operation.equals("group_escalation_edit")){
			// Escalation edits are stored under the plain "edit" operation after the base fills
			// the row.
			r.set(historyColumns.get("operation"), "edit");
		}
		if(operation.equals("add") || operation.equals("edit") || operation.equals("delete"))
		{
			// Add, edit and delete rows record the group's site from the first QueueDefinition
			// row, so currentOrChildEntityDO must contain that table for these operations.
			r.set("SITEID", currentOrChildEntityDO.getFirstValue("QueueDefinition", "SITEID"));
		}
	}
	// Renames the history diff columns of escalation fields to their notification names
	@Override
	  protected void fillHistoryDiffRow(Entity entityObj, List<FieldDiff> historyDiffValues,String hisDiff,DataObject newDO,DataObject oldDO,Row historyRow) throws Exception {
		// Renaming runs only for operations whose text contains "edit". Each diff's
		// AdminAuditHistoryDiff row in newDO is matched by its column name.
		super.fillHistoryDiffRow(entityObj,historyDiffValues, hisDiff, newDO, oldDO, historyRow);
		String operation = (String) historyRow.get(historyColumns.get("operation"));
		Row row;
		if (operation.toLowerCase().contains("edit") && historyDiffValues != null) {
			for (FieldDiff fieldDiff : historyDiffValues) {
				row = newDO.getRow("AdminAuditHistoryDiff", new Criteria(Column.getColumn("AdminAuditHistoryDiff", "COLUMNNAME"), fieldDiff.getFieldOrColName(), QueryConstants.EQUAL));
				if (fieldDiff.getFieldOrColName().equals("escalation_users")) {
					String category = (String) newDO.getFirstValue("QueueEscalation", "CATEGORY");
					// A category outside the three listed values is written unchanged as the
					// column name.
					if (category.equals("NOTIFY_REQ_ADD_IN_QUEUE")) {
						category = "notifyAddReqTechList";
					} else if (category.equals("NOTIFY_REQ_EDIT_IN_QUEUE")) {
						category = "notifyEditReqTechList";
					} else if (category.equals("NOTIFY_UNPICK_REQ_IN_QUEUE")) {
						category = "notifyUnpickedReqTechList";
					}
					row.set("COLUMNNAME", category);
				} else if (fieldDiff.getFieldOrColName().equals("escalation_roles")) {
					String category = (String) newDO.getFirstValue("QueueEscalation", "CATEGORY");
					if (category.equals("NOTIFY_REQ_ADD_IN_QUEUE")) {
						category = "notifyAddReqRoleList";
					} else if (category.equals("NOTIFY_REQ_EDIT_IN_QUEUE")) {
						category = "notifyEditReqRoleList";
					} else if (category.equals("NOTIFY_UNPICK_REQ_IN_QUEUE")) {
						category = "notifyUnpickedReqRoleList";
					}
					row.set("COLUMNNAME", category);
				} else if (fieldDiff.getFieldOrColName().startsWith("escalation_after")) {
					// Delay columns keep only the text after the last underscore, e.g.
					// "escalation_after_hours" becomes "hours", which transformHistoryJson then
					// labels.
					row.set("COLUMNNAME", fieldDiff.getFieldOrColName().substring(fieldDiff.getFieldOrColName().lastIndexOf("_") + 1));
				}
			}
		}
	  }
	
	protected boolean isNewUDFFlow() {
		// The Boolean.TRUE constant auto-unboxes to true, so this handler always reports the new
		// UDF flow.
		return Boolean.TRUE;
	}
	  @Override
	protected Object getNameForReferEntity(Object value, Field field) throws Exception {
		  // Refer-entity values are returned as given, with no name lookup.
		  return value;
	}

	@Override
	protected JSONObject getMetaInfoFor(APIRequest apiRequest) throws Exception {
		JSONObject metaInfo = super.getMetaInfoFor(apiRequest);
		// For site admins, the site field's default in the metadata becomes the first
		// SDOrganization row from the sites returned for the user.
		if(ServiceDeskUtil.getInstance().isUserContainsRole("SDSiteAdmin")) {
			Long loggedInUserId = ServiceDeskUtil.getInstance().getUserId();
			DataObject siteDO = ServiceDeskUtil.getInstance().getSitesForUser(loggedInUserId,4,true);
			if(siteDO!=null && siteDO.containsTable("SDOrganization")) {
				Row siteRow = siteDO.getRow("SDOrganization");
				JSONObject tmp = new JSONObject();
				tmp.put("id",siteRow.getLong("ORG_ID"));
				tmp.put("name",siteRow.getString("NAME"));
				metaInfo.getJSONObject("fields").getJSONObject("site").put("default_value",tmp);
			}
		}
		return metaInfo;
	}
	
	@Override
	public void applyEntityScope(SelectQuery query) {
		super.applyEntityScope(query);
		// The association join is added to list queries only when the entity's list-view tables
		// include it and the list input asks for linked entities.
		if (entity.getAllTablesForListView().contains("EntityInstanceAssociation")) {
			Field idField = entity.getIdentifierField();
			try {
				APIRequest apiRequest = APIContext.getAPIRequest();
				ListInfo input = apiRequest.inputData != null ? apiRequest.inputData.getListInfo() : null;
				if (CMDBApiUtil.getInstance().isLinkedEntityInInput(input)) {
					CMDBApiUtil.getInstance().addEntityIntsanceAssociationJoinToBaseQuery(query, entity.getName(),
							idField.getTableName(), idField.getColumnName());
					query.addSelectColumn(Column.getColumn("EntityInstanceAssociation", "INSTANCEMAPPINGID"));
					query.addSelectColumn(Column.getColumn("EntityInstanceAssociation", "INSTANCE_ID"));
					query.addSelectColumn(Column.getColumn("EntityInstanceAssociation", "ENTITY_ID"));
				}
			} catch (Exception e) {

			}
		}
	}
	
	@Override
	public SelectQuery getSelectQueryForEntityGet(Long id) throws Exception {
		Field field = EntityFields.getIdentifierField(entity);
		String tableName = field.getTableName();
		String colName = field.getColumnName();
		Criteria crit = new Criteria(Column.getColumn(tableName, colName), id, QueryConstants.EQUAL);
		SelectQuery query = null;
		List<String> allTables = new ArrayList<>();
		allTables.addAll(entity.getAllTablesForGetOperation());
		// EntityInstanceAssociation is removed so QueryConstructor does not join it. It is added
		// afterwards through the CMDB helper with its own join.
		allTables.removeIf(table -> "EntityInstanceAssociation".equals(table));
		boolean isLeftJoins[] = new boolean[allTables.size()];
		// All joins are left joins, so a group is still returned when related rows such as UDF or
		// association rows are missing.
		Arrays.fill(isLeftJoins, true);
		query = QueryConstructor.get(allTables, isLeftJoins, crit);
		List<Field> fields = EntityFields.getUDFHolderFields(entity);
		for (Field udfField : fields) {
			UDFValueHandler.appendTableToQuery(query, udfField, true);
		}
		// Unlike list queries, a single-record get always joins the association table and selects
		// its three columns.
		CMDBApiUtil.getInstance().addEntityIntsanceAssociationJoinToBaseQuery(query, "support_group",
				"QueueDefinition", "QUEUEID");
		query.addSelectColumn(Column.getColumn("EntityInstanceAssociation", "INSTANCEMAPPINGID"));
		query.addSelectColumn(Column.getColumn("EntityInstanceAssociation", "INSTANCE_ID"));
		query.addSelectColumn(Column.getColumn("EntityInstanceAssociation", "ENTITY_ID"));
		return query;
	}
	
	@Override
	protected boolean includeFieldInMetainfo(Field field, InputData inputData, NavigationInfo parentInfo) {
		try {
			String fieldName = field.getName();
			boolean isDeleted = "deleted".equalsIgnoreCase(fieldName);
			boolean isLinkedField = "linked_instance".equals(fieldName) || "linked_entity".equals(fieldName);
			// Linked-instance and linked-entity fields are hidden when the CMDB module is off or
			// the user lacks the ViewCI role.
			if (!ServiceDeskUtil.getInstance().isModuleEnabled("CMDBModule")
					|| !ServiceDeskUtil.getInstance().isUserContainsRole("ViewCI")) {
				if (isLinkedField) {
					return false;
				}
			} else {
				// With CMDB available, the udf_refer_entity_fields and sync_rule contexts also
				// hide the deleted field and both linked fields.
				if (inputData.getContextParam() != null && (inputData.getContextParam().equalsIgnoreCase("udf_refer_entity_fields")
						|| inputData.getContextParam().equalsIgnoreCase("sync_rule")) && (isDeleted || isLinkedField)) {
					return false;
				}
			}

		} catch (Exception ex) {
			// Errors in these checks are printed, and the decision falls through to the base rule.
			ex.printStackTrace();
		}

		return super.includeFieldInMetainfo(field, inputData, parentInfo);
	}
	
	@Override
	public EntityBeanObject getPartialData(Long id) throws Exception {
		EntityBeanObject obj = super.getPartialData(id);
		if (obj != null && APIContext.getAPIRequest() != null) {
			APIRequest apiRequest = APIContext.getAPIRequest();
			WFRuleTransientObject wfRuleTransientObject = WorkFlowRuleUtil
					.getWFRuleTransientObjFromAPIRequest(apiRequest);
			boolean isFromWorkFlow = wfRuleTransientObject != null
					&& wfRuleTransientObject.getInvokedFromWorkFlowForTransformValue();
			// Only workflow value transforms get the site added, as an {id, name} object built
			// from the group's site.
			if (isFromWorkFlow) {
				Long siteId = HdServiceDeskUtil.getInstance().getSiteForGroup(id);
				String siteName = ServiceDeskUtil.getInstance().getSiteName(siteId);
				obj.put("site", new JSONObject().put("id", siteId).put("name", siteName));
			}
		}
		return obj;
	}
	
	@Override
	protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria baseCrit, Entity referEnt, Long id,
			Field referringField, Object referEntData, Object currentValueInDB, ArrayList<Join> joins,
			APIRequest apiRequest) throws Exception {
		if (referringField.getName().equals("technicians")) {
			// Allowed-value lookups for the technicians field set a transient request flag before
			// delegating, so the base lookup can include AI agents.
			apiRequest.setTransientValue("INCLUDE_AI_AGENTS", true);
		}
		return super.modifyCriteriaForReferEntityAllowedValues(baseCrit, referEnt, id, referringField, referEntData,
				currentValueInDB, joins, apiRequest);
	}
	
	@Override 
	protected List<FieldDiff> addHistoryForOperation(Object id, String operation, String desc, DataObject newdo, DataObject olddo, NavigationInfo info, EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
		// The flag set here stays on the thread until propagateHistoryToParent clears it, so
		// history writing in between runs with AI agents enabled.
		MDHThreadLocal.setAIAgentEnabled(true);
		return super.addHistoryForOperation(id, operation, desc, newdo, olddo, info, oldBean, newBean);
	}
	
	@Override
	protected void propagateHistoryToParent(Object id, String operation, String desc, DataObject childDO,
			NavigationInfo info, List<FieldDiff> historyDiffValues, EntityBeanObject partialObj, Map<String, Long> entityIDMap, JSONObject additionalInfo) throws Exception{
		super.propagateHistoryToParent(id, operation, desc, childDO, info, historyDiffValues,partialObj,entityIDMap, additionalInfo);
		// The flag is cleared only after the base propagation returns.
		MDHThreadLocal.setAIAgentEnabled(false);
	}

}
