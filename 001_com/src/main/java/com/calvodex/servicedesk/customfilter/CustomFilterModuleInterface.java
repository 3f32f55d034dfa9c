/*
 * Declares the hooks that a module supplies to the custom filter and custom view layer. These
 * cover per-user permission checks for each filter operation, dynamic filters with their criteria
 * and field values, per-user scoping criteria, sharing checks and final trimming of a user's
 * filter list, extra data for allowed values, and role-based edits to a view's configuration.
 */
package com.calvodex.servicedesk.customfilter;

import com.adventnet.ds.query.Criteria;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AllowedValues;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.servicedesk.customfilter.util.FilterOperation;

import org.json.JSONArray;
import org.json.JSONObject;

public interface CustomFilterModuleInterface {

    public boolean isUserPermitted(Long aUserId, FilterOperation aFilterOperation, JSONObject aCustomViewConf);

    public JSONObject getDynamicFilters();

    public Object getDynamicFilterCriteria(JSONObject aFilter, Long aUserID);

    public JSONArray getDynamicValues(Field apiField);

    public Criteria getScopingCriteria(Long aUserID);

    public boolean isViewSharedForUser(String aViewId, JSONArray aDataListJA, Long aUserId) throws Exception;

    public JSONArray finaliseFiltersListForUser(JSONArray aDataListJA, Long aUserId);

    public void appendAdditionalDataInAllowedValues(Field apiField,AllowedValues allowedValues,ListInfo listInfo) throws SDPAPIException;

    public void modifyCustomViewConfBasedOnRole(APIRequest aApiRequest, JSONObject customViewJSON);
}
