/*
 * Limits currency migration to currencies flagged as frequent and marks each transformed record
 * with is_frequent set to true; the query hook and the transform hook are overridden separately.
 */
package com.calvodex.servicedesk.optood.handlers;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;

import org.json.JSONObject;

public class CurrencyMigrationHandler extends DefaultEntityMigrationHandler {

    @Override
    public SelectQueryImpl getEntitySelectQuery(SelectQueryImpl sql) throws Exception {
        // comparator 0: equality match on the frequent-currency flag
        sql.setCriteria(new Criteria(Column.getColumn(entityTableName, "FREQUENTCURRENCY"), true, QueryConstants.EQUAL));
        return sql;
    }

    @Override
    public JSONObject getTransformedEntityData(JSONObject entityData) throws Exception {
        JSONObject entityJson = entityData.getJSONObject(entityName);
        // Set without reading the row, which agrees with the frequent-only filter applied in
        // getEntitySelectQuery.
        entityJson.put("is_frequent", true);
        return entityData;
    }

}
