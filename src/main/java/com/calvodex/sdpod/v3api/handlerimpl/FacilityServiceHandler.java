/*
 * Narrows the allowed values offered for facility_service reference fields to those tied to a
 * space. A dynamic module descending from space uses the referring record's ID, and the
 * space_facility_service_association entity uses the navigation parent ID. The resulting
 * association criteria is ANDed onto the superclass criteria. The handler also opts into the new
 * UDF flow and limits allowed-value results to id, name and template.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Criteria;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.utils.SpaceUtil;
import com.calvodex.servicedesk.v3api.entity.SDModule;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;

import java.util.ArrayList;

import org.json.JSONObject;

public class FacilityServiceHandler extends DefaultEntityHandler {
	public FacilityServiceHandler(Entity entity) {
        super(entity);
    }
	
	@Override
	protected Criteria getBaseCriteriaForAllowedValues(Criteria crit, Entity referringEntity, Field referringField, Long referringEntityId, JSONObject thisEntityJSON, ArrayList<Long> currentValueInDB,APIRequest apiRequest) throws Exception {
        crit = super.getBaseCriteriaForAllowedValues(crit, referringEntity, referringField, referringEntityId, thisEntityJSON, currentValueInDB,apiRequest);
        Criteria associatedCrit = null;
        if(referringEntity.isDynamicEntity()) {
        	 SDModule module = SDModuleUtil.getModuleDetails(referringEntity.getName());
        	 if(module != null && module.isDescendantOf(Entity.getByName("space")) && referringField.getName().equals("facility_service")) {
        		 associatedCrit = SpaceUtil.getFacilityServiceAssoCriteriaForAllowedValues(referringEntityId);
        	 }
         }
        else if("space_facility_service_association".equals(referringEntity.getName()) && "facility_service".equals(referringField.getName()) && apiRequest.navigationInfo.getParentId() != null) {
        	 associatedCrit = SpaceUtil.getFacilityServiceAssoCriteriaForAllowedValues(apiRequest.navigationInfo.getParentId());
        }
        // With no base criteria, the association criteria is used alone, and it may itself be null
        // when neither case above matched.
        crit = crit != null ? crit.and(associatedCrit) : associatedCrit;
        return crit;
    }
	
	protected boolean isNewUDFFlow() {
		return true;
	}
	 protected String[] getFieldsForAllowedValues() {
	        return new String[] {"id", "name", "template"};
	    }

}
