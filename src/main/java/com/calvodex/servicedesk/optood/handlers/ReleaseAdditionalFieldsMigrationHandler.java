/*
 * Supplies release custom-field settings to the shared custom-field handler: the RELEASE module
 * and a table-name filter with two patterns. That filter is used both for the ColumnAliases lookup
 * and for the entity query. Unlike the request handler, it adds no FIELD_GROUP or IS_UDF
 * conditions.
 */
package com.calvodex.servicedesk.optood.handlers;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ReleaseAdditionalFieldsMigrationHandler extends UDFMigrationHandler {
    
    
    private static final Logger LOGGER = Logger.getLogger(ReleaseAdditionalFieldsMigrationHandler.class.getName());
    
    public ReleaseAdditionalFieldsMigrationHandler() {
        LOGGER.log(Level.INFO,"ReleaseAdditionalFieldsMigrationHandler instantiated");
    }
    
    
    @Override
    public Map getUdfModuleMap() throws Exception {
        Map<String,String> udfMap = new HashMap<>();
        udfMap.put("module", "RELEASE");
        return udfMap;
    }
    
    @Override
    public Criteria getUDFCriteria() throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), "ReleaseAdditionalFields*", QueryConstants.LIKE);
        criteria = criteria.or(new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), "ReleaseMultiSelectFields*", QueryConstants.LIKE));
        return criteria;
    }
    
    @Override
    public SelectQueryImpl getEntitySelectQuery(SelectQueryImpl sql) throws Exception {
        // Uses the same two patterns as getUDFCriteria but on entityTableName; setCriteria
        // replaces any criteria already on the query.
        Criteria criteria = new Criteria(Column.getColumn(entityTableName, "TABLENAME"), "ReleaseAdditionalFields*", QueryConstants.LIKE);
        criteria = criteria.or(new Criteria(Column.getColumn(entityTableName, "TABLENAME"), "ReleaseMultiSelectFields*", QueryConstants.LIKE));
        sql.setCriteria(criteria);
        return sql;
    }

}
