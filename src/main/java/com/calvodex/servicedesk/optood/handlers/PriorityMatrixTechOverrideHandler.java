/*
 * Migrates one global setting, whether technicians may override the priority matrix, as a single
 * record. getTotalCount reports one entity, and getNextBatch returns id 1 only while no id has
 * been processed, so getData runs once per migration. getData reads the TechOverride parameter
 * from GlobalConfig. getMetaDataJSON sends the result to a fixed custom URL with no identifier.
 */
package com.calvodex.servicedesk.optood.handlers;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.servicedesk.optood.form.EntityDetailsForm;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class PriorityMatrixTechOverrideHandler extends DefaultEntityMigrationHandler {

    private static Logger logger = Logger.getLogger(PriorityMatrixTechOverrideHandler.class.getName());

    public PriorityMatrixTechOverrideHandler(){
        logger.log(Level.INFO,"PriorityMatrixTechOverrideHandler instantiated");
    }

    @Override
    public Long getTotalCount() throws Exception {
        // Fixed at one, matching the single id that getNextBatch hands out.
        return 1L;
    }

    @Override
    public ArrayList<Long> getNextBatch() throws Exception {
        Long count = 0L;
        ArrayList<Long> entityIdList = new ArrayList<Long>();
        // Only a single setting is migrated, in the first batch
        if(entityDetails.getLastProcessedID() == null){
            // Any later call, made once a processed id is recorded, returns an empty list.
            entityIdList.add(1L);
        } 
        return entityIdList;
    }
    
    @Override
    public String getEntityJsonName() throws Exception {
        // A fixed name, independent of entityName.
        String file_name =  "Priority_Matrix";
        return file_name;
    }
    
    @Override
    public String getPluralName() throws Exception {
        return "priority_matrices";
    }
    
    @Override
    public JSONObject getData(EntityDetailsForm parentEntityDetails) throws Exception {
        JSONObject pm_json = new JSONObject();
        SelectQuery sql = new SelectQueryImpl(Table.getTable("GlobalConfig"));
        sql.addSelectColumn(Column.getColumn("GlobalConfig", "*"));
        // Both conditions must hold: CATEGORY "PriorityMatrix" and PARAMETER "TechOverride".
        Criteria criteria = new Criteria(Column.getColumn("GlobalConfig","CATEGORY"), "PriorityMatrix", QueryConstants.EQUAL);
        Criteria criteria1 = new Criteria(Column.getColumn("GlobalConfig","PARAMETER"), "TechOverride", QueryConstants.EQUAL);
        Criteria criteria2 = criteria.and(criteria1);
        sql.setCriteria(criteria2);
        DataObject dObj = DataAccessUtil.getInstance().get(sql);
        // When no row matches, the DataObject has no GlobalConfig table and allow_override
        // defaults to true; otherwise PARAMVALUE is copied as stored.
        if(dObj.containsTable("GlobalConfig")){
            Row row = dObj.getFirstRow("GlobalConfig");
            pm_json.put("allow_override", row.get("PARAMVALUE"));
        }else{
            pm_json.put("allow_override", true);
        }
        JSONObject entity_json = new JSONObject();
        // Wrapped under the fixed key "priority_matrix", not under entityName.
        entity_json.put("priority_matrix", pm_json);
        return entity_json;
    }
    
    @Override
    public JSONObject getMetaDataJSON(String url, String entityName) {
        // Both arguments are ignored; the entity and URL are fixed.
        JSONObject meta = new JSONObject();
        meta.put("entity", "priority_matrix");
        meta.put("url", "priority_matrices/allow_override");
        meta.put("isCustomOperation", true);
        return meta;
    }
}
