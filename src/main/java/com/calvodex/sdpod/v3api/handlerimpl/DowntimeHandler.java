/*
 * Serves the downtime sub-entities of changes and releases through the v3 API by extending the
 * default entity handler. For the "release_downtime" entity, most overrides run the parent logic
 * first and then hand the same query, array or bean to a module implementation looked up by entity
 * name in a shared static map. Other entity names mostly keep the parent behavior. Three custom
 * operations are dispatched by convenience name: one copies scheduled times into actual fields by
 * listing the chosen downtimes and re-running edit, one reports the OPM sync setting, and one
 * bulk-syncs downtimes with OPM page by page.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityLocator;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.EntityHandler;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.Message;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.rule.RuleParser;
import com.calvodex.sdpod.v3api.util.DowntimeModuleInterface;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.utils.DowntimeOPMSyncUtil;
import com.calvodex.servicedesk.change.auth.AccessTheChange;
import com.calvodex.servicedesk.release.utils.ReleaseAuthUtil;
import com.calvodex.servicedesk.release.utils.ReleaseUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class DowntimeHandler extends DefaultEntityHandler{
	
	/**
	 * Static map shared by every instance and reassigned each time a handler is constructed. Keys
	 * are entity names, and the shown code only looks up "release_downtime", so a missing entry
	 * for that name would fail on first use.
	 */
	private static HashMap<String,DowntimeModuleInterface> downtimesImplMap;
	private static final Logger LOGGER = Logger.getLogger(DowntimeHandler.class.getName());
	
	/**
	 * Refills the shared map on every construction, so it is populated before any override of this
	 * instance reads it.
	 */
	public DowntimeHandler(Entity entity) throws Exception {
		super(entity);
		downtimesImplMap = DowntimeModuleInterface.getDowntimesImpl();
	}
	
	@Override
	public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception{
		
		boolean parentIsAuth = super.isAuthorized(info, definedRoles, eob, apiRequest);
			
		if(this.entity.getName().equals("release_downtime")) {
			if(apiRequest.authInfo!=null && apiRequest.authInfo.isGetList) {
				apiRequest.requestPolicy.fromReport= true;
			}
			if(!parentIsAuth){
				return false;
			}
			return downtimesImplMap.get(this.entity.getName()).isAuthorized(info, definedRoles, eob, apiRequest);
		}
		
		//if change_downtime, mostly sticks with the parent entity
		return parentIsAuth;
	}

	@Override
	protected JSONArray getNonEditableFields(Long eid, EntityBeanObject eob, String oper) {
		JSONArray fields = super.getNonEditableFields(eid, eob, oper);

		if (this.entity.getName().equals("release_downtime")) {
			APIRequest apiRequest = APIContext.getAPIRequest();
			try {
				DowntimeModuleInterface downTimesImpl = downtimesImplMap
						.get(this.entity.getName());
				boolean canEditScheduled = downTimesImpl
						.canEditScheduleOnly(apiRequest);
				boolean canEditAactual = downTimesImpl
						.canEditActualOnly(apiRequest);

				if (canEditScheduled) {
					fields.put("deployment_actual_start");
					fields.put("deployment_actual_end");
					fields.put("downtime_actual_start");
					fields.put("downtime_actual_end");
				}

				if (canEditAactual) {
					fields.put("deployment_scheduled_start");
					fields.put("deployment_scheduled_end");
					fields.put("downtime_scheduled_start");
					fields.put("downtime_scheduled_end");

					// This block is only reached when canEditAactual is true, so for time_type
					// ACTUAL the flag is false. Otherwise it equals !canEditScheduled. For
					// example, a SCHEDULED record edited by a user with actual-only rights also
					// locks the descriptive fields below.
					if ("edit".equals(oper) && eob != null) {
						boolean canOnlyEditSchedule = "ACTUAL".equals(eob
								.optString("time_type")) ? !canEditAactual
								: !canEditScheduled;
						if (canOnlyEditSchedule) {
							fields.put("description");
							fields.put("description");
							fields.put("downtime_type");
							fields.put("service_to_be_down");
							fields.put("is_downtime");
							fields.put("configuration_items");
							fields.put("patch_version");
						}
					}
				}

				// The module receives the same array and may add further locked fields to what was
				// built above.
				downTimesImpl.getNonEditableFields(eid, eob, oper, fields,
						apiRequest);
			} catch (Exception ex) {
				LOGGER.log(Level.SEVERE,
						"Exception while getting downtime non editable fields",
						ex);
			}
		}
		return fields;
	}
	
	@Override
	protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria criteria ,Entity referEnt,Long referringEntityId, Field referringField, Object referEntData, Object currentValueInDB, ArrayList<Join> joins,APIRequest apiRequest) throws Exception{
		
		Criteria onlyCIinRelease = super.modifyCriteriaForReferEntityAllowedValues(criteria,referEnt,referringEntityId,referringField,referEntData,currentValueInDB,joins,apiRequest);
		
		if (APIContext.getNavigationInfo().isEntityInPath("release") && (apiRequest.reqPath.contains("configuration_items") || apiRequest.reqPath.contains("service_to_be_down"))) {
			
			if ("configuration_items".equals(referringField.getName())) {
				
				Criteria ci_criteria = new Criteria(Column.getColumn("CI", "CIID"),
						Column.getColumn("CIToReleaseMapping", "CIID"), QueryConstants.EQUAL);
		
				Criteria change_criteria = new Criteria(Column.getColumn("CIToReleaseMapping", "RELEASEID"),
						APIContext.getNavigationInfo().getGrandParentInfo().getParentId(), QueryConstants.EQUAL);
				
				// The join condition requires both the mapping row's release id to match and the
				// CI ids to be equal, so only CIs linked to this release survive the inner join.
				ci_criteria= change_criteria.and(ci_criteria);// replaced criteria to call the CI available through release
				
				SelectQuery subQuery = new SelectQueryImpl(Table.getTable("CI"));
				
				subQuery.addJoin(new Join("CI", "CIToReleaseMapping", ci_criteria, Join.INNER_JOIN)); 
				
				subQuery.addSelectColumn(Column.getColumn("CI", "CIID"), 0);
				
				DerivedColumn column = new DerivedColumn("CIID", subQuery);

				// Overwrites whatever the parent returned, so parent-level restrictions no longer
				// apply to this field.
				onlyCIinRelease= new Criteria(Column.getColumn("CI", "CIID"), column, QueryConstants.IN); 
			}
			
			if("service_to_be_down".equals(referringField.getName())) {

				Criteria service_criteria = new Criteria(Column.getColumn("ServiceDefinition", "SERVICEID"),
						Column.getColumn("ReleaseToService", "SERVICEID"), QueryConstants.EQUAL);

				Criteria change_criteria = new Criteria(Column.getColumn("ReleaseToService", "RELEASEID"),
						APIContext.getNavigationInfo().getGrandParentInfo().getParentId(), QueryConstants.EQUAL);

				// Same pattern as the CI case, using the release-to-service mapping so only
				// services attached to the release are offered.
				service_criteria = change_criteria.and(service_criteria);// replaced criteria to call the Services available in release

				SelectQuery subQuery = new SelectQueryImpl(Table.getTable("ServiceDefinition"));

				subQuery.addJoin(new Join("ServiceDefinition", "ReleaseToService", service_criteria, Join.INNER_JOIN));

				subQuery.addSelectColumn(Column.getColumn("ServiceDefinition", "SERVICEID"), 0);

				DerivedColumn column = new DerivedColumn("SERVICEID", subQuery);

				onlyCIinRelease= new Criteria(Column.getColumn("ServiceDefinition", "SERVICEID"), column, QueryConstants.IN);
			}
		}
		
		return onlyCIinRelease;
		
	}
	
	@Override
	protected boolean includeFieldInMetainfo(Field field, InputData inputData, NavigationInfo parentInfo) {
		boolean toinclude = super.includeFieldInMetainfo(field, inputData, parentInfo);

		if (toinclude && this.entity.getName().equals("release_downtime")) {
			DowntimeModuleInterface downTimesImpl = downtimesImplMap.get(this.entity.getName());
			return downTimesImpl.includeFieldInMetainfo(field, inputData, parentInfo);
		}

		return toinclude;
	}

	@Override
	public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) throws Exception {
		super.applyScopingRulesForSelectQuery(query, apiRequest);
		if (this.entity.getName().equals("release_downtime")) {
			downtimesImplMap.get(this.entity.getName()).applyScopingRulesForSelectQuery(query, apiRequest);
		}

	}

	@Override
	protected JSONArray converToJSONArray(APIRequest apiRequest, SelectQuery query, ListInfo listInfo) throws Exception {
		JSONArray result = super.converToJSONArray(apiRequest, query, listInfo);
		if (this.entity.getName().equals("release_downtime")) {
			downtimesImplMap.get(this.entity.getName()).scopeListData(apiRequest, query, listInfo, result);
		}

		return result;
	}
	
	@Override
	public void scopeEntityData(APIRequest apiRequest, EntityBeanObject obj) {
		super.scopeEntityData(apiRequest, obj);
		if (this.entity.getName().equals("release_downtime")) {
			downtimesImplMap.get(this.entity.getName()).scopeEntityData(apiRequest, obj);
		}
	}
	
	@Override
	protected void handleDelete(DataObject entityDO, APIRequest apiRequest, EntityBeanObject entityJSON)
			throws Exception {
		LOGGER.log(Level.INFO, "entityJSON to handle delete :: {0}", new Object[]{(entityJSON)});

		if (this.entity.getName().equals("release_downtime")) {
			DowntimeModuleInterface downtimesImpl = downtimesImplMap.get(this.entity.getName());

			if (downtimesImpl.canEditActualOnly(apiRequest) && "SCHEDULED_ACTUAL".equals(entityJSON.optString("time_type"))) {

				Long id = apiRequest.inputData.getCurrentEntityID();
				Field field = this.entity.getIdentifierField();
				String mainTable = field.getTableName();
				UpdateQueryImpl uq = new UpdateQueryImpl(mainTable);
				uq.setCriteria(new Criteria(Column.getColumn(mainTable, field.getColumnName()), id, QueryConstants.EQUAL));
				uq.setUpdateColumn("ACTUALSTARTTIME", null);
				uq.setUpdateColumn("ACTUALENDTIME", null);
				uq.setUpdateColumn("TIME_TYPE", "SCHEDULED");
				DataAccessUtil.getInstance().update(uq);

				return;
			}
		}

		super.handleDelete(entityDO, apiRequest, entityJSON);
	}
	
	@Override
	protected List<FieldDiff> addHistoryForOperation(Object id, String operation, String desc, DataObject newdo, DataObject olddo, NavigationInfo info, EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
		
		List<FieldDiff> historyDiffValues=null;
		
		if(!operation.equals("delete") && (this.entity.isHistoryNeeded() || (info!=null && info.getParentEntity().isHistoryNeeded()) )) {
			
			historyDiffValues = getDiff(olddo, newdo);
			
			getDiffForHtmlField(oldBean,olddo, newBean,newdo, historyDiffValues);
		}
		
		return historyDiffValues;
	}
	
    @Override
    public APIResult handleOperation(APIRequest apiRequest) throws SDPAPIException, Exception {
        String operationName = apiRequest.convenienceOperationName;
        if ("copy_scheduled_to_actual".equals(operationName)) {
            try {
                return copyScheduleToActual(apiRequest);
            } catch (Exception ex) {
                LOGGER.log(Level.SEVERE, ex.getMessage(), ex);
                EntityMessages em = new EntityMessages();
                em.addFailure(ex);
                apiRequest.er.addMessages(em);
                return new APIResult(apiRequest.er);
            }
        }
        if("downtime_sync_status".equals(operationName)){
			try {
				// Auth info is built for this custom operation, and this class's isAuthorized is
				// called, so "release_downtime" also passes the module check. No roles or bean are
				// supplied.
				AuthInfo authInfo = APIFrameworkUtil.getAuthInfoForCustomOperation(apiRequest.entity, apiRequest.operation, apiRequest.navigationInfo,operationName,true);
				Boolean isAuthorized = isAuthorized(authInfo, null, null, apiRequest);
				if(!isAuthorized){
					// Thrown inside the try, so the caller receives it as a failure message, not
					// an exception.
					throw new SDPAPIException(4002);
				}
				Boolean dtSyncStatus=DowntimeOPMSyncUtil.getInstance().isSyncDowntimeEnabled();
				JSONObject resultJSON=new JSONObject();
				resultJSON.put("sync_enabled", dtSyncStatus);
				EntityMessages em = new EntityMessages();
				// The sync flag is returned both as a success message payload and as the response
				// data.
				em.addMessageObject(MessageType.SUCCESS,2000,resultJSON);
				apiRequest.er.addMessages(em);
				apiRequest.er.setData(resultJSON);
				return new APIResult(apiRequest.er);
			}catch(Exception ex) {
				LOGGER.log(Level.SEVERE, ex.getMessage(), ex);
				EntityMessages em = new EntityMessages();
				em.addFailure(ex);
				apiRequest.er.addMessages(em);
				return new APIResult(apiRequest.er);
			}
		}
        if("sync_downtimes_with_opm".equals(operationName)){ // for Bulk Sync downtimes with OPM
  		  try {
            // Bulk sync needs sync enabled plus governor rights on the parent change for
            // "change_downtime". Any other entity name is treated as a release and needs release
            // super-user rights. The rights checks run even when sync is disabled.
            Boolean isSyncDowntimeEnabled=DowntimeOPMSyncUtil.getInstance().isSyncDowntimeEnabled();
              Boolean isSuperUser=false;
  			String entity_name=apiRequest.entity.getName();
  			Long parentEntityId=apiRequest.navigationInfo.getParentId();  
  			if(entity_name.equals("change_downtime")) {  	  
  				isSuperUser=AccessTheChange.getInstance().isChangeGovernor(apiRequest.userId, parentEntityId, null,null);
  			}else{
  				EntityBeanObject releaseObj= ReleaseUtil.getInstance().getReleaseBeanWithReqFields(parentEntityId);
  				isSuperUser=ReleaseAuthUtil.getInstance().isSuperUser(releaseObj, apiRequest.userId);
  			}
  			if(!isSyncDowntimeEnabled || !isSuperUser){  	  
  				throw new SDPAPIException(4002);
  			}
  			return syncDowntimesWithOPM(apiRequest);
  		  }
  		  catch(Exception ex){
  			  LOGGER.log(Level.SEVERE, ex.getMessage(), ex);
  			  EntityMessages em= new EntityMessages();
  			  em.addFailure(ex);
  			  apiRequest.er.addMessages(em);
  			  return new APIResult(apiRequest.er);
  		  }  		  
  		}
        return super.handleOperation(apiRequest);
    }
	
	/**
	 * Lists the requested downtimes under the parent's downtimes path, filtered by id, and fails
	 * with 4001 if none come back. It builds one edit payload per downtime and replaces the
	 * request's input with those payloads, then runs the entity handler's edit. The returned
	 * result wraps whatever edit recorded in apiRequest.er.
	 */
	public APIResult copyScheduleToActual(APIRequest apiRequest) throws Exception {
		try {
			Long parentIdForSubentity = apiRequest.navigationInfo.getParentId();
			String parent_entity_name= apiRequest.navigationInfo.getParentEntity().getPluralName();
			String entity_name= apiRequest.entity.getName();
			Long[] downtimeIds = apiRequest.inputData.getEntityIDs();
			
			JSONObject searchRule = RuleParser.getCriteriaObject("id", downtimeIds, 8);
			JSONObject list_info = new JSONObject();
			
			list_info.put("search_criteria", searchRule);
			String path="/"+parent_entity_name+"/"+parentIdForSubentity+"/downtimes";
			APIRequest downtimeRequest = SDPAPIUtil.invokeListAPICall(entity_name, list_info, path, apiRequest.userId, false, false);
			JSONArray downtimes = downtimeRequest.result.getResultJSON(EntityOperation.GET).getJSONArray("downtimes");
			
			if(downtimes==null || downtimes.length()==0) {
				throw new SDPAPIException(4001, Arrays.asList("downtimes"));
			}
			
			JSONArray inputJSONArr= new JSONArray();
			// Ids come from the listing, not the request, so requested ids that the list call does
			// not return are never edited.
			Long [] idsToUpdate = new Long [downtimes.length()];
			for(int i=0;i<downtimes.length();i++) {
				JSONObject downtime=downtimes.getJSONObject(i);
				idsToUpdate[i]=downtime.getLong("id");
				JSONObject inputJSON=new JSONObject();
				inputJSON.put("id", (downtime.getLong("id")));
				
				// These flags choose the case. For example, with no deployment schedule and a
				// downtime schedule of 10:00 to 12:00, case C1 sets both the deployment actual
				// and, when is_downtime is true, the downtime actual to 10:00 to 12:00. A
				// half-filled schedule, such as only a start, matches neither C1 nor C2 and falls
				// to C3.
				boolean hasCompleteDeploymentSchedule = (!downtime.isNull("deployment_scheduled_start") && !downtime.isNull("deployment_scheduled_end"));
				boolean hasNodeploymentSchedule = (downtime.isNull("deployment_scheduled_start") && downtime.isNull("deployment_scheduled_end"));
				boolean hasCompleteDowntimeSchedule = (!downtime.isNull("downtime_scheduled_start") && !downtime.isNull("downtime_scheduled_end"));
				boolean hasNoDowntimeSchedule = (downtime.isNull("downtime_scheduled_start") && downtime.isNull("downtime_scheduled_end"));
			
				// C1 : there is no deployment scheduled details and downtime is scheduled
				if(hasNodeploymentSchedule && hasCompleteDowntimeSchedule) {
					// C1.1 : copy the downtime scheduled to deployment actual
					inputJSON.put("deployment_actual_start", downtime.isNull("downtime_scheduled_start") ? JSONObject.NULL : downtime.getJSONObject("downtime_scheduled_start"));
					inputJSON.put("deployment_actual_end", downtime.isNull("downtime_scheduled_end") ? JSONObject.NULL : downtime.getJSONObject("downtime_scheduled_end"));
					if((Boolean)downtime.get("is_downtime")){
						inputJSON.put("downtime_actual_start", downtime.isNull("downtime_scheduled_start") ? JSONObject.NULL : downtime.getJSONObject("downtime_scheduled_start"));
						inputJSON.put("downtime_actual_end", downtime.isNull("downtime_scheduled_end") ? JSONObject.NULL : downtime.getJSONObject("downtime_scheduled_end"));
					}
				} 
				 // C2 : there is no downtime scheduled details and deployment is scheduled
				else if(hasNoDowntimeSchedule && hasCompleteDeploymentSchedule) {
					if((Boolean)downtime.get("is_downtime")){
						inputJSON.put("downtime_actual_start", downtime.isNull("deployment_scheduled_start") ? JSONObject.NULL : downtime.getJSONObject("deployment_scheduled_start"));
						inputJSON.put("downtime_actual_end", downtime.isNull("deployment_scheduled_end") ? JSONObject.NULL : downtime.getJSONObject("deployment_scheduled_end"));
					}
					inputJSON.put("deployment_actual_start", downtime.isNull("deployment_scheduled_start") ? JSONObject.NULL : downtime.getJSONObject("deployment_scheduled_start"));
					inputJSON.put("deployment_actual_end", downtime.isNull("deployment_scheduled_end") ? JSONObject.NULL : downtime.getJSONObject("deployment_scheduled_end"));
				} else {
					// C3 : otherwise update the actual fields with their own scheduled values
					inputJSON.put("deployment_actual_start", downtime.isNull("deployment_scheduled_start") ? JSONObject.NULL : downtime.optJSONObject("deployment_scheduled_start"));
					inputJSON.put("deployment_actual_end", downtime.isNull("deployment_scheduled_end") ? JSONObject.NULL : downtime.optJSONObject("deployment_scheduled_end"));
					if((Boolean)downtime.get("is_downtime")){
						inputJSON.put("downtime_actual_end", downtime.isNull("downtime_scheduled_end") ?JSONObject.NULL: downtime.optJSONObject("downtime_scheduled_end"));										
						inputJSON.put("downtime_actual_start",downtime.isNull("downtime_scheduled_start")?JSONObject.NULL:downtime.optJSONObject("downtime_scheduled_start"));
					}
				} 

				inputJSONArr.put(inputJSON);
			}
			
			
			// The request now carries only the built payloads, so edit sees these values and ids
			// in place of the original input.
			apiRequest.inputData = new InputData(inputJSONArr, apiRequest.entity, idsToUpdate);
			// Cleared before edit runs, so the request no longer carries the copy operation's
			// name.
			apiRequest.convenienceOperationName=null;
			// Lets code further along the edit path recognise edits made by this copy operation.
			apiRequest.setTransientValue("IS_COPY_OPERATION", Boolean.TRUE);
			((EntityHandler)EntityLocator.getEntityHandler(apiRequest.entity)).edit(apiRequest);
			
			return new APIResult(apiRequest.er);
			
		}catch (Exception ex) {
			LOGGER.log(Level.SEVERE, "Exception while copying scheduled time to actual time of Downtimes", ex);
			// Rethrown after logging; handleOperation converts it into a failure message.
			throw ex;
		}
	}
	
	/**
	 * Pages through matching downtimes 100 rows at a time from index 1 while list_info reports
	 * has_more_rows; for example, 250 matches are read at start indexes 1, 101 and 201. Each
	 * downtime is added to, updated in or deleted from OPM according to shouldSyncDowntime and
	 * whether it already has an integration id. Each outcome is recorded as a message on
	 * apiRequest.er.
	 */
	private APIResult syncDowntimesWithOPM(APIRequest apiRequest) throws Exception {
		try {
			int startIndex= 1;
			boolean hasMore= false;
	  		Long parentIdForSubentity = apiRequest.navigationInfo.getParentId();
	  		String entity_name= apiRequest.entity.getName();
	  		String parent_entity_name= apiRequest.navigationInfo.getParentEntity().getPluralName();
			Long[] downtimeIds = apiRequest.inputData.getEntityIDs();
			// Any entity name other than "change_downtime" is sent to OPM as the Release module.
			String module = entity_name.equals("change_downtime") ? "Change" : "Release";
			// Get all the downtimes based on the user input and sync each downtime
			do{
				JSONObject searchRule = RuleParser.getCriteriaObject("id", downtimeIds, 8);
				JSONObject list_info = new JSONObject().put("start_index", startIndex).put("row_count", 100);
				list_info.put("search_criteria", searchRule);
				String path="/"+parent_entity_name + "/" + parentIdForSubentity + "/downtimes";
				APIRequest downtimeRequest = SDPAPIUtil.invokeListAPICall(entity_name, list_info, path, apiRequest.userId, false, false);
				JSONObject downtimeResult = downtimeRequest.result.getResultJSON(EntityOperation.GET);
				JSONArray downtimes = downtimeResult.getJSONArray("downtimes");	
				JSONObject resultListInfo = downtimeResult.optJSONObject("list_info");
				// A missing list_info is treated as no further pages, ending the loop after this
				// page.
				hasMore = resultListInfo != null && resultListInfo.optBoolean("has_more_rows");
				
				// An empty page aborts the whole sync. handleOperation then adds the failure next
				// to messages already recorded for earlier pages.
				if(downtimes==null || downtimes.length()==0) {
					throw new SDPAPIException(4001, Arrays.asList("downtimes"));
				}
				for(int i=0;i<downtimes.length();i++) {
					JSONObject responseData=null;
					JSONObject downtime=downtimes.getJSONObject(i);
					// Epoch values come from the "value" member of each scheduled date object,
					// giving null when the object is absent and 0 when it lacks "value".
					Long ms=(downtime.optJSONObject("downtime_scheduled_start")!=null)?downtime.optJSONObject("downtime_scheduled_start").optLong("value"):null;
					Long msEnd=(downtime.optJSONObject("downtime_scheduled_end")!=null)?downtime.optJSONObject("downtime_scheduled_end").optLong("value"):null;
					String dtDesc=downtime.getString("description");
					JSONArray cisInvolved=downtime.optJSONArray("configuration_items");
					// A JSON null integration id marks a downtime not yet present in OPM.
					Long integrationId=(downtime.opt("integ_downtimeid")!=JSONObject.NULL)?downtime.getLong("integ_downtimeid"):null;
					Long downtimeId=downtime.optLong("id");
					String cis=DowntimeOPMSyncUtil.getInstance().getCIString(cisInvolved);
					if(DowntimeOPMSyncUtil.getInstance().shouldSyncDowntime(downtime)) {//downtime satisfies the sync criteria ,so add/update it in OPM
						if(integrationId==null) {//downtime to be added in OPM
							// A new downtime is added first; the OPM response is then handed to
							// handleOPMResponse with a null integration id.
							responseData = DowntimeOPMSyncUtil.getInstance().addDowntimeToOPM(parentIdForSubentity, downtimeId, dtDesc, ms, msEnd, cis,module);
							DowntimeOPMSyncUtil.getInstance().handleOPMResponse(responseData,parentIdForSubentity,downtimeId,integrationId,module,"Enabled");
						}else { //downtime updated in OPM
							responseData = DowntimeOPMSyncUtil.getInstance().updateDowntimeToOPM(parentIdForSubentity, integrationId, downtimeId, dtDesc, ms, msEnd, cis,module,"Enabled");
							DowntimeOPMSyncUtil.getInstance().handleOPMResponse(responseData,parentIdForSubentity,downtimeId,integrationId,module,"Enabled");
						}
					}else {//downtime does not satisfy the sync criteria so delete it from OPM if it already exists in OPM
						if(integrationId!=null) { //downtime already in OPM
							responseData=DowntimeOPMSyncUtil.getInstance().deleteDowntimeFromOPM(integrationId, parentIdForSubentity, downtimeId, module);
							DowntimeOPMSyncUtil.getInstance().handleDowntimeDeletion(responseData,parentIdForSubentity,downtimeId,integrationId,module);
						}
						// An ineligible downtime never sent to OPM is only logged to history and
						// reported as failed. Its responseData stays null, so no second message is
						// added below.
						if(integrationId==null) { //downtime does not meet the criteria for addition in OPM
							DowntimeOPMSyncUtil.getInstance().logHistory(parentIdForSubentity,downtimeId,SDPAPIUtil.getI18NString("downtime.sync.criteria.notmet"), module);
							EntityMessages em= new EntityMessages();
							em.addMessageObj(new Message(MessageType.FAILED,"Downtime not synced with OPM as it is not eligible for sync"));
							apiRequest.er.addMessages(em);
						}
					}
					// Only responses containing error or result produce a message; other responses
					// add nothing.
					if(responseData!=null && responseData.has("error")){
						EntityMessages em=new EntityMessages();
						em.addMessageObj(new Message(MessageType.FAILED,responseData.optJSONObject("error").optString("message")));
						apiRequest.er.addMessages(em);  
					}else if(responseData!=null && responseData.has("result")) {
						EntityMessages em=new EntityMessages();
						em.addMessageObj(new Message(MessageType.SUCCESS,"Downtime synced successfully with OPM"));
						apiRequest.er.addMessages(em);  
					}

				}
				// The step matches the row_count of 100 requested above.
				startIndex+=100;
			}while(hasMore);
	
			return new APIResult(apiRequest.er);
		
		}catch(Exception ex) {
			LOGGER.log(Level.SEVERE, "Exception while syncing downtimes with OPM", ex);
			throw ex;
		}
	}
	
	@Override
	protected JSONObject getMetaInfoFor(APIRequest apiRequest) throws Exception {
		JSONObject metainfo = super.getMetaInfoFor(apiRequest);

		if(this.entity.getName().equals("release_downtime")){
			JSONObject metainfoFields = metainfo.getJSONObject("fields");

			downtimesImplMap.get(this.entity.getName()).addAdditionalDataInMetaInfo(metainfoFields, apiRequest);

			if(apiRequest.navigationInfo!=null && apiRequest.navigationInfo.getEntityIdInPath("release")!=null && downtimesImplMap.get(this.entity.getName()).canEditActualOnly(apiRequest)){
				metainfoFields.getJSONObject("deployment_actual_start").put("mandatory",true);
				metainfoFields.getJSONObject("deployment_actual_end").put("mandatory", true);

				if(apiRequest.getEntityOrRelationshipName().contains("downtime") && apiRequest.entityId!=null){
					SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ReleaseDownTimeDetails"));
					sql.addSelectColumn(Column.getColumn("ReleaseDownTimeDetails","DTID"));
					sql.addSelectColumn(Column.getColumn("ReleaseDownTimeDetails","ISDOWNTIME"));
					sql.setCriteria(new Criteria(Column.getColumn("ReleaseDownTimeDetails","DTID"),apiRequest.entityId,QueryConstants.EQUAL));
					DataObject dObject = ResourcesUtil.getInstance().get(sql);
					Boolean is_downtime=(Boolean) dObject.getFirstValue("ReleaseDownTimeDetails", "ISDOWNTIME");

					if(is_downtime){
						metainfoFields.getJSONObject("downtime_actual_start").put("mandatory",true);
						metainfoFields.getJSONObject("downtime_actual_end").put("mandatory", true);
					}
				}
			}
		}

		return metainfo;
	}

	@Override
	protected EntityBeanObject getPartialFieldsForParentHistory(DataObject newdo) throws Exception {
		EntityBeanObject partialFields = super.getPartialFieldsForParentHistory(newdo);
		
		Set<String> fields=new HashSet<>(partialFields.keySet());
		
		for(String field : fields) {
			
			if(partialFields.isNull(field)) {
				partialFields.remove(field);
			}
			
			// Do not show history for  configuration_items and service_to_be_down fields in Change/Release
			if(field.equalsIgnoreCase("configuration_items") || field.equalsIgnoreCase("service_to_be_down")){
				partialFields.remove(field);
			}
			
		}
		
		return partialFields;
	}
	
	@Override
	protected Object getNameForReferEntity(Object value, Field field) throws Exception{
		return value;
	}                                                                                               
}
