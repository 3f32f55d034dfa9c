/*
 * Restores technicians by reading one JSON file per subdirectory of the technician backup folder
 * and updating the matching user in the target instance. For each record, the source user id is
 * mapped to a target id through the orguser mapping. The JSON is then rebuilt by the inherited
 * reconstruction, its site associations are pruned, and its roles are resolved. One of two
 * internal update APIs is called, depending on whether the user is already a portal technician. A
 * failed update is only logged, and a successful one records old versus new portal_tech_id under
 * technician.
 */
package com.calvodex.servicedesk.optoop.handlers;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.mdh.MDHUsers;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.UserAPIUtil;
import com.calvodex.sdpod.v3api.workflow.action.InternalAPICallDetail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TechnicianRestoreHandler extends ImportInstanceAPIHandler {
	/**
	 * The logger is named after ImportInstanceInitializer, so messages appear under that class's
	 * logger category.
	 */
	private static final Logger LOGGER = Logger.getLogger(ImportInstanceInitializer.class.getName());
	private static final String ASSOCIATED_SITES="associated_sites";
	private static final String CUSTOM="custom";
	
	@Override
	protected void invokeUpdateAPIForEntity(String updateOperationaName) throws Exception {
		
		// The folder is the restore root taken from thread-local additional info plus the
		// technician entity's API path. If the folder is absent, nothing is restored.
		File technicianDirectory = new File(MDHThreadLocal.getAdditionalInfo("INSTANCE_LEVEL_BACKUP_RESTORE_PATH") + (Entity.getByName("technician")).getPath());
		if(technicianDirectory.exists()) {
			// Each child is expected to be a directory holding a JSON file named after itself.
			// Children without that file are skipped.
			for(File technicianJSONDirectory : technicianDirectory.listFiles()) {
				File technicianJSONFile = new File(technicianJSONDirectory.getPath()+ File.separator + technicianJSONDirectory.getName() + ".json");
				if(technicianJSONFile.exists()) {
					JSONObject technicianJSONObject = new JSONObject(FileUtils.readFileToString(technicianJSONFile, StandardCharsets.UTF_8));
					
					// id is required, because getLong throws for a record without it.
					Long oldUserID = technicianJSONObject.getLong("id");
					Long newUserID = oldUserID;
					// portal_tech_id is taken out of the payload and kept as the source side of
					// the mapping. The key must be present, since remove returns null otherwise
					// and toString then throws.
					Long oldPortalTechId = Long.valueOf(technicianJSONObject.remove("portal_tech_id").toString());
					
					
					// The target id comes from the orguser entity's id mapping, not from a
					// technician mapping.
					newUserID = getTargetEntityIdForSourceEntityId(InstanceBREntityMetaDataHolder.InstanceEntity.getEntity("orguser"), oldUserID);
					
					InternalAPICallDetail.InternalAPICallResult techUpdateApiCallResult = null;
					JSONObject resultantJSON = null;
					technicianJSONObject.put("id", newUserID);
					
					// The inherited reconstruction adjusts the JSON in place, and only after it
					// runs are the sites and roles changed here.
					reconstructRestoreJSON(InstanceBREntityMetaDataHolder.InstanceEntity.getEntity("technician"), null, technicianJSONObject, null);
					JSONObject updateTechJson = null;
					
					
					// associated_sites must be present, because getJSONArray throws otherwise.
					JSONArray siteAssJSONArray=technicianJSONObject.getJSONArray(ASSOCIATED_SITES);
					// This flag becomes TRUE once the default site id is found among the
					// associations. If it is still FALSE after the loop, the default site is
					// appended.
					boolean isTechnicianNotAssociatedWithBaseSite=Boolean.FALSE;
					for(Iterator<Object> siteAssIte=siteAssJSONArray.iterator();siteAssIte.hasNext();) {
						JSONObject siteJSON=(JSONObject)siteAssIte.next();
						Long newSiteID = siteJSON.getLong("id");
						// The default site is kept without checking its configuration.
						if (newSiteID.equals(ServiceDeskUtil.getInstance().getDefaultSiteId())) {
							isTechnicianNotAssociatedWithBaseSite=Boolean.TRUE;
							continue;
						}
						
						// A non-default site stays only if its configuration map has key 7 and
						// that value equals custom, ignoring case. Other sites are removed through
						// the iterator itself. For example, [default, A(custom), B(no key 7)]
						// leaves [default, A].
						HashMap configMap = SiteRestoreHandler.getSiteConfigurationSettings(newSiteID);
						if(!configMap.containsKey(7) || !CUSTOM.equalsIgnoreCase(configMap.get(7).toString())){
							//remove site which does not have custom level
							siteAssIte.remove();
						}
						
					}
					// This append ensures every restored technician is associated with the default
					// site.
					if(!isTechnicianNotAssociatedWithBaseSite) {
						siteAssJSONArray.put(new JSONObject().put("id", ServiceDeskUtil.getInstance().getDefaultSiteId()));
					}
					
					// Roles are resolved after the sites and before the payload is wrapped under
					// technician.
					handleAssociatedRole(technicianJSONObject);
					updateTechJson= new JSONObject().put("technician", technicianJSONObject);
					
					// A user who is not yet a portal technician is promoted through the user
					// entity's change_as_technician operation. An existing technician is updated
					// through the technician entity instead.
					if (!(MDHUsers.getInstance().isPortalTechnician(newUserID))) { // technician is not present in destination portal tech table
						// Basic, authorization and security validation are all skipped for this
						// internal call, which runs as the thread's current user.
						techUpdateApiCallResult = InternalAPICallDetail.InternalAPICallBuilder.getBuilderForUpdateAPI(Entity.getByName("user"), newUserID, updateTechJson).setUserId(MDHThreadLocal.getUserId())
								.setConvenienceOperation("change_as_technician")
								.setSkipBasicValidation(Boolean.TRUE)
								.setSkipAuthorization(Boolean.TRUE)
								.setSkipSecurityValidation(Boolean.TRUE)
								.buildAndInvoke();
						
						resultantJSON = techUpdateApiCallResult.getResultJSON();
						
						// A failure is only logged, and the loop moves on to the next file.
						if(!techUpdateApiCallResult.isAPICallSuccessfull()) {
							LOGGER.log(Level.INFO, " :: !!! Failure !!! Techincian upadation was failed for userID !!! :: " + newUserID + " :: failure response :: " + resultantJSON);
						}
					} else {
						LOGGER.log(Level.INFO, " :: !!! User already a technician in restoration setup !!! :: " + newUserID);
						// associated_roles is left out of the payload for users who are already
						// technicians, so this update sends no roles.
						updateTechJson.getJSONObject("technician").remove("associated_roles");
						techUpdateApiCallResult = InternalAPICallDetail.InternalAPICallBuilder.getBuilderForUpdateAPI(Entity.getByName("technician"), newUserID, updateTechJson).setUserId(MDHThreadLocal.getUserId())
								.setSkipBasicValidation(Boolean.TRUE)
								.setSkipAuthorization(Boolean.TRUE)
								.setSkipSecurityValidation(Boolean.TRUE)
								.buildAndInvoke();
						
						resultantJSON = techUpdateApiCallResult.getResultJSON();
						
						if(!techUpdateApiCallResult.isAPICallSuccessfull()) {
							LOGGER.log(Level.INFO, " :: !!! Failure !!! Techincian upadation was failed for userID !!! :: " + newUserID + " :: failure response :: " + resultantJSON);
						}
					} 				
					// The mapping is recorded only after a successful call, using the
					// portal_tech_id from the response's technician object. For example, source
					// 101 might map to target 2005.
					if(resultantJSON != null && techUpdateApiCallResult.isAPICallSuccessfull()) {
						addOldVsNewIdForEntity("technician",oldPortalTechId, resultantJSON.getJSONObject("technician").getLong("portal_tech_id"),Boolean.TRUE);
                    }
					
						
				}
			}
		}
	}
	/**
	 * Keeps only the role ids that the role list API returns for the current user, each reduced to
	 * {id}. If none remain, the SDGuest role id is used, so the payload always carries at least
	 * one role.
	 */
	private void handleAssociatedRole(JSONObject technicianJSONObject) throws JSONException, Exception {
		if(technicianJSONObject.has("associated_roles")) {
			  JSONObject listInfoObj = new JSONObject()
		                .put("row_count", ExportImportUtil.ROW_COUNT_VALUE)
		                .put("get_total_count", Boolean.TRUE)
		                .put("start_index", 1)
		                .put("search_criteria", new JSONArray().put(new JSONObject("{\"condition\":\"eq\",\"field\":\"id\",\"logical_operator\":\"IN\",\"values\":[]}")))
		                .put("fields_required", new JSONArray().put("id"));

		        JSONArray associated_roleArray = technicianJSONObject.getJSONArray("associated_roles");
		        for (int i = 0; i < associated_roleArray.length(); i++) {
		            // Every listed role needs a numeric id, because getLong throws otherwise.
		            listInfoObj.getJSONArray("search_criteria").getJSONObject(0).getJSONArray("values").put(associated_roleArray.getJSONObject(i).getLong("id"));
		        }
		        
		        Entity entityObj = Entity.getByName("role");
		        
		        
		        InternalAPICallDetail.InternalAPICallResult rolegetAPIResult = InternalAPICallDetail.InternalAPICallBuilder.getBuilderForGetListAPI(entityObj, listInfoObj).setUserId(MDHThreadLocal.getUserId()).buildAndInvoke();
		        JSONObject[] allowedRolesArray = (JSONObject[])rolegetAPIResult.getApiResult().er.getData();
		        List<JSONObject> filteredList = Arrays.asList(allowedRolesArray).stream()
		                .map(jsonObject -> {
		                    JSONObject filteredObject = new JSONObject();
		                    filteredObject.put("id", jsonObject.get("id"));
		                    return filteredObject;
		                })
		                .collect(Collectors.toList());
		        // This covers an empty source list as well as the case where every id went
		        // unmatched.
		        if(filteredList.isEmpty()) {
		        	filteredList.add(new JSONObject().put("id", UserAPIUtil.getInstance().getRoleId("SDGuest")));
		        }
		        technicianJSONObject.put("associated_roles", filteredList);
		}
	}
}
