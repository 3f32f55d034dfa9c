/*
 * Sends survey reminder mail, keeps per-row reminder counters, looks up the default reminder
 * configuration and changes a schedule's state through the scheduler API. sendReminder mails a
 * reminder and, only when the mailer returns a message id, calls updateReminderCount to add one to
 * the response's REMINDERCOUNT. The only shared state is the lazily created instance that
 * getInstance hands out.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Operation;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class ReminderConfigurationUtil
{
	public static final Logger LOGGER = Logger.getLogger(ReminderConfigurationUtil.class.getName());
	private static ReminderConfigurationUtil reminderConfigurationUtil = null;

	/**
	 * Creates the shared instance on the first call and returns that same object afterwards.
	 */
	public static ReminderConfigurationUtil getInstance()
	{
		if (reminderConfigurationUtil == null)
		{
			reminderConfigurationUtil = new ReminderConfigurationUtil();
		}
		return reminderConfigurationUtil;
	}

	/**
	 * Runs one UPDATE that sets columnName to columnName + 1 on the row whose pkColumn equals
	 * pkId, so the database does the increment without the old value being read; a count of 3
	 * becomes 4, and nothing changes when no row matches.
	 */
	public void updateReminderCount(Long pkId, String tableName, String pkColumn, String columnName) throws Exception
	{
		UpdateQuery usql = new UpdateQueryImpl(tableName);
		Criteria criteria = new Criteria(Column.getColumn(tableName, pkColumn), pkId, QueryConstants.EQUAL);
		usql.setCriteria(criteria);
		Column reminder = Column.createOperation(Operation.operationType.ADD, Column.getColumn(tableName, columnName), 1);
		reminder.setType(-5);
		usql.setUpdateColumn(columnName, reminder);
		DataAccessUtil.getInstance().update(usql);
	}

	public boolean updateScheduleStatus(Long scheduleId, String operation) throws Exception
	{
		JSONObject scheduleInput = new JSONObject();
		scheduleInput.put("schedule_id", scheduleId);
		scheduleInput.put("operation", operation);
		// Calls the scheduler's schedule_action_put operation as the logged-in user, with the
		// schedule id and requested operation as JSON input.
		APIResult apiResult = SDPAPIUtil.invokeConvenienceOperation("scheduler", null, null, EntityOperation.UPDATE, scheduleInput, APIContext.getLoggedInUserId(), "schedule_action_put", null, false, false, false, false, null, true).result;
		// Any final status other than SUCCESS yields false rather than an exception.
		return apiResult.er.getFinalStatus() == MessageType.SUCCESS;
	}

	public Long getDefaultConfigId() throws Exception
	{
		Long configId = null;
		SelectQuery sql = new SelectQueryImpl(Table.getTable("ReminderConfigurations"));
		sql.addSelectColumn(Column.getColumn("ReminderConfigurations", "CONFIGID"));
		// Only a MODULE value of exactly "default" matches; the first row found is used, and null
		// is returned when there is none.
		Criteria criteria = new Criteria(Column.getColumn("ReminderConfigurations", "MODULE"), "default", QueryConstants.EQUAL);
		sql.setCriteria(criteria);
		DataObject configurationDO = DataAccessUtil.getInstance().get(sql);
		if (configurationDO != null && !configurationDO.isEmpty())
		{
			Row row = configurationDO.getFirstRow("ReminderConfigurations");
			configId = row.getLong("CONFIGID");
		}
		return configId;
	}

	public void sendReminder(JSONObject reminderObj) throws Exception
	{
		LOGGER.log(Level.INFO, "Sending reminder for survey response");
		// getString and getLong throw if to_address, subject, description or resp_id is missing,
		// so no mail goes out for incomplete input.
		String toAddress = reminderObj.getString("to_address");
		String subject = reminderObj.getString("subject");
		String description = reminderObj.getString("description");
		Long respId = reminderObj.getLong("resp_id");
		String messageId = null;
		if (HdServiceDeskUtil.getInstance().isHtmlEnabledForNotification())
		{
			messageId = NotificationFactory.getInstance().sendMailNotification(toAddress, subject, description, null, "text/html");
		}
		else
		{
			messageId = NotificationFactory.getInstance().sendMailNotification(toAddress, subject, description, null);
		}
		// A null message id counts as a failed send, so the counter only grows for mail that was
		// handed off.
		if (messageId != null)
		{
			getInstance().updateReminderCount(respId, "Survey_Response_Main", "RESPONSEID", "REMINDERCOUNT");
		}
	}
}
