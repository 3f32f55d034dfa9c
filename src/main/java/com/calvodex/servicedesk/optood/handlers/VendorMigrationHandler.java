/*
 * Reshapes one vendor record in place before it is sent on: it renames contact_person to
 * first_name and phone to landline, flattens created_time to its numeric value, caps door_no at 20
 * characters, and tidies web_url. It also lists the string fields named for that step.
 */
package com.calvodex.servicedesk.optood.handlers;

import java.util.ArrayList;

import org.json.JSONObject;

public class VendorMigrationHandler extends DefaultEntityMigrationHandler {

    @Override
    public JSONObject getTransformedEntityData(JSONObject entityData) throws Exception{
        JSONObject entityJSON = (JSONObject) entityData.get(entityName);

        entityJSON.put("first_name", entityJSON.get("contact_person"));//No I18N
        entityJSON.put("landline", entityJSON.get("phone"));//No I18N
        // created_time must be a nested object with a numeric "value"; org.json's getJSONObject
        // and getLong throw otherwise.
        entityJSON.put("created_time", entityJSON.getJSONObject("created_time").getLong("value"));

        entityJSON.remove("contact_person");//No I18N
        entityJSON.remove("phone");//No I18N

        // A 25-character door number keeps only its first 20 characters.
        if (entityJSON.has("door_no") && entityJSON.get("door_no") != JSONObject.NULL && entityJSON.getString("door_no").length() > 20) {//No I18N
        	entityJSON.put("door_no", entityJSON.getString("door_no").substring(0, 20));//No I18N
        }
        // A bare "-" placeholder is dropped, so the next block never sees it.
        if (entityJSON.has("web_url") && entityJSON.get("web_url") != JSONObject.NULL && entityJSON.getString("web_url").equals("-")) {//No I18N
        	entityJSON.remove("web_url");//No I18N
        }
        
        if (entityJSON.has("web_url") && entityJSON.get("web_url") != JSONObject.NULL) {
        	String url = entityJSON.getString("web_url");//No I18N
        	if (url != null && url.length() > 0 && !url.equals("-") && !url.startsWith("http://") && !url.startsWith("https://")) {//No I18N
        		url = "https://" + url;
        		entityJSON.put("web_url", url);
        	}
        }
        
        
        return entityData;
    }

    @Override
    public ArrayList<String> getODSDPSafeStrFields() throws Exception{
        ArrayList<String> list = new ArrayList<String>();
        list.add("name");//No I18N
        list.add("description");//No I18N
        list.add("street");//No I18N
        list.add("landmark");//No I18N
        list.add("state");//No I18N
        // Uses the renamed key, since contact_person is gone after the transform.
        list.add("first_name");
        list.add("country");
        list.add("city");
        return list;
    }

}
