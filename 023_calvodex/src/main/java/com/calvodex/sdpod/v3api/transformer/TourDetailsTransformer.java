/*
 * Reshapes product-tour records for two cases chosen from the current API request. For a single
 * GET (an id and no listInfo), the progresses array collapses into one user_progress object
 * stamped with the current time. For a searched listing that is not a convenience operation, it
 * attaches slide details and a progress object fetched through ProductTourUtil. That progress
 * belongs to the logged-in user, or to the userid given in search_fields. Both cases read the
 * request through APIContext, so a request must be set for the current call.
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

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class TourDetailsTransformer extends EntityTransformer{

    public TourDetailsTransformer(Entity entity) {
        super(entity);
    }

    @Override
    public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception {
        super.transformEntityJSON(entityJSON, listInfo,additionalInfo, navInfo);
        EntityOperation operation = APIContext.getAPIRequest().operation;
        if(operation == EntityOperation.GET && entityJSON.has("id") && listInfo == null ){
            JSONArray tourProgressArray=entityJSON.getJSONArray("progresses");
            JSONObject userProgressObj =null;
            // Only the first progress entry is used; an empty array leaves userProgressObj null,
            // and that null is what gets put as user_progress.
            if(tourProgressArray.length() >0){
                userProgressObj = new JSONObject();
                userProgressObj = tourProgressArray.getJSONObject(0);
                userProgressObj.put("current_time", SDPAPIUtil.getDateTimeObject(System.currentTimeMillis()));
            }
            entityJSON.put("user_progress",userProgressObj);
            // progresses is removed after its first entry has been copied out, so the
            // single-record response carries only user_progress.
            entityJSON.remove("progresses");
        }
        if(entityJSON.has("id") && listInfo !=null && listInfo.getListInfo().has("search_fields") && APIContext.getAPIRequest().convenienceOperationName == null) { // searched listing only, not for convenience operations
            Long tourId=(Long)entityJSON.getLong("id");
            JSONArray slidedetailsArray=ProductTourUtil.getInstance().getTourSlideDetails(tourId);
            entityJSON.put("slide_details",slidedetailsArray);
            JSONObject searchObj = listInfo.getListInfo().getJSONObject("search_fields");
            Long userId=APIContext.getLoggedInUserId();
            // A userid in search_fields replaces the logged-in user, so the listing can show
            // another user's progress.
            if(searchObj.has("userid")) {
                userId=(Long)searchObj.getLong("userid");
            }
            JSONObject tourProgressObj=ProductTourUtil.getInstance().getUserTourProgessObj(tourId,userId);
            entityJSON.put("user_progress",tourProgressObj);
        }
    }

}
