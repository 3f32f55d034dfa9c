/*
 * Changes how products are selected and shaped. The selection query joins each product to its
 * component type and internal component type and filters on the internal type name, with a second
 * clause on a null name joined by or. After the base transform, a product whose computer_group is
 * named "Laptop" is marked is_laptop. The handler also names "images" as an HTML field and lists
 * three safe-string fields.
 */
package com.calvodex.servicedesk.optood.handlers;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;

import java.util.ArrayList;

import org.json.JSONObject;

public class ProductMigrationHandler extends DefaultEntityMigrationHandler {

    @Override
    public ArrayList<String> getHTMLFieldNames() {
        ArrayList<String> htmlFieldNames = new ArrayList<String>();
        htmlFieldNames.add("images");
        return htmlFieldNames;
    }

    @Override
    public ArrayList<String> getODSDPSafeStrFields() throws Exception {
        ArrayList<String> list = new ArrayList<String>();
        list.add("name");
        list.add("part_no");
        list.add("manufacturer");
        return list;
    }

    @Override
    public SelectQueryImpl getEntitySelectQuery(SelectQueryImpl sql) throws Exception {
        // The joins chain the product table to ComponentType, then ComponentType to
        // InternalComponentType, both on COMPONENTTYPEID, so the criteria can reach
        // COMPONENTTYPENAME.
        sql.addJoin(new Join(entityTableName, "ComponentType", new String[]{"COMPONENTTYPEID"}, new String[]{"COMPONENTTYPEID"}, 1));
        sql.addJoin(new Join("ComponentType", "InternalComponentType", new String[]{"COMPONENTTYPEID"}, new String[]{"COMPONENTTYPEID"}, 1));
        // Skip software products
        Criteria cri = new Criteria(Column.getColumn("InternalComponentType", "COMPONENTTYPENAME"), "Software", 1);
        cri = cri.or(new Criteria(Column.getColumn("InternalComponentType", "COMPONENTTYPENAME"), null, 0));
        sql.setCriteria(cri);
        return sql;
    }

    @Override
    public JSONObject getTransformedEntityData(JSONObject entityData) throws Exception {
        // The base result is assigned back, so the read below sees whatever object the base
        // transform returned.
        entityData = super.getTransformedEntityData(entityData);
        JSONObject entityJSON  = (JSONObject) entityData.get(this.entityName);
        // The group must exist, not be JSON null and have a name; the match ignores case, so
        // "LAPTOP" also counts. Products that don't match get no is_laptop key at all, rather than
        // false.
        if (entityJSON.has("computer_group") && entityJSON.get("computer_group") != JSONObject.NULL && entityJSON.getJSONObject("computer_group").getString("name").equalsIgnoreCase("Laptop")) {
            entityJSON.put("is_laptop", true);
        }
        return entityData;
    }
}
