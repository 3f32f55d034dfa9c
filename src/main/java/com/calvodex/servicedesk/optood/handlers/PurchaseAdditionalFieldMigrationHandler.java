/*
 * Supplies the UDF table and module for purchase additional fields: purchase_udf_field gets
 * purchaseorder_fields* and PURCHASE, and any other entity gets an empty map.
 */
package com.calvodex.servicedesk.optood.handlers;

import java.util.HashMap;
import java.util.Map;

public class PurchaseAdditionalFieldMigrationHandler extends UDFMigrationHandler {

   /**
    * To get the udf module details for additional fields
    */
   @Override
   public Map getUdfModuleMap() throws Exception{
        Map udfModuleMap = new HashMap();
        if(entityName.equals("purchase_udf_field")){
            udfModuleMap.put("tablename", "purchaseorder_fields*");
            udfModuleMap.put("module", "PURCHASE");
        }
        return udfModuleMap;
    }
   
}
