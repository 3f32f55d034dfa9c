package com.calvodex.servicedesk.release.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.setup.util.HdUserAdminUtil;
import com.adventnet.servicedesk.util.QueueUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.release.ReleaseConstants;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.StatementBean;
import com.calvodex.sdpod.v3api.bean.WorkflowBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.utils.WorkflowUtil;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;
import com.calvodex.servicedesk.sdpapi.v2.util.SDPAPIV2Util;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReleaseUtil
{
	private static ReleaseUtil instance = null;
	private static final Logger LOGGER = Logger.getLogger(ReleaseUtil.class.getName());

	/** A value of the release in a notification's text: ${field} or ${field.subfield}. */
	private static final Pattern PLACEHOLDER = Pattern.compile("\\$\\{([A-Za-z0-9_.]+)\\}");

	public static synchronized ReleaseUtil getInstance()
	{
		if (instance == null)
		{
			instance = new ReleaseUtil();
		}
		return instance;
	}

	/**
	 * Records in the release's history that an operation failed (a workflow's execution, for
	 * one): the operation and its description, and under the column name the failure's message,
	 * error code, cause and field.
	 */
	public void addHistoryEntryForFailure(Long releaseId, String operation, String message, String description, String columnName, String errorCode, String cause, String field) throws Exception
	{
		addHistoryEntryForFailure(releaseId, operation, new String[]{message}, description, new String[]{columnName}, errorCode, cause, field);
	}

	/**
	 * As above, for a failure told in several parts: each message under its column name (the
	 * response of a remote call and the id it was about, for one).
	 */
	public void addHistoryEntryForFailure(Long releaseId, String operation, String[] messages, String description, String[] columnNames, String errorCode, String cause, String field) throws Exception
	{
		DataObject historyDO = DataAccessUtil.getInstance().constructDataObject();
		Row history = new Row("ReleaseHistory");
		history.set("RELEASEID", releaseId);
		history.set("OPERATIONOWNERID", com.adventnet.servicedesk.utils.ServiceDeskUtil.getInstance().getSystemUser());
		history.set("OPERATIONTIME", System.currentTimeMillis());
		history.set("OPERATION", operation);
		history.set("DESCRIPTION", description);
		historyDO.addRow(history);
		historyDO = DataAccessUtil.getInstance().add(historyDO);
		DataObject diffDO = DataAccessUtil.getInstance().constructDataObject();
		for (int index = 0; index < columnNames.length; index++)
		{
			JSONObject failure = new JSONObject();
			failure.putOpt("message", index < messages.length ? messages[index] : null);
			failure.putOpt("error_code", errorCode);
			failure.putOpt("cause", cause);
			failure.putOpt("field", field);
			Row diff = new Row("ReleaseHistoryDiff");
			diff.set("HISTORYID", historyDO.getFirstValue("ReleaseHistory", "HISTORYID"));
			diff.set("COLUMNNAME", columnNames[index]);
			diff.set("CURRENT_VALUE", failure.toString());
			diffDO.addRow(diff);
		}
		DataAccessUtil.getInstance().add(diffDO);
	}

	/**
	 * A notification's subject and description (as "subject" and "description") with the
	 * release's values in place of their ${field} placeholders: the value of the field, or of an
	 * object field its name ("${stage.name}", "${owner}" gives the owner's name). An unknown field
	 * gives nothing.
	 */
	public JSONObject getReleaseNotificationContent(EntityBeanObject releaseBean, String subject, String content) throws Exception
	{
		JSONObject replaced = new JSONObject();
		replaced.put("subject", replacePlaceholders(subject, releaseBean));
		replaced.put("description", replacePlaceholders(content, releaseBean));
		return replaced;
	}

	/**
	 * The notification template of that id (NotificationContent) with the release's values in
	 * place of its placeholders; null when there is no such template.
	 */
	public JSONObject getReleaseNotificationContent(Long releaseId, Long notificationTemplateId) throws Exception
	{
		Row template = DataAccessUtil.getInstance().get("NotificationContent", new Criteria(Column.getColumn("NotificationContent", "NOTIFICATIONCONTENTID"), notificationTemplateId, QueryConstants.EQUAL)).getRow("NotificationContent");
		if (template == null)
		{
			return null;
		}
		JSONObject content = getReleaseNotificationContent(SDPAPIUtil.getEntityBeanObject(ReleaseConstants.RELEASE, releaseId), (String) template.get("SUBJECT"), (String) template.get("CONTENT"));
		content.put("id", String.valueOf(notificationTemplateId));
		return content;
	}

	/**
	 * The named notification template (NotificationContent, by its type: Approval_Release, for one)
	 * with the release's values in place of its placeholders.
	 */
	public JSONObject getReleaseNotificationContent(Long releaseId, String templateName) throws Exception
	{
		NotificationFactory factory = NotificationFactory.getInstance();
		return getReleaseNotificationContent(SDPAPIUtil.getEntityBeanObject(ReleaseConstants.RELEASE, releaseId), factory.getSubjectConfiguration(templateName), factory.getContentConfiguration(templateName));
	}

	private String replacePlaceholders(String text, JSONObject bean)
	{
		if (text == null)
		{
			return null;
		}
		Matcher matcher = PLACEHOLDER.matcher(text);
		StringBuffer replaced = new StringBuffer();
		while (matcher.find())
		{
			Object value = bean;
			for (String key : matcher.group(1).split("\\."))
			{
				value = value instanceof JSONObject ? ((JSONObject) value).opt(key) : null;
			}
			if (value instanceof JSONObject)
			{
				value = ((JSONObject) value).opt("name");
			}
			matcher.appendReplacement(replaced, Matcher.quoteReplacement(value == null || JSONObject.NULL.equals(value) ? "" : value.toString()));
		}
		matcher.appendTail(replaced);
		return replaced.toString();
	}

	/**
	 * Sends a notification of the release (release/{id}/notifications) from the user to the
	 * comma-separated addresses, those the user's notification rules let through.
	 */
	public void notify(Long releaseId, String toAddress, String ccAddress, String subject, String content, Long userId, String notifyType, String mode) throws Exception
	{
		String to = HdServiceDeskUtil.getInstance().checkForIntelligentNotification(toAddress, notifyType, mode, userId);
		if (to == null || to.trim().isEmpty())
		{
			return;
		}
		LinkedList navigation = new LinkedList();
		HashMap parent = new HashMap();
		parent.put("entity", "release");
		parent.put("id", releaseId);
		navigation.add(parent);
		HashMap notifications = new HashMap();
		notifications.put("entity", "notifications");
		navigation.add(notifications);
		JSONObject notification = new JSONObject();
		notification.put("type", notifyType);
		notification.put("to", new JSONArray(to.split(",")));
		if (ccAddress != null && !ccAddress.trim().isEmpty())
		{
			notification.put("cc", new JSONArray(ccAddress.split(",")));
		}
		// URL-encoded, as the workflow notification's shape is read (NotificationFactory.persistNotificationJSON)
		notification.put("title", URLEncoder.encode(subject, "UTF-8"));
		notification.put("description", URLEncoder.encode(content, "UTF-8"));
		notification.put("attachments", new JSONArray());
		JSONObject input = new JSONObject();
		input.put("notification", notification);
		input.put("fromID", userId);
		SDPAPIV2Util.getInstance().makeInternalAPIV3Call("add", navigation, input);
	}

	/** A setting of the release module (its category and parameter in the global settings). */
	public String getReleaseConfig(String category, String parameter)
	{
		try
		{
			return GlobalConfigUtil.getInstance().getGlobalConfigValue(parameter, category);
		}
		catch (Exception e)
		{
			LOGGER.log(Level.SEVERE, "Exception while reading the release setting " + category + "/" + parameter, e);
			return null;
		}
	}

	/** The release as the v3 API holds it (its fields and references). */
	private EntityBeanObject getReleaseBean(Long releaseId) throws Exception
	{
		return SDPAPIUtil.getEntityBeanObject("release", releaseId);
	}

	/**
	 * A row of the release's history for an operation of the user, timed now; the caller adds
	 * its description and writes it (its HISTORYID comes when it is added).
	 */
	public Row createHistoryRow(Long releaseId, Long userId, String operation) throws Exception
	{
		Row historyRow = new Row("ReleaseHistory");
		historyRow.set("RELEASEID", releaseId);
		historyRow.set("OPERATIONOWNERID", userId);
		historyRow.set("OPERATIONTIME", System.currentTimeMillis());
		historyRow.set("OPERATION", operation);
		return historyRow;
	}

	/** The release as the v3 API gives it, with all its fields. */
	public EntityBeanObject getReleaseBeanWithReqFields(Long releaseId) throws Exception
	{
		return getReleaseBean(releaseId);
	}

	/** The release with (at least) the given fields. */
	public EntityBeanObject getReleaseBeanWithReqFields(Long releaseId, List<String> fields) throws Exception
	{
		return getReleaseBean(releaseId);
	}

	/**
	 * The release with the given fields, looked at in the trash when trashed is true: then it is
	 * given only when it is in the trash (its deleted_time is set), else null; and the other way
	 * round.
	 */
	public EntityBeanObject getReleaseBeanWithReqFields(Long releaseId, List<String> fields, boolean trashed, Long userId) throws Exception
	{
		EntityBeanObject release = releaseId == null ? null : getReleaseBean(releaseId);
		if (release == null || isTrashed(release) != trashed)
		{
			return null;
		}
		return release;
	}

	public EntityBeanObject getReleaseDetails(Long releaseId) throws Exception
	{
		return getReleaseBean(releaseId);
	}

	public EntityBeanObject getReleaseDetails(long releaseId, boolean partial) throws Exception
	{
		return getReleaseBean(Long.valueOf(releaseId));
	}

	/** The release the request's path goes through (releases/{id}/...). */
	public EntityBeanObject getParentReleaseObject(APIRequest apiRequest) throws Exception
	{
		Long releaseId = apiRequest.navigationInfo == null ? null : apiRequest.navigationInfo.getEntityIdInPath(ReleaseConstants.RELEASE);
		if (releaseId == null && apiRequest.getTransientValue("approval_module_id") != null)
		{
			releaseId = Long.valueOf(apiRequest.getTransientValue("approval_module_id").toString());
		}
		return releaseId == null ? null : getReleaseBean(releaseId);
	}

	/** As getParentReleaseObject(APIRequest); the parent's bean when the check already holds it. */
	public EntityBeanObject getParentReleaseObject(APIRequest apiRequest, AuthInfo authInfo) throws Exception
	{
		if (authInfo != null && authInfo.parentInfo != null)
		{
			if (authInfo.parentInfo.getParentBean() != null && ReleaseConstants.RELEASE.equals(authInfo.parentInfo.getParentBean().getEntityOrRelationName()))
			{
				return authInfo.parentInfo.getParentBean();
			}
			Long releaseId = authInfo.parentInfo.getEntityIdInPath(ReleaseConstants.RELEASE);
			if (releaseId != null)
			{
				return getReleaseBean(releaseId);
			}
		}
		return getParentReleaseObject(apiRequest);
	}

	/** The release's roles and their users (its roles field). */
	public JSONArray getAllRolesOfARelease(Long releaseId) throws Exception
	{
		EntityBeanObject release = getReleaseBean(releaseId);
		JSONArray roles = release == null ? null : release.optJSONArray(ReleaseConstants.ROLE_FIELD);
		return roles == null ? new JSONArray() : roles;
	}

	/** The release is in the trash. */
	public boolean isTrashed(EntityBeanObject release)
	{
		return release != null && release.has("deleted_time") && !release.isNull("deleted_time");
	}

	/**
	 * The release is in the close stage with a final status (its status_type, else its internal
	 * name, is success, completed, failed, cancelled or closed).
	 */
	public boolean isClosed_Completed(EntityBeanObject release) throws Exception
	{
		JSONObject stage = release == null ? null : release.optJSONObject(ReleaseConstants.STAGE_FIELD);
		JSONObject status = release == null ? null : release.optJSONObject(ReleaseConstants.STATUS_FIELD);
		if (stage == null || status == null || !ReleaseAdminUtil.ReleaseStages.CLOSE.getInternalName().equalsIgnoreCase(stageInternalName(stage)))
		{
			return false;
		}
		String type = status.optString("status_type", null);
		if (type == null && status.has("id"))
		{
			EntityBeanObject statusBean = ReleaseAdminUtil.getInstance().getStatusDetails(status.optLong("id"), true);
			type = statusBean == null ? null : statusBean.optString("status_type", statusBean.optString("internal_name", null));
		}
		if (type == null)
		{
			type = status.optString("internal_name");
		}
		return Arrays.asList("success", "completed", "failed", "cancelled", "canceled", "closed").contains(type.toLowerCase());
	}

	private String stageInternalName(JSONObject stage) throws Exception
	{
		if (stage.has("internal_name"))
		{
			return stage.optString("internal_name");
		}
		return stage.has("id") ? ReleaseAdminUtil.getInstance().getAllStageIDWithName().get(stage.optLong("id")) : null;
	}

	/** The place of a stage among the stages, which stand in the order they were made (their ids). */
	private int stageIndex(Long stageId) throws Exception
	{
		return stageId == null ? -1 : new ArrayList<Long>(ReleaseAdminUtil.getInstance().getAllStageIDWithName().keySet()).indexOf(stageId);
	}

	/** The release's stage is past the given one (strictly: a release in it has not crossed it). */
	public boolean isStageCrossed(EntityBeanObject release, Long stageId) throws Exception
	{
		JSONObject stage = release == null ? null : release.optJSONObject(ReleaseConstants.STAGE_FIELD);
		if (stage == null || !stage.has("id") || stageId == null)
		{
			return false;
		}
		return stageIndex(stage.optLong("id")) > stageIndex(stageId);
	}

	public boolean isStageCrossed(EntityBeanObject release, long stageId) throws Exception
	{
		return isStageCrossed(release, Long.valueOf(stageId));
	}

	/** As isStageCrossed with the stage's internal name (submission, for one). */
	public boolean isStageCrossed(EntityBeanObject release, String stageInternalName) throws Exception
	{
		return isStageCrossed(release, ReleaseAdminUtil.getInstance().getStageId(stageInternalName));
	}

	/** The release's stage or status differs from the old one's (a new release has changed them). */
	public boolean isStageStatusChanged(EntityBeanObject newBean, EntityBeanObject oldBean)
	{
		if (oldBean == null)
		{
			return newBean != null && (newBean.has(ReleaseConstants.STAGE_FIELD) || newBean.has(ReleaseConstants.STATUS_FIELD));
		}
		return refId(newBean, ReleaseConstants.STAGE_FIELD) != refId(oldBean, ReleaseConstants.STAGE_FIELD) || refId(newBean, ReleaseConstants.STATUS_FIELD) != refId(oldBean, ReleaseConstants.STATUS_FIELD);
	}

	private long refId(JSONObject bean, String field)
	{
		JSONObject ref = bean == null ? null : bean.optJSONObject(field);
		return ref == null ? 0L : ref.optLong("id");
	}

	/** The user is the release's release manager, or holds the Release Manager permission. */
	public boolean isRM(EntityBeanObject release, Long userId) throws Exception
	{
		return userId != null && (ServiceDeskUtil.getInstance().isUserContainsRole("SDReleaseManager", userId) || ReleaseAuthUtil.getInstance().getUserRolesInRelease(release, userId).contains(ReleaseConstants.RELEASE_MANAGER));
	}

	/** Empty HTML: nothing but tags, non-breaking spaces and white space. */
	public boolean isHTMLNull(String html)
	{
		return html == null || html.replaceAll("(?s)<[^>]*>", "").replaceAll("&nbsp;|\u00a0", " ").trim().isEmpty();
	}

	/** Every task of the release in the stage (ReleaseToTasks) is done (its status is not a pending one). */
	public boolean isAllTaskCompleted(Long releaseId, String stageInternalName) throws Exception
	{
		Long stageId = ReleaseAdminUtil.getInstance().getStageId(stageInternalName);
		Criteria criteria = new Criteria(Column.getColumn("ReleaseToTasks", "RELEASEID"), releaseId, QueryConstants.EQUAL).and(new Criteria(Column.getColumn("ReleaseToTasks", "STAGEID"), stageId, QueryConstants.EQUAL));
		DataObject tasksDO = DataAccessUtil.getInstance().get("ReleaseToTasks", criteria);
		List<Long> taskIds = new ArrayList<Long>();
		Iterator rows = tasksDO.getRows("ReleaseToTasks");
		while (rows.hasNext())
		{
			taskIds.add((Long) ((Row) rows.next()).get("TASKID"));
		}
		if (taskIds.isEmpty())
		{
			return true;
		}
		DataObject taskDO = DataAccessUtil.getInstance().get("TaskDetails", new Criteria(Column.getColumn("TaskDetails", "TASKID"), taskIds.toArray(), QueryConstants.IN));
		Iterator tasks = taskDO.getRows("TaskDetails");
		while (tasks.hasNext())
		{
			Long statusId = (Long) ((Row) tasks.next()).get("STATUSID");
			if (statusId == null || Boolean.TRUE.equals(HdServiceDeskUtil.getInstance().getIsPending(statusId)))
			{
				return false;
			}
		}
		return true;
	}

	/** The release has a downtime with its actual start and end (release/{id}/downtimes). */
	public boolean isActualDowntimeSet(EntityBeanObject release) throws Exception
	{
		if (release == null || !release.has("id"))
		{
			return false;
		}
		JSONArray downtimes = SDPAPIUtil.getJSONArrayForEntity("release_downtime", new JSONObject().put("row_count", 100), "releases/" + release.getId() + "/downtimes", true, false);
		for (int i = 0; downtimes != null && i < downtimes.length(); i++)
		{
			JSONObject downtime = downtimes.getJSONObject(i);
			if (!downtime.isNull("downtime_actual_start") && downtime.has("downtime_actual_start") && !downtime.isNull("downtime_actual_end") && downtime.has("downtime_actual_end"))
			{
				return true;
			}
		}
		return false;
	}

	/** The release status notifications' types (ReleaseStatus_E-Mail…), kept out of the notification rules. */
	public static String getNotificationType()
	{
		return ReleaseConstants.STATUS_NOTIFICATION_PREFIX;
	}

	private static long dateValue(Object value)
	{
		if (value instanceof JSONObject)
		{
			return ((JSONObject) value).optLong("value", -1L);
		}
		if (value instanceof Number)
		{
			return ((Number) value).longValue();
		}
		try
		{
			return value == null || JSONObject.NULL.equals(value) ? -1L : Long.parseLong(value.toString());
		}
		catch (NumberFormatException ex)
		{
			return -1L;
		}
	}

	/**
	 * The later date field is not before the earlier one (both given); with no later field, the
	 * earlier one is not in the future. Else SDPAPIException 4001 with the message key, on the
	 * later field (the earlier one when there is no later).
	 */
	public void validateGreaterEqualDate(String laterField, String earlierField, String messageKey, EntityBeanObject bean) throws Exception
	{
		long earlier = dateValue(bean.opt(earlierField));
		if (earlier < 0)
		{
			return;
		}
		if (laterField == null)
		{
			if (earlier > System.currentTimeMillis())
			{
				throw new SDPAPIException(messageKey, 4001, earlierField);
			}
			return;
		}
		long later = dateValue(bean.opt(laterField));
		if (later >= 0 && later < earlier)
		{
			throw new SDPAPIException(messageKey, 4001, laterField);
		}
	}

	/**
	 * The release's stage and status go together: when either is given or changed, the status
	 * must be one of the stage's statuses (ReleaseStageBasedStatus), and a release whose workflow
	 * drives its stages (ONLY_WF_STAGES) may only be in a stage of that workflow. Else
	 * SDPAPIException 4001 on the field at fault.
	 */
	public void validateReleaseStageStatus(Map<String, FieldDiff> diff, EntityBeanObject release) throws Exception
	{
		if (diff != null && !diff.containsKey(ReleaseConstants.STAGE_FIELD) && !diff.containsKey(ReleaseConstants.STATUS_FIELD))
		{
			return;
		}
		JSONObject stage = release.optJSONObject(ReleaseConstants.STAGE_FIELD);
		JSONObject status = release.optJSONObject(ReleaseConstants.STATUS_FIELD);
		if (stage == null || !stage.has("id"))
		{
			if (status != null)
			{
				throw new SDPAPIException(4001, ReleaseConstants.STAGE_FIELD);
			}
			return;
		}
		Long stageId = stage.optLong("id");
		if (!ReleaseAdminUtil.getInstance().getAllStageIDWithName().containsKey(stageId))
		{
			throw new SDPAPIException(4001, ReleaseConstants.STAGE_FIELD);
		}
		if (WorkflowUtil.getInstance(ReleaseConstants.RELEASE).isWFDrivenStageEnabled(release) && !getAllowedStageIds(release).contains(stageId))
		{
			throw new SDPAPIException(4001, ReleaseConstants.STAGE_FIELD);
		}
		if (status != null && status.has("id"))
		{
			Criteria criteria = new Criteria(Column.getColumn("ReleaseStageBasedStatus", "STAGEID"), stageId, QueryConstants.EQUAL).and(new Criteria(Column.getColumn("ReleaseStageBasedStatus", "STATUSID"), status.optLong("id"), QueryConstants.EQUAL));
			if (DataAccessUtil.getInstance().get("ReleaseStageBasedStatus", criteria).isEmpty())
			{
				throw new SDPAPIException(4001, ReleaseConstants.STATUS_FIELD);
			}
		}
	}

	/** The stages a workflow lets its releases be in: all, unless it allows only its own (ONLY_WF_STAGES). */
	private List<Long> getStageIdsOfWorkflow(WorkflowBean workflow) throws Exception
	{
		if (workflow == null || !"ONLY_WF_STAGES".equals(workflow.optString("allowed_stages_config")))
		{
			return new ArrayList<Long>(ReleaseAdminUtil.getInstance().getAllStageIDWithName().keySet());
		}
		Set<Long> stageIds = new LinkedHashSet<Long>();
		for (StatementBean statement : WorkflowUtil.getStatements(workflow))
		{
			JSONObject stage = statement.optJSONObject(ReleaseConstants.STAGE_FIELD);
			if (stage != null && stage.has("id"))
			{
				stageIds.add(Long.valueOf(stage.get("id").toString()));
			}
		}
		return new ArrayList<Long>(stageIds);
	}

	/** The ids of the stages the release may be in (those of its workflow when it drives them). */
	public List<Long> getAllowedStageIds(EntityBeanObject release) throws Exception
	{
		JSONObject workflowRef = release == null ? null : release.optJSONObject(ReleaseConstants.WORKFLOW);
		WorkflowBean workflow = workflowRef == null || !workflowRef.has("id") ? null : WorkflowUtil.getWorkflow(Long.valueOf(workflowRef.get("id").toString()));
		return getStageIdsOfWorkflow(workflow);
	}

	/**
	 * The stages a release allowed under the old workflow and not under the new one (all
	 * stages stand for a missing workflow or one that does not limit them).
	 */
	public ArrayList<Long> getConflictingStages(WorkflowBean oldWorkflow, WorkflowBean newWorkflow) throws Exception
	{
		ArrayList<Long> conflicting = new ArrayList<Long>(getStageIdsOfWorkflow(oldWorkflow));
		conflicting.removeAll(getStageIdsOfWorkflow(newWorkflow));
		return conflicting;
	}

	/** The stages where a release's downtimes are set: planning (scheduled) and deployment (actual), by internal name. */
	public Map<String, Long> getDowntimeStageIds() throws Exception
	{
		HashMap<String, Long> stageIds = new HashMap<String, Long>();
		for (ReleaseAdminUtil.ReleaseStages stage : new ReleaseAdminUtil.ReleaseStages[] {ReleaseAdminUtil.ReleaseStages.PLANNING, ReleaseAdminUtil.ReleaseStages.DEPLOYMENT})
		{
			stageIds.put(stage.getInternalName(), ReleaseAdminUtil.getInstance().getStageId(stage.getInternalName()));
		}
		return stageIds;
	}

	/** The stages' names (their internal names when a stage has none), in the given order. */
	public List<String> getStageNames(List<Long> stageIds) throws Exception
	{
		ArrayList<String> names = new ArrayList<String>();
		Map<Long, String> internalNames = ReleaseAdminUtil.getInstance().getAllStageIDWithName();
		for (Long stageId : stageIds)
		{
			EntityBeanObject stage = ReleaseAdminUtil.getInstance().getStageDetails(stageId, true);
			names.add(stage != null && stage.has("name") ? stage.optString("name") : internalNames.get(stageId));
		}
		return names;
	}

	/** The release's open tasks in the stages are closed (a new workflow left those stages out). */
	public void checkAndCancelTasks(long releaseId, List<Long> stageIds) throws Exception
	{
		if (stageIds == null || stageIds.isEmpty())
		{
			return;
		}
		Criteria criteria = new Criteria(Column.getColumn("ReleaseToTasks", "RELEASEID"), releaseId, QueryConstants.EQUAL).and(new Criteria(Column.getColumn("ReleaseToTasks", "STAGEID"), stageIds.toArray(), QueryConstants.IN));
		DataObject tasksDO = DataAccessUtil.getInstance().get("ReleaseToTasks", criteria);
		List<Long> taskIds = new ArrayList<Long>();
		Iterator rows = tasksDO.getRows("ReleaseToTasks");
		while (rows.hasNext())
		{
			taskIds.add((Long) ((Row) rows.next()).get("TASKID"));
		}
		if (taskIds.isEmpty())
		{
			return;
		}
		Long closedStatus = HdServiceDeskUtil.getInstance().getStatusID("Closed");
		DataObject taskDO = DataAccessUtil.getInstance().get("TaskDetails", new Criteria(Column.getColumn("TaskDetails", "TASKID"), taskIds.toArray(), QueryConstants.IN));
		Iterator tasks = taskDO.getRows("TaskDetails");
		while (tasks.hasNext())
		{
			Row task = (Row) tasks.next();
			Long statusId = (Long) task.get("STATUSID");
			if (statusId == null || Boolean.TRUE.equals(HdServiceDeskUtil.getInstance().getIsPending(statusId)))
			{
				task.set("STATUSID", closedStatus);
				taskDO.updateRow(task);
			}
		}
		DataAccessUtil.getInstance().update(taskDO);
	}

	private List<Long> getStageApprovalLevelIds(Long releaseId, List<Long> stageIds) throws Exception
	{
		Criteria criteria = new Criteria(Column.getColumn("ReleaseApprovalLevel", "EntityID"), releaseId, QueryConstants.EQUAL).and(new Criteria(Column.getColumn("ReleaseApprovalLevel", "StageID"), stageIds.toArray(), QueryConstants.IN));
		DataObject levelDO = DataAccessUtil.getInstance().get("ReleaseApprovalLevel", criteria);
		List<Long> levelIds = new ArrayList<Long>();
		Iterator rows = levelDO.getRows("ReleaseApprovalLevel");
		while (rows.hasNext())
		{
			levelIds.add((Long) ((Row) rows.next()).get("LevelID"));
		}
		return levelIds;
	}

	/** The approvals of the release's stages not yet acted on (to be sent, pending) are marked deleted. */
	public void invalidateAllApprovals(long releaseId, List<Long> stageIds) throws Exception
	{
		if (stageIds == null || stageIds.isEmpty())
		{
			return;
		}
		List<Long> levelIds = getStageApprovalLevelIds(releaseId, stageIds);
		if (levelIds.isEmpty())
		{
			return;
		}
		UpdateQueryImpl update = new UpdateQueryImpl("ApprovalDetails");
		update.setUpdateColumn("STATUSID", MultiLevelApprovalUtil.deleted);
		update.setCriteria(new Criteria(Column.getColumn("ApprovalDetails", "approval_level_id"), levelIds.toArray(), QueryConstants.IN).and(new Criteria(Column.getColumn("ApprovalDetails", "STATUSID"), new Object[] {MultiLevelApprovalUtil.to_be_sent, MultiLevelApprovalUtil.pending}, QueryConstants.IN)));
		DataAccessUtil.getInstance().update(update);
	}

	/** The approval levels of the release's stage go, with their approvals. */
	public void deleteStageApprovalLevels(Long releaseId, Long stageId) throws Exception
	{
		List<Long> levelIds = getStageApprovalLevelIds(releaseId, java.util.Collections.singletonList(stageId));
		if (levelIds.isEmpty())
		{
			return;
		}
		Object[] levels = levelIds.toArray();
		delete("ApprovalDetails", new Criteria(Column.getColumn("ApprovalDetails", "approval_level_id"), levels, QueryConstants.IN));
		delete("ReleaseApprovalLevel", new Criteria(Column.getColumn("ReleaseApprovalLevel", "LevelID"), levels, QueryConstants.IN));
		delete("ApprovalLevel", new Criteria(Column.getColumn("ApprovalLevel", "id"), levels, QueryConstants.IN));
	}

	private void delete(String table, Criteria criteria) throws Exception
	{
		DeleteQueryImpl delete = new DeleteQueryImpl(table);
		delete.setCriteria(criteria);
		DataAccessUtil.getInstance().delete(delete);
	}

	/** The releases go back to the first stage (submission) and its default status (requested). */
	public void resetToDefaultStageStatus(List<Long> releaseIds) throws Exception
	{
		Long stageId = ReleaseAdminUtil.getInstance().getStageId(ReleaseAdminUtil.ReleaseStages.SUBMISSION.getInternalName());
		EntityBeanObject status = ReleaseAdminUtil.getInstance().getStatusDetails(stageId, ReleaseConstants.DEFAULT_STAGE_STATUS, true);
		UpdateQueryImpl update = new UpdateQueryImpl("ReleaseDetails");
		update.setUpdateColumn("STAGEID", stageId);
		update.setUpdateColumn("STATUSID", status == null ? null : status.getId());
		update.setCriteria(new Criteria(Column.getColumn("ReleaseDetails", "RELEASEID"), releaseIds.toArray(), QueryConstants.IN));
		DataAccessUtil.getInstance().update(update);
	}

	/** Records in the release's history the stages a new workflow took from it. */
	public void addWorkflowHistoryInModule(Long releaseId, List<String> removedStageNames) throws Exception
	{
		Row history = createHistoryRow(releaseId, ServiceDeskUtil.getInstance().getUserId(), "WORKFLOW_STAGES_REMOVED");
		history.set("DESCRIPTION", String.join(", ", removedStageNames));
		DataObject historyDO = DataAccessUtil.getInstance().constructDataObject();
		historyDO.addRow(history);
		DataAccessUtil.getInstance().add(historyDO);
	}

	/**
	 * Records in the release's history an operation on one of its children (an approval level
	 * approved, a notification sent): its fields' values as the history's diff, added to the
	 * given DataObject (written by the caller).
	 */
	public void addReleaseHistoryForChildOperation(DataObject historyDO, Long releaseId, Entity entity, String operation, JSONObject child, List<String> fields, String description) throws Exception
	{
		Row history = createHistoryRow(releaseId, ServiceDeskUtil.getInstance().getUserId(), operation);
		history.set("DESCRIPTION", description);
		historyDO.addRow(history);
		for (String field : fields)
		{
			Object value = child == null ? null : child.opt(field);
			if (value instanceof JSONObject)
			{
				value = ((JSONObject) value).has("name") ? ((JSONObject) value).opt("name") : ((JSONObject) value).opt("id");
			}
			if (value == null || JSONObject.NULL.equals(value))
			{
				continue;
			}
			Row diff = new Row("ReleaseHistoryDiff");
			diff.set("HISTORYID", history.get("HISTORYID"));
			diff.set("COLUMNNAME", entity == null ? field : entity.getName() + "." + field);
			diff.set("CURRENT_VALUE", value.toString());
			historyDO.addRow(diff);
		}
	}

	/** As above, written now. */
	public void addReleaseHistoryForChildOperation(Long releaseId, Entity entity, String operation, JSONObject child, List<String> fields, String description) throws Exception
	{
		DataObject historyDO = DataAccessUtil.getInstance().constructDataObject();
		addReleaseHistoryForChildOperation(historyDO, releaseId, entity, operation, child, fields, description);
		DataAccessUtil.getInstance().add(historyDO);
	}

	/** The release's notifications (release/{id}/notifications), as the conversations of its page. */
	public APIResult getConversationDetails(APIRequest apiRequest) throws Exception
	{
		JSONArray notifications = SDPAPIUtil.getJSONArrayForEntity("release_notification", new JSONObject().put("row_count", 100), "releases/" + apiRequest.entityId + "/notifications", false, false);
		EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("conversations");
		er.setData(new JSONObject().put("conversations", notifications == null ? new JSONArray() : notifications));
		er.addMessages(new EntityMessages());
		return new APIResult(er);
	}

	/** Another entry of the roles holds the role. */
	public boolean checkRoleIDPresent(JSONArray roles, Long roleId)
	{
		for (int i = 0; roles != null && i < roles.length(); i++)
		{
			JSONObject role = roles.optJSONObject(i) == null ? null : roles.optJSONObject(i).optJSONObject("role");
			if (role != null && roleId != null && roleId.longValue() == role.optLong("id"))
			{
				return true;
			}
		}
		return false;
	}

	private Long refIdOrNull(JSONObject bean, String field)
	{
		JSONObject ref = bean == null ? null : bean.optJSONObject(field);
		return ref == null || !ref.has("id") ? null : ref.optLong("id");
	}

	/**
	 * The user may hold a role of the given user type in the release: ST a technician of the
	 * release's site, SGT also of its group, SDRM one with the Release Manager permission; any
	 * other type any user. Else SDPAPIException 4001 with the role's name.
	 */
	public void validateUserForUserType(String userType, JSONObject user, String roleName, EntityBeanObject release) throws Exception
	{
		if (user == null)
		{
			throw new SDPAPIException(4001, roleName);
		}
		Long siteId = refIdOrNull(release, "site");
		Long groupId = refIdOrNull(release, "group");
		Long userId = null;
		if ("ST".equalsIgnoreCase(userType))
		{
			userId = HdUserAdminUtil.getInstance().validateAndGetTechIdForAPI(user, siteId, null, null);
		}
		else if ("SGT".equalsIgnoreCase(userType))
		{
			userId = HdUserAdminUtil.getInstance().validateAndGetTechIdForAPI(user, siteId, groupId, null);
		}
		else if ("SDRM".equalsIgnoreCase(userType))
		{
			userId = user.has("id") && ServiceDeskUtil.getInstance().isUserContainsRole("SDReleaseManager", user.optLong("id")) ? user.optLong("id") : null;
		}
		else
		{
			userId = user.has("id") ? user.optLong("id") : null;
		}
		if (userId == null)
		{
			throw new SDPAPIException(4001, roleName);
		}
	}

	/**
	 * Each role entry given (a role and its user) names an active role, and its user may hold
	 * it (validateUserForUserType); the role's name and internal name are put in the entry. An
	 * entry without a user is refused unless allowEmptyUser.
	 */
	public void validateandAddValuesForRoles(JSONArray roles, EntityBeanObject bean, boolean allowEmptyUser) throws Exception
	{
		EntityBeanObject release = ReleaseConstants.RELEASE.equals(bean.getEntityOrRelationName()) ? bean : getParentReleaseObject(com.calvodex.sdpod.v3api.APIContext.getAPIRequest());
		HashMap<Long, EntityBeanObject> roleDetails = new HashMap<Long, EntityBeanObject>();
		for (int i = 0; roles != null && i < roles.length(); i++)
		{
			JSONObject entry = roles.getJSONObject(i);
			JSONObject role = entry.optJSONObject("role");
			if (role == null || !role.has("id"))
			{
				throw new SDPAPIException(4001, ReleaseConstants.ROLE_FIELD);
			}
			Long roleId = role.getLong("id");
			if (!roleDetails.containsKey(roleId))
			{
				roleDetails.put(roleId, ReleaseAdminUtil.getInstance().getReleaseRoleDetails(roleId, true));
			}
			EntityBeanObject roleBean = roleDetails.get(roleId);
			if (roleBean == null || roleBean.optBoolean("inactive"))
			{
				throw new SDPAPIException(4001, "role");
			}
			role.put("name", roleBean.optString("name"));
			role.put("internal_name", roleBean.optString("internal_name"));
			JSONObject user = entry.isNull("user") ? null : entry.optJSONObject("user");
			if (user == null)
			{
				if (allowEmptyUser)
				{
					continue;
				}
				throw new SDPAPIException(4001, ReleaseConstants.ROLE_FIELD);
			}
			validateUserForUserType(roleBean.optString("user_type"), user, roleBean.optString("name"), release);
		}
	}

	/** After the release's site or group changed: its roles' users who may no longer hold them are taken off. */
	public void filterRoleTechsBySite(EntityBeanObject release) throws Exception
	{
		JSONArray roles = release.optJSONArray(ReleaseConstants.ROLE_FIELD);
		if (roles == null)
		{
			return;
		}
		JSONArray kept = new JSONArray();
		for (int i = 0; i < roles.length(); i++)
		{
			JSONObject entry = roles.getJSONObject(i);
			JSONObject role = entry.optJSONObject("role");
			EntityBeanObject roleBean = role == null || !role.has("id") ? null : ReleaseAdminUtil.getInstance().getReleaseRoleDetails(role.getLong("id"), true);
			try
			{
				if (roleBean != null && !entry.isNull("user"))
				{
					validateUserForUserType(roleBean.optString("user_type"), entry.optJSONObject("user"), roleBean.optString("name"), release);
				}
				kept.put(entry);
			}
			catch (SDPAPIException ex)
			{
				// the user is not of the new site or group: the role is left empty
			}
		}
		release.put(ReleaseConstants.ROLE_FIELD, kept);
	}

	/**
	 * The users of the release's roles, by role (its internal name and its name: the
	 * placeholders of a workflow's notification), the prominent roles included.
	 */
	public Map<String, List<Long>> getUserIdsForReleaseRoles(EntityBeanObject release) throws Exception
	{
		HashMap<String, List<Long>> users = new HashMap<String, List<Long>>();
		for (String prominent : new String[] {ReleaseConstants.RELEASE_MANAGER, ReleaseConstants.RELEASE_ENGINEER, ReleaseConstants.RELEASE_REQUESTER})
		{
			Long userId = refIdOrNull(release, prominent);
			if (userId != null)
			{
				addUser(users, prominent, userId);
			}
		}
		JSONArray roles = release == null ? null : release.optJSONArray(ReleaseConstants.ROLE_FIELD);
		for (int i = 0; roles != null && i < roles.length(); i++)
		{
			JSONObject entry = roles.getJSONObject(i);
			JSONObject role = entry.optJSONObject("role");
			Long userId = refIdOrNull(entry, "user");
			if (role == null || userId == null)
			{
				continue;
			}
			EntityBeanObject roleBean = role.has("internal_name") ? null : ReleaseAdminUtil.getInstance().getReleaseRoleDetails(role.optLong("id"), true);
			JSONObject names = roleBean == null ? role : roleBean;
			addUser(users, names.optString("internal_name"), userId);
			addUser(users, names.optString("name"), userId);
		}
		return users;
	}

	private void addUser(HashMap<String, List<Long>> users, String key, Long userId)
	{
		if (key == null || key.isEmpty())
		{
			return;
		}
		List<Long> list = users.get(key);
		if (list == null)
		{
			list = new ArrayList<Long>();
			users.put(key, list);
		}
		if (!list.contains(userId))
		{
			list.add(userId);
		}
	}

	/**
	 * Sends the notification template (when it is enabled) about the release: to the given
	 * users of each role (usersByRole: role id to user ids), else to those who hold the named
	 * role in the release (release_engineer, for one; with none named, any role) or own the
	 * change or project it was associated with (change_owner, ProjectOwner).
	 */
	public void notifyUsingTemplate(String templateName, EntityBeanObject release, Long releaseId, String role, HashMap<Long, ArrayList> usersByRole) throws Exception
	{
		NotificationFactory factory = NotificationFactory.getInstance();
		if (!factory.isNotificationEnabled(templateName))
		{
			return;
		}
		Set<Long> recipients = new LinkedHashSet<Long>();
		if (usersByRole != null)
		{
			for (ArrayList users : usersByRole.values())
			{
				for (Object user : users)
				{
					recipients.add(Long.valueOf(user.toString()));
				}
			}
		}
		else if ("change_owner".equals(role) || "ProjectOwner".equals(role))
		{
			JSONObject associated = release.optJSONObject("change_owner".equals(role) ? "change" : "project");
			Long ownerId = refIdOrNull(associated, "owner");
			if (ownerId != null)
			{
				recipients.add(ownerId);
			}
		}
		else
		{
			// no role named (an edit of the release, Release_Updated): all who hold one
			for (Map.Entry<String, List<Long>> users : getUserIdsForReleaseRoles(release).entrySet())
			{
				if (role == null || role.equals(users.getKey()))
				{
					recipients.addAll(users.getValue());
				}
			}
		}
		if (recipients.isEmpty())
		{
			return;
		}
		JSONObject content = getReleaseNotificationContent(release, factory.getSubjectConfiguration(templateName), factory.getContentConfiguration(templateName));
		Long sender = ServiceDeskUtil.getInstance().getSystemUser();
		for (Long userId : recipients)
		{
			String to = factory.getNotifyToAddress(userId, "E-Mail");
			if (to != null && !to.isEmpty())
			{
				try
				{
					notify(releaseId, to, null, content.optString("subject"), content.optString("description"), sender, templateName, "E-Mail");
				}
				catch (Exception e)
				{
					// as the change's mails: one user's failed mail is logged, the release's operation goes on
					LOGGER.log(Level.SEVERE, "The mail " + templateName + " of release " + releaseId + " to user " + userId + " was not sent", e);
				}
			}
		}
	}
}
