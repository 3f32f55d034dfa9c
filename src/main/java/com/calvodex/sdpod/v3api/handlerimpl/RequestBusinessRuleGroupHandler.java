/*
 * Adapts the base business rule group handler to request rules. It tightens authorization and
 * validates list searches: module_type must be present, and site must be present unless
 * isSCPLicense reports true. Users without service business rule access cannot see service_request
 * groups. Order validation and the next-order lookup are both narrowed by site, so group orders
 * are counted separately per site. System log writing is handed to the workflow rule utility, and
 * any failure there is only printed.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.model.table.CVTableModelImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.QueryConstructor;
import com.adventnet.servicedesk.query.util.SelectQueryUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.workflow.util.RequestWorkFlowRuleUtil;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class RequestBusinessRuleGroupHandler extends BusinessRuleGroupHandler {

	public RequestBusinessRuleGroupHandler(Entity entity) {
		super(entity);
	}

	@Override
	public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
		// The parent verdict is computed before the bypass checks below, so the parent check runs
		// even for skipped or system-user requests. Its result only matters at the last two
		// checks.
		Boolean isAuthorized = super.isAuthorized(info, definedRoles, eob, apiRequest);
		if (apiRequest.requestPolicy.skipAuthorization || HdServiceDeskUtil.getInstance().isSystemUserInAPI()) {
			return true;
		}
		// A user who holds SDSiteAdmin but not HelpdeskConfig is refused outright, even when the
		// parent check granted access.
		if (ServiceDeskUtil.getInstance().isUserContainsRoleInAPIContext("SDSiteAdmin")
                && !ServiceDeskUtil.getInstance().isUserContainsRoleInAPIContext("HelpdeskConfig")) {
            return false;
        }
		// These three metadata-style convenience operations are refused to otherwise authorized
		// users unless isUserContainsRole reports that they hold the IncidentBusinessRuleConfig
		// and ServiceRequestConfig roles. Any other convenience operation, or none, keeps the
		// parent verdict.
		ArrayList defaultConvenienceOp = new ArrayList();
        defaultConvenienceOp.add(PreDefaultEntityHandler.DefaultOperations.ALLOWED_VALUES);
        defaultConvenienceOp.add(PreDefaultEntityHandler.DefaultOperations.ALLOWED_VALUES_FOR_FIELDS);
        defaultConvenienceOp.add(PreDefaultEntityHandler.DefaultOperations.METAINFO);
        if (isAuthorized && apiRequest.convenienceOperationName != null && defaultConvenienceOp.contains(PreDefaultEntityHandler.DefaultOperations.getOperation(apiRequest.convenienceOperationName)) && !HdServiceDeskUtil.getInstance().isUserContainsRole(new String[]{"IncidentBusinessRuleConfig", "ServiceRequestConfig"}, apiRequest.userId, false)) {
            return false;
        }
        return isAuthorized;
	}

	@Override
	protected Criteria getCriteriaForOrderValidation(HashMap<Long, Long> groupOrderMap, final DataObject obj) throws Exception {
		Criteria c = super.getCriteriaForOrderValidation(groupOrderMap, obj);
		// The site condition is added only to a non-null parent criteria. When the parent returns
		// null, no order validation criteria is produced at all.
		if (c != null) {
			ArrayList<String> fieldNames = new ArrayList<>();
			fieldNames.add("site");
			for (String fieldstr : fieldNames) {
				Field field = EntityFields.getFieldByName(this.entity, fieldstr);
				// The site is read from the first row of the incoming data object, so order
				// clashes are checked only among groups on that same site.
				Object value = obj.getFirstValue(field.getTableName(), field.getColumnName());
				c = c.and(new Criteria(Column.getColumn(field.getTableName(), field.getColumnName()), value, QueryConstants.EQUAL));
			}
		}
		return c;
	}

	@Override
    public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) throws Exception {
		// List requests must carry search criteria; without them the request fails with 4012
		// naming search_criteria.
		if (apiRequest.inputData.getListInfo().getSearchRule() == null) {
			throw new SDPAPIException(4012, "search_criteria");
		}
		JSONObject listInfo = apiRequest.inputData.getListInfo().getListInfo();
		Object searchObj = listInfo.get("search_criteria");
		
		// Only the array form of search_criteria is accepted; a single criteria object is rejected
		// with 4001.
		if (searchObj instanceof JSONArray) {
			String moduleType = null;
			JSONArray moduleTypes = null;
			Boolean isModuleTypePresent = false;
			Boolean isSitePresent = false;
			for (int i = 0; i < ((JSONArray) searchObj).length(); i++) {
				JSONObject search = ((JSONArray) searchObj).optJSONObject(i);
				String fieldName = search.optString("field");
				if ("module_type".equals(fieldName)) {
					isModuleTypePresent = true;
					// A single "value" takes precedence over a "values" array. If module_type
					// appears in several entries, the last one wins.
					if (search.has("value")) {
						moduleType = search.getString("value");
					} else if (search.has("values")) {
						moduleTypes = search.getJSONArray("values");
					}
				}
				if ("site".equals(fieldName)) {
					isSitePresent = true;
				}
			}
			if (!isModuleTypePresent) {
				throw new SDPAPIException(4012, "module_type");
			}
			// For example, a user without service business rule access who searches with
			// module_type "service_request", or with values ["incident","service_request"], gets
			// 4002.
			if (!ServiceCatalogUtil.getInstance().isUserHasAccessForServiceBR() && ("service_request".equals(moduleType) || ServiceDeskUtil.getInstance().isValueContainsInJSONArray(moduleTypes, "service_request"))) {
				throw new SDPAPIException(4002, "module_type");
			}
			if (!ServiceDeskUtil.getInstance().isSCPLicense() && !isSitePresent) {
				throw new SDPAPIException(4012, "site");
			}
		} else {
			throw new SDPAPIException(4001);
		}
		// Base scoping is applied only after the search has passed validation. The service_request
		// exclusion below is then ANDed onto whatever criteria the base left in place.
		super.applyScopingRulesForSelectQuery(query, apiRequest);
		if (!ServiceCatalogUtil.getInstance().isUserHasAccessForServiceBR()) {
			Field ruleTypeField = EntityFields.getFieldByName(this.entity, "module_type");
	        if (ruleTypeField != null && query != null) {
	            Criteria crit = new Criteria(Column.getColumn(ruleTypeField.getTableName(), ruleTypeField.getColumnName()), "service_request", QueryConstants.NOT_EQUAL, false);
	            Criteria oldCriteria = query.getCriteria();
	            if (oldCriteria != null) {
	                query.setCriteria(oldCriteria.and(crit));
	            }
	            else {
	                query.setCriteria(crit);
	            }
	        }
		}
	}


	/**
	 * Returns the highest existing order plus one among groups that share the input's module id,
	 * type, module_type and site. For example, if the matching groups have orders 1, 2 and 5, the
	 * result is 6. If no group matches, the result is 1. Because type and module.id are read with
	 * strict getters, they must be present in the input.
	 */
	protected Long getNextGroupOrderID(EntityBeanObject inputBean, DataObject ruleDO) throws Exception{
		Long orderId = null;
		String module_type = inputBean.optString("module_type");
		String rule_type = inputBean.getString("type");
		Long module = inputBean.getJSONObject("module").getLong("id");
		JSONObject siteJson = inputBean.optJSONObject("site");
		Long siteId = null;
		if(siteJson != null && siteJson.has("id") ) {
			siteId = Long.parseLong(siteJson.getString("id"));
		}
		Field orderField = EntityFields.getFieldByName(this.entity, "order");
		Field moduleField = EntityFields.getFieldByName(this.entity,"module");
		Field ruleTypeField = EntityFields.getFieldByName(this.entity,"type");
		Field moduleTypeField = EntityFields.getFieldByName(this.entity,"module_type");
		Field siteField = EntityFields.getFieldByName(this.entity,"site");
		SelectQueryImpl sqi = new SelectQueryImpl(new Table(entity.getIdentifierField().getTableName()));
		CVTableModelImpl sqlImpl;
		sqi.addSelectColumn(Column.getColumn(orderField.getTableName(), orderField.getColumnName()).maximum());
		String[] groupCol = {entity.getIdentifierField().getColumnName()};
		String[] siteCol = {"GROUPID"};
		// A left join from the group table to the site table on identifier = GROUPID. This lets
		// the site column be both filtered and grouped.
		Join join = new Join(entity.getIdentifierField().getTableName(), siteField.getTableName(), groupCol, siteCol, Join.LEFT_JOIN);
		sqi.addJoin(join);
		sqi.addSelectColumn(Column.getColumn(siteField.getTableName(), siteField.getColumnName()));
		Criteria ruleCriteria = new Criteria(Column.getColumn(moduleField.getTableName(), moduleField.getColumnName()), module, QueryConstants.EQUAL, false);
		ruleCriteria = ruleCriteria.and(new Criteria(Column.getColumn(ruleTypeField.getTableName(), ruleTypeField.getColumnName()), rule_type, QueryConstants.EQUAL, false));
		ruleCriteria = ruleCriteria.and(new Criteria(Column.getColumn(moduleTypeField.getTableName(), moduleTypeField.getColumnName()), module_type, QueryConstants.EQUAL, false));
		ruleCriteria = ruleCriteria.and(new Criteria(Column.getColumn(siteField.getTableName(), siteField.getColumnName()), siteId, QueryConstants.EQUAL));
		// Grouping by site yields one maximum per site. Since the criteria pins a single site, row
		// 0 holds that site's maximum.
		sqi.addGroupByColumn(Column.getColumn(siteField.getTableName(), siteField.getColumnName()));
		sqi.setCriteria(ruleCriteria);
		sqlImpl = (CVTableModelImpl)SelectQueryUtil.getInstance().getTableModel(sqi);
		// Both an empty result and a null maximum fall through to order 1.
		if(sqlImpl.getRowCount() > 0 && sqlImpl.getValueAt(0, 0) != null){
			orderId = Long.parseLong(sqlImpl.getValueAt(0, 0).toString())+1;
		}
		else{
			orderId = new Long(1);
		}
		return orderId;
	}


	@SuppressWarnings("unchecked")
	protected void populateSystemLog(EntityBeanObject resultJSON, EntityOperation operation, Map<String, FieldDiff> fieldDiff) {
		// Logging runs only when the entity has system logging enabled. Exceptions are printed and
		// swallowed, so a logging failure never fails the operation.
		if (this.entity.isSysLogEnabled()) {
			try {
				RequestWorkFlowRuleUtil.getInstance().populateSystemLogForWFGroup(resultJSON, operation,fieldDiff,"Business Rule");
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}


	/**
	 * Returns null when the user has service business rule access or module_type has no table or
	 * column mapping. Otherwise it returns a module_type != service_request criteria. That
	 * criteria is not attached to the query, so the caller must apply it. However, the join to the
	 * module_type table is added to the query as a side effect whenever that table differs from
	 * the given one.
	 */
	public Criteria getModuleCriteria(SelectQuery sq, String table) throws Exception {
		Criteria crit = null;
		if (!ServiceCatalogUtil.getInstance().isUserHasAccessForServiceBR()) {
			Field moduleType = EntityFields.getFieldByName(entity, "module_type");
			if (moduleType != null && moduleType.getTableName() != null && moduleType.getColumnName() != null) {
				if (!moduleType.getTableName().equals(table)) {
					ForeignKeyDefinition fkDefn = QueryConstructor.getSuitableFK(table, moduleType.getTableName());
					QueryConstructor.addJoin(sq, table, fkDefn, true);
				}
			    crit = new Criteria(
						Column.getColumn(moduleType.getTableName(), moduleType.getColumnName()),
						"service_request", QueryConstants.NOT_EQUAL);
			}
		}
	    return crit;
	}
}
