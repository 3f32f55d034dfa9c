package com.calvodex.servicedesk.release.utils;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.servicedesk.sdpapi.v2.util.SDPAPIV2Util;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReleaseUtil
{
	private static ReleaseUtil instance = null;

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
		DataObject historyDO = DataAccessUtil.getInstance().constructDataObject();
		Row history = new Row("ReleaseHistory");
		history.set("RELEASEID", releaseId);
		history.set("OPERATIONOWNERID", com.adventnet.servicedesk.utils.ServiceDeskUtil.getInstance().getSystemUser());
		history.set("OPERATIONTIME", System.currentTimeMillis());
		history.set("OPERATION", operation);
		history.set("DESCRIPTION", description);
		historyDO.addRow(history);
		historyDO = DataAccessUtil.getInstance().add(historyDO);
		JSONObject failure = new JSONObject();
		failure.putOpt("message", message);
		failure.putOpt("error_code", errorCode);
		failure.putOpt("cause", cause);
		failure.putOpt("field", field);
		DataObject diffDO = DataAccessUtil.getInstance().constructDataObject();
		Row diff = new Row("ReleaseHistoryDiff");
		diff.set("HISTORYID", historyDO.getFirstValue("ReleaseHistory", "HISTORYID"));
		diff.set("COLUMNNAME", columnName);
		diff.set("CURRENT_VALUE", failure.toString());
		diffDO.addRow(diff);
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
		notification.put("title", subject);
		notification.put("description", content);
		notification.put("attachments", new JSONArray());
		JSONObject input = new JSONObject();
		input.put("notification", notification);
		input.put("fromID", userId);
		SDPAPIV2Util.getInstance().makeInternalAPIV3Call("add", navigation, input);
	}

	/** A setting of the release module (its category and parameter in the global settings). */
	public String getReleaseConfig(String category, String parameter) throws Exception
	{
		return GlobalConfigUtil.getInstance().getGlobalConfigValue(parameter, category);
	}

	/** The release's site (its v3 bean's); null when it has none. */
	public Long getSIteIdForRelease(Long releaseId) throws Exception
	{
		JSONObject site = SDPAPIUtil.getEntityBeanObject("release", releaseId).optJSONObject("site");
		return (site != null && site.has("id")) ? site.getLong("id") : null;
	}

	/** A history row of the release (ReleaseHistory) for the operation, by the user, now; not yet added. */
	public Row createHistoryRow(Long releaseId, Long userId, String operation) throws Exception
	{
		Row historyRow = new Row("ReleaseHistory");
		historyRow.set("RELEASEID", releaseId);
		historyRow.set("OPERATIONOWNERID", userId);
		historyRow.set("OPERATIONTIME", System.currentTimeMillis());
		historyRow.set("OPERATION", operation);
		return historyRow;
	}
}
