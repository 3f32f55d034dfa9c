/*
 * Handles sub-entity definitions stored as ColumnAliases rows. It narrows listings to
 * association-type, non-UDF, standalone-CRUD aliases. Deleting a definition first removes every
 * record of that sub-entity through per-parent bulk API deletes and clears the related workflow
 * actions, then lets the base handler delete the definition. History diffs are adjusted so a
 * sub_entities field carries its display name, and configuration-only diffs are stripped.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.SDPMetaDataUtil;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.APIHandler;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.workflow.WorkFlowInternalBridge;
import com.calvodex.servicedesk.utils.CustomModuleUtil;
import com.calvodex.servicedesk.utils.SDConfigurationUtil;
import com.calvodex.servicedesk.v3api.entity.SDModule;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class SubEntityHandler extends DefaultEntityHandler {

	public SubEntityHandler(Entity entity) {
		super(entity);
	}

	@Override
	protected JSONObject transformHistoryDiffJson(JSONObject histDiff) throws Exception {
		super.transformHistoryDiffJson(histDiff);
		if (histDiff.has("field")) {
			// The field name is resolved against the custom_module entity, not this handler's
			// entity. A name unknown there gives null and leaves the diff unchanged.
			Field field = EntityFields.getFieldByName(Entity.getByName("custom_module"), histDiff.getJSONObject("field").getString("name"));
			if (field != null && field.getName().equals("sub_entities")) {
				histDiff.getJSONObject("field").put("display_name", field.getDisplayValue());
			}
		}
		return histDiff;
	}

	@Override
	public void applyEntityScope(SelectQuery query){
		super.applyEntityScope(query);
		Criteria baseCriteria = new Criteria(Column.getColumn("ColumnAliases", "STANDALONE_CRUD"), true, 0);
		baseCriteria = baseCriteria.and(new Criteria(Column.getColumn("ColumnAliases","IS_UDF"),false,0));
		// Only aliases whose category is one of the two association category ids (association and
		// ci_type_association) qualify as sub-entities.
		baseCriteria = baseCriteria.and(new Criteria(Column.getColumn("ColumnAliases","CATEGORY_ID"),new Object[]{CustomModuleUtil.getCategoryId("association"), CustomModuleUtil.getCategoryId("ci_type_association")}, 9));
		query.setCriteria(SDPAPIUtil.mergeCriteria(baseCriteria, query.getCriteria()));
	}
	
	@Override
	protected void handleDelete(DataObject entityDO, APIRequest apiRequest, EntityBeanObject entityJSON) throws Exception {
		// A definition without table_name has no record table, so it goes straight to the base
		// delete.
		if(!entityJSON.isNull("table_name")) {
			String tableName = entityJSON.getString("table_name");
			String columnName = entityJSON.getString("column_name");
			SDModule sdModule = SDModuleUtil.getModuleDetails(entityJSON.getJSONObject("sub_entity").getString("name"));
			APIHandler handler = null; 
			if (sdModule != null) {
				handler = sdModule.getHandlerInstance();
			}
			// This handler's default query is used unless the sub-entity's module handler is a
			// DefaultEntityHandler, whose own query then replaces it. A missing module leaves the
			// handler null, and instanceof keeps the default query.
			SelectQuery selectQuery = getSelectQueryForSubEntityRecordsDelete(apiRequest,entityJSON);
			if (handler instanceof DefaultEntityHandler) {
				selectQuery = ((DefaultEntityHandler) handler).getSelectQueryForSubEntityRecordsDelete(apiRequest,entityJSON);
			}
			DataObject dataObject = DataAccessUtil.getInstance().get(selectQuery);
			// Groups record ids by the parent record they belong to. For example, rows (parent 10,
			// id 1), (10, 2) and (11, 3) become {10: [1, 2], 11: [3]}, which leads to two bulk
			// deletes.
			Map<Long, List<Long>> idsToDelete = new HashMap<>();
			if(!dataObject.isEmpty()) {
				Iterator<Row> rows = dataObject.getRows(tableName);
				SDModule parentModule = SDModuleUtil.getModuleDetails(Long.valueOf(entityJSON.getJSONObject("parent_entity").getLong("id")));
				// The column in the sub-entity table that points at the parent module's identifier
				// table supplies the grouping key.
				String referringColumnName = SDPMetaDataUtil.getReferringColumnName(parentModule.getIdentifierField().getTableName(), tableName, parentModule);
				while (rows.hasNext()) {
					Row row = rows.next();
					if(idsToDelete.containsKey(row.getLong(referringColumnName))) {
						List<Long> res = idsToDelete.get(row.getLong(referringColumnName));
						res.add(row.getLong(columnName));
						idsToDelete.put(row.getLong(referringColumnName), res);
					}
					else {
						List<Long> res = new ArrayList<>();
						res.add(row.getLong(columnName));
						idsToDelete.put(row.getLong(referringColumnName), res);
					}
				}
			}	
			if (!idsToDelete.isEmpty()) {
				Iterator<Long> iterator = idsToDelete.keySet().iterator();
				while (iterator.hasNext()) {
					Long key = iterator.next();
					String subEntityName = SDModuleUtil.getEntityName(entityJSON.getJSONObject("sub_entity").getLong("id"));
					String parentEntityName = SDModuleUtil.getModuleDetails(Long.valueOf(entityJSON.getJSONObject("parent_entity").getLong("id"))).getPluralName();
					// Each group is deleted through the API path /<parent plural>/<parent
					// id>/<sub-entity name>, so the delete runs in that parent's context.
					String path = "/" + parentEntityName + "/" + key + "/" + entityJSON.getString("name");
					List<Long> resList = idsToDelete.get(key);
					Long[] resArray = resList.toArray(new Long[resList.size()]);
					// The delete runs as the system user.
					APIRequest subEntityDeleteReq = SDPAPIUtil.invokeBulkDelete(subEntityName, resArray, path, ServiceDeskUtil.getInstance().getSystemUser(), false, false, false,null,false);
					// Any group that does not finish with SUCCESS aborts with an exception before
					// super.handleDelete runs. Groups already deleted stay deleted, and the
					// definition is kept.
					if (!(subEntityDeleteReq.er.getFinalStatus()).equals(MessageType.SUCCESS)) {
						throw new SDPAPIException(4004);
					}
					// The workflow bridge is created by reflection from its class name. Its
					// deleteSubEntitySDPActions call runs once per parent group.
					WorkFlowInternalBridge wfBridge = (WorkFlowInternalBridge) Class.forName("com.calvodex.sdpod.v3api.workflow.WorkFlowInternalBridgeImpl").newInstance();
					wfBridge.deleteSubEntitySDPActions(apiRequest, entityJSON.getJSONObject("sub_entity").getLong("id"), subEntityName);
				}
			}
		}
		// The definition itself is removed only after its records are gone. This also covers
		// definitions that had no table_name or no records.
		super.handleDelete(entityDO, apiRequest, entityJSON);
	}
	
	@Override
	protected List<FieldDiff> getDiff(DataObject olddo, DataObject newdo) throws Exception {
		// Configuration-only field changes are removed from the base diff, so they are not
		// recorded in history.
		List<FieldDiff> fieldDiffs = super.getDiff(olddo, newdo);
		SDConfigurationUtil.checkAndRemoveConfigFieldDiff(fieldDiffs);
		return fieldDiffs;
	}

    private void deleteSDPActions(APIRequest apiRequest, Long moduleID, String subEntityName) throws Exception {

		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("WFAction"));
		selectQuery.addSelectColumn(Column.getColumn("WFAction", "ACTIONID"));
		Criteria baseCrit = new Criteria(Column.getColumn("WFAction", "TYPE"), "sdp_action", 0);
		Join join = new Join("WFAction", "WFSDPActionDetails", new String[]{"ACTIONID"}, new String[]{"ACTIONID"}, 1);
		selectQuery.addJoin(join);
		selectQuery.addSelectColumn(Column.getColumn("WFSDPActionDetails", "ACTIONID"));
		baseCrit = baseCrit.and(new Criteria(Column.getColumn("WFSDPActionDetails", "OPERATIONNAME"), "*" + subEntityName, 2));
		selectQuery.setCriteria(baseCrit);
		DataObject dataObject = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get(selectQuery);
		if (dataObject.containsTable("WFAction")) {
			ArrayList<Long> actionIDs = new ArrayList<>();
			Iterator itr = dataObject.getRows("WFAction");
			while (itr.hasNext()) {
				Row row = (Row) itr.next();
				actionIDs.add(row.getLong("ACTIONID"));
			}
			com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("WFRule_Action_Map", "ACTIONID"), actionIDs.toArray(), 8));
			UpdateQuery updateQuery = new UpdateQueryImpl("Flow_Statement");
			updateQuery.setCriteria(new Criteria(Column.getColumn("Flow_Statement", "ACTIONID"), actionIDs.toArray(), 8));
			updateQuery.setUpdateColumn("ACTIONID", null);
			com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().update(updateQuery);
			com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("WFAction", "ACTIONID"), actionIDs.toArray(), 8));
			Criteria mappingDelCrit = new Criteria(Column.getColumn("SDPActionInstanceDetails", "PARENT_ENTITY"), moduleID, 0).or(new Criteria(Column.getColumn("SDPActionInstanceDetails", "CHILD_ENTITY"), moduleID, 0));
			com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().delete(mappingDelCrit);
		}
	}
}
