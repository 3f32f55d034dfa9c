package com.adventnet.servicedesk.tasks;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;

/**
 * The tasks of the MSP edition: a general task (of no request, change or project) is of an account
 * (TaskAccountMapping).
 */
public class MSPTaskUtils
{
	private static MSPTaskUtils taskUtils = null;

	public static synchronized MSPTaskUtils getInstance()
	{
		if (taskUtils == null) {
			taskUtils = new MSPTaskUtils();
		}
		return taskUtils;
	}

	/** The task is of no account any more. */
	public void deleteTaskAccountMapping(Long taskId) throws Exception
	{
		DataAccess.delete(new Criteria(Column.getColumn("TaskAccountMapping", "TASKID"), taskId, QueryConstants.EQUAL));
	}
}
