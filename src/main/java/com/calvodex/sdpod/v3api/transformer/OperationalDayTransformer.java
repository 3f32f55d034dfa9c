/*
 * Shapes one operational day's JSON after the base transform. Working days get a computed
 * hours_of_operation, while non-working days lose their hours, exclude_weeks and day_type keys.
 * Every day then loses operational_hour_id and gets exclude_weeks rebuilt as an id-name array.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.OperationalHourUtil;

import java.util.Map;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class OperationalDayTransformer extends EntityTransformer {
    
    static private Logger logger = Logger.getLogger(OperationalDayTransformer.class.getName());
    
    public OperationalDayTransformer(Entity entity){
        super(entity);
    }
    
    @Override
    public void transformEntityJSON(EntityBeanObject entityJson,ListInfo listInfo,Map additionalInfo,NavigationInfo navInfo) throws Exception{
        super.transformEntityJSON(entityJson,listInfo,additionalInfo,navInfo);
        // optBoolean yields false when is_working is missing, so such days take the non-working
        // branch.
        Boolean isWorkingDay = entityJson.optBoolean("is_working");
        
        if(isWorkingDay){
            JSONObject hoursOfOperation = OperationalHourUtil.getInstance().getHoursOfOperation(entityJson);
            entityJson.put("hours_of_operation", hoursOfOperation);
        }else{
            entityJson.remove("hours_of_operation");
            entityJson.remove("exclude_weeks");
            entityJson.remove("day_type");
        }
        entityJson.remove("operational_hour_id");
        
        // For non-working days, exclude_weeks was just removed, so the util receives optString's
        // default for a missing key, and exclude_weeks is put back.
        JSONArray workingWeeks = OperationalHourUtil.getInstance().populateIdNameForWorkingWeeks(entityJson.optString("exclude_weeks"));
        entityJson.put("exclude_weeks", workingWeeks);
    }
    
}
