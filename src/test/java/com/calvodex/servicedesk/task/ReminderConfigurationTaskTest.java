package com.calvodex.servicedesk.task;

import static org.junit.jupiter.api.Assertions.assertNotEquals;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.mfw.TestMailServer;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.taskengine.Scheduler;
import com.calvodex.mdh.MDHSettings;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.junit.jupiter.api.Test;

/**
 * ReminderConfigurationTask (ReminderConfigurationTemplate) reads the reminder configuration of its schedule
 * and sends the survey's reminder (SurveyUtil.sendSurveyReminder) for each response still unanswered past the
 * configured days, queued as a mail job (MailNotificationJobExecutor): once mailed, the response's reminder count
 * goes up.
 */
class ReminderConfigurationTaskTest {

    private static String one(Connection c, String sql, Object... values) throws Exception {
        try (PreparedStatement read = c.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                read.setObject(i + 1, values[i]);
            }
            try (ResultSet rs = read.executeQuery()) {
                return rs.next() ? rs.getString(1) : null;
            }
        }
    }

    @Test
    void anUnansweredSurveyIsReminded() throws Exception {
        TestMailServer.start();
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            String admin = one(c, "SELECT USER_ID FROM AaaLogin WHERE NAME = 'administrator'");
            String content = one(c, "SELECT MIN(NOTIFICATIONCONTENTID) FROM NotificationContent");
            Long helpdesk = MDHSettings.getInstance().getDefaultHelpdeskId();
            long config = 987654321L;
            long schedule = 987654322L;
            long survey = Long.parseLong(one(c, "INSERT INTO Survey_Main (SURVEYNAME, TYPEID) VALUES ('rct_test', 4) RETURNING SURVEYID"));
            long response = Long.parseLong(one(c, "INSERT INTO Survey_Response_Main (SURVEYID, USERID, SENDTIME, HELPDESKID, REMINDERCOUNT) VALUES (?, ?, ?, ?, 0) RETURNING RESPONSEID",
                    survey, Long.parseLong(admin), System.currentTimeMillis() - 2 * 86400000L, helpdesk));
            one(c, "INSERT INTO ReminderConfigurations (CONFIGID, HELPDESKID, ISENABLED, ISNOTIFICATIONLIMITENABLED, MODULE, NOTIFICATIONLIMIT, REMINDAFTERDAYS, REMINDAT) "
                    + "VALUES (?, ?, true, true, 'survey_main', 3, 1, 0) RETURNING CONFIGID", config, helpdesk);
            one(c, "INSERT INTO ReminderConfigurationsToNotificationContent VALUES (?, ?) RETURNING CONFIGID", config, Long.parseLong(content));
            one(c, "INSERT INTO ReminderConfigurationsToSchedule VALUES (?, ?) RETURNING CONFIGID", config, schedule);
            one(c, "INSERT INTO ReminderConfigurationsToSurvey VALUES (?, ?) RETURNING CONFIGID", config, survey);
            try {
                DataObject input = new WritableDataObject();
                Row row = new Row("Task_Input");
                row.set("SCHEDULE_ID", schedule);
                input.addRow(row);
                Scheduler.getInstance().executeAsynchronously(ResourcesUtil.getInstance().getTaskClassName("ReminderConfigurationTemplate"), 0, input, null, null, null, null);
                for (int i = 0; i < 300 && "0".equals(one(c, "SELECT REMINDERCOUNT FROM Survey_Response_Main WHERE RESPONSEID = ?", response)); i++) {
                    Thread.sleep(100);
                }
                // at least one: where other tests have started a job scheduler too, each may take the job
                assertNotEquals("0", one(c, "SELECT REMINDERCOUNT FROM Survey_Response_Main WHERE RESPONSEID = ?", response));
            } finally {
                for (String table : new String[] {"ReminderConfigurations", "ReminderConfigurationsToNotificationContent", "ReminderConfigurationsToSchedule", "ReminderConfigurationsToSurvey"}) {
                    one(c, "DELETE FROM " + table + " WHERE CONFIGID = ? RETURNING CONFIGID", config);
                }
                one(c, "DELETE FROM Survey_Response_Main WHERE RESPONSEID = ? RETURNING RESPONSEID", response);
                one(c, "DELETE FROM Survey_Main WHERE SURVEYID = ? RETURNING SURVEYID", survey);
            }
        }
    }
}
