/*
 * Forwards every reminder change as a one-time EXTERNAL_ACTION_JOB for the mscalendar integration.
 * For DELETE it sends the old read-only bean, and for other events the new one. eventType goes
 * along with the job input because the action is always addReminder.
 */
package com.calvodex.sdpod.v3api.listener;

import com.calvodex.jobscheduler.JobExecutorEnum;
import com.calvodex.jobscheduler.JobInput;
import com.calvodex.jobscheduler.JobInputObjectStore;
import com.calvodex.jobscheduler.JobQueue;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class BaseReminderListener implements EntityListener {
    private static final Logger LOGGER = Logger.getLogger(BaseReminderListener.class.getName());
    @Override
    public void afterDBEvent(EntityEvent event) throws Exception {
        JSONObject jobInputJson = new JSONObject();
        // These four keys tell the job executor which integration and handler to run.
        jobInputJson.put("EXECUTORTYPE", "external_integration");
        jobInputJson.put("service", "mscalendar");
        jobInputJson.put("action", "addReminder");
        jobInputJson.put("module", "reminder");

        if (event.getType().toString().equals("DELETE")) {
            jobInputJson.put("reminderObj", event.old_ro_beanobj);
        } else {
            jobInputJson.put("reminderObj", event.new_beanobj);
        }
        jobInputJson.put("eventType", event.getType());

        JobInput jobInput = new JobInput(jobInputJson);
        JobQueue.addOneTimeJobToQueue(jobInput, new JobInputObjectStore(), JobExecutorEnum.EXTERNAL_ACTION_JOB);
        LOGGER.log(Level.INFO, "After DB event of Reminder Entity");
    }
}
