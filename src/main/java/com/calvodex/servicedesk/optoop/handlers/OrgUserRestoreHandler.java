/*
 * Replaces the update step for org users with bulk deletes. It reads the old ids listed under
 * orgusers:inactiveuser in the special-handling map, maps each to its target id, and deletes them
 * through the internal bulk API in batches of at most 100. The orguser entity is used when MDH
 * setup is on, and the user entity otherwise. Each batch result is only logged, so a failed batch
 * does not stop later ones. The operation name passed in is not read.
 */
package com.calvodex.servicedesk.optoop.handlers;

import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.workflow.action.InternalAPICallDetail;
import com.calvodex.servicedesk.optoop.handlers.InstanceBREntityMetaDataHolder.InstanceEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class OrgUserRestoreHandler extends ImportInstanceAPIHandler {
	
	private static final Logger LOGGER = Logger.getLogger(ImportInstanceInitializer.class.getName());

	@Override
	protected void invokeUpdateAPIForEntity(String updateOperationaName) throws Exception {
	
		if (getSpecialHandlingObject().containsKey("orgusers:inactiveuser")) {
			
			int batchSize = 100;
			
			List<Long> inactiveUsersOldIDList = (List<Long>) getSpecialHandlingObject().get("orgusers:inactiveuser");
			
			// Example: 250 ids give batches covering indexes 0–99, 100–199 and 200–249. Math.min
			// caps the last batch at the list size, so it holds 50 ids.
			for(int i=0; i < inactiveUsersOldIDList.size(); i += batchSize) {
				int endIndex = Math.min(i + batchSize, inactiveUsersOldIDList.size());
				List<Long> inactiveUsersNewIDArray = new ArrayList<Long>();
				
				for(int j = i; j<endIndex; j++) {
					Long newUserID = null;
					
					newUserID = getTargetEntityIdForSourceEntityId(InstanceEntity.getEntity("orguser")
							, inactiveUsersOldIDList.get(j));
					inactiveUsersNewIDArray.add(newUserID);
				}
				if(inactiveUsersNewIDArray.size() > 0) {
					InternalAPICallDetail.InternalAPICallResult apiCallResult = null;
					
					if (MDHSettings.getInstance().isMDHSetup()) {
						// The bulk call runs as the user held in MDHThreadLocal for the current
						// thread.
						apiCallResult = InternalAPICallDetail.InternalAPICallBuilder.getBuilderForBulkAPI(Entity.getByName("orguser"), EntityOperation.DELETE, inactiveUsersNewIDArray.toArray(new Long[inactiveUsersNewIDArray.size()]), null)
								.setUserId(MDHThreadLocal.getUserId())
								.buildAndInvoke();
					}
					else {
						 apiCallResult = InternalAPICallDetail.InternalAPICallBuilder.getBuilderForBulkAPI(Entity.getByName("user"), EntityOperation.DELETE, inactiveUsersNewIDArray.toArray(new Long[inactiveUsersNewIDArray.size()]), null)
								.setUserId(MDHThreadLocal.getUserId())
								.buildAndInvoke();
					}
					
					JSONObject resultantJSON = apiCallResult.getResultJSON();
					
					// Failure is logged at INFO level with the result JSON, and no exception is
					// raised.
					if(apiCallResult.isAPICallSuccessfull()) {
						LOGGER.log(Level.INFO," :: Users are deleted to make inactive users was sucessfully done :: "+resultantJSON);
					}
					else {
						LOGGER.log(Level.INFO," :: !!! Failure !!! User deletetion to make inactive users was failed !!! :: "+resultantJSON);
					}
				}
			}
		}
	}
}
