/*
 * Threads an incoming mail onto an existing change as an incoming notification. It passes the mail
 * to DefaultMailHandler when no change can be identified or when storing fails with a data access
 * or SQL error. handleMailObject first resolves the sender, trying to add a user when none is
 * known, then looks for the change id in the subject and, failing that, in the Notify_Change rows
 * attached to the mail. It rewrites non-login keys in the HTML body before either branch, persists
 * the mail JSON and records the change in the mail's attachment scan details. When enabled, it
 * sends bell notifications to the users gathered by getUsersToSendBellNotification.
 */
package com.calvodex.servicedesk.mailutils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.helpdesk.util.NotificationUtil;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.changes.admin.ChangeAdminODAPIUtil;
import com.calvodex.servicedesk.mail.core.IncomingMail;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class ChangeMailHandler{

	private static Logger logger = Logger.getLogger(ChangeMailHandler.class.getName());
	private static ChangeMailHandler chHandler = new ChangeMailHandler();
	
	private static final DefaultMailHandler DEFAULT_HANDLER = DefaultMailHandler.getInstance();
	private ChangeMailHandler(){}
	
	public static ChangeMailHandler getInstance(){
		return chHandler;
	}
	
	public void handleMailObject(IncomingMail incomingMail) throws FetcherException
	{
		// Overwritten unconditionally, so the fallback handler also receives the mail marked as a
		// Change mail.
		incomingMail.module = "Change";

		String subject = incomingMail.subject;
		String from = incomingMail.getFromAddress();
		String to = incomingMail.getToAddress();
		String senderName = incomingMail.getSenderName();
		String content = incomingMail.htmlContent;
		Long changeId=null;
		Long userId = incomingMail.userId;
		try{
			if(userId == null)
			{
				userId = MailAPI.getInstance().getAddedUserID(from,to,senderName);
				// A null result means no user was added; processing continues with
				// incomingMail.userId still null.
				if(userId == null)
				{
					logger.log(Level.INFO, "New User cannot be added since the Portal is not selected in the 'Allow technicians to create new users' in ESM Directory");
				}
				else
				{
					logger.log(Level.INFO,"New User Added, user ID: {0}", new Object[]{userId});
					incomingMail.userId = userId;
				}
			}
			changeId = MailAPI.getInstance().getParentIdFromTitle(subject,"Change");
			// A subject id takes precedence; the notification rows are consulted only when the
			// subject yields none.
			changeId = changeId != null ? changeId : getChangeIdFromNotifId(incomingMail);
		}
		catch(Exception ex){
			throw new FetcherException("Exception occurred while getting userid / changeid",ex);
		}
		// Done before the fallback and before getJSONObject, so both the request path and the
		// persisted JSON carry the rewritten body.
		incomingMail.htmlContent = replaceNonLoginKey(content);
		if(changeId == null)
		{
			DEFAULT_HANDLER.handleMailObject(incomingMail);
			return;
		}
		
		JSONObject mailJSON = incomingMail.getJSONObject();

		try{
			NotificationFactory.getInstance().persistMailNotificationJSON(mailJSON, "CHG_INCOMING", "Change", changeId);
			
			// The addedEntityData list in avScanDetails is created once with its descriptive keys.
			// Each handled change then appends a single-entry map from "changeId" to its id.
			@SuppressWarnings("unchecked")
			ArrayList<HashMap<String, Long>> data = (ArrayList<HashMap<String, Long>>) incomingMail.avScanDetails.get("addedEntityData");
			if(data == null){
				data = new ArrayList<HashMap<String, Long>>(0);
				incomingMail.avScanDetails.put("addedEntityData", data);
				incomingMail.avScanDetails.put("moduleId", "changeId");
				incomingMail.avScanDetails.put("module", "Change");
				incomingMail.avScanDetails.put("moduleI18nKey", "sdp.attachment.strip.notify.changeid");
				incomingMail.avScanDetails.put("notifType", "CHG_REPLY");
				incomingMail.avScanDetails.put("descKey", "sdp.attachment.av.scan.strip.notify.reply.content");
			}
			HashMap<String, Long> addedData = new HashMap<String,Long>(1);
			addedData.put("changeId",changeId);
			incomingMail.entityId = changeId;
			data.add(addedData);

			if (NotificationUtil.getInstance().isNotificationEnabled("Change_Bell_Notification")) {
				ChangeAdminODAPIUtil.getInstance().sendBellNotification(userId, changeId, "change-incomingmail", getUsersToSendBellNotification(mailJSON, changeId));
			}
		}
		catch(DataAccessException e)
		{
			// Data access and SQL failures route the mail to request handling; any other failure
			// is wrapped in FetcherException.
			logger.log(Level.SEVERE,"DataAccessException occurred in Change handleMailObject(): {0}", new Object[]{e.getMessage()});
			DEFAULT_HANDLER.handleMailObject(incomingMail);
		}
		catch(SQLException e)
		{
			logger.log(Level.SEVERE,"SQLException occurred in Change handleMailObject(): {0}", new Object[]{e.getMessage()});
			DEFAULT_HANDLER.handleMailObject(incomingMail);
		}
		catch(Exception e){
			logger.log(Level.SEVERE,"Exception occurred in Change handleMailObject(): {0}", new Object[]{e.getMessage()});
			throw new FetcherException("Exception occurred in ChangeMailObject",e);
		}
		logger.log(Level.INFO,"handlemailobject called");
	}
	
	/**
	 * Replaces whatever follows KEY= up to and including the next & with a literal $ and &. For
	 * example, a=1&KEY=abc9&b=2 becomes a=1&KEY=$&b=2. A KEY= with no later & is left as it is.
	 */
	private String replaceNonLoginKey(String description){
		
		String replacedDescription = description;
		String regex = "KEY=.*?&";
		
		// (?s) lets . cross line breaks so a key in multi-line HTML is found, and the surrounding
		// .* is needed because matches tests the whole string.
		if(description.matches("(?s).*" + regex + ".*")){
			
			replacedDescription = description.replaceAll(regex, "KEY=\\$&");
		}
		
		return replacedDescription;
	}
	
	/**
	 * Checks the reply notification id first and the reference id only when that is non-null.
	 * Returns null when the mail carries no Notify_Change rows or neither id matches.
	 */
	private Long getChangeIdFromNotifId(IncomingMail incomingMail) throws Exception
	{
		Long changeId = null;

			if(incomingMail.notificationDO!=null && incomingMail.notificationDO.containsTable("Notify_Change")){
				Criteria replyIdCriteria = new Criteria(Column.getColumn("Notify_Change","NOTIFICATIONID"),incomingMail.notificationIdForReplyId, QueryConstants.EQUAL);
				Criteria referenceIdCriteria = new Criteria(Column.getColumn("Notify_Change","NOTIFICATIONID"),incomingMail.notificationIdForReferenceId, QueryConstants.EQUAL);
				
				DataObject dObj = incomingMail.notificationDO.getDataObject("Notify_Change", replyIdCriteria);
				if(dObj.containsTable("Notify_Change"))
				{
				    changeId = (Long)dObj.getFirstValue("Notify_Change", "CHANGEID");
				    return changeId;
				}
				else
				{
					if(incomingMail.notificationIdForReferenceId!=null){
						dObj = incomingMail.notificationDO.getDataObject("Notify_Change", referenceIdCriteria);
						if(dObj.containsTable("Notify_Change"))
						{
						    changeId = (Long)dObj.getFirstValue("Notify_Change", "CHANGEID");
						    return changeId;
						}
					}
				}
			}
		return changeId;
	}

	/**
	 * Collects the sender of the referenced notification and each To and Cc address, each only if
	 * a technician, plus the change's technician without that check. The set drops duplicates; any
	 * exception is printed and the users gathered so far are returned.
	 */
	private Set<Long> getUsersToSendBellNotification(JSONObject mailJson, Long changeId) {

		Set<Long> users = new HashSet<Long>();

		try {
			String ccAddress = mailJson.optString("cc_address", null);
			String toAddress = mailJson.optString("to_address", null);

			// getting sender id from the parent notification
			Long refNotifId = mailJson.has("notificationid_for_referenceid") ? Long.valueOf(mailJson.getLong("notificationid_for_referenceid")) : null;
			if (refNotifId != null) {
				SelectQuery sq = new SelectQueryImpl(Table.getTable("Notification"));
				sq.addSelectColumn(Column.getColumn("Notification", "NOTIFICATIONID"));
				sq.addSelectColumn(Column.getColumn("Notification", "SENDERID"));
				sq.setCriteria(new Criteria(Column.getColumn("Notification", "NOTIFICATIONID"), refNotifId, QueryConstants.EQUAL));
				DataObject refNotifDo = DataAccessUtil.getInstance().get(sq);

				Long userId = refNotifDo.containsTable("Notification") ? refNotifDo.getRow("Notification").getLong("SENDERID") : null;
				if (userId != null && ServiceDeskUtil.getInstance().isTechnicianCheck(userId)) {
					users.add(userId);
				}
			}

			// getting all toAddress tech users
			if (toAddress != null && !"Not Provided".equalsIgnoreCase(toAddress)) {
				// Addresses are split on commas only, and each piece is looked up exactly as
				// given.
				for (String mailId : toAddress.split(",")) {
					Long userId = ServiceDeskUtil.getInstance().getUserIdForMail(mailId);
					if (userId != null && ServiceDeskUtil.getInstance().isTechnicianCheck(userId)) {
						users.add(userId);
					}
				}
			}

			// getting all CCAddress tech users
			if (ccAddress != null && !"Not Provided".equalsIgnoreCase(ccAddress)) {
				for (String mailId : ccAddress.split(",")) {
					Long userId = ServiceDeskUtil.getInstance().getUserIdForMail(mailId);
					if (userId != null && ServiceDeskUtil.getInstance().isTechnicianCheck(userId)) {
						users.add(userId);
					}
				}
			}

			// getting Change Owner
			SelectQuery sq = new SelectQueryImpl(Table.getTable("ChangeDetails"));
			sq.addSelectColumn(Column.getColumn("ChangeDetails", "CHANGEID"));
			sq.addSelectColumn(Column.getColumn("ChangeDetails", "TECHNICIANID"));
			sq.setCriteria(new Criteria(Column.getColumn("ChangeDetails", "CHANGEID"), changeId, QueryConstants.EQUAL));
			DataObject changeDo = DataAccessUtil.getInstance().get(sq);
			// The owner is added without the technician check applied to the other recipients.
			Long changeOwner = changeDo.getRow("ChangeDetails").getLong("TECHNICIANID");

			if (changeOwner != null) {
				users.add(changeOwner);
			}
		} catch (Exception bellNotifException) {
			bellNotifException.printStackTrace();
		}
		return users;
	}
}
