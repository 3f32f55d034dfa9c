/*
 * Runs a scheduled reminder job. It turns the job's schedule ID into a reminder configuration ID,
 * loads that configuration and its notification content into a JSON object, and passes it to the
 * survey reminder sender when the module is survey_main. For that call it switches the
 * thread-local helpdesk to the configuration's helpdesk, and it restores the earlier value
 * afterwards.
 */
package com.calvodex.servicedesk.task;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.survey.util.SurveyUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class ReminderConfigurationTask implements Task {

    private static final Logger LOGGER = Logger.getLogger(ReminderConfigurationTask.class.getName());

    @Override
    public void executeTask(TaskContext taskcontext) {
        LOGGER.log(Level.INFO, "Thread name is : {0}", Thread.currentThread().getName());
        Long helpdeskID = null;
        // The helpdesk already set on this thread is saved here so the finally block can put it
        // back. Without that, later work on the same thread would run under the configuration's
        // helpdesk.
        Long currentHelpdeskID = MDHThreadLocal.getHelpdesk();
        try {
            DataObject taskDO = taskcontext.getTaskInputDO();
            Long scheduleID = null;
            Long configId = null;
            // With no Task_Input table there is no schedule to resolve. The finally block still
            // runs, but it only restores the unchanged value.
            if (!taskDO.containsTable("Task_Input")) {
                return;
            }
            scheduleID = (Long) taskDO.getFirstValue("Task_Input", "SCHEDULE_ID");
            configId = getConfigId(scheduleID);
            JSONObject remConf = getReminderConfigurations(configId);
            // If the configuration lookup found nothing, the JSON is empty and getString throws a
            // JSONException. That exception is caught below, so no reminder is sent and the
            // helpdesk is never switched.
            String module = remConf.getString("module");
            helpdeskID = remConf.getLong("helpdeskId");
            // This is set before the module check so the reminder call runs with the
            // configuration's helpdesk in the thread-local.
            MDHThreadLocal.setHelpdeskId(helpdeskID);
            // The match ignores case, so "SURVEY_MAIN" is accepted. Any other module value ends
            // the task without doing anything.
            if ("survey_main".equalsIgnoreCase(module)) {
                SurveyUtil.getInstance().sendSurveyReminder(remConf);
            }
        } catch (Exception e) {
            // Every failure is logged here and nothing is rethrown, so the task engine sees each
            // run as complete.
            LOGGER.log(Level.SEVERE, "Exception occurred {0}", e);
        } finally {
            MDHThreadLocal.setHelpdeskId(currentHelpdeskID);
        }
    }

    @Override
    public void stopTask() throws TaskExecutionException {
    }

    /**
     * Looks up the configuration ID linked to the schedule. Only the first matching row is read,
     * so if a schedule is linked to several configurations, only one of them is used.
     */
    private Long getConfigId(Long scheduleID) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("ReminderConfigurationsToSchedule"));
        query.addSelectColumn(Column.getColumn("ReminderConfigurationsToSchedule", "CONFIGID"));
        query.addSelectColumn(Column.getColumn("ReminderConfigurationsToSchedule", "SCHEDULE_ID"));
        Criteria criteria = new Criteria(Column.getColumn("ReminderConfigurationsToSchedule", "SCHEDULE_ID"), scheduleID, QueryConstants.EQUAL);
        query.setCriteria(criteria);
        DataObject daObj = DataAccessUtil.getInstance().get(query);
        return (Long) daObj.getFirstValue("ReminderConfigurationsToSchedule", "CONFIGID");
    }

    /**
     * Builds the configuration JSON from the first row of each table. If no row matches, it logs a
     * warning and returns an empty object, not null.
     */
    private JSONObject getReminderConfigurations(Long configID) throws Exception {
        LOGGER.log(Level.INFO, "getting the reminder configurations for configId: {0}", configID);
        JSONObject json = new JSONObject();
        SelectQuery sql = new SelectQueryImpl(Table.getTable("ReminderConfigurations"));
        // This is an inner join, so a configuration with no notification content row gives an
        // empty result and is treated the same as a missing configuration.
        Join join = new Join("ReminderConfigurations", "ReminderConfigurationsToNotificationContent",
                new String[]{"CONFIGID"}, new String[]{"CONFIGID"}, Join.INNER_JOIN);
        sql.addJoin(join);
        sql.addSelectColumn(Column.getColumn("ReminderConfigurations", "CONFIGID"));
        sql.addSelectColumn(Column.getColumn("ReminderConfigurations", "ISENABLED"));
        sql.addSelectColumn(Column.getColumn("ReminderConfigurations", "NOTIFICATIONLIMIT"));
        sql.addSelectColumn(Column.getColumn("ReminderConfigurations", "ISNOTIFICATIONLIMITENABLED"));
        sql.addSelectColumn(Column.getColumn("ReminderConfigurations", "REMINDAFTERDAYS"));
        sql.addSelectColumn(Column.getColumn("ReminderConfigurations", "REMINDAT"));
        sql.addSelectColumn(Column.getColumn("ReminderConfigurations", "MODULE"));
        sql.addSelectColumn(Column.getColumn("ReminderConfigurations", "HELPDESKID"));
        sql.addSelectColumn(Column.getColumn("ReminderConfigurationsToNotificationContent", "CONFIGID"));
        sql.addSelectColumn(Column.getColumn("ReminderConfigurationsToNotificationContent", "NOTIFICATIONCONTENTID"));
        sql.setCriteria(new Criteria(Column.getColumn("ReminderConfigurations", "CONFIGID"), configID, QueryConstants.EQUAL));
        DataObject confDObj = DataAccessUtil.getInstance().get(sql);
        if (confDObj != null && !confDObj.isEmpty()) {
            Row reminderRow = confDObj.getFirstRow("ReminderConfigurations");
            Row notificationRow = confDObj.getFirstRow("ReminderConfigurationsToNotificationContent");
            json.put("configId", reminderRow.getLong("CONFIGID"));
            json.put("isEnabled", reminderRow.getBoolean("ISENABLED"));
            json.put("notificationLimit", reminderRow.getLong("NOTIFICATIONLIMIT"));
            json.put("isNotificationLimitEnabled", reminderRow.getBoolean("ISNOTIFICATIONLIMITENABLED"));
            json.put("notificationId", notificationRow.getLong("NOTIFICATIONCONTENTID"));
            // The keys remind_after_days and remind_at use snake_case, unlike the other keys. Code
            // that reads this object must use these exact names.
            json.put("remind_after_days", reminderRow.getLong("REMINDAFTERDAYS"));
            json.put("remind_at", reminderRow.getLong("REMINDAT"));
            json.put("module", reminderRow.getString("MODULE"));
            json.put("helpdeskId", reminderRow.getLong("HELPDESKID"));
        } else {
            LOGGER.log(Level.WARNING, "No reminder configurations found for configId: {0}", configID);
        }
        return json;
    }

}
