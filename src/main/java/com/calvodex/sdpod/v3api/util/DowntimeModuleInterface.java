/*
 * Gives the change and release modules a shared base for their downtime handlers, looked up by
 * entity name in a registry built on first use. Subclasses supply authorization, metadata,
 * validation, scoping and database-event hooks. The string constants name the downtime time types
 * and the related input keys and columns. copyScheduleToActual is the one shared operation: it
 * lists the requested downtimes under their parent and turns their scheduled times into
 * actual-time input. It then sends that input back through the entity handler's edit on the same
 * request.
 */
package com.calvodex.sdpod.v3api.util;

import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.EntityLocator;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.EntityHandler;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.sdpod.v3api.rule.RuleParser;
import com.calvodex.servicedesk.changes.util.ChangeDowntimesUtil;
import com.calvodex.servicedesk.release.utils.ReleaseDowntimesUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class DowntimeModuleInterface {
	
	/**
	 * Volatile, so a thread that reads a non-null value sees a fully filled map. The map is filled
	 * in a local variable before it is assigned, so no reader ever sees it half built.
	 */
	private static volatile HashMap<String, DowntimeModuleInterface> downtimesImplMap = null;
    private static final Logger LOGGER = Logger.getLogger(DowntimeModuleInterface.class.getName()); 
	
	/**
	 * Built on the first call and reused afterwards; "release_downtime" and "change_downtime" are registered.
	 */
	public static final HashMap<String, DowntimeModuleInterface> getDowntimesImpl() throws Exception {
		if(downtimesImplMap==null){
			HashMap<String, DowntimeModuleInterface> implMap=new HashMap<String, DowntimeModuleInterface>();
			implMap.put("release_downtime", ReleaseDowntimesUtil.getInstance());
			implMap.put("change_downtime", ChangeDowntimesUtil.getInstance());
			downtimesImplMap=implMap;
		}
		return downtimesImplMap;
	}

	/**
	 * Reads the field directly, so getDowntimesImpl must have run first; before that the field is
	 * null and the lookup throws. Names that are not registered return null.
	 */
	public static DowntimeModuleInterface getInstance(String entityName) throws Exception
	{
    	return downtimesImplMap.get(entityName);
    }
	
	public static final String DOWNTIMES = "downtimes";
	/**
	 * SCHEDULED, ACTUAL and SCHEDULED_ACTUAL are the time-type values, matched against time_type
	 * input and the TIME_TYPE column.
	 */
	public static final String SCHEDULED_DOWNTIME = "SCHEDULED";
	public static final String ACTUAL_DOWNTIME = "ACTUAL";
	public static final String SCHEDULED_ACTUAL_DOWNTIME = "SCHEDULED_ACTUAL";
	
	public static final String TIME_TYPE = "time_type";
	public static final String TIME_TYPE_COL = "TIME_TYPE";
	public static final String ACTUAL_START_TIME_COL = "ACTUALSTARTTIME";
	public static final String ACTUAL_END_TIME_COL = "ACTUALENDTIME";
	
	public static final String COPY_SCHEDULED_TO_ACTUAL = "copy_scheduled_to_actual";
	public static final String DOWNTIME_HRS = "downtime_hrs";
	
	public abstract boolean isAuthorized(AuthInfo authInfo, JSONArray inputArr, EntityBeanObject bean, APIRequest request) throws Exception;
	
	/**
	 * Does nothing by default; only modules that check downtimes against the parent's schedule
	 * override it.
	 */
	public void validateDowntimeWithParentSchedule(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest request) throws Exception {
		return;
	}
	
	public void addAdditionalDataInMetaInfo(JSONObject metainfoFields, APIRequest request) throws Exception {
		return;
	}
	
	public abstract boolean includeFieldInMetainfo(Field are, InputData inputData, NavigationInfo navigationInfo);
	
	public abstract void getNonEditableFields(Long parentId, EntityBeanObject currentBean, String timeType, JSONArray inputArr,APIRequest request);
	
	public abstract void applyScopingRulesForSelectQuery(SelectQuery selectQuery, APIRequest request)throws Exception;
	
	public abstract void addDODetails(DataObject dataObject, APIRequest request)throws Exception;
	
	public abstract void scopeEntityData(APIRequest request, EntityBeanObject result);
	
	public abstract void scopeListData(APIRequest request, SelectQuery selectQuery, ListInfo listInfo, JSONArray inputArr) throws Exception;
	
	public abstract void afterDBEvent(EntityEvent event);
	
	public abstract void beforeDBEvent(EntityEvent event);
	
	public abstract void validateAndPreProcess(EntityBeanObject bean, EntityBeanObject currentBean) throws Exception;

	public abstract void validate(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest request) throws Exception;
	
	public abstract boolean canEditScheduleOnly(APIRequest request) throws Exception;
	
	public abstract boolean canEditActualOnly(APIRequest request) throws Exception;
	
	/**
	 * Lists the selected downtimes of the parent and copies each scheduled start and end time into
	 * the matching actual time. It then runs a normal edit with that input on the same request
	 * object.
	 */
	public APIResult copyScheduleToActual(APIRequest apiRequest) throws Exception {

        try {
            Long parentIdForSubentity = apiRequest.navigationInfo.getParentId();
            String parent_entity_name = apiRequest.navigationInfo.getParentEntity().getPluralName();
            String entity_name = apiRequest.entity.getName();
            Long[] downtimeIds = apiRequest.inputData.getEntityIDs();
            // Builds search criteria on id that match the ids given in the request input.
            JSONObject searchRule = RuleParser.getCriteriaObject("id", downtimeIds, 8);
            JSONObject list_info = new JSONObject();
            list_info.put("search_criteria", searchRule);
            // For example, a parent plural name of changes and parent id 42 give
            // /changes/42/downtimes, so the listing is limited to that parent's downtimes.
            String path = "/" + parent_entity_name + "/" + parentIdForSubentity + "/" + DOWNTIMES;

            APIRequest downtimeRequest = SDPAPIUtil.invokeListAPICall(entity_name, list_info, path, apiRequest.userId, Boolean.FALSE, Boolean.FALSE);
            JSONArray downtimes = downtimeRequest.result.getResultJSON(EntityOperation.GET).getJSONArray(DOWNTIMES);
            // If none of the requested ids is found under the parent, the method fails with error
            // 4001 naming downtimes before anything is edited.
            if(downtimes == null || downtimes.length() == 0){
              throw new SDPAPIException(4001, Arrays.asList(DOWNTIMES));
            }
            JSONArray inputJSONArr = new JSONArray();
            // The ids to update come from the listing result, not from the raw request, so the
            // edit covers only the downtimes that were found.
            Long[] idsToUpdate = new Long[downtimes.length()];
            for(int i = 0; i < downtimes.length(); i++){
                JSONObject downtime = downtimes.getJSONObject(i);
                idsToUpdate[i] = downtime.getLong("id");
                JSONObject inputJSON = new JSONObject();
                inputJSON.put("id",downtime.getLong("id"));
                // A null scheduled time is sent as an explicit JSON null, so the actual time is
                // cleared rather than left as it was.
                inputJSON.put("actual_start_time", downtime.isNull("scheduled_start_time")? JSONObject.NULL : downtime.optJSONObject("scheduled_start_time"));
                inputJSON.put("actual_end_time", downtime.isNull("scheduled_end_time")? JSONObject.NULL : downtime.optJSONObject("scheduled_end_time"));
                inputJSONArr.put(inputJSON);
            }
            // Replaces the request's input with the built array, so the following edit applies the
            // copied values.
            apiRequest.inputData = new InputData(inputJSONArr, apiRequest.entity, idsToUpdate);
            apiRequest.convenienceOperationName = null;
            // Clears the convenience operation name and marks the reused request as a copy before
            // it goes to the edit.
            apiRequest.setTransientValue("IS_COPY_OPERATION", Boolean.TRUE);
            EntityHandler handler = (EntityHandler) EntityLocator.getEntityHandler(apiRequest.entity);
            handler.edit(apiRequest);

            // Returns the result the edit left in the request's er field.
            return new APIResult(apiRequest.er);
        } catch (Exception ex) {
            // Logs the failure and rethrows it unchanged, so the caller still gets the original
            // exception, including any SDPAPIException.
            LOGGER.log(Level.SEVERE, "Exception while copying scheduled time to actual time of Downtimes", ex);
            throw ex;
        }
    }

}
