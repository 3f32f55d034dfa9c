/*
 * Selects the IDs of product-to-vendor rows for migration by counting and paging them through
 * joins to the component definition, component type and internal component type tables. Rows are
 * filtered on the internal type name being compared with "Software" or being null. getTotalCount
 * parses the primary key definition into the entityTableName and entityColumnName fields that
 * getNextBatch reuses, so it must run first. Each batch is bounded by the last processed ID, and
 * the transformation only drops tax rates above 100.
 */
package com.calvodex.servicedesk.optood.handlers;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.utils.DButilities;
import com.calvodex.servicedesk.optood.util.OPtoODConstants;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONObject;

public class ProductVendorAssocaitionMigrationHandler extends DefaultEntityMigrationHandler{

	@Override
	public Long getTotalCount() throws Exception {
		// The definition has the form table:column, so "ProdVend:ID" gives table "ProdVend" and
		// column "ID". Without a colon, indexOf returns -1 and substring throws. The parsed names
		// are kept on the instance for getNextBatch.
		String primaryKeyDefinition = entityDetails.getPrimaryKeyDefinition();
		int index = primaryKeyDefinition.indexOf(":");
		entityTableName = primaryKeyDefinition.substring(0,index);
		entityColumnName = primaryKeyDefinition.substring(index+1,primaryKeyDefinition.length());
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable(entityTableName));
		sql.addJoin(new Join(entityTableName, "ComponentDefinition", new String[] {"COMPONENTID"}, new String[] {"COMPONENTID"},1));
		sql.addJoin(new Join("ComponentDefinition", "ComponentType", new String[] {"COMPONENTTYPEID"}, new String[] {"COMPONENTTYPEID"}, 1));
		sql.addJoin(new Join("ComponentType", "InternalComponentType", new String[] { "COMPONENTTYPEID" }, new String[] { "COMPONENTTYPEID" }, 1));
		Criteria cri = new Criteria(Column.getColumn("InternalComponentType", "COMPONENTTYPENAME"), new String[] { "Software" }, 9);
		// The null branch also keeps rows whose internal type name is null.
		cri = cri.or(new Criteria(Column.getColumn("InternalComponentType", "COMPONENTTYPENAME"),null, 0));
		// Counting the key column makes the query return one row that holds the total.
		Column col = Column.getColumn(entityTableName, entityColumnName).count();
		sql.addSelectColumn(col);
		sql.setCriteria(cri);
		Long.valueOf(DButilities.getInstance().executeAndGetCountFromDB(sql,1));
		return DButilities.getInstance().executeAndGetCountFromDB(sql,1);
	}

	@Override
	public ArrayList<Long> getNextBatch() throws Exception {
		// This is read only when the details carry a last processed ID, so the first batch has no
		// bound on the key.
		Long lastProcessedID = 0L;
		ArrayList<Long> entityIdList = new ArrayList<Long>();
		SelectQuery entityQuery = new SelectQueryImpl(Table.getTable(entityTableName));
		entityQuery.addSelectColumn(Column.getColumn(entityTableName, entityColumnName));
		entityQuery.addJoin(new Join(entityTableName, "ComponentDefinition", new String[] {"COMPONENTID"}, new String[] {"COMPONENTID"},1));
		entityQuery.addJoin(new Join("ComponentDefinition", "ComponentType", new String[] {"COMPONENTTYPEID"}, new String[] {"COMPONENTTYPEID"}, 1));
		entityQuery.addJoin(new Join("ComponentType", "InternalComponentType", new String[] { "COMPONENTTYPEID" }, new String[] { "COMPONENTTYPEID" }, 1));
		Criteria cri = new Criteria(Column.getColumn("InternalComponentType", "COMPONENTTYPENAME"), new String[] { "Software" }, 9);
		cri = cri.or(new Criteria(Column.getColumn("InternalComponentType", "COMPONENTTYPENAME"),null, 0));
		// Ordering on the key column keeps the batches in line with the bound on the last
		// processed ID that is added below.
		entityQuery.addSortColumn(new SortColumn(Column.getColumn(entityTableName, entityColumnName), false));
		if(entityDetails.getLastProcessedID() != null) {
			lastProcessedID = entityDetails.getLastProcessedID();
			cri = cri.and(new Criteria(Column.getColumn(entityTableName, entityColumnName), lastProcessedID, 7));
		}
		entityQuery.setCriteria(cri);
		// The range starts at row 1 and takes at most BATCH_SIZE rows. An empty list means no rows
		// matched.
		Range range = new Range(1,OPtoODConstants.BATCH_SIZE);
		entityQuery.setRange(range);
		DataObject dob = DataAccessUtil.getInstance().get(entityQuery);
		// A result with no rows may not contain the table, so the list is left empty instead of
		// calling getRows.
		if(dob.containsTable(entityTableName)) {
			Iterator itr = dob.getRows(entityTableName);
			while (itr.hasNext()) {
				Row row = (Row) itr.next();
				entityIdList.add((Long) row.get(entityColumnName));
			}
		}
		return entityIdList;
	}
	@Override
	public JSONObject getTransformedEntityData(JSONObject entityData) throws Exception {
		// The entity's fields are nested under the entityName key. Only that inner object is
		// edited, and the outer object is returned.
		JSONObject entityJSON = (JSONObject) entityData.get(entityName);
		// drop tax rates above 100
		if(entityJSON.has("tax_rate") && entityJSON.get("tax_rate") !=  JSONObject.NULL && entityJSON.getDouble("tax_rate") > 100.0) {
			entityJSON.remove("tax_rate");
		}
		return entityData;
	}
}
