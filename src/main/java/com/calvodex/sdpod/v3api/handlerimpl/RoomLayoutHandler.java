/*
 * Handles room layouts as an admin entity, offering id, name and icon_name for allowed values.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;

import org.json.JSONArray;

public class RoomLayoutHandler extends AdminEntityHandler 
{

	public RoomLayoutHandler(Entity entity) {
		super(entity);
	}
	
	protected String[] getFieldsForAllowedValues() 
	{
		return new String[] {"id","name","icon_name"};
	}
	
	
	@Override
	public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest)
			throws Exception 
	{
		// For media, the passed roles are replaced: ViewSpace when the auth info has a parent,
		// ConfigureSpace when it has none. Other entities keep their roles.
		if(apiRequest.entity.getName().equals("media"))
		{
			if(info.parentInfo!=null)
			{
				definedRoles= new JSONArray().put("ViewSpace");
			}
			else
			{
				definedRoles= new JSONArray().put("ConfigureSpace");
			}
		}
		boolean isAuthorized =super.isAuthorized(info, definedRoles, eob, apiRequest);
		return isAuthorized;
	}
	
}
