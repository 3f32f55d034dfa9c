/*
 * Admin handler for space amenities with the same allowed-value fields and media role substitution
 * as the room layout and criticality handlers.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;

import org.json.JSONArray;

public class SpaceAmenityHandler extends AdminEntityHandler {


    public SpaceAmenityHandler(Entity entity) {
        super(entity);
    }
	@Override
    protected String[] getFieldsForAllowedValues()
	{
		return new String[] {"id","name","icon_name"};
	}

	@Override
	public boolean isAuthorized(AuthInfo info,JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
		// Media requests ignore the passed roles; a request carrying parent info needs ViewSpace,
		// while one without needs ConfigureSpace.
		if(apiRequest.entity.getName().equals("media"))
		{
			if(info.parentInfo != null)
			{
				definedRoles = new JSONArray().put("ViewSpace");
			}
			else
			{
				definedRoles = new JSONArray().put("ConfigureSpace");
			}
		}
		boolean  isAuthorized  = super.isAuthorized(info, definedRoles, eob, apiRequest);
		return isAuthorized;
	}  
}
