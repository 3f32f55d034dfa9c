/*
 * Adds a readable "downtime_hrs" value to an entity by subtracting its actual start time from its
 * actual end time and formatting the gap as hours and minutes; entities missing either time are
 * left unchanged.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

import java.util.Map;

public class DowntimeTransformer extends DefaultEntityTransformer {

	public DowntimeTransformer(Entity entity) {
		super(entity);
	}

	@Override
	public void transformEntityJSON(EntityBeanObject entityJSON,
			ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo)
			throws Exception {
		
		// Both values are treated as milliseconds, since getDisplayTime divides by 1000; either
		// may be null.
		Long start_time = entityJSON.getDateTimeValue("actual_start_time");	    
		Long end_time = ((entityJSON.getDateTimeValue("actual_end_time")));
	    
		if(null!=start_time && null!=end_time)
		{ 
			long displayTime = end_time-start_time;
			String displayString = getDisplayTime(displayTime);
		 	entityJSON.put("downtime_hrs",displayString);	    		 
		}
	}

		/**
		 * Integer division drops leftover seconds, then whole hours are taken off the minutes one
		 * at a time, so 5,400,000 ms gives 5400 s, 90 min and "1hrs 30min". A negative span skips
		 * the loop, so -60,000 ms gives "0hrs -1min".
		 */
		private String getDisplayTime(long time) { 
			long millifactor=1000; 
			long minfactor=60; 
			long sec=time/millifactor;
			long min=sec/minfactor; 
			long hrTime=0; 
			
			while(min >= 60){ 
				hrTime+=1; 
				min-=60; 
			} 
			
			String timeStr = (hrTime+"hrs "+min+"min"); 
			return timeStr; 
			
		}	
	
}
