/*
 * Serves the v3 API for SLA definitions on top of a cached entity handler, adding service-catalog
 * rules to the default create, read, list and delete flow. Two convenience operations are handled
 * here before anything reaches the parent. One reads or writes the global user SLA selection flag,
 * and the other pages through the workflow rules tied to a service SLA. Every other operation goes
 * to the parent, which calls back into the overrides below to pick partial fields, scope queries,
 * add association counts, check allowed values and guard deletion. Most overrides read the current
 * request from APIContext and branch on whether the service catalog module and user SLA selection
 * are enabled.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.ListResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.SLABean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.workflow.util.WFRuleTransientObject;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;
import com.calvodex.servicedesk.utils.ServiceTemplateUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class SLAHandler extends CachedEntityHandler
{
	private static Logger logger=Logger.getLogger(SLAHandler.class.getName());

	public SLAHandler(Entity entity)
	{
		super(entity);
	}

	/**
	 * Routes on convenienceOperationName and operation; any request that matches neither
	 * convenience operation is passed unchanged to the parent handler.
	 */
	public APIResult handleOperation(APIRequest apiRequest) throws SDPAPIException, Exception
	{
		// Restrict operations if service catalog is disabled
		List<String> restrictedOps = Arrays.asList("user_selection", "associated_workflows");

		// The module check runs before dispatch, so when the catalog module is disabled both GET
		// and UPDATE of these operations fail with 4002.
		if(apiRequest.convenienceOperationName != null && restrictedOps.contains(apiRequest.convenienceOperationName))
		{
			boolean hasAccess = ServiceCatalogUtil.getInstance().isServiceCatalogModuleEnabled();
			if(!hasAccess)
			{
				throw new SDPAPIException(4002);
			}
		}

		if ("user_selection".equals(apiRequest.convenienceOperationName) && apiRequest.operation.equals(EntityOperation.UPDATE))
		{
			String[] isEnabledParam = (String[]) apiRequest.inputData.getParams().get("is_enabled");
			// Only the first value of the is_enabled parameter counts; a missing or empty
			// parameter array gives null, which the next check rejects.
			String isEnabled = (isEnabledParam == null || isEnabledParam.length == 0) ? null : isEnabledParam[0];

			EntityOrRelationshipResponse response = new EntityOrRelationshipResponse("user_selection");

			// Accepts "true" or "false" in any case, so "TRUE" passes and is stored exactly as
			// sent, while "yes" or a missing value raises 4001 naming is_enabled.
			if (isEnabled == null || !(isEnabled.equalsIgnoreCase("true") || isEnabled.equalsIgnoreCase("false")) )
			{
				throw new SDPAPIException(4001,"is_enabled");
			}

			// The flag is written to global config as USER_SELECTION_ENABLED under SERVICE_SLA,
			// and the response carries only an empty message set with no data.
			GlobalConfigUtil.getInstance().updateGlobalConfigValue("USER_SELECTION_ENABLED", "SERVICE_SLA", isEnabled);
			response.addMessages(new EntityMessages());

			return new APIResult(response);
		}
		else if ("user_selection".equals(apiRequest.convenienceOperationName) && apiRequest.operation.equals(EntityOperation.GET))
		{
			Boolean isEnabled = ServiceCatalogUtil.getInstance().isUserSLAEnabled();
			EntityOrRelationshipResponse response = new EntityOrRelationshipResponse("user_selection");
			response.setData(new JSONObject().put("is_enabled", isEnabled));

			return new APIResult(response);
		}
		else if ("associated_workflows".equals(apiRequest.convenienceOperationName))
		{
			// The SLA id comes from the request path and must belong to a service SLA; any other
			// id is rejected with 4001 before a query is built.
			Long slaId = apiRequest.entityId;
			if(!ServiceCatalogUtil.getInstance().isServiceSLA(slaId)) // validate whether it valid service sla or not
			{
				throw new SDPAPIException(4001, "SLAID");
			}

			SelectQuery query = ServiceCatalogUtil.getInstance().getAssociatedRulesDO(slaId);
			query.addSelectColumn(Column.getColumn("WFRule", "RULEID"));
			query.addSelectColumn(Column.getColumn("WFRule", "NAME"));
			query.addSelectColumn(Column.getColumn("WFRule", "DESCRIPTION"));
			query.addSelectColumn(Column.getColumn("WFRule", "IS_ENABLED"));
			query.addSelectColumn(Column.getColumn("WFRule", "GROUPID"));
			query.addSelectColumn(Column.getColumn("WFRule", "ORDERID"));
			query.addSelectColumn(Column.getColumn("WFGroup", "ID"));
			query.addSelectColumn(Column.getColumn("WFGroup", "NAME"));
			query.addSelectColumn(Column.getColumn("WFGroup", "ORDERID"));
			// Distinct selection keeps each rule and group combination once, even when the base
			// query returns repeated rows.
			query.setDistinct(true);

			// Sorting by group order and then rule order lists rules grouped together, in their
			// order within each group.
			ArrayList sortColumnList = new ArrayList();
			SortColumn groupSortColumnn = new SortColumn(Column.getColumn("WFGroup", "ORDERID"), true);
			sortColumnList.add(groupSortColumnn);
			SortColumn ruleSortColumnn = new SortColumn(Column.getColumn("WFRule", "ORDERID"), true);
			sortColumnList.add(ruleSortColumnn);
			query.addSortColumns(sortColumnList);
			int startIndex = apiRequest.inputData.listInfoObj.getStartIndex();
			int rowCount = apiRequest.inputData.listInfoObj.getRowCount();
			// Requests one row more than the page size to find out whether another page exists;
			// for example, row count 10 asks for 11 rows.
			Range range = new Range(startIndex, rowCount + 1);
			query.setRange(range);

			DataObject associationsDao = DataAccessUtil.getInstance().get(query);
			Iterator itr = associationsDao.getRows("WFRule");
			JSONArray associatedRules = new JSONArray();
			ListInfo listInfo = apiRequest.inputData.getListInfo();

			// Each WFRule row becomes one {"rule": {...}} entry, and its group name is looked up
			// in the same DataObject instead of with a new query.
			while (itr.hasNext()) {
				JSONObject rule = new JSONObject();
				JSONObject ruleDetails = new JSONObject();
				JSONObject group = new JSONObject();
				Row row = (Row)itr.next();

				ruleDetails.put("id",row.get("RULEID"));
				ruleDetails.put("name",row.get("NAME"));
				ruleDetails.put("description",row.get("DESCRIPTION"));
				ruleDetails.put("is_enabled",row.get("IS_ENABLED"));

				// JSONObject.put with a null value stores no key, so a null description is
				// replaced by an empty string to keep the key in every entry.
				if (ruleDetails.opt("description")==null) {
					ruleDetails.put("description", "");
				}

				// Finds the group row whose ID equals the rule's GROUPID; the group id is written
				// from the rule row and only the name from the group row.
				Criteria criteria1 = new Criteria(Column.getColumn("WFGroup", "ID"), row.get("GROUPID"), 0);
				Row row1 = associationsDao.getRow("WFGroup", criteria1);

				group.put("id",row.get("GROUPID"));
				group.put("name",row1.get("NAME"));

				ruleDetails.put("group",group);
				rule.put("rule",ruleDetails);

				associatedRules.put(rule);
			}
			EntityMessages messages = new EntityMessages();

			// The limit is the page size plus one, taken from the range; with row count 10, 11
			// fetched rules give hasMoreRows true and the 11th is dropped, while 7 rules are all
			// kept and give false.
			int limit = range.getNumberOfObjects();
			int listLength = associatedRules.length();

			// The total comes from a separate count of associated rules, so it covers every page
			// rather than only the rows fetched here.
			Long associatedRulesCount = ServiceCatalogUtil.getInstance().getAssociatedRulesCount(slaId).longValue();
			listInfo.setTotalCount(associatedRulesCount);
			boolean hasMoreRows = false;

			if (listLength==limit) {
				hasMoreRows=true;
				associatedRules.remove(listLength-1);
				listLength=listLength-1;
			}

			// The count passed here is taken after the extra row has been removed, so it matches
			// the rules actually returned.
			ListResponse listResponse = new ListResponse("associated_workflows", associatedRules , listInfo, messages, associatedRules.length(), hasMoreRows );

			return new APIResult(listResponse);
		}

		return super.handleOperation(apiRequest);
	}

	/**
	 * Looks up the SLA by id in the cached data object and builds a partial bean from the fields
	 * that getPartialFields picks for the current request.
	 */
	public EntityBeanObject getPartialData(Long id) throws Exception
	{
		DataObject dobj = getFromCache();

		Field identifierField = EntityFields.getIdentifierField(entity);
		// A key row holding only the identifier column, used to select the matching SLA within the
		// cached data object.
		Row row = new Row(identifierField.getTableName());
		row.set(identifierField.getColumnName(), id);

		DataObject entityDO = null;
		try
		{
			entityDO = dobj.getDataObject(Arrays.asList(identifierField.getTableName()), row);
		}
		catch (DataAccessException ex)
		{
			// A failed cache lookup is an error only while the catalog module is enabled; when it
			// is disabled, the SLADefinition row is read from the database instead.
			if (ServiceCatalogUtil.getInstance().isServiceCatalogModuleEnabled())
			{
				LOGGER.log(Level.SEVERE,ex.getMessage(),ex);
				throw new SDPAPIException(4001, identifierField.getName());
			}

			// Not available from the cached data object; fetch the SLA from the database
			SelectQuery sql = new SelectQueryImpl(Table.getTable(identifierField.getTableName()));
			sql.setCriteria(new Criteria(Column.getColumn("SLADefinition", "SLAID"), id, 0));
			sql.addSelectColumn(Column.getColumn("SLADefinition", "*"));

			entityDO = DataAccessUtil.getInstance().get(sql);
		}

		// An empty result from either the cache or the database path is reported as 4001 on the
		// identifier field.
		if (entityDO == null || entityDO.isEmpty())
		{
			throw new SDPAPIException(4001, identifierField.getName());
		}

		List<Field> partialFields = getPartialFields(entity);
		EntityBeanObject beanObj = entity.getNewBeanObject();
		beanObj.setPartialObject(true); // set that this just partial data
		for (Field field : partialFields)
		{
			// Each field takes the first value of its table and column in the found data object,
			// so a field with no value there is passed on as null.
			Object value = entityDO.getFirstValue(field.getTableName(), field.getColumnName());
			putInPartialObject(beanObj, field.getName(), value);
		}
		return beanObj;
	}

	/**
	 * After the default handling, a site value set during a workflow value transform is replaced
	 * by an object holding the site id and its name.
	 */
	@Override
	protected void putInPartialObject(EntityBeanObject obj, String colName, Object value) throws Exception
	{
		super.putInPartialObject(obj, colName, value);

		APIRequest apiRequest = APIContext.getAPIRequest();
		WFRuleTransientObject wfRuleTransientObject = WorkFlowRuleUtil.getWFRuleTransientObjFromAPIRequest(apiRequest);
		boolean isFromWorkFlow = wfRuleTransientObject != null && wfRuleTransientObject.getInvokedFromWorkFlowForTransformValue();

		if (isFromWorkFlow && "site".equals(colName))
		{
			Field field = EntityFields.getFieldByName(entity, colName);
			// The site value must be a Long or null; a null bean or null id returns early, which
			// keeps what the parent stored.
			Long refEntityId = (Long) value;

			if(obj == null || refEntityId == null)
				return;

			obj.put(field, new JSONObject()
					.put("id", refEntityId)
					.put("name", ServiceDeskUtil.getInstance().getSiteName(refEntityId)));
		}
	}

	/**
	 * When the catalog module is disabled, merges an ISSERVICESLA = false criterion into the query
	 * so service SLAs are not listed; if the check throws, the stack trace is printed and the
	 * query keeps the parent's scope.
	 */
	@Override
	public void applyEntityScope(SelectQuery query)
	{
		super.applyEntityScope(query);

		try
		{
			if (!ServiceCatalogUtil.getInstance().isServiceCatalogModuleEnabled())
			{
				Criteria criteria = new Criteria(Column.getColumn("SLADefinition", "ISSERVICESLA"), false, 0);
				query.setCriteria(SDPAPIUtil.mergeCriteria(criteria, query.getCriteria()));
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Chooses the partial field set from the entity of the current request; with no request in
	 * context, the entity's default partial fields are returned.
	 */
	protected List<Field> getPartialFields(Entity entity)
	{
		APIRequest apiRequest = APIContext.getAPIRequest();
		if(apiRequest != null)
		{
			String[] keys = new String[]{};

			if (apiRequest.entity.equals(Entity.getByName("service_template_sla_association")))
			{
				// For the template association, a request without navigation info gets description
				// and deleted, and a navigated request gets ignore_operational_hours instead.
				if(apiRequest.navigationInfo == null) {
					keys = new String[]{"id", "name", "description","resolution_dueby_days", "resolution_dueby_hours", "resolution_dueby_minutes", "deleted"};
				}
				else {
					keys = new String[]{"id", "name", "resolution_dueby_days", "resolution_dueby_hours", "resolution_dueby_minutes", "ignore_operational_hours"};
				}
			}
			else if (apiRequest.entity.equals(Entity.getByName("wfslaaction")))
			{
				keys = new String[]{"id", "name", "resolution_dueby_days", "resolution_dueby_hours", "resolution_dueby_minutes", "fr_dueby_days", "fr_dueby_hours", "fr_dueby_minutes", "is_ola_configured", "deleted"};
			}
			else if (apiRequest.entity.equals(Entity.getByName("list_view_filter")))
			{
				keys = new String[]{"id", "name", "is_service_sla", "site", "deleted"};
			}
			else
			{
				WFRuleTransientObject wfRuleTransientObject = WorkFlowRuleUtil.getWFRuleTransientObjFromAPIRequest(apiRequest);
				boolean isFromWorkFlow = wfRuleTransientObject != null && wfRuleTransientObject.getInvokedFromWorkFlowForTransformValue();

				// Any other request entity uses the default partial fields, and workflow value
				// transforms also get is_service_sla and site, which putInPartialObject needs for
				// its site handling.
				List<Field> partialFieldsList = EntityFields.getPartialFields(entity);

				// Adding additional fields if API request is from workflow
				if (isFromWorkFlow)
				{
					Field slaField = EntityFields.getFieldByName(Entity.getByName("sla"), "is_service_sla");
					Field siteField = EntityFields.getFieldByName(Entity.getByName("sla"), "site");
					partialFieldsList.add(slaField);
					partialFieldsList.add(siteField);
				}

				return partialFieldsList;

			}
			List<Field> fields = new ArrayList<>();

			// The fixed key lists are resolved on the entity passed in, in array order, to build
			// the returned field list.
			for (int i = 0; i < keys.length; i++)
			{
				fields.add(entity.getFieldByName(keys[i]));
			}
			return fields;
		}
		return EntityFields.getPartialFields(entity);

	}

	/**
	 * For the template association, allowed values are limited to service SLAs, and under a
	 * request template they are further filtered on SLAID against the SLAs already associated with
	 * that template.
	 */
	@Override
	public Criteria getBaseCriteriaForAllowedValues(Criteria crit, Entity referringEntity, Field referringField, Long referringEntityId, JSONObject thisEntityJSON, ArrayList<Long> currentValueInDB,APIRequest apiRequest) throws Exception
	{
		Criteria criteria = super.getBaseCriteriaForAllowedValues(crit, referringEntity, referringField,referringEntityId,thisEntityJSON,currentValueInDB,apiRequest);

		if(Entity.getByName("service_template_sla_association").equals(referringEntity))
		{
			criteria = criteria.and(new Criteria(Column.getColumn("SLADefinition","ISSERVICESLA"),Boolean.TRUE,0));

			if (apiRequest.navigationInfo != null)
			{
				NavigationInfo grandParentInfo = apiRequest.navigationInfo.getGrandParentInfo();
				if(Entity.getByName("request_template").equals(grandParentInfo.getParentEntity()))
				{
					List<Long> slas = ServiceTemplateUtil.getInstance().getAssociatedSlas(grandParentInfo.getParentId());

					// An empty association list adds no SLAID criterion, leaving only the service
					// SLA restriction.
					if (slas.size() > 0)
					{
						criteria = criteria.and(new Criteria(Column.getColumn("SLADefinition", "SLAID"), slas.toArray(), 9));
					}
				}
			}
		}
		return criteria;
	}

	/**
	 * A single service SLA always gets associated_rules_count, and gets associated_templates_count
	 * only while user SLA selection is enabled; both are written as strings.
	 */
	@Override
	protected EntityBeanObject convertToJSON(APIRequest apiRequest, DataObject dobj) throws Exception
	{
		EntityBeanObject slaObj = super.convertToJSON(apiRequest,dobj);
		boolean isServiceSla = slaObj.optBoolean("is_service_sla");
		if(isServiceSla)
		{
			Long slaId = slaObj.getId();
			if (ServiceCatalogUtil.getInstance().isUserSLAEnabled())
			{
				Integer assocTemplatesCnt = ServiceTemplateUtil.getInstance().getAssociatedTemplatesCount(slaId);
				slaObj.put("associated_templates_count", assocTemplatesCnt.toString());
			}

			slaObj.put("associated_rules_count", ServiceCatalogUtil.getInstance().getAssociatedRulesCount(slaId).toString());
		}
		return slaObj;
	}

	protected JSONArray converToJSONArray(APIRequest apiRequest, SelectQuery query, ListInfo listInfo) throws Exception
	{
		JSONArray slaArray = super.converToJSONArray(apiRequest,query,listInfo);
		List<String> requiredFields = listInfo.getRequiredFields();
		// The template count is decided once for the whole list; it is shown when user SLA
		// selection is on and the request either names no fields or asks for
		// associated_templates_count.
		boolean showTemplatesCnt =  ServiceCatalogUtil.getInstance().isUserSLAEnabled() && (requiredFields == null || requiredFields.size() == 0 || listInfo.getRequiredFields().contains("associated_templates_count")) ;

		// Each service SLA in the list costs one rule count lookup, plus one template count lookup
		// when showTemplatesCnt is true.
		for(int i=0; i<slaArray.length(); i++)
		{
			SLABean slaBean = (SLABean)slaArray.opt(i);
			if(slaBean.isServiceSLA())
			{
				Long slaId=slaBean.getId();

				if(showTemplatesCnt)
				{
					Integer assocTemplatesCnt = ServiceTemplateUtil.getInstance().getAssociatedTemplatesCount(slaId);
					slaBean.setAssociatedTmplCount(assocTemplatesCnt.toString());
				}
				slaBean.put("associated_rules_count",ServiceCatalogUtil.getInstance().getAssociatedRulesCount(slaId).toString());
			}
		}
		return slaArray;
	}

	@Override
	protected String[] getFieldsForAllowedValues()
	{
		APIRequest request = APIContext.getAPIRequest();
		// Returns smaller field lists only under navigation: a template association parent always
		// gets one, and a request parent gets one only when the input "for" is one of the four
		// listed values.
		if(request.navigationInfo != null)
		{
			Entity parentEntity = request.navigationInfo.getParentEntity();
			if (Entity.getByName("service_template_sla_association").equals(parentEntity))
			{
				return new String[]{"id", "name", "resolution_dueby_days", "resolution_dueby_hours", "resolution_dueby_minutes", "deleted"};
			}
			if (parentEntity != null && Entity.getByName("request") != null && Entity.getByName("request").equals(parentEntity))
			{
				if (request != null && request.inputData != null && request.inputData.getInputJSON() != null && request.inputData.getInputJSON().has("for"))
				{
					String forParam = request.inputData.getInputJSON().optString("for");
					if (forParam != null && !"".equals(forParam) && ("rlc".equals(forParam) || "request_custom_trigger".equals(forParam) || "list_view_filter".equals(forParam) || "advanced_search_filter".equals(forParam))) //rlc is used for RLC, request_custom_trigger is for RCT, list_view_filter and advanced_search_filter is for views
					{
						return new String[]{"id", "name", "is_service_sla", "site", "deleted"};
					}
				}
			}
		}

		return super.getFieldsForAllowedValues();
	}

	/**
	 * Once the parent has filled the history row, delete entries are moved to the "service"
	 * module.
	 */
	@Override
	protected void fillHistoryRow(Row historyRow, String operation, Long userId, String desc, DataObject currentOrChildEntityDO, EntityBeanObject partialChildObj, Map<String, Long> entityIDMap, JSONObject additionalInfo) throws Exception
	{
		super.fillHistoryRow(historyRow, operation, userId, desc, currentOrChildEntityDO, partialChildObj, entityIDMap, additionalInfo);

		if (operation.equals("delete"))
		{
			historyRow.set("MODULE", "service");
		}

	}

	@Override
	public Long checkAllowedValueAndGetID(Entity referringEntity, Field referringField, Long referringEntityId, JSONObject thisEntityJSON, Long currentValueInDB) throws Exception
	{
		// A wfslaaction reference must carry a non-empty id of a service SLA; getting "id" throws
		// from the JSON library when the key is absent.
		if(referringEntity.getName().equals("wfslaaction") && (thisEntityJSON.get("id").equals("") || !ServiceCatalogUtil.getInstance().isServiceSLA(thisEntityJSON.getLong("id"))))
		{
			throw new SDPAPIException(4001, referringField.getName());
		}
		// Template association references are refused while user SLA selection is off, unless the
		// request carries the transient value isFromBR set to "true".
		if (referringEntity.getName().equals("service_template_sla_association")  && !ServiceCatalogUtil.getInstance().isUserSLAEnabled() && !"true".equals(APIContext.getAPIRequest().getTransientValue("isFromBR")))
		{
			// Template SLA association is disabled and the request is not from backup/restore
			throw new SDPAPIException(4001, referringField.getName());
		}

		return super.checkAllowedValueAndGetID(referringEntity, referringField, referringEntityId, thisEntityJSON, currentValueInDB);
	}

	@Override
	protected void markAsDeleted(Entity entity, Long[] ids, List<APIRequest> reqList) throws SDPAPIException
	{
		try
		{
			// The rule counts of all ids together decide for the whole batch. If any has an associated
			// rule, nothing is marked deleted and no error is returned. Failures are only printed.
			Integer count = 0;
			// Adds up the rule counts of all ids; for example, counts 0 and 3 give 3, so neither
			// SLA is marked deleted.
			for (Long id : ids)
			{
				count += ServiceCatalogUtil.getInstance().getAssociatedRulesCount(id);
			}
			if (count.equals(0))
			{
				super.markAsDeleted(entity, ids, reqList);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
}
