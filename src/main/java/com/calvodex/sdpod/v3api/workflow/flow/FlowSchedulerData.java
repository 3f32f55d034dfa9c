package com.calvodex.sdpod.v3api.workflow.flow;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.jobscheduler.JobExecutorEnum;
import com.calvodex.jobscheduler.JobInput;
import com.calvodex.jobscheduler.JobInputObjectStore;
import com.calvodex.jobscheduler.JobQueue;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;

import org.json.JSONObject;

/**
 * A step of an entity's flow that runs later, in a workflow job (a FlowSchedule row, its input as
 * INPUTJSON): the entity, its way along the flow and the statement the flow goes on from. The
 * steps of one way run one after another, oldest first.
 */
public class FlowSchedulerData {

	/** Where a schedule stands. */
	public enum ScheduleStatus {
		NEW(1), IN_QUEUE(2), IN_PROGRESS(3), COMPLETED(4), NEXT_JOB(5);

		private final int statusID;

		ScheduleStatus(int statusID) {
			this.statusID = statusID;
		}

		public int getStatusID() {
			return statusID;
		}

		public static ScheduleStatus getValueForId(int statusID) {
			for (ScheduleStatus status : values()) {
				if (status.statusID == statusID) {
					return status;
				}
			}
			return null;
		}
	}

	private final JSONObject inputJSON;

	public FlowSchedulerData(JSONObject inputJSON) {
		this.inputJSON = inputJSON == null ? new JSONObject() : inputJSON;
	}

	public FlowSchedulerData(String entityName, Long entityID, Long flowInstanceID, Long statementID) {
		this(new JSONObject().put("entity", entityName).put("entity_id", entityID).put("flow_instance_id", flowInstanceID).put("statement_id", statementID));
	}

	public String getEntityName() {
		return inputJSON.optString("entity", null);
	}

	public Long getEntityID() {
		return inputJSON.has("entity_id") ? inputJSON.getLong("entity_id") : null;
	}

	public Long getFlowInstanceID() {
		return inputJSON.has("flow_instance_id") ? inputJSON.getLong("flow_instance_id") : null;
	}

	public Long getStatementID() {
		return inputJSON.has("statement_id") ? inputJSON.getLong("statement_id") : null;
	}

	public JSONObject toJSON() {
		return inputJSON;
	}

	/**
	 * Writes the step as a new schedule of its way and queues the workflow job that runs it.
	 */
	public Long schedule() throws Exception {
		DataObject dobj = DataAccessUtil.getInstance().constructDataObject();
		Row row = new Row("FlowSchedule");
		long now = System.currentTimeMillis();
		row.set("FLOW_INSTANCE_ID", getFlowInstanceID());
		row.set("INPUTJSON", inputJSON.toString());
		row.set("RUNNING_STATUS", ScheduleStatus.NEW.getStatusID());
		row.set("CREATED_ON", now);
		row.set("UPDATEDTIME", now);
		dobj.addRow(row);
		DataAccessUtil.getInstance().add(dobj);
		Long scheduleID = row.getLong("SCHEDULE_ID");
		JSONObject jobJSON = new JSONObject().put("flow_schedule_id", scheduleID).put("job_type", WorkFlowRuleUtil.JOB_TYPES.FLOW_BUILDER.toString());
		JobQueue.addOneTimeJobToQueue(new JobInput(jobJSON), new JobInputObjectStore(), JobExecutorEnum.WORKFLOW_JOB);
		return scheduleID;
	}
}
