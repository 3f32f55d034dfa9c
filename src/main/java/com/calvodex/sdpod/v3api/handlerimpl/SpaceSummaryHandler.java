/*
 * Builds summaries of what is associated with each space (services, assets, requests) for a list
 * of space ids, once the Space module is confirmed enabled. getSummaryData first removes each
 * requested field the current user may not see. getAssociationsSummary then seeds one empty JSON
 * object per id and hands the map to SpaceUtil once per remaining field. It returns the objects in
 * the order of the input ids, each tagged with its id.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.handler.SummaryAPIHandler;
import com.calvodex.sdpod.v3api.utils.SpaceUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONObject;

public class SpaceSummaryHandler extends SummaryAPIHandler {
	
	public SpaceSummaryHandler(Entity en) {
		super(en);
	}

	public boolean isAuthorized(AuthInfo authInfo, JSONArray roleNames, EntityBeanObject currentBeanObject, APIRequest currentRequest) throws Exception {
		// When the Space module is disabled, the request fails with 7001 before any role check
		// runs.
		if(!ServiceDeskUtil.getInstance().isModuleEnabled("Space")) {
			throw new SDPAPIException(7001);
		}
		
		return super.isAuthorized(authInfo, roleNames, currentBeanObject, currentRequest);
	}

	public JSONObject[] getSummaryData(ArrayList<Long> spaceids, NavigationInfo navInfo, ListInfo listInfo, List<Field> requiredFields) throws Exception {
		Predicate<Field> rolePredicate = SpaceSummaryHandler::checkPermissionForField;
		// This changes the caller's list in place, so the caller also sees only the permitted
		// fields afterwards.
		requiredFields.removeIf(f->!rolePredicate.test(f));
		
		return getAssociationsSummary(spaceids, requiredFields);
	}
	
	/**
	 * Each field name needs a role: services needs ViewSpace, requests needs ViewRequests, and
	 * assets needs ViewInventoryWS with the Assets module enabled. Any other name, and any
	 * exception thrown while checking, gives false, so that field is dropped.
	 */
	private static boolean checkPermissionForField(Field f ){
		try {
			switch (f.getName()) {
				case "services":
					if(ServiceDeskUtil.getInstance().isUserContainsRole("ViewSpace")) {
						return true;
					}
					return false;
				case "requests":
					if(ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequests") ) {
						return true;
					}
					return false;
				case "assets":
					if(ServiceDeskUtil.getInstance().isUserContainsRole("ViewInventoryWS") && ServiceDeskUtil.getInstance().isModuleEnabled("Assets")) {
						return true;
					}
				// The assets case also reaches this line when its role or module check fails.
				default:
					return false;
			}
		}catch(Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
	private JSONObject[] getAssociationsSummary(List<Long> ids, List<Field> requiredFields) throws Exception {
		JSONObject[] summary = new JSONObject[ids.size()];
		JSONObject idObject = new JSONObject();
		// Ids are keyed as strings. A duplicated id shares one key, so both positions in the
		// result get the same summary object.
		for(Long i:ids) {
			idObject.put(i.toString(), new JSONObject());
		}
		for(Field f:requiredFields) {
			switch(f.getName()) {
				case "services": {
					// The object each SpaceUtil call returns replaces idObject, and the next
					// field's call works on that returned object.
					idObject = SpaceUtil.getServicesSummary(ids, idObject);
					break;
				}
				case "assets": {
					idObject = SpaceUtil.getAssetSummary(ids, idObject);
					break;
				}
				case "requests": {
					idObject = SpaceUtil.getRequestSummary(ids, idObject);
					break;
				}
			}
		}
		
		int count = 0;
		for(Long i:ids) {
			// The output order follows the input ids. getJSONObject throws if the object SpaceUtil
			// returned no longer has an id's key.
			summary[count] = idObject.getJSONObject(i.toString());
			summary[count++].put("id", i.toString());
		}
		return summary;
	}
}
