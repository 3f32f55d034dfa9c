/*
 * Adapts product records for migration: resource_images is listed as the image field, and name,
 * part_no and manufacturer as safe-string fields. The transform marks laptops.
 */
package com.calvodex.servicedesk.optood.handlers;

import java.util.ArrayList;

import org.json.JSONObject;

public class ProductMigrationHandler extends DefaultEntityMigrationHandler {

    @Override
   public ArrayList<String> getHTMLFieldNames()
    {
      ArrayList list = new ArrayList();
     list.add("resource_images");
     return list;
    }
    
    /**
    * To make the name and part number and manufacturer attribute in to DP safe string 
    */
    @Override
    public ArrayList<String> getODSDPSafeStrFields() throws Exception{
      ArrayList list = new ArrayList();
      list.add("name");
      list.add("part_no");
      list.add("manufacturer");
      return list;
    }

    @Override
    public JSONObject getTransformedEntityData(JSONObject entityData) throws Exception
    {
        // The base transform runs first, and its result must hold an object under entityName. A
        // computer_group named Laptop in any letter case, such as "LAPTOP", sets is_laptop to
        // true, while other groups leave it unset.
        entityData = super.getTransformedEntityData(entityData);
        JSONObject entityJSON = (JSONObject) entityData.get(entityName);
          if(entityJSON.has("computer_group") && entityJSON.get("computer_group")!=JSONObject.NULL)
          {
              if(entityJSON.getJSONObject("computer_group").getString("name").equalsIgnoreCase("Laptop"))
            {
                entityJSON.put("is_laptop", true);
            }
          }
            
          return entityData;
    }
}
