/*
 * Migrates product-vendor associations but skips those whose product has the internal type
 * "Software". getTotalCount and getNextBatch build the same three LEFT JOINs, from the association
 * table through ComponentDefinition and ComponentType to InternalComponentType, with the same type
 * filter, so the count and the batches cover the same rows. getTotalCount also sets the inherited
 * entityTableName and entityColumnName from the primary key definition, and getNextBatch reads
 * them, so the count must run first. For non-admin entities, both methods keep only rows created
 * after the inherited startTime.
 */
package com.calvodex.servicedesk.optood.handlers;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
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

public class ProductVendorAssocaitionMigrationHandler extends DefaultEntityMigrationHandler {

    /**
     * Counts the key column over the filtered join; a definition of "T:ID" sets the table to T and
     * the column to ID.
     */
    @Override
    public Long getTotalCount() throws Exception{
        String primaryKeyDefinition =  entityDetails.getPrimaryKeyDefinition();
        int index = primaryKeyDefinition.indexOf(":");
        entityTableName = primaryKeyDefinition.substring(0,index);
        entityColumnName = primaryKeyDefinition.substring(index+1,primaryKeyDefinition.length());
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable(entityTableName));
        
        sql.addJoin(
                    new Join(entityTableName, "ComponentDefinition", new String[] { "COMPONENTID" },
                             new String[] { "COMPONENTID" }, Join.LEFT_JOIN));
        
        sql.addJoin(
                    new Join("ComponentDefinition", "ComponentType", new String[] { "COMPONENTTYPEID" },
                             new String[] { "COMPONENTTYPEID" }, Join.LEFT_JOIN));
        
        sql.addJoin(
                    new Join("ComponentType", "InternalComponentType", new String[] { "COMPONENTTYPEID" },
                             new String[] { "COMPONENTTYPEID" }, Join.LEFT_JOIN));
        
        Criteria cri=new Criteria(Column.getColumn("InternalComponentType", "COMPONENTTYPENAME"), new String[]{"Software"},QueryConstants.NOT_IN );
        // Keeps associations with no internal type at all. After the left joins their name is
        // null, and NOT IN alone would drop them.
        cri=cri.or(new Criteria(Column.getColumn("InternalComponentType", "COMPONENTTYPENAME"), null, QueryConstants.EQUAL ));
        
        sql.setCriteria(cri);
        
        Column col = Column.getColumn(entityTableName, entityColumnName).count();
        sql.addSelectColumn(col);
        // For non-admin entities the criteria becomes the type filter ANDed with the creation-time
        // condition, so both apply.
        if(entityDetails.isAdminEntity() == false){
            Criteria criteria = new Criteria(Column.getColumn(entityTableName, "CREATEDTIME"), Long.valueOf(startTime), QueryConstants.GREATER_THAN );
            sql.setCriteria(cri.and(criteria));
        }
        Long totalCount = Long.valueOf(DButilities.getInstance().executeAndGetCountFromDB(sql,1));
        totalCount = DButilities.getInstance().executeAndGetCountFromDB(sql,1);
        return totalCount;
    }

    /**
     * Returns up to BATCH_SIZE association ids in descending id order. Paging moves downward: if
     * the last processed id is 40, this call returns only ids below 40. With no last processed id,
     * it starts from the highest id.
     */
    @Override
    public ArrayList<Long> getNextBatch() throws Exception{
        Long lastProcessedID = 0L;

        ArrayList<Long> entityIdList = new ArrayList<>();
        SelectQuery entityQuery = new SelectQueryImpl(Table.getTable(entityTableName));
        entityQuery.addSelectColumn(Column.getColumn(entityTableName, entityColumnName));
        
        entityQuery.addJoin(
            new Join(entityTableName, "ComponentDefinition", new String[] { "COMPONENTID" },
                new String[] { "COMPONENTID" }, Join.LEFT_JOIN));
        
        entityQuery.addJoin(
            new Join("ComponentDefinition", "ComponentType", new String[] { "COMPONENTTYPEID" },
                new String[] { "COMPONENTTYPEID" }, Join.LEFT_JOIN));
        
        entityQuery.addJoin(
            new Join("ComponentType", "InternalComponentType", new String[] { "COMPONENTTYPEID" },
                new String[] { "COMPONENTTYPEID" }, Join.LEFT_JOIN));
        
        Criteria cri=new Criteria(Column.getColumn("InternalComponentType", "COMPONENTTYPENAME"), new String[]{"Software"},QueryConstants.NOT_IN );
        cri=cri.or(new Criteria(Column.getColumn("InternalComponentType", "COMPONENTTYPENAME"), null, QueryConstants.EQUAL ));
                
        // The false flag sorts in descending order, which matches the LESS_THAN condition on the
        // last processed id.
        entityQuery.addSortColumn(new SortColumn(Column.getColumn(entityTableName,entityColumnName), false));
        if(entityDetails.getLastProcessedID() != null){
            lastProcessedID = entityDetails.getLastProcessedID();
            cri = cri.and(new Criteria(Column.getColumn(entityTableName, entityColumnName),lastProcessedID,QueryConstants.LESS_THAN ));
        }
        if(entityDetails.isAdminEntity() == false){
            // CREATEDTIME is selected alongside the time filter, but only the key column is read
            // from the rows below.
            entityQuery.addSelectColumn(Column.getColumn(entityTableName, "CREATEDTIME"));
            cri = cri.and(new Criteria(Column.getColumn(entityTableName, "CREATEDTIME"), Long.valueOf(startTime), QueryConstants.GREATER_THAN));
        }
        entityQuery.setCriteria(cri);
        // The range starts at the first row of the sorted result and takes BATCH_SIZE rows.
        Range range = new Range(1,OPtoODConstants.BATCH_SIZE);
        entityQuery.setRange(range);
        DataObject dob = DataAccessUtil.getInstance().get(entityQuery);
        if(dob.containsTable(entityTableName)){
            Iterator itr = dob.getRows(entityTableName);
            while(itr.hasNext()){
                Row row = (Row)itr.next();
                entityIdList.add((Long)row.get(entityColumnName));
            }
        }
        return entityIdList;
    }

    /**
     * Drops tax_rate only when it is above 100: 150.0 is removed, while 100.0 or a JSON null value
     * stays as it is.
     */
    @Override
    public JSONObject getTransformedEntityData(JSONObject entityData) throws Exception{
        JSONObject entityJSON = (JSONObject) entityData.get(entityName);
        if(entityJSON.has("tax_rate") && entityJSON.get("tax_rate") != JSONObject.NULL ){
            if(entityJSON.getDouble("tax_rate") > 100.0){
                entityJSON.remove("tax_rate");
            }
        }
        return entityData;
    }
}
