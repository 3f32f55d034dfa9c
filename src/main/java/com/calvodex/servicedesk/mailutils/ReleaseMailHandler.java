/*
 * Attaches an incoming mail to a release. It resolves the sender's user id, asking MailAPI to add
 * the user when none is set. It then reads a release id from the subject or, failing that, from
 * release notification rows matched to the mail's reply or reference notification ids. Without a
 * release id the mail goes to the default handler. Otherwise the mail's JSON is stored as an
 * "RLS_INCOMING" notification for that release, and the id is recorded in the mail's antivirus
 * scan details and entityId. Database errors while storing fall back to the default handler, and
 * other errors become a FetcherException.
 */
package com.calvodex.servicedesk.mailutils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.calvodex.servicedesk.mail.core.IncomingMail;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class ReleaseMailHandler
{
	private static Logger logger = Logger.getLogger(ReleaseMailHandler.class.getName());
	private static ReleaseMailHandler relmailHandler = new ReleaseMailHandler();

	private static final DefaultMailHandler DEFAULT_HANDLER = DefaultMailHandler.getInstance();

	private ReleaseMailHandler()
	{

	}

	public static ReleaseMailHandler getInstance()
	{
		return relmailHandler;
	}

	public void handleMailObject(IncomingMail incomingMail) throws FetcherException
	{
		// The module is set to "Release" even when this handler is reached directly rather than
		// through ModuleHandler.
		incomingMail.module = "Release";
		String subject					= incomingMail.subject;
		String from	 							= incomingMail.getFromAddress();
		String to 								= incomingMail.getToAddress();
		String senderName						= incomingMail.getSenderName();
		Long userId 				= incomingMail.userId;
		Long releaseId = null;
		try{
			if(userId == null)
			{
				userId = MailAPI.getInstance().getAddedUserID(from, to, senderName);
				// A null user id is only logged; processing goes on and incomingMail.userId stays
				// unset.
				if(userId == null)
				{
					logger.log(Level.INFO, "New User cannot be added since the Portal is not selected in the 'Allow technicians to create new users' in ESM Directory");
				}
				else
				{
					logger.log(Level.INFO, "New User Added, user ID: {0}", new Object[] { userId });
					incomingMail.userId = userId;
				}
			}
			releaseId = MailAPI.getInstance().getParentIdFromTitle(subject, "Release");
			// The id from the subject takes precedence, and the notification lookup runs only when
			// the subject yields none.
			releaseId = releaseId != null ? releaseId : this.getReleaseIdFromNotifId(incomingMail);
		}catch(Exception ex){
			throw new FetcherException("Exception occurred while getting userid / releaseid", ex);
		}


		if(releaseId == null){
			DEFAULT_HANDLER.handleMailObject(incomingMail);
			// Returning here means nothing is stored against a release for this mail.
			return;
		}

		JSONObject mailJSON = incomingMail.getJSONObject();
		try {
			NotificationFactory.getInstance().persistMailNotificationJSON(mailJSON, "RLS_INCOMING", "Release", releaseId);
			// The addedEntityData list may already exist. If it does, the release-specific keys
			// are left as they are and only a new entry is appended. A first release mail with id
			// 42 ends with a list of [{releaseId: 42}].
			ArrayList<HashMap<String, Long>> data = (ArrayList<HashMap<String, Long>>)incomingMail.avScanDetails.get("addedEntityData");
			if(data == null){
				data = new ArrayList<HashMap<String, Long>>(0);
				incomingMail.avScanDetails.put("addedEntityData", data);
				incomingMail.avScanDetails.put("moduleId", "releaseId");
				incomingMail.avScanDetails.put("module", "Release");
				incomingMail.avScanDetails.put("moduleI18nKey", "sdp.attachment.strip.notify.releaseid");
				incomingMail.avScanDetails.put("notifType", "RLS_REPLY");
				incomingMail.avScanDetails.put("descKey", "sdp.attachment.av.scan.strip.notify.reply.content");
			}

			// The capacity is one because the map holds a single key.
			HashMap<String, Long> addedData = new HashMap<String, Long>(1);
			addedData.put("releaseId", releaseId);
			incomingMail.entityId = releaseId;
			data.add(addedData);
		}catch(DataAccessException e){
			logger.log(Level.SEVERE, "DataAccessException occured in Release handleMailObject(): ", e.getMessage());
			DEFAULT_HANDLER.handleMailObject(incomingMail);
		} catch (SQLException e) {
			logger.log(Level.SEVERE, "SQLException occured in Release handleMailObject(): ", e.getMessage());
			DEFAULT_HANDLER.handleMailObject(incomingMail);
		}catch(Exception e){
			logger.log(Level.SEVERE, "Exception occured in Release handleMailObject(): ", e.getMessage());
			throw new FetcherException("Exception occurred in ReleaseMailObject", e);
		}
	}

	/**
	 * It tries the reply-id notification first and the reference-id notification second. It
	 * returns null when notificationDO is null, has no Notify_Release table, or neither id matches
	 * a row.
	 */
	private Long getReleaseIdFromNotifId(IncomingMail incomingMail) throws Exception {
		Long releaseId = null;
		if(incomingMail.notificationDO != null && incomingMail.notificationDO.containsTable("Notify_Release")){
			Criteria replyIdCriteria     = new Criteria(Column.getColumn("Notify_Release", "NOTIFICATIONID"), incomingMail.notificationIdForReplyId, QueryConstants.EQUAL);
			Criteria referenceIdCriteria = new Criteria(Column.getColumn("Notify_Release", "NOTIFICATIONID"), incomingMail.notificationIdForReferenceId, QueryConstants.EQUAL);
			DataObject dObj = incomingMail.notificationDO.getDataObject("Notify_Release", replyIdCriteria);
			// The filtered DataObject contains the table only when some row matched the criteria.
			if(dObj.containsTable("Notify_Release")){
				releaseId = (Long)dObj.getFirstValue("Notify_Release", "RELEASEID");
				return releaseId;
			}

			// The reference criteria is built even when its id is null, but it is queried only for
			// a non-null id.
			if(incomingMail.notificationIdForReferenceId != null){
				dObj = incomingMail.notificationDO.getDataObject("Notify_Release", referenceIdCriteria);
				if(dObj.containsTable("Notify_Release")){
					releaseId = (Long)dObj.getFirstValue("Notify_Release", "RELEASEID");
					return releaseId;
				}
			}

		}
		return releaseId;

	}
}
