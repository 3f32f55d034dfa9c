/*
 * Typed accessors for a task in an API request, reading references, time objects, effort and flags
 * from the bean's keys. Several getters depend on the current request from APIContext:
 * markOrAssign picks between plain and marked owner or group keys, and the request operation
 * decides how the comment and worklog flags are computed. Completion is derived from the status id
 * through TaskUtils, and getInstance lazily creates one shared instance held in a public static
 * field.
 */
package com.calvodex.sdpod.v3api.bean;

import com.adventnet.servicedesk.tasks.TaskUtils;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.utils.CommentUtil;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.servicedesk.common.util.WorkLogUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class TaskBean extends EntityBeanObject {

	private static Logger logger = Logger.getLogger(TaskBean.class.getName());

	public static TaskBean instance = null;

	public static TaskBean getInstance() {
		if (instance != null) {
			return instance;
		}

		instance = new TaskBean();
		return instance;
	}

	public Long getOwnerId() {
		// With markOrAssign set to "marked" the id comes from marked_owner, and with any other
		// value or none it comes from owner; getGroupId makes the same choice between marked_group
		// and group.
		Object markOrAssign = APIContext.getAPIRequest().getTransientValue("markOrAssign");
		String ownerKeyName = "marked".equals(markOrAssign) ? "marked_owner" : "owner";
		return getReferEntityID(ownerKeyName);
	}

	public Long getPriorityId() {
		return getReferEntityID("priority");
	}

	public Long getTaskTypeId() {
		return getReferEntityID("type");
	}

	public Long getSiteId() {
		return getReferEntityID("site");
	}

	public Double getAdditionalCost() {
		return optDouble("additional_cost");
	}

	public Long getStatusId() {
		return getReferEntityID("status");
	}

	public Long getGroupId() {
		Object markOrAssign = APIContext.getAPIRequest().getTransientValue("markOrAssign");
		String groupKeyName = "marked".equals(markOrAssign) ? "marked_group" : "group";
		return getReferEntityID(groupKeyName);
	}

	public void setGroupId(Long groupID, String fieldName) {
		setReferEntityID(fieldName, "support_group", groupID);
	}

	public void setOwnerId(Long ownerID, String fieldName) {
		// Owner references are built as user entities, while group references use support_group;
		// the caller picks the key, such as owner or marked_owner.
		setReferEntityID(fieldName, "user", ownerID);
	}

	/**
	 * Each time getter returns null when its object is absent, and otherwise its value field,
	 * which optLong turns into 0 when missing.
	 */
	public Long getScheduledStartTime() {
		JSONObject jsonObject = optJSONObject("scheduled_start_time");
		if (jsonObject == null) {
			return null;
		}
		return jsonObject.optLong("value");
	}

	public Long getScheduledEndTime() {
		JSONObject jsonObject = optJSONObject("scheduled_end_time");
		if (jsonObject == null) {
			return null;
		}
		return jsonObject.optLong("value");
	}

	public Long getActualStartTime() {
		JSONObject jsonObject = optJSONObject("actual_start_time");
		if (jsonObject == null) {
			return null;
		}
		return jsonObject.optLong("value");
	}

	public Long getActualEndTime() {
		JSONObject jsonObject = optJSONObject("actual_end_time");
		if (jsonObject == null) {
			return null;
		}
		return jsonObject.optLong("value");
	}

	/**
	 * The effort parts return null without an estimated_effort object and 0 for a missing part
	 * inside it.
	 */
	public Long getEstimatedDays() {
		JSONObject jsonObject = optJSONObject("estimated_effort");
		if (jsonObject == null) {
			return null;
		}
		return jsonObject.optLong("days");
	}

	public Long getEstimatedMinutes() {
		JSONObject jsonObject = optJSONObject("estimated_effort");
		if (jsonObject == null) {
			return null;
		}
		return jsonObject.optLong("minutes");
	}

	public Long getEstimatedHours() {
		JSONObject jsonObject = optJSONObject("estimated_effort");
		if (jsonObject == null) {
			return null;
		}
		return jsonObject.optLong("hours");
	}

	public Long getEstimatedEffort() {
		return optLong("estimated_effort_ms");
	}
	
	/**
	 * Yields a 1/0 flag, not a duration: the three parts are all null or all set, so 1 means some
	 * part is positive. For example, days 0, hours 2, minutes 0 gives 1, while no effort object or
	 * all zeros gives 0.
	 */
	public Long getEstimatedEffortValue() {
		Long days = getEstimatedDays();
		Long hours = getEstimatedHours();
		Long minutes = getEstimatedMinutes();
		if(days != null && hours != null && minutes != null && (days > 0 || hours > 0 || minutes > 0)){
			return 1L;
		}
		
		return 0L;
	}

	public boolean isCompleted() throws Exception {
		return TaskUtils.getInstance().isCompletedTask(getStatusId());
	}

	public boolean isPending() throws Exception {
		return !isCompleted();
	}

	public long getRemindBefore() {
		return optLong("email_before");
	}

	public String getAssociatedEntityName() {
		return optString("associated_entity");
	}

	/**
	 * On ADD the flag comes from the request body, true only for a present, non-null, non-empty
	 * comments array; on UPDATE CommentUtil checks stored comments for the task id; any other
	 * operation gives false.
	 */
	public boolean getHasComment() {
		EntityOperation operation = APIContext.getAPIRequest().operation;
		if (operation.equals(EntityOperation.ADD)) {
			if (has("comments") && !get("comments").equals(JSONObject.NULL)
					&& optJSONArray("comments").length() != 0) {
				return true;
			}
		} else if (operation.equals(EntityOperation.UPDATE)) {
			return CommentUtil.getInstance().hasTaskComment(getTaskID());
		}
		return false;
	}

	/**
	 * Uses getLong, which throws when id is missing, so the comment and worklog lookups outside
	 * ADD need an id in the bean.
	 */
	public Long getTaskID() {
		return getLong("id");
	}

	public Boolean getHasWorklog() throws Exception {
		return APIContext.getAPIRequest().operation.equals(EntityOperation.ADD) ? false
				: WorkLogUtil.getInstance().hasWorkLogForTask(getTaskID()).booleanValue();
	}

	public String getDescription() {
		return optString("description");
	}

	/**
	 * Reads the plain owner and group keys, without the markOrAssign choice made by getOwnerId and
	 * getGroupId.
	 */
	public Long getOwner() {
		return getReferEntityID("owner");
	}

	public Long getGroup() {
		return getReferEntityID("group");
	}

	public Long getAssociatedEntityId() {
		return getReferEntityID(getAssociatedEntityName());
	}

	public Long getReferEntityID(String attributeName) {
		EntityBeanObject beanObject = getEntityBeanObject(attributeName);
		if (beanObject == null) {
			return null;
		}
		Long returnLong = beanObject.optLong("id");
		if (new Long(0).equals(returnLong)) {
			returnLong = null;
		}
		return returnLong;
	}

	public void setReferEntityID(String attributeName, String entity, Long id) {
		if (id == null) {
			put(attributeName, NULL);
		} else {
			try {
				put(attributeName, EntityBeanUtil.getTempObject(entity, id));
			} catch (Exception ex) {
				logger.log(Level.SEVERE, ex.getMessage());
			}
		}
	}
}
