/*
 * Handles status lookups by adding three status fields to those used for allowed values. When the
 * referring entity is named "request" (in any case), it also hands the inherited allowed-values
 * criteria to the work-order validation utility to be adjusted.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Criteria;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.servicedesk.workorder.util.WorkOrderValidationUtil;

import org.json.JSONObject;

public class StatusHandler extends CachedEntityHandler {

    public StatusHandler(Entity entity) {
        super(entity);
    }

    @Override
    protected String[] getFieldsForAllowedValues() {
        String[] parentAllowedFieldsArray = super.getFieldsForAllowedValues();
        // The array holds the parent's fields plus three; after the copy loop i equals the parent
        // length, so with two inherited fields the extras go to indexes 2, 3 and 4.
        String[] fieldsForAllowedValues = new String[parentAllowedFieldsArray.length + 3];
        int i = 0;
        for(i=0; i<parentAllowedFieldsArray.length; i++){
            fieldsForAllowedValues[i] = parentAllowedFieldsArray[i];
        }
        fieldsForAllowedValues[i] = "internalname";
        fieldsForAllowedValues[i+1] = "pending";
        fieldsForAllowedValues[i+2] = "stopclock";
        return fieldsForAllowedValues;
    }


    @Override
    public Criteria getCriteriaForAllowedValues(Entity referringEntity, Field referringField, Long referringEntityId, JSONObject thisEntityJSON, Long currentValueInDB, APIRequest apiRequest) throws Exception {
        Criteria parentCriteria = super.getCriteriaForAllowedValues(referringEntity, referringField, referringEntityId, thisEntityJSON, currentValueInDB, apiRequest);
        //this override is specific to workorder (request)
        if(referringEntity != null && referringEntity.getName().equalsIgnoreCase("request")){
            parentCriteria = WorkOrderValidationUtil.getInstance().getCriteriaForStatusField(referringField, referringEntityId, thisEntityJSON, currentValueInDB, apiRequest, parentCriteria);
        }
        return parentCriteria;
    }
}
