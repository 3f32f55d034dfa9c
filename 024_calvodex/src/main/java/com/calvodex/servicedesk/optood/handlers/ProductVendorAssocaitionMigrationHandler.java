/*
 * Migrates records of the table named in the primary key definition, keeping only rows whose
 * joined ComponentType INTERNALNAME matches either the "Software" criterion or the null criterion.
 * getTotalCount splits that definition into entityTableName and entityColumnName. getNextBatch's
 * database path reads those fields, so the count is expected to run first. On a re-run, both
 * methods work from the recorded failures instead of the database: the count is the failure count,
 * and each batch is a slice of the failed ID list. getTransformedEntityData drops tax rates above
 * 100 before the record moves on.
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
import java.util.List;

import org.json.JSONObject;

public class ProductVendorAssocaitionMigrationHandler extends  DefaultEntityMigrationHandler{	
	@Override
	public Long getTotalCount() throws Exception {
		
		Criteria cri;
		
		// Refreshes the shared migrationStatus field; getNextBatch reloads it the same way before
		// choosing its branch.
		migrationStatus=EntityMetaDataHandler.getCoreConfig().getMigrationStatus();
		
		String pkdef = entityDetails.getPrimaryKeyDefinition();
		
		// The definition has the form table:column, so "Product:PRODUCTID" gives table "Product"
		// and column "PRODUCTID". Without a colon, indexOf returns -1 and substring throws.
		int index = pkdef.indexOf(':');
		
		entityTableName = pkdef.substring(0, index);
		entityColumnName = pkdef.substring(index + 1);
		
		if(migrationStatus == OPtoODConstants.MigrationStatus.RE_RUNNING.intValue()){
			return entityDetails.getFailureCount();
		} else {
			
			SelectQueryImpl sql = new SelectQueryImpl(Table.getTable(entityTableName));
			
			// The joins chain the entity table to ComponentDefinition and then to ComponentType so
			// the INTERNALNAME filter can be applied; getNextBatch repeats the same joins and
			// filter so the count covers the rows it pages through.
			sql.addJoin(new Join(entityTableName, "ComponentDefinition", new String[]{"COMPONENTID"}, new String[]{"COMPONENTID"}, 1));
			sql.addJoin(new Join("ComponentDefinition", "ComponentType", new String[]{"COMPONENTTYPEID"}, new String[]{"COMPONENTTYPEID"}, 1));
			
			cri = new Criteria(Column.getColumn("ComponentType", "INTERNALNAME"), new String[]{"Software"}, 9);
			
			cri = cri.or(new Criteria(Column.getColumn("ComponentType", "INTERNALNAME"), null, 0));
			
			// Selects a count over the key column rather than the rows themselves.
			Column col = Column.getColumn(entityTableName, entityColumnName).count();
			
			sql.addSelectColumn(col);
			
			sql.setCriteria(cri);
			
			return DButilities.getInstance().executeAndGetCountFromDB(sql,1);
		}
			
	}
	
	@Override
	public List<Long> getNextBatch() throws Exception {
		
		Long lastProcessedID = 0L;
		
		List<Long> entityIdList = new ArrayList();
		migrationStatus=EntityMetaDataHandler.getCoreConfig().getMigrationStatus();
		if(migrationStatus == OPtoODConstants.MigrationStatus.RE_RUNNING.intValue()){
			entityIdList = entityDetails.getFailedIDs();
			
			int fromIndex = 0;
			if(entityDetails.getLastProcessedID() != null){
				// Resumes after the last processed failed ID: for failures [5, 8, 12] and last ID
				// 8, indexOf gives 1 and fromIndex is 2. An ID that is not in the list gives -1,
				// which restarts at index 0.
				fromIndex = entityIdList.indexOf(entityDetails.getLastProcessedID()) + 1;
			}
			// Takes at most 10 failed IDs, capped by the list size, so [5, 8, 12] from index 2
			// yields [12]. subList is a view, so it is copied into a new ArrayList.
			return new ArrayList<Long>(entityIdList.subList(fromIndex, Math.min(entityIdList.size(), fromIndex + 10)));
		} else {
			
			SelectQuery entityQuery = new SelectQueryImpl(Table.getTable(entityTableName));
			entityQuery.addSelectColumn(Column.getColumn(entityTableName, entityColumnName));
			Criteria cri;
			
			entityQuery.addJoin(new Join(entityTableName, "ComponentDefinition", new String[]{"COMPONENTID"}, new String[]{"COMPONENTID"}, 1));
			entityQuery.addJoin(new Join("ComponentDefinition", "ComponentType", new String[]{"COMPONENTTYPEID"}, new String[]{"COMPONENTTYPEID"}, 1));
			
			cri = new Criteria(Column.getColumn("ComponentType", "INTERNALNAME"), new String[]{"Software"}, 9);
			
			cri = cri.or(new Criteria(Column.getColumn("ComponentType", "INTERNALNAME"), null, 0));
			entityQuery.addSortColumn(new SortColumn(Column.getColumn(entityTableName, entityColumnName), false));
			
			// On later batches the key column is compared with the last processed ID, so paging is
			// driven by that saved ID rather than an offset; the range below always starts at row
			// 1.
			if(entityDetails.getLastProcessedID() != null){
				
				lastProcessedID = entityDetails.getLastProcessedID();
				cri = cri.and(new Criteria(Column.getColumn(entityTableName, entityColumnName), lastProcessedID, 7));
			}
			entityQuery.setCriteria(cri);
			Range range = new Range(1,OPtoODConstants.BATCH_SIZE);
			DataAccessUtil.setRangeWithSort(entityQuery, range, new SortColumn[0]);
			DataObject dob = DataAccessUtil.getInstance().get(entityQuery);
			// An empty result leaves the list empty, and the caller receives an empty batch.
			if(dob.containsTable(entityTableName)){
				Iterator itr = dob.getRows(entityTableName);
				while(itr.hasNext()){
					
					Row row = (Row)itr.next();
					entityIdList.add((Long)row.get(entityColumnName));
				}
			}
			return entityIdList;
		}
		
	}
	
	@Override
	public JSONObject getTransformedEntityData(JSONObject entityData)
			throws Exception {
		
		JSONObject entityJSON = (JSONObject) entityData.get(entityName);
		// entityJSON is the nested object inside entityData, so removing the key changes the
		// returned entityData in place. A tax_rate of 150 is removed and 100 stays.
		// JSONObject.NULL is checked first because getDouble cannot read it.
		if(entityJSON.has("tax_rate") && (entityJSON.get("tax_rate")!=JSONObject.NULL) && entityJSON.getDouble("tax_rate")>100){
			entityJSON.remove("tax_rate");
		}
		
		return entityData;
	}
	


}
