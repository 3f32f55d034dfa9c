/*
 * Reshapes request checklist records for migration, under the plural "checklists" and the JSON
 * name "checklist". getTransformedEntityData builds a fresh output object holding only the
 * checklist, turns its status into a boolean and rewrites each checklist item into a flatter form.
 * getODSDPSafeStrFields lists the fields that get the safe-string conversion.
 */
package com.calvodex.servicedesk.optood.handlers;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class RequestChecklistMigrationHandler extends DefaultEntityMigrationHandler {

    @Override
    public String getPluralName() throws Exception {
        return "checklists";
    }

    @Override
    public String getEntityJsonName() throws Exception {
        return "checklist";
    }
    @Override
    public JSONObject getTransformedEntityData(JSONObject entityData) throws Exception {
        // The parent transform is not called. Only the checklist key is carried into the new
        // object, so other top-level keys are dropped, and input without a checklist yields an
        // empty object.
        JSONObject entityJSON = new JSONObject();
        JSONObject checklist = entityData.optJSONObject("checklist");
        if(checklist != null) {
            // A status whose internal_name is "Not Verified" becomes false and one that is
            // "Verified" becomes true; any other status is left as it was.
            if((checklist.optJSONObject("status") != null) && (checklist.optJSONObject("status").optString("internal_name").equals("Not Verified"))) {
                checklist.put("status",false);
            } else if((checklist.optJSONObject("status") != null) && (checklist.optJSONObject("status").optString("internal_name").equals("Verified"))) {
            checklist.put("status",true);
        }
        // The back-reference to the request is removed from the checklist.
        checklist.remove("request");
        /*Checklist - Items*/
        JSONArray checklistItems = checklist.optJSONArray("checklist_items");
        // Items are copied into a new array and null entries are skipped. A missing or empty
        // checklist_items still ends up as an empty checklistitems array.
        JSONArray itemJsonArray = new JSONArray();
        if(checklistItems != null && !checklistItems.isEmpty()) {
        for(int i=0; i<checklistItems.length(); i++) {
            JSONObject item = checklistItems.optJSONObject(i);
            if(item != null){
            item.remove("checklist");
            // Each item must carry an item object, since its fields are read without a null check.
            JSONObject itemDetails = item.optJSONObject("item");
            String fieldType = (itemDetails.opt("field_type") != null) ? (String) itemDetails.opt("field_type") : null;
            // cl_value is normalized by field type. Single Line text goes through the safe-string
            // conversion and Radio values through the option cleanup. Boolean or Numeric values
            // become strings, so true gives "true" and 5 gives "5". Every other type, and a
            // Boolean or Numeric item with no value, gets JSON null.
            if((fieldType != null) && (fieldType.equalsIgnoreCase("Single Line"))) {
                String text_value = (item.optString("cl_value") == null && item.isNull("cl_value")) ? null : convertToODSDPSafeString(item.optString("cl_value"));
                item.put("cl_value",text_value);
            } else if((fieldType != null) && (fieldType.equalsIgnoreCase("Radio"))) {
                String text_value = (item.optString("cl_value") == null && item.isNull("cl_value")) ? null : removeInvalidCharsInUDFOptions(item.optString("cl_value"));
                item.put("cl_value",text_value);
            } else if((fieldType != null) && ((fieldType.equalsIgnoreCase("Boolean") || fieldType.equalsIgnoreCase("Numeric"))) && ((item.opt("cl_value") != null) && (!item.isNull("cl_value")))) {
                item.put("cl_value",item.opt("cl_value").toString()); //Boolean/Numeric to String
            } else {
                item.put("cl_value",JSONObject.NULL);
            }
            JSONObject last_updated_by = item.optJSONObject("last_updated_by");
            JSONObject newJson = new JSONObject();
            // The updater is trimmed to just its name and id.
            if(last_updated_by != null) {                //updated_by
                newJson.put("name", last_updated_by.opt("name"));
                newJson.put("id", last_updated_by.opt("id"));
                item.put("last_updated_by",newJson);
            }
            
            // The nested item is reduced to its id, and its description becomes the item's
            // help_text after safe-string conversion.
            item.put("item",new JSONObject().put("id", itemDetails.opt("id")));
            item.put("help_text",((itemDetails.opt("description") != null ? convertToODSDPSafeString(itemDetails.optString("description")) : null)));
            item.remove("module");
            item.remove("checklist");
            item.remove("request");
            // updated_on and updated_by are filled before last_updated_time and last_updated_by
            // are removed; reversing these steps would lose both values.
            item.put("updated_on",(item.optJSONObject("last_updated_time") != null ? item.optJSONObject("last_updated_time").opt("value") : null));
            item.put("updated_by",item.opt("last_updated_by"));
            item.remove("last_updated_time");
            item.remove("last_updated_by");
            itemJsonArray.put(item);
        }
        }
        }
        checklist.remove("checklist_items");
        // The items array is stored under checklistitems, replacing checklist_items.
        checklist.put("checklistitems", itemJsonArray);
        entityJSON.put("checklist", checklist);
        }
        return entityJSON;
    }

    @Override
    public ArrayList<String> getODSDPSafeStrFields() throws Exception {
        // help_text is listed because the transform above creates it from each item's description.
        ArrayList<String> list = new ArrayList<>();
        list.add("name");
        list.add("description");
        list.add("comments");
        list.add("help_text");
        return list;
    }
}
