/*
 * Declares what a module's filter support must provide: permission checks per filter operation,
 * adjusting a user's filter list, building dynamic criteria, and listing dynamic values for a
 * field.
 */
package com.calvodex.servicedesk.customfilter;

import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.servicedesk.customfilter.util.FilterOperation;

import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public interface CustomFilterModuleInterface {

    public boolean isUserPermitted( Long userID, FilterOperation filterOperation, JSONObject filterDetails);

    public LinkedHashMap<String,String> finaliseFiltersListForUser(LinkedHashMap<String,String> filters, Long userID);

    public Object getDynamicFilterCriteria(JSONObject filterJSON,Long userID);

    public JSONArray getDynamicValues(Field field);

}
