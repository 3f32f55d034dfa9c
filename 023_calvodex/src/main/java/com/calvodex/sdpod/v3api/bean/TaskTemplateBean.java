/*
 * Exposes a task template's attributes as typed accessors: strings, technician and support-group
 * references, a status reference and an estimated-effort object. Reference setters store an object
 * built by EntityBeanUtil.getTempObject, and reference getters read back its id, through
 * setReferEntityID and getReferEntityID. Completion is not stored; it is derived from the status
 * id through TaskUtils.
 */
package com.calvodex.sdpod.v3api.bean;

import com.adventnet.servicedesk.tasks.TaskUtils;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class TaskTemplateBean extends EntityBeanObject {

	private static Logger logger = Logger.getLogger(TaskTemplateBean.class.getName());

	public static final String TASK_INDEX = "index";
	public static final String GROUP = "group";
	public static final String MARKED_GROUP = "marked_group";
	public static final String OWNER = "owner";
	public static final String MARKED_OWNER = "marked_owner";

	public TaskTemplateBean() {

	}

	public void setTitle(String title) {
		put("title", title);
	}

	public String getTitle() {
		return optString("title");
	}

	public void setName(String name) {
		put("name", name);
	}

	public String getName() {
		return optString("name");
	}
	
	public Long getOwnerId() {
		return getReferEntityID(OWNER);
	}

	public void setOwnerId(Long ownerId) {
		setReferEntityID(OWNER, "technician", ownerId);
	}

	public Long getMarkedOwnerId() {
		return getReferEntityID(MARKED_OWNER);
	}

	public void setMarkedOwnerId(Long markedOwnerId) {
		setReferEntityID(MARKED_OWNER, "technician", markedOwnerId);
	}

	public void setGroupId(Long groupId) {
		setReferEntityID(GROUP, "support_group", groupId);
	}

	public Long getGroupId() {
		return getReferEntityID(GROUP);
	}

	public void setMarkedGroupId(Long markedGroupId) {
		setReferEntityID(MARKED_GROUP, "support_group", markedGroupId);
	}

	public Long getMarkedGroupId() {
		return getReferEntityID(MARKED_GROUP);
	}

	public Long getStatusId() {
		return getReferEntityID("status");
	}

	public String getEntity() {
		return optString("associated_entity");
	}

	/**
	 * Stores the name lowercased, so setEntity("Request") keeps "request"; entity must not be
	 * null.
	 */
	public void setEntity(String entity) {
		put("associated_entity", entity.toLowerCase());
	}

	/**
	 * Completion comes from TaskUtils for the status id, which is null without a status reference;
	 * lookup exceptions propagate, also through isPending.
	 */
	public boolean isCompleted() throws Exception {
		return TaskUtils.getInstance().isCompletedTask(getStatusId());
	}

	public boolean isPending() throws Exception {
		return !isCompleted();
	}

	/**
	 * Builds the key of the template reference by suffixing the stored entity name: "request"
	 * gives "request_template", which getAssociatedEntityId then reads as a reference.
	 */
	public String getAssociatedEntity() {
		return optString("associated_entity") + "_template";
	}

	public Long getAssociatedEntityId() {
		return getReferEntityID(getAssociatedEntity());
	}

	/**
	 * Gives the nested reference's id, or null when getEntityBeanObject finds nothing; optLong
	 * yields 0 for a missing id and 0 becomes null, so {"id":0} and {} both mean no reference.
	 */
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

	/**
	 * A null id writes the NULL marker to clear the attribute; otherwise getTempObject builds the
	 * reference, and if it throws the error is logged and the old value stays.
	 */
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

	public JSONObject getEstimatedEffort() {
		return optJSONObject("estimated_effort");
	}

	/**
	 * Each effort getter returns 0 when the estimated_effort object is absent, and optLong also
	 * gives 0 for a missing key inside it.
	 */
	public Long getEstimatedEffortDays() {
		JSONObject estimatedEffort = getEstimatedEffort();
		if (getEstimatedEffort() != null) {
			return estimatedEffort.optLong("days");
		}
		return 0L;
	}

	/**
	 * Each effort setter creates the estimated_effort object on first use and puts it back, so
	 * setEstimatedEffortDays(2) on an empty bean gives {"estimated_effort":{"days":2}}, and later
	 * setters add hours, minutes or value beside it.
	 */
	public void setEstimatedEffortDays(Long days) {
		JSONObject estimatedEffort = getEstimatedEffort();
		if (estimatedEffort == null) {
			estimatedEffort = new JSONObject();
		}
		estimatedEffort.put("days", days);
		put("estimated_effort", estimatedEffort);
	}

	public Long getEstimatedEffortHrs() {
		JSONObject estimatedEffort = getEstimatedEffort();
		if (getEstimatedEffort() != null) {
			return estimatedEffort.optLong("hours");
		}
		return 0L;
	}

	public void setEstimatedEffortHrs(Long hrs) {
		JSONObject estimatedEffort = getEstimatedEffort();
		if (estimatedEffort == null) {
			estimatedEffort = new JSONObject();
		}
		estimatedEffort.put("hours", hrs);
		put("estimated_effort", estimatedEffort);
	}

	public Long getEstimatedEffortMins() {
		JSONObject estimatedEffort = getEstimatedEffort();
		if (getEstimatedEffort() != null) {
			return estimatedEffort.optLong("minutes");
		}
		return 0L;
	}

	public void setEstimatedEffortMins(Long mins) {
		JSONObject estimatedEffort = getEstimatedEffort();
		if (estimatedEffort == null) {
			estimatedEffort = new JSONObject();
		}
		estimatedEffort.put("minutes", mins);
		put("estimated_effort", estimatedEffort);
	}

	public Long getEstimatedEffortValue() {
		JSONObject estimatedEffort = getEstimatedEffort();
		if (getEstimatedEffort() != null) {
			return estimatedEffort.optLong("value");
		}
		return 0L;
	}

	public void setEstimatedEffortValue(Long ms) {
		JSONObject estimatedEffort = getEstimatedEffort();
		if (estimatedEffort == null) {
			estimatedEffort = new JSONObject();
		}
		estimatedEffort.put("value", ms);
		put("estimated_effort", estimatedEffort);
	}
}
