/*
 * Handles worklog types on top of cached entity handling. A DataAccessException raised by the
 * parent delete is swallowed, so it never reaches the caller. The fields offered for allowed
 * values are the parent's list with "color" appended.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;

public class WorklogTypeHandler extends CachedEntityHandler {

    public WorklogTypeHandler(Entity entity) {
        super(entity);
    }
    
    @Override
	protected void handleDelete(DataObject entityDO, APIRequest apiRequest, EntityBeanObject entityJSON) throws DataAccessException,Exception  {
    	try {
    		// Only DataAccessException is caught here; any other exception from the parent delete
    		// still propagates.
    		super.handleDelete(entityDO, apiRequest, entityJSON);
    	}catch(DataAccessException e) {
    		//Exception is handled to suppress DataAccess exception
    	}
    }
    
    /**
     * The method copies the parent's names into an array one slot longer, and the loop leaves i
     * equal to the parent length, so "color" lands last. For example, a two-entry parent list
     * yields three entries with "color" at index 2.
     */
    protected String[] getFieldsForAllowedValues() {
		String[] parentAllowedFieldsArray = super.getFieldsForAllowedValues();
		String[] fieldsForAllowedValues =  new String[parentAllowedFieldsArray.length + 1];
		int i = 0;
		for(i=0; i<parentAllowedFieldsArray.length; i++) {
			fieldsForAllowedValues[i] = parentAllowedFieldsArray[i];
		}
		fieldsForAllowedValues[i] = "color";
		
		return fieldsForAllowedValues;
	}
}
