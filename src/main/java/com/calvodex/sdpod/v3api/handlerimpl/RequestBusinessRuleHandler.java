/*
 * Adapts the base business rule handler to request rules. Authorization mirrors the group handler:
 * a bypass for skipped or system-user requests, and extra refusals for site admins and for
 * metadata convenience operations. Metadata is served only for supported module types, and
 * module_type itself is hidden from field metainfo. List searches must filter on a group field,
 * and service_request rules are hidden from users without service business rule access. Next rule
 * orders are counted per rule group. Deletion also removes each action's notification templates,
 * and the validator is built for the entity the rule refers to.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.model.table.CVTableModelImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.QueryConstructor;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.query.util.SelectQueryUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.WFActionBean;
import com.calvodex.sdpod.v3api.bean.WFRuleBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.validator.RequestWorkFlowCriteriaValidator;
import com.calvodex.sdpod.v3api.handler.EntityHandler;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.rulevalidator.RuleValidator;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAPIUtil;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;
import com.calvodex.sdpod.v3api.workflow.util.RequestWorkFlowRuleUtil;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowMetaDetails;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;
import com.calvodex.servicedesk.workorder.util.WorkOrderTransientObject;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class RequestBusinessRuleHandler extends BusinessRuleHandler {

	public RequestBusinessRuleHandler(Entity entity) {
		super(entity);
	}

	@Override
	public boolean isAuthorized(final AuthInfo info, final JSONArray definedRoles, final EntityBeanObject eob, final APIRequest apiRequest) throws Exception {
		// As in the group handler, the parent verdict only matters after the bypass and site-admin
		// checks.
		Boolean isAuthorized = super.isAuthorized(info, definedRoles, eob, apiRequest);
		if (apiRequest.requestPolicy.skipAuthorization || HdServiceDeskUtil.getInstance().isSystemUserInAPI()) {
			return true;
		}
		if (ServiceDeskUtil.getInstance().isUserContainsRoleInAPIContext("SDSiteAdmin")
				&& !ServiceDeskUtil.getInstance().isUserContainsRoleInAPIContext("HelpdeskConfig")) {
			return false;
		}
		ArrayList defaultConvenienceOp = new ArrayList();
		defaultConvenienceOp.add(PreDefaultEntityHandler.DefaultOperations.ALLOWED_VALUES);
		defaultConvenienceOp.add(PreDefaultEntityHandler.DefaultOperations.ALLOWED_VALUES_FOR_FIELDS);
		defaultConvenienceOp.add(PreDefaultEntityHandler.DefaultOperations.METAINFO);
		// Users granted by the parent but without the listed business rule roles, per
		// isUserContainsRole, are refused the three metadata-style convenience operations.
		if (isAuthorized && apiRequest.convenienceOperationName != null && defaultConvenienceOp.contains(PreDefaultEntityHandler.DefaultOperations.getOperation(apiRequest.convenienceOperationName)) && !HdServiceDeskUtil.getInstance().isUserContainsRole(new String[]{"IncidentBusinessRuleConfig", "ServiceRequestConfig"}, apiRequest.userId, false)) {
			return false;
		}
		return isAuthorized;
	}

	@Override
	public JSONObject getInputDataForEntityMeta(APIRequest apiRequest,Field field,String forMeta,WorkFlowConfig.ActionType type) throws Exception {
		JSONObject metaInfoInput = null;
		WorkFlowMetaDetails metaDetails = WorkFlowRuleUtil.getWorkFlowMetaDetailsObject(apiRequest);
		if(metaDetails != null) {
			String moduleType = metaDetails.getModuleType();
			// Supported module types are cut to their prefix before the first underscore. For
			// example, if "service_request" is supported and the entity name is N, a "criteria"
			// request yields for = "service_N.criteria". Custom functions defer to the parent. Any
			// other forMeta value, a missing module type or an unsupported one yields null.
			if(moduleType != null && !moduleType.equals("") && RequestWorkFlowRuleUtil.getInstance().supportedModuleTypes().contains(moduleType)) {
				moduleType =moduleType.split("_")[0];
				if("criteria".equals(forMeta) || "field_update".equals(forMeta) ) {
					metaInfoInput = new JSONObject();
					metaInfoInput.put("for", moduleType+"_"+this.entity.getName()+"."+forMeta);
				}else if("custom_function".equals(forMeta)){
					metaInfoInput = super.getInputDataForEntityMeta(apiRequest,field,forMeta,type);
				}
			}
		}
		return metaInfoInput;
	}

	@Override
	protected boolean includeFieldInMetainfo(final Field field, final InputData inputData, final NavigationInfo parentInfo) {
		// module_type is always excluded from field metainfo, whatever the parent would decide.
		if ("module_type".equals(field.getName())) {
			return false;
		}
		return super.includeFieldInMetainfo(field, inputData, parentInfo);
	}

	@Override
	protected JSONObject getMetaInfoFor(APIRequest apiRequest) throws Exception {
		// Metadata requires the input JSON to name a supported module_type. A missing or
		// unsupported value is rejected with 4001.
		if (apiRequest.inputData != null && apiRequest.inputData.getInputJSON() != null && apiRequest.inputData.getInputJSON().has("module_type")) {
			if (RequestWorkFlowRuleUtil.getInstance().supportedModuleTypes().contains(apiRequest.inputData.getInputJSON().optString("module_type"))) {
				return super.getMetaInfoFor(apiRequest);
			}
		}
		throw new SDPAPIException(4001, "module_type");
	}

	@Override
	public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) throws Exception {
		if (apiRequest.inputData.getListInfo().getSearchRule() == null) {
			throw new SDPAPIException(4012, "search_criteria");
		}
		JSONObject listInfo = apiRequest.inputData.getListInfo().getListInfo();
		Object searchObj = listInfo.get("search_criteria");
		Boolean isGroupPresent = false;
		if (searchObj instanceof JSONArray) {
			for (int i = 0; i < ((JSONArray) searchObj).length(); i++) {
				JSONObject search = ((JSONArray) searchObj).optJSONObject(i);
				String fieldName = search.optString("field");
				// This is a substring match, so any field whose name contains "group" satisfies
				// the requirement. The loop stops at the first match.
				if (fieldName != null && fieldName.contains("group")) {
					isGroupPresent = true;
					break;
				}
			}
		} else {
			// When search_criteria is not an array, it is read as a single criteria object.
			String fieldName = ((JSONObject) searchObj).optString("field");
			if (fieldName != null && fieldName.contains("group")) {
				isGroupPresent = true;
			}
		}
		// Searches that never reference a group field are rejected with 4012, so rules are always
		// listed within a group.
		if (!isGroupPresent) {
			throw new SDPAPIException(4012, "group");
		}
		super.applyScopingRulesForSelectQuery(query, apiRequest);
		// Without service business rule access, service_request rules are excluded. The criteria
		// is ANDed after base scoping so it cannot be dropped.
		if (!ServiceCatalogUtil.getInstance().isUserHasAccessForServiceBR()) {
			Field ruleTypeField = EntityFields.getFieldByName(this.entity, "module_type");
			if (ruleTypeField != null && query != null) {
				Criteria crit = new Criteria(Column.getColumn(ruleTypeField.getTableName(), ruleTypeField.getColumnName()), "service_request", QueryConstants.NOT_EQUAL, false);
				Criteria oldCriteria = query.getCriteria();
				if (oldCriteria != null) {
					query.setCriteria(oldCriteria.and(crit));
				} else {
					query.setCriteria(crit);
				}
			}
		}
	}


	/**
	 * Returns the highest order among rules in the input's rule group, plus one. For example, a
	 * group holding orders 1, 2 and 3 gives 4, and an empty group gives 1. A null bean returns
	 * null. If the bean has no rule group, whether null or JSON null, the group id stays null.
	 */
	public Long getNextRuleOrderID(WFRuleBean inputBean) throws Exception {
		Long orderId = null;
		if (inputBean != null) {
			Long groupId = null;
			if (inputBean.getRuleGroup() != null && !JSONObject.NULL.equals(inputBean.getRuleGroup())) {
				groupId = inputBean.getRuleGroup().getLong("id");
			}
			Field orderField = EntityFields.getFieldByName(this.entity, "order");
			Field groupField = EntityFields.getFieldByName(this.entity, "group");
			SelectQueryImpl sqi = new SelectQueryImpl(new Table(entity.getIdentifierField().getTableName()));
			CVTableModelImpl sqlImpl;
			sqi.addSelectColumn(Column.getColumn(orderField.getTableName(), orderField.getColumnName()).maximum());
			Criteria groupCriteria = new Criteria(Column.getColumn(groupField.getTableName(), groupField.getColumnName()), groupId, QueryConstants.EQUAL);
			sqi.setCriteria(groupCriteria);
			sqlImpl = (CVTableModelImpl) SelectQueryUtil.getInstance().getTableModel(sqi);
			// An aggregate without GROUP BY always returns one row, so row 0 exists. It holds null
			// when no rule matched.
			if (sqlImpl.getValueAt(0, 0) != null) {
				orderId = Long.parseLong(sqlImpl.getValueAt(0, 0).toString()) + 1;
			} else {
				orderId = new Long(1);
			}
		}
		return orderId;
	}


	@SuppressWarnings("unchecked")
	protected void populateSystemLog(EntityBeanObject resultJSON, EntityOperation operation, Map<String, FieldDiff> fieldDiff) {
		// The log is written only when system logging is enabled, and failures are printed without
		// failing the operation.
		if (this.entity.isSysLogEnabled()) {
			try {
				RequestWorkFlowRuleUtil.getInstance().populateSystemLogForWFRule(resultJSON, operation,fieldDiff,"Business Rule");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected EntityBeanObject convertToJSON(APIRequest apiRequest, DataObject dobj) throws Exception {
		// MODULE_TYPE comes from the first WFRule row. Only service_request rules switch the
		// request-scoped transient object to load "service" user-defined fields, and this happens
		// before the base conversion runs.
		Row wfRuleRow = dobj.getFirstRow("WFRule");
		String moduleType = (String) wfRuleRow.get("MODULE_TYPE");
		if ("service_request".equals(moduleType)) {
			WorkOrderTransientObject woTransObj = WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(APIContext.getAPIRequest());
			woTransObj.setLoadUdfFor("service");
		}
		return super.convertToJSON(apiRequest, dobj);
	}

	@Override
	protected JSONArray converToJSONArray(APIRequest apiRequest, SelectQuery query, ListInfo listInfo) throws Exception {
		// For lists, "service" field loading is set for every row, whatever each rule's module
		// type.
		WorkOrderTransientObject woTransObj = WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(APIContext.getAPIRequest());
		woTransObj.setLoadUdfFor("service");
		return super.converToJSONArray(apiRequest, query, listInfo);
	}

	@Override
	protected void handleDelete(DataObject entityDO, APIRequest apiRequest, EntityBeanObject entityJSON) throws DataAccessException, Exception {
		// The base delete runs first. Template cleanup then walks the deleted rule's actions and
		// treats each non-null element as a WFActionBean. Any failure is printed and does not undo
		// the delete.
		super.handleDelete(entityDO, apiRequest, entityJSON);
		try {
			JSONArray actionsArr = entityJSON.optJSONArray("actions");
			if (actionsArr != null) {
				for (int i = 0; i < actionsArr.length(); i++) {
					if (actionsArr.optJSONObject(i) != null) {
						WFActionBean action = (WFActionBean) actionsArr.getJSONObject(i);
						RequestWorkFlowRuleUtil.getInstance().deleteBRNotificationTemplates(action);
					}
				}
			}
		}catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Mirrors the group handler: the module_type join is added to the query as a side effect. The
	 * returned criteria, or null, must be applied by the caller.
	 */
	public Criteria getModuleCriteria(SelectQuery sq, String table) throws Exception {
		Criteria crit = null;
	    if (!ServiceCatalogUtil.getInstance().isUserHasAccessForServiceBR()) {
	    	Field moduleType = EntityFields.getFieldByName(entity, "module_type");
	    	if(moduleType != null && moduleType.getTableName() != null && moduleType.getColumnName() != null) {
		    	if(!moduleType.getTableName().equals(table)) {
		    		ForeignKeyDefinition fkDefn = QueryConstructor.getSuitableFK(table, moduleType.getTableName());
					QueryConstructor.addJoin(sq, table, fkDefn, true);
		    	}
		        crit = new Criteria(Column.getColumn(moduleType.getTableName(), moduleType.getColumnName()),
		        		"service_request", QueryConstants.NOT_EQUAL);
	    	}
	    }
	    return crit;
	}

	public RuleValidator getRuleValidatorInstance(Entity entityForRule, EntityBeanObject currentBean) throws SDPAPIException {
		// The rule entity's handler must be a PreDefaultEntityHandler, because the referred entity
		// for currentBean is resolved through it.
		EntityHandler handler = (EntityHandler)entityForRule.getHandlerInstance();
		if(APIContext.getAPIRequest() != null) {
			WorkFlowMetaDetails details = WorkFlowRuleUtil.getWorkFlowMetaDetailsObject(APIContext.getAPIRequest());
			// Workflow meta details are passed to the validator only when a current API request
			// exists and yields them. Otherwise the two-argument validator is built.
			if(details != null) {
				return new RequestWorkFlowCriteriaValidator(((PreDefaultEntityHandler)handler).getRefferedEntity(currentBean),currentBean,details);
			}
		}
		return new RequestWorkFlowCriteriaValidator(((PreDefaultEntityHandler)handler).getRefferedEntity(currentBean),currentBean);
	}

}
