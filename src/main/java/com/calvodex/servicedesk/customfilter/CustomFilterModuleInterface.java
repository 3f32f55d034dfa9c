package com.calvodex.servicedesk.customfilter;

import com.adventnet.ds.query.Criteria;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.servicedesk.customfilter.util.FilterOperation;

import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * To introduce new Custom Filter (static filters, dynamic filters, dynamic filter values) to the platform
 * we can use a Custom Filter Module which extends the DefaultFilterImpl and make the necessary overrides
 */
public interface CustomFilterModuleInterface {


    /**
     * This Method determines whether a user is permitted to do the filter specific operations like add/update/delete etc
     */
    boolean isUserPermitted(Long userId, FilterOperation operation, JSONObject filterDetails);

    /**
     * To support Custom fixed filters for each entity
     */
    LinkedHashMap<String, String> finaliseFiltersListForUser(LinkedHashMap<String, String> filters, Long userId);

    /**
     * This method is to introduce additional dynamic placeholders
     */
    Object getDynamicFilterCriteria(JSONObject filterJson, Long userId);

    /**
     * To send the list of dynamic placeholder values to the client for a placeholder field
     */
    JSONArray getDynamicValues(Field field);

    /**
     *  This method is to introduce scoping to the filters applicable to a user at any given time
     */
    Criteria getScopingCriteria(Long userId);
}
