/*
 * Selects component types whose name is one of four product type names, pages through their ids in
 * ascending order, and reshapes each fetched record into a "product_type" payload. getNextBatch
 * picks each batch. During a re-run it slices the stored failed ids; otherwise it queries the type
 * table past the last processed id, and getEntitySelectQuery adds the name filter to that query.
 * getTransformedEntityData builds an "inherits" block from the parent and strips a fixed set of
 * keys. It then hands the payload to the base handler and renames the top-level key.
 */
package com.calvodex.servicedesk.optood.handlers;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.servicedesk.optood.util.OPtoODConstants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class ProductTypeMigrationHandler extends DefaultEntityMigrationHandler {

	/**
	 * The four component type names admitted by getEntitySelectQuery; types with any other name
	 * are not selected.
	 */
	String[] product_types = new String[] { "Asset", "Consumable", "Software", "Software License" };

	/**
	 * Keys removed from the entity JSON in getTransformedEntityData before it reaches the base
	 * handler.
	 */
	String[] fields = new String[] { "parent", "layouts", "prominent", "configurations", "is_deletable", "inactive", "created_time",
			"can_be_referred", "sub_entities", "created_by", "entity_type", "is_child_allowed", "category", "fields", "can_associate",
			"status", "icon" };

	@Override
	public ArrayList<String> getODSDPSafeStrFields() throws Exception {
		ArrayList<String> list = new ArrayList<>();
		list.add("name");
		list.add("description");
		return list;
	}

	@Override
	public SelectQueryImpl getEntitySelectQuery(SelectQueryImpl sql) throws Exception {
		// The name filter is set before the base query is built, so getNextBatch can later AND its
		// resume criteria with it instead of replacing it.
		sql.setCriteria(new Criteria(Column.getColumn("ComponentType", "COMPONENTTYPENAME"), product_types, 9));
		return super.getEntitySelectQuery(sql);
	}

	@Override
	public Map<String, String> getOPtoODAtrributeMap() throws Exception {
		Map<String, String> renamedAttributes = new HashMap<>();
		renamedAttributes.put("asset_type", "type");
		renamedAttributes.put("asset_category", "category");
		renamedAttributes.put("is_default", "mandatory");
		renamedAttributes.put("display_plural_name", "display_name_plural");
		return renamedAttributes;
	}

	@Override
	public JSONObject getTransformedEntityData(JSONObject entityData) throws Exception {
		// The payload is keyed by entityName; that key is swapped for "product_type" at the end.
		JSONObject entityJSON = (JSONObject) entityData.get(entityName);
		JSONObject parentObj = entityJSON.optJSONObject("parent");
		JSONObject type = entityJSON.optJSONObject("asset_type");
		// Consumable types get no "inherits" block. Every other type copies its parent's naming
		// fields into one, with the parent's display_plural_name written as display_name_plural.
		if (!type.getString("name").equals("Consumable")) {
			JSONObject parent = new JSONObject();
			parent.put("name", parentObj.optString("display_name"));
			parent.put("api_name", parentObj.optString("api_name"));
			parent.put("api_plural_name", parentObj.optString("api_plural_name"));
			parent.put("display_name", parentObj.optString("display_name"));
			parent.put("display_name_plural", parentObj.optString("display_plural_name"));
			// Keeps an explicit JSON null when the parent's internal_name is null, instead of
			// optString's empty-string default.
			parent.put("internal_name", parentObj.isNull("internal_name") ? JSONObject.NULL : parentObj.optString("internal_name"));
			entityJSON.put("inherits", parent);

		}
		for (String field : fields) {
			entityJSON.remove(field);
		}
		entityJSON.put("name", entityJSON.optString("display_name"));
		// The return value is ignored, so only changes the base handler makes to entityData itself
		// carry into the rename below.
		super.getTransformedEntityData(entityData);
		entityData.put("product_type", entityData.remove(entityName));
		return entityData;
	}

	@Override
	public JSONObject getMetaDataJSON(String url, String entityName) {
		JSONObject meta = super.getMetaDataJSON(url, entityName);
		meta.put("entity", "product_type");
		return meta;
	}

	@Override
	public List<Long> getNextBatch() throws Exception {
		migrationStatus = EntityMetaDataHandler.getCoreConfig().getMigrationStatus();
		boolean isPurchaseOrContractUdf = (entityName.equals("purchase_udf_field") || entityName.equals("contract_udf_fields"));
		Criteria criteria = null;
		List<Long> entityIdList = new ArrayList<Long>();
		// In a re-run the batch comes from the stored failed ids, not from the database; the
		// entity names purchase_udf_field and contract_udf_fields always take the query path.
		if (migrationStatus == OPtoODConstants.MigrationStatus.RE_RUNNING.intValue() && !isPurchaseOrContractUdf) {
			List<Long> totalFailedIds = entityDetails.getFailedIDs();
			int fromIndex = 0;
			if (entityDetails.getLastProcessedID() != null) {
				// Resumes just after the last processed id. Example: failed ids [11, 15, 20, 31]
				// with last processed 15 give fromIndex 2 and the batch [20, 31]. An id not in the
				// list gives indexOf -1, so fromIndex is 0.
				fromIndex = totalFailedIds.indexOf(entityDetails.getLastProcessedID()) + 1;
			}
			// At most ten ids per re-run batch; copying into a new list detaches the batch from
			// the subList view of the failed ids.
			entityIdList = new ArrayList<Long>(totalFailedIds.subList(fromIndex, Math.min(totalFailedIds.size(), fromIndex + 10)));
			return entityIdList;
		}

		SelectQueryImpl entityQuery = new SelectQueryImpl(Table.getTable(entityTableName));
		entityQuery = getEntitySelectQuery(entityQuery);
		entityQuery.addSelectColumn(Column.getColumn(entityTableName, entityColumnName));
		entityQuery.addSortColumn(new SortColumn(Column.getColumn(entityTableName, entityColumnName), true));
		if (entityDetails.getLastProcessedID() != null) {
			Long lastProcessedID = entityDetails.getLastProcessedID();
			// Compares the id column against the last processed id using operator code 5; together
			// with the ascending sort, this is how successive batches move forward.
			criteria = new Criteria(Column.getColumn(entityTableName, entityColumnName), lastProcessedID, 5);
		}
		if (criteria != null) {
			// ANDs the resume criteria with the name filter from getEntitySelectQuery when one
			// exists, so resuming keeps the product type restriction.
			criteria = (entityQuery.getCriteria() != null) ? criteria.and(entityQuery.getCriteria()) : criteria;
			entityQuery.setCriteria(criteria);
		}
		// Limits the query to a range starting at row 1 and spanning BATCH_SIZE rows.
		Range range = new Range(1, OPtoODConstants.BATCH_SIZE);
		DataAccessUtil.setRangeWithSort(entityQuery, range, new SortColumn[0]);
		DataObject dob = DataAccessUtil.getInstance().get(entityQuery);
		// When nothing matches, the DataObject has no such table and an empty list is returned.
		if (dob.containsTable(entityTableName)) {
			Iterator itr = dob.getRows(entityTableName);
			while (itr.hasNext()) {
				Row row = (Row) itr.next();
				entityIdList.add((Long) row.get(entityColumnName));
			}
		}
		return entityIdList;
	}
}
