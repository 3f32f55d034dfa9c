/*
 * Sends task notifications, choosing the sender by the job input's NOTIFY_FROM: TaskUtil jobs go
 * through NotifyUtil with a form, WorklogAPI jobs go through NotificationUtil with a stored bean,
 * and any other job uses a stored entity event. All objects come from the job's object store.
 */
package com.calvodex.servicedesk.jobexecutors;

import com.adventnet.servicedesk.notification.util.NotifyUtil;
import com.calvodex.jobscheduler.JobInfoObject;
import com.calvodex.jobscheduler.JobInputObjectStore;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.sdpod.v3api.utils.project.NotificationUtil;
import com.calvodex.servicedesk.framework.form.SDPBaseForm;

import java.util.ArrayList;

public class TaskNotificationJobExecutor extends SDPJobExecutorImpl
{

	public TaskNotificationJobExecutor(JobInfoObject jobInfoObject)
	{
		super(jobInfoObject);
	}

	@Override
	public void execute() throws Exception
	{
		// get throws if NOTIFY_FROM is absent, so every job of this type must carry it.
		Object notify_from = jobInfoObject.getJobInput().toJSONObject().get("NOTIFY_FROM");
		JobInputObjectStore jobInputObjectStore = jobInfoObject.getJobInputObjectStore();
		if (notify_from.equals("TaskUtil"))
		{
			ArrayList notifyTypes = (ArrayList) jobInputObjectStore.getObject("NOTIFY_TYPES");
			String formName = (String) jobInputObjectStore.getObject("FORM_NAME");
			// The form is stored under the key named by FORM_NAME, not under a fixed key.
			SDPBaseForm form = (SDPBaseForm) jobInputObjectStore.getObject(formName);
			NotifyUtil.getInstance().sendNotification(form, notifyTypes);
		}
		else
		{
			// Both non-TaskUtil paths share the notification type list stored under notTypes.
			ArrayList notTypes = (ArrayList) jobInputObjectStore.getObject("notTypes");

			if (notify_from.equals("WorklogAPI"))
			{
				EntityBeanObject eob = (EntityBeanObject) jobInputObjectStore.getObject("task_eob");
				NotificationUtil.getInstance().sendNotification(eob, null, notTypes);
			}
			else
			{
				EntityEvent event = (EntityEvent) jobInputObjectStore.getObject("event");
				// Passes the event's new bean and its old read-only bean so the notification can
				// compare them.
				NotificationUtil.getInstance().sendNotification(event.new_beanobj, event.old_ro_beanobj, notTypes);
			}
		}

	}
}
