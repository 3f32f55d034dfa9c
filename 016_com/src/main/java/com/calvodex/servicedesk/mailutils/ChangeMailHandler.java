/*
 * Ties an incoming mail already marked as a Change mail to the change it concerns, or passes it to
 * DefaultMailHandler when no change can be found. handleMailObject finds the sender's user id,
 * reads the change id from the subject or else from the notification the mail replies to, and
 * rewrites KEY= values in the HTML body. It then stores the mail as an incoming change
 * notification and records the change id in avScanDetails for the later attachment-strip notice.
 * One shared instance is built when the class loads and keeps the default handler as its fallback.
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
 * ChangeMailHandler.java
 * <br><br>
 * Handles the mail messages pertaining to the module Change.
 * <br><br>
 *
 */
public class ChangeMailHandler
{
    private static Logger logger = Logger.getLogger(ChangeMailHandler.class.getName());
    private static ChangeMailHandler chHandler = new ChangeMailHandler();
    /**
     * Fallback used when no change id is found or when storing the mail fails with a data-access
     * or SQL error; it forwards the mail to the request handler.
     */
    private DefaultMailHandler defaultHandler = DefaultMailHandler.getInstance();
    
    private ChangeMailHandler()
    {
        
    }
    
    public static ChangeMailHandler getInstance()
    {
        return chHandler;	
    }  
    
    
    /**
     * Reads incomingMail.notificationType and notificationIdForReplyId, so these must already be
     * set when this is called, as ModuleHandler does before dispatching.
     */
    public void handleMailObject(IncomingMail incomingMail)  throws FetcherException
    {
        incomingMail.module = "Change";
        boolean approvalType = MailAPI.getInstance().isApprovalResponse(incomingMail.notificationType);
        // This runs before the subject and body are read below, so any change it makes to the mail
        // is seen by the rest of this method.
        if(approvalType){
            MailAPI.getInstance().removeApprovalLink(incomingMail);
        }
        String subject = incomingMail.subject;
        logger.log(Level.FINE,"In ChangeMailHandler : Parsing subject for ChangeID in -----> "+subject);
        
        String from = incomingMail.getFromAddress();
        String to = incomingMail.getToAddress();
        String senderName = incomingMail.getSenderName();
        String content = incomingMail.htmlContent;
        Long userId = incomingMail.userId;
        Long changeId;
        try {
            // A user id already on the mail is kept; otherwise one is found or created from the
            // sender, and a null result is only logged, so processing goes on without a user.
            if (userId == null) {
                userId = MailAPI.getInstance().getAddedUserID(from, to, senderName);
                if(userId == null){
                    logger.log(Level.INFO,"New User cannot be added since the Portal is not selected in the 'Allow technicians to create new users' in ESM Directory");
                }else{
                    logger.log(Level.INFO,"New User Added, user ID: "+userId);
                }
            }            
            // The subject is tried first; the replied-to notification is queried only when the
            // subject gives no id.
            changeId = MailAPI.getInstance().getParentIdFromTitle(subject, "Change");
            changeId = changeId == null ? getChangeIdFromNotifId(incomingMail) : changeId;
        } 
        catch(Exception ex){
            // Any failure while finding the user or the change, including database errors from the
            // notification query, ends handling of this mail with a FetcherException that keeps
            // the cause.
            throw new FetcherException("Exception occurred while getting userid / changeid", ex);
        }
        // The body is rewritten before the null check, so the default handler also gets the
        // rewritten content; a null body throws NullPointerException here.
        incomingMail.htmlContent = replaceNonLoginKey(content);
        if(changeId == null) {
            defaultHandler.handleMailObject(incomingMail);
            return;
        }
          
        
        JSONObject mailJSON = incomingMail.getJSONObject();
        try{
            // Stores the mail as a CHG_INCOMING notification against the resolved change.
            NotificationFactory.getInstance().persistMailNotificationJSON(mailJSON, "CHG_INCOMING","Change", changeId);
            // The first handler to record an entity creates the shared list and the
            // change-specific keys, and later calls only append to it; for example, two calls
            // leave two maps that each hold one changeId.
            ArrayList<HashMap<String,Long>> data = (ArrayList<HashMap<String,Long>>) incomingMail.avScanDetails.get("addedEntityData");
            if(data == null) {
                data = new ArrayList<>(0);
                incomingMail.avScanDetails.put("addedEntityData",data);
                incomingMail.avScanDetails.put("moduleId","changeId");
                incomingMail.avScanDetails.put("module","Change");
                incomingMail.avScanDetails.put("moduleI18nKey","sdp.attachment.strip.notify.changeid");
                incomingMail.avScanDetails.put("notifType","CHG_REPLY");
                incomingMail.avScanDetails.put("descKey","sdp.attachment.av.scan.strip.notify.reply.content");
            }
            HashMap<String,Long> addedData = new HashMap<>(1);
            addedData.put("changeId",changeId);
            // moduleId is set only after the persist call succeeds, so it stays unset if
            // persisting throws.
            incomingMail.moduleId = changeId;
            data.add(addedData);
        } catch (DataAccessException e) {
            // Data-access and SQL errors hand the mail to the default handler, so it can still be
            // processed as a request.
            logger.log(Level.SEVERE, "DataAccessException occured in Change handleMailObject(): "+e.getMessage());
            defaultHandler.handleMailObject(incomingMail);
        } catch (SQLException e) {
            logger.log(Level.SEVERE, "SQLException occured in Change handleMailObject(): "+e.getMessage());
            defaultHandler.handleMailObject(incomingMail);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occured in Change handleMailObject(): "+e.getMessage());
        }
        logger.log( Level.INFO, "handlemailobject called");
    }
    
    /**
     * Replaces the value of every KEY= parameter that ends with an ampersand by a literal dollar
     * sign; for example "a?KEY=xyz&b=1" becomes "a?KEY=$&b=1". A KEY= value with no ampersand
     * after it is left as is, and the (?s) flag lets the check span line breaks.
     */
    private String replaceNonLoginKey(String description){
        String replacedDescription = description;
        String regex = "KEY=.*?&";
        if(description.matches("(?s).*"+regex+".*")){
            // The escaped dollar in the replacement is literal text, not a group reference.
            replacedDescription =  description.replaceAll(regex,"KEY=\\$&");
        }
        return replacedDescription;
    }
    
    /**
     * Returns the CHANGEID of the first Notify_Change row found for the mail's reply notification
     * id, or null when no row is found.
     */
    private Long getChangeIdFromNotifId(IncomingMail incomingMail) throws Exception{
        Long notificationId = incomingMail.notificationIdForReplyId;
        Long changeId = null;
        DataObject dObj = DataAccessUtil.getInstance().get("Notify_Change", new Criteria(Column.getColumn("Notify_Change", "NOTIFICATIONID"), notificationId , 0));
        if(dObj.containsTable("Notify_Change")) {
            changeId = (Long)dObj.getFirstValue("Notify_Change", "CHANGEID");
        }
        return changeId;
    }
}
