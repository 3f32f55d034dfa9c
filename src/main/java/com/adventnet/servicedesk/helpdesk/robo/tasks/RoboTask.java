package com.adventnet.servicedesk.helpdesk.robo.tasks;

import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.ResultObject;
import com.adventnet.servicedesk.helpdesk.robo.form.RoboOptionsForm;
import com.adventnet.servicedesk.robo.RoboException;

/**
 * A robo task, named by the TASKCLASS of its RoboTaskList row: it runs with the options of the page
 * and the task's rows, then its success or failure step runs.
 */
public interface RoboTask
{
	ResultObject executeTask(RoboOptionsForm options, DataObject taskData) throws RoboException;

	void onSuccess(RoboOptionsForm options, DataObject taskData) throws RoboException;

	void onFailure(RoboOptionsForm options, DataObject taskData) throws RoboException;
}
