/*
 * Migrates request custom-field definitions on top of the shared custom-field handler.
 * getUdfModuleList names the REQUEST module and getEntitySelectQuery limits which field rows are
 * read. getTransformedEntityData then adjusts asset references after the parent transform.
 */
package com.calvodex.servicedesk.optood.handlers;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class RequestAdditionalFieldsMigrationHandler extends UDFMigrationHandler {
    
    private static Logger logger = Logger.getLogger(RequestAdditionalFieldsMigrationHandler.class.getName());
    
    public RequestAdditionalFieldsMigrationHandler() {
        logger.log(Level.INFO,"RequestAdditionalFieldsMigrationHandler instantiated");
    }
    
    @Override
    public List<Map<String,String>> getUdfModuleList() throws Exception {
        List<Map<String,String>> udfModuleMap = new ArrayList<>();
        Map<String,String> udfMap = new HashMap<>();
        // Only the request_udf_field entity gets a table-name pattern. The module is REQUEST
        // whatever the entity name, and the list always holds one map.
        if(entityName.equals("request_udf_field")) {
            udfMap.put("tablename", "Request*");
        }
        udfMap.put("module", "REQUEST");
        udfModuleMap.add(udfMap);
        return udfModuleMap;
    }
    
    @Override
    public SelectQueryImpl getEntitySelectQuery(SelectQueryImpl sql) throws Exception {
        // setCriteria below replaces any criteria already on the passed query. A row is kept only
        // if it passes the FIELD_GROUP pair, one of the three table patterns and the IS_UDF check.
        // These patterns have an underscore before the *, unlike the request patterns in
        // PriorityMigrationHandler.getUDFCriteria.
        Criteria criteria = new Criteria(Column.getColumn(entityTableName, "FIELD_GROUP"), "resources", 1);
        criteria = criteria.or(new Criteria(Column.getColumn(entityTableName, "FIELD_GROUP"), null, 0));
        Criteria criteria1 = new Criteria(Column.getColumn(entityTableName, "TABLENAME"), "Request_Additional_Fields_*", 2);
        criteria1 = criteria1.or(new Criteria(Column.getColumn(entityTableName, "TABLENAME"), "Request_Heavy_Fields_*", 2));
        criteria1 = criteria1.or(new Criteria(Column.getColumn(entityTableName, "TABLENAME"), "Request_Multi_Fields_*", 2));
        Criteria criteria2 = criteria.and(criteria1).and(new Criteria(Column.getColumn(entityTableName, "IS_UDF"), true, 0));
        sql.setCriteria(criteria2);
        return sql;
    }

    @Override
    public JSONObject getTransformedEntityData(JSONObject entityData) throws Exception {
        entityData = super.getTransformedEntityData(entityData);
        // Each level is read with optJSONObject, so a missing udf_field or reference_entity leaves
        // refUdfData null and nothing changes.
        JSONObject refUdfData = entityData.optJSONObject("udf_field")!=null?entityData.optJSONObject("udf_field").optJSONObject("reference_entity"):null;
        // optString gives an empty string for a missing display_name. Only a reference shown as
        // exactly "Asset" gets the assets plural and the asset name.
        if((refUdfData != null) && !(refUdfData.isEmpty()) && (refUdfData.optString("display_name").equals("Asset"))) {
            refUdfData.put("api_plural_name", "assets");
            refUdfData.put("name", "asset");
        }
        return entityData;
    }

}
