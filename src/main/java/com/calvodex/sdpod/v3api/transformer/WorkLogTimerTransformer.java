/*
 * Adds an elapsed_time entry to each work-log timer record after the base transform has filled it.
 * TimerAPIUtil computes the entry from the numeric value nested inside start_time. The public
 * constants name the JSON keys this read and write use.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.servicedesk.sdpapi.v3.util.timer.TimerAPIUtil;

import java.util.Map;
import java.util.logging.Logger;

public class WorkLogTimerTransformer extends EntityTransformer {

	private static Logger logger = Logger.getLogger(WorkLogTimerTransformer.class.getName());
	public static final String ELAPSED_TIME = "elapsed_time";
	public static final String VALUE = "value";
	public static final String START_TIME = "start_time";
	public WorkLogTimerTransformer(Entity entity) {
		super(entity);
	}
	@Override
	public void transformEntityJSON(EntityBeanObject entityJson, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception {
			super.transformEntityJSON(entityJson, listInfo, additionalInfo, navInfo); 
			// Runs after the base transform, which has to supply start_time as an object carrying
			// a value. The elapsed time is computed from that value and written under
			// elapsed_time.
			entityJson.put(ELAPSED_TIME, TimerAPIUtil.getInstance().getTimeElapsed(entityJson.getJSONObject(START_TIME).getLong(VALUE)));
	}
}
