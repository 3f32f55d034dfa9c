/*
 * Adds progress and slide data to product tour records after the base transform. For a GET of a
 * single record, the first entry of progresses becomes user_progress, stamped with the current
 * time. When no convenience operation is set, slide details are attached, and user_progress is
 * replaced with ProductTourUtil's value for the logged-in user. Both blocks can apply to the same
 * record, and the second write wins.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.servicedesk.utils.ProductTourUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class TourDetailsTransformer extends EntityTransformer
{

	public TourDetailsTransformer(Entity entity)
	{
		super(entity);
	}

	@Override
	public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception
	{
		super.transformEntityJSON(entityJSON, listInfo, additionalInfo, navInfo);
		
		EntityOperation operation = APIContext.getAPIRequest().operation;
		
		// An empty progresses array leaves user_progress null; progresses is removed in both
		// cases.
		if(operation ==EntityOperation.GET && entityJSON.has("id") && listInfo == null){
			
			JSONArray tourProgressArray = entityJSON.getJSONArray("progresses");
			JSONObject userProgressObj = null;
			if(tourProgressArray.length()>0) 
			{
				userProgressObj = new JSONObject();
				userProgressObj = tourProgressArray.getJSONObject(0);
				userProgressObj.put("current_time", SDPAPIUtil.getDateTimeObject(System.currentTimeMillis()));
			}
			
			entityJSON.put("user_progress", userProgressObj);
			
			entityJSON.remove("progresses");
			
		}
		
		// This block runs after the one above, so for a single-record GET it overwrites the
		// user_progress just set.
		if(entityJSON.has("id") && APIContext.getAPIRequest().convenienceOperationName == null){
			
			Long tourId = entityJSON.getLong("id");
			
			JSONArray slidedetailsArray = ProductTourUtil.getInstance().getTourSlideDetails(tourId);
			
			ArrayList<EntityBeanObject> eblist = new ArrayList<EntityBeanObject>();
			for (int i = 0; i < slidedetailsArray.length(); i++) 
			{
				// Each slide is wrapped as a bean object of this transformer's own entity.
				eblist.add(EntityBeanObject.getNewBeanObject(entity, slidedetailsArray.getJSONObject(i)));
			}
			entityJSON.put("slide_details", eblist);
			
			Long userId = APIContext.getLoggedInUserId();
			JSONObject tourProgressObj = ProductTourUtil.getInstance().getUserTourProgessObj(tourId, userId);
			entityJSON.put("user_progress", tourProgressObj);
		}
	}
	
}
