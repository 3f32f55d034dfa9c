/*
 * Adds a downtime_hrs text to downtime JSON, computed from the actual start and end times. The
 * base transform is not called.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

import java.util.Map;

public class DowntimeTransformer extends EntityTransformer{

    public DowntimeTransformer(Entity entity) {
        super(entity);
    }

    @Override
    public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception {
        Long start_time=entityJSON.getDateTimeValue("actual_start_time");
        Long end_time=entityJSON.getDateTimeValue("actual_end_time");
        // Both times must be present; otherwise downtime_hrs is left unset.
        if(null!=start_time && null!=end_time){
            String displayString=getDisplayTime(end_time-start_time);
            entityJSON.put("downtime_hrs", displayString);
        }
    }

    /**
     * Integer division drops the leftover seconds, then whole hours are peeled off in 60-minute
     * steps. For example, 5,430,000 ms gives 5430 s, then 90 min, then "1hrs 30min".
     */
    private String getDisplayTime(long time) {
        long millifactor=1000;
        long minfactor=60;
        long sec=time/millifactor;
        long min=sec/minfactor;
        long hrTime=0;
        while(min>=60){
            ++hrTime;
            min=min-60;
        }
        String timeStr=hrTime+"hrs "+min+"min";
        return timeStr;
    }
}
