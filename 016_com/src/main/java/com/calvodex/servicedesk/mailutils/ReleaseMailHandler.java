/*
 * Ties an incoming mail marked as a Release mail to the release it concerns, or passes it to
 * DefaultMailHandler when no release is found. handleMailObject finds the sender's user id and
 * reads the release id from the subject or else from the Notify_Release row for the replied-to
 * notification. It then stores the mail as an RLS_INCOMING notification and records the release id
 * in avScanDetails for the attachment-strip notice. The HTML body is left as received; lookup
 * failures end handling with a FetcherException, while storing failures are logged and passed to
 * the default handler.
 */
package com.calvodex.servicedesk.mailutils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.servicedesk.mail.core.IncomingMail;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * ReleaseMailHandler.java
 * <br><br>
 * Handles the mail messages pertaining to the module Release.
 * <br><br>
 *
 */
public class ReleaseMailHandler
{
    
    private static Logger logger = Logger.getLogger(ReleaseMailHandler.class.getName());
    private static ReleaseMailHandler relmailHandler = new ReleaseMailHandler();
    /**
     * Fallback for mails with no resolvable release and for any failure while storing the mail.
     */
    private DefaultMailHandler defaultHandler = DefaultMailHandler.getInstance();
    
    private ReleaseMailHandler()
    {
        
    }
    
    public static ReleaseMailHandler getInstance()
    {
        return relmailHandler;
    }
    
    public void handleMailObject(IncomingMail incomingMail)  throws FetcherException
    {
        incomingMail.module = "Release";
        // Approval responses have their approval link removed before the subject and sender are
        // read below.
        boolean approvalType = MailAPI.getInstance().isApprovalResponse(incomingMail.notificationType);
        if(approvalType){
            MailAPI.getInstance().removeApprovalLink(incomingMail);
        }
        String subject = incomingMail.subject;
        logger.log(Level.FINE,"In ReleaseMailHandler : Parsing subject for ReleaseID in -----> "+subject);        
        
        String from = incomingMail.getFromAddress();
        String to = incomingMail.getToAddress();
        String senderName = incomingMail.getSenderName();        
        // Only userId takes the mail's value; releaseId starts unassigned and is set in the try
        // block below.
        Long releaseId,userId = incomingMail.userId;
        try {
            // A user id already on the mail is kept; otherwise one is found or created from the
            // sender, and a null result is only logged, so handling goes on without a user.
            if (userId == null) {
                userId = MailAPI.getInstance().getAddedUserID(from, to, senderName);
                if(userId == null){
                    logger.log(Level.INFO,"New User cannot be added since the Portal is not selected in the 'Allow technicians to create new users' in ESM Directory");
                }else{
                    logger.log(Level.INFO,"New User Added, user ID: "+userId);
                }
            }            
            // The subject is tried first; the Notify_Release lookup runs only when the subject
            // gives no release id.
            releaseId = MailAPI.getInstance().getParentIdFromTitle(subject,"Release");
            releaseId = releaseId == null ? getReleaseIdFromNotifId(incomingMail) : releaseId;
        } 
        catch(Exception ex){
            // Failures in either lookup, including database errors from the notification query,
            // stop handling of this mail and keep the original cause.
            throw new FetcherException("Exception occurred while getting userid / releaseid", ex);
        }
        // With no release found, nothing is stored here and the mail is handled as a request by
        // the default handler.
        if(releaseId == null) {
            defaultHandler.handleMailObject(incomingMail);
            return;
        }
        JSONObject mailJSON = incomingMail.getJSONObject();
        try{
            NotificationFactory.getInstance().persistMailNotificationJSON(mailJSON, "RLS_INCOMING","Release", releaseId);
            // The first handler to record an entity creates this shared list and the
            // release-specific keys; each later call only appends one map, e.g. {releaseId=42}.
            ArrayList<HashMap<String,Long>> data = (ArrayList<HashMap<String,Long>>) incomingMail.avScanDetails.get("addedEntityData");
            if(data == null) {
                data = new ArrayList<>(0);
                incomingMail.avScanDetails.put("addedEntityData",data);
                incomingMail.avScanDetails.put("moduleId","releaseId");
                incomingMail.avScanDetails.put("module","Release");
                incomingMail.avScanDetails.put("moduleI18nKey","sdp.attachment.strip.notify.releaseid");
                incomingMail.avScanDetails.put("notifType","RLS_REPLY");
                incomingMail.avScanDetails.put("descKey","sdp.attachment.av.scan.strip.notify.reply.content");
            }
            HashMap<String,Long> addedData = new HashMap<>(1);
            addedData.put("releaseId",releaseId);
            // Set only after the notification has been stored, so a failed store leaves moduleId
            // unchanged.
            incomingMail.moduleId = releaseId;
            data.add(addedData);
        } catch (DataAccessException e) {
            // Data-access and SQL failures give the mail to the default handler so it is not
            // dropped.
            logger.log(Level.SEVERE, "DataAccessException occured in Release handleMailObject(): "+e.getMessage());
            defaultHandler.handleMailObject(incomingMail);
        } catch (SQLException e) {
            logger.log(Level.SEVERE, "SQLException occured in Release handleMailObject(): "+e.getMessage());
            defaultHandler.handleMailObject(incomingMail);
        } catch (Exception e) {
            // Any other failure is logged and the mail is passed to the default handler.
            logger.log(Level.SEVERE, "Exception occured in Release handleMailObject(): " + e.getMessage());
            defaultHandler.handleMailObject(incomingMail);
        }
    }

    /**
     * Returns the RELEASEID of the first Notify_Release row found for the mail's reply
     * notification id, or null when no row is found.
     */
    private Long getReleaseIdFromNotifId(IncomingMail incomingMail) throws Exception{
        Long notificationId = incomingMail.notificationIdForReplyId;
        Long releaseId = null;
        DataObject dObj = DataAccessUtil.getInstance().get("Notify_Release", new Criteria(Column.getColumn("Notify_Release", "NOTIFICATIONID"), notificationId , 0));
        if(dObj.containsTable("Notify_Release")) {
            releaseId = (Long)dObj.getFirstValue("Notify_Release", "RELEASEID");
        }
        return releaseId;
    }
}
