/*
 * Adds extra data to support group JSON after the base transform. Outside asset builds it adds
 * operational hours and marks each listed technician with an is_ai_agent flag. For the me_opm
 * client it blanks the site on unfiltered lists when that site is the default one. Failures in
 * that last step are logged and ignored.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.OperationalHourUtil;
import com.calvodex.sdpod.v3api.utils.UserAPIUtil;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class SupportGroupEntityTransformer extends EntityTransformer{
	
	Logger logger = Logger.getLogger(this.getClass().getName());
    public SupportGroupEntityTransformer(Entity entity) {
        super(entity);
    }
    
    @Override
    public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception {
        super.transformEntityJSON(entityJSON, listInfo, additionalInfo, navInfo);
        
        
		if(!ServiceDeskUtil.getInstance().isAssetBuild()) {
			OperationalHourUtil.getInstance().getOHDataForAssociationBasedOnType(navInfo, entityJSON.getId(), entityJSON);
		}
		JSONArray technicians = entityJSON.optJSONArray("technicians");
		// Each technician entry must carry an id; the flag is looked up with one call per entry.
		if(technicians != null && !technicians.isEmpty()) {
    		for(int i = 0; i< technicians.length(); i++) {
    			JSONObject techObj = technicians.getJSONObject(i);
    			Long techId = techObj.getLong("id");
    			techObj.put("is_ai_agent", UserAPIUtil.getInstance().isAIAgentTech(techId));
    		}
    	}
		try {
			String apiClient = APIContext.getAPIRequest().getAPIClient();
			// Only for me_opm requests without search_criteria: when the group's site id equals
			// the default site id, site is set to null. Any exception here, such as a missing site
			// object, is caught below.
			if("me_opm".equals(apiClient) && !APIContext.getAPIRequest().inputData.getListInfo().getListInfo().has("search_criteria") && ServiceDeskUtil.getInstance().getDefaultSiteId().equals(entityJSON.optJSONObject("site").getLong("id"))) {
				entityJSON.put("site", (JSONObject) null);
			}
		}catch(Exception e) {
			// Logged at INFO with only the message; the JSON keeps whatever was already set.
			logger.log(Level.INFO, "IGNORING OPM BACKWARD COMPATIBILITY HANDLING FAILURE {0}", e.getMessage());
		}
	}
    
}
