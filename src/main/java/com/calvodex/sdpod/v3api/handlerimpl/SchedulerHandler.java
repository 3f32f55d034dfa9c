package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.setup.util.CalendarScheduler;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;

import java.util.Calendar;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * The scheduler sub-entity: a task engine schedule whose task input (Task_Input.INSTANCE_ID) is the
 * scheduler's id. A record's validator gives it by its fields (schedule_name, start_time, frequency,
 * as BaseReminderValidator does); the schedule is made when the record's reference to it is checked,
 * in place of the one the record held, and the task of its schedule name runs at start_time.
 */
public class SchedulerHandler extends DefaultEntityHandler {

    private static final Logger LOGGER = Logger.getLogger(SchedulerHandler.class.getName());

    /** The task template that each schedule name runs. */
    private static final Map<String, String> TEMPLATES = Map.of("Reminder", "ScheduledReminderTemplate", "ScheduledRequest", "ScheduledRequestTemplate");

    /** The task input status of a stopped task. */
    private static final int DISABLED = 4;

    public SchedulerHandler(Entity entity) {
        super(entity);
    }

    @Override
    public Long checkAllowedValueAndGetID(Entity referringEntity, Field referringField, Long referringEntityId, JSONObject refEntityJSON, Long currentValueInDB) throws Exception {
        if (refEntityJSON == null || refEntityJSON == JSONObject.NULL || refEntityJSON.has("id") || !refEntityJSON.has("schedule_name")) {
            return super.checkAllowedValueAndGetID(referringEntity, referringField, referringEntityId, refEntityJSON, currentValueInDB);
        }
        String template = TEMPLATES.get(refEntityJSON.getString("schedule_name"));
        if (template == null || !"once".equalsIgnoreCase(refEntityJSON.optString("frequency"))) {
            throw new SDPAPIException(4001, referringField.getName());
        }
        if (currentValueInDB != null) {
            deleteSchedule(currentValueInDB);
        }
        Calendar start = Calendar.getInstance();
        start.setTimeInMillis(refEntityJSON.getJSONObject("start_time").getLong("value"));
        Properties prop = new Properties();
        prop.put("workflowName", template);
        prop.put("scheduleName", refEntityJSON.getString("schedule_name") + "_" + UUID.randomUUID());
        prop.put("scheduleType", "Once");
        prop.put("timeOfDay", CalendarScheduler.getConvertedTime(start.get(Calendar.HOUR_OF_DAY), start.get(Calendar.MINUTE)));
        prop.put("dateOfMonth", String.valueOf(start.get(Calendar.DATE)));
        prop.put("monthOfYear", String.valueOf(start.get(Calendar.MONTH)));
        prop.put("yearOfDecade", String.valueOf(start.get(Calendar.YEAR)));
        DataObject taskInput = new CalendarScheduler().addSchedule(prop);
        if (taskInput == null || !taskInput.containsTable("Task_Input")) {
            throw new SDPAPIException(4001, referringField.getName());
        }
        return (Long) taskInput.getFirstValue("Task_Input", "INSTANCE_ID");
    }

    /**
     * Stops the task input of the scheduler and deletes its schedule.
     */
    private void deleteSchedule(Long instanceId) throws Exception {
        ResourcesUtil.getInstance().getTaskEngine().setTaskInputAdminStatus(instanceId, DISABLED);
        DataObject input = DataAccessUtil.getInstance().get("Task_Input", new Criteria(Column.getColumn("Task_Input", "INSTANCE_ID"), instanceId, QueryConstants.EQUAL));
        if (input.containsTable("Task_Input")) {
            Object scheduleId = input.getFirstValue("Task_Input", "SCHEDULE_ID");
            LOGGER.log(Level.INFO, "Deleting the schedule {0} of the task input {1}", new Object[] {scheduleId, instanceId});
            DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("Schedule", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL));
        }
    }
}
