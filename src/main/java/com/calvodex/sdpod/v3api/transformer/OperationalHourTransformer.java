/*
 * Fills in an operational hour's JSON after the base transform. When an API request is active and
 * the JSON has no days_of_operation, or an empty array, it issues an internal list call on
 * operational_day. That call filters by operational_hour_id equal to this record's id, and the
 * returned operational_day array is copied in. Hours_of_operation is then computed from the
 * resulting JSON. Both steps are skipped when there is no API request or the id is null.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.OperationalHourUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.Map;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class OperationalHourTransformer  extends EntityTransformer {
    
    static private Logger logger = Logger.getLogger(OperationalHourTransformer.class.getName());
    
    public OperationalHourTransformer(Entity entity){
        super(entity);
    }
    
    @Override
    public void transformEntityJSON(EntityBeanObject entityJson,ListInfo listInfo,Map additionalInfo,NavigationInfo navInfo) throws Exception{
        super.transformEntityJSON(entityJson,listInfo,additionalInfo,navInfo);

        APIRequest apiReq = APIContext.getAPIRequest();
        String operationalHourId = entityJson.optString("id");
        
        if(apiReq != null && operationalHourId != null){
            // Days already in the JSON are kept as they are; only a missing or empty array
            // triggers the lookup.
            if(entityJson.optJSONArray("days_of_operation") == null || entityJson.optJSONArray("days_of_operation").length() == 0){
                // The criteria object has the shape of a list_info search_criteria: field
                // operational_hour_id, condition is, and the id text as the value.
                JSONObject searchCriteria = new JSONObject();
                searchCriteria.put("field", "operational_hour_id");
                searchCriteria.put("value", operationalHourId);
                searchCriteria.put("condition", "is");
                
                JSONObject newListInfo = new JSONObject();
                newListInfo.put("search_criteria", searchCriteria);
                
                APIRequest daysOfOperationGetAll = SDPAPIUtil.invokeListAPICall("operational_day", new JSONObject().put("list_info", newListInfo), null, null, null, null, Boolean.TRUE, Boolean.FALSE, null, null, null, Boolean.TRUE);
                // On a failed call, or a result equal to JSONObject.NULL, days_of_operation stays
                // as it was, and hours are computed from that.
                if(SDPAPIUtil.isAPICallSuccessfull(daysOfOperationGetAll)){
                    JSONObject result = daysOfOperationGetAll.result.er.getResultJSON(EntityOperation.GET);
                    if(!JSONObject.NULL.equals(result)){
                        JSONArray daysOfOperationArr = result.optJSONArray("operational_day");
                        entityJson.put("days_of_operation", daysOfOperationArr);
                    }
                }
            }
            // This runs whether or not the lookup above found any days.
            JSONObject hoursOfOperation = OperationalHourUtil.getInstance().getHoursOfOperation(entityJson);
            entityJson.put("hours_of_operation", hoursOfOperation);
        }
    }
}
