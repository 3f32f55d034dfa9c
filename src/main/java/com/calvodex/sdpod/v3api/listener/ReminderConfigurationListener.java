/*
 * Keeps the schedule linked to a reminder configuration in step with its enabled flag after an add
 * or an update. A disabled configuration suspends the schedule on either event, while an enabled
 * one resumes it only on an update. A configuration with no scheduler id leaves the schedule
 * untouched.
 */
package com.calvodex.sdpod.v3api.listener;

import com.calvodex.sdpod.v3api.utils.ReminderConfigurationUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class ReminderConfigurationListener implements EntityListener {

	private static final Logger LOGGER = Logger.getLogger(ReminderConfigurationListener.class.getName());
	
	@Override
	public void afterDBEvent(EntityEvent event) throws Exception {
		LOGGER.log(Level.INFO, "Inside afterDBEvent");
		EventType operation = event.getType();
		if (operation.equals(EventType.ADD) || operation.equals(EventType.UPDATE)) {
			JSONObject reminderConf = event.new_beanobj;
			// is_enabled must be present, because getBoolean throws a JSONException when it is
			// missing.
			boolean isReminderEnabled = reminderConf.getBoolean("is_enabled");
			Long scheduleId = null;
			if (reminderConf.has("scheduler") && !reminderConf.isNull("scheduler")) {
				// A scheduler object without an id is treated the same as having no scheduler.
				scheduleId = reminderConf.getJSONObject("scheduler").has("id") ? reminderConf.getJSONObject("scheduler").getLong("id") : null;
			}
			if (scheduleId == null) {
				LOGGER.log(Level.INFO, "No schedule id found in the reminder configuration.");
				return;
			}
			if (!isReminderEnabled) {
				ReminderConfigurationUtil.getInstance().updateScheduleStatus(scheduleId, "suspend");
			} else if (operation.equals(EventType.UPDATE)) {
				ReminderConfigurationUtil.getInstance().updateScheduleStatus(scheduleId, "resume");
			}
		}
	}

}
