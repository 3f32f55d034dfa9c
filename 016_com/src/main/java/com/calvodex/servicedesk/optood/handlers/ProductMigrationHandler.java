/*
 * Supplies the product entity's migration settings: product_icon as its image field, name, part_no
 * and manufacturer as safe-string fields, and a transform that runs the parent transform first and
 * then flags laptop products.
 */
package com.calvodex.servicedesk.optood.handlers;

import java.util.ArrayList;

import org.json.JSONObject;

public class ProductMigrationHandler extends DefaultEntityMigrationHandler {

    @Override
    public ArrayList<String> getHTMLFieldNames() {
        ArrayList<String> htmlFieldNames = new ArrayList<>();
        htmlFieldNames.add("product_icon");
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
    public JSONObject getTransformedEntityData(JSONObject entityData) throws Exception {
        entityData = super.getTransformedEntityData(entityData);
        JSONObject entityJSON= (JSONObject) entityData.get(entityName);
        // Sets is_laptop only when the group name equals "Laptop" ignoring case, e.g. "LAPTOP"; a
        // missing or null group or any other name leaves the key unset.
        if(entityJSON.has("computer_group") && entityJSON.get("computer_group") != JSONObject.NULL){
            if(entityJSON.getJSONObject("computer_group").getString("name").equalsIgnoreCase("Laptop")){
                entityJSON.put("is_laptop",true);
            }
        }
        return entityData;
    }
    
}
