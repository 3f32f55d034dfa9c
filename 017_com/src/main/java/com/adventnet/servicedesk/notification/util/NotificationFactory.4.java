package com.adventnet.servicedesk.notification.util;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.common.MailUtilities;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.util.NotificationUtilInterface;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.sun.mail.smtp.SMTPSendFailedException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.mail.Transport;
import javax.mail.internet.MimeMessage;
import org.json.JSONObject;

/**
 * Builds and sends notification mails and stores notification records:
 * retries mail submissions, records notifications and their recipients,
 * and builds select queries for modules.
 */
public class NotificationFactory{

								
	 private Logger logger = Logger.getLogger(NotificationFactory.class.getName());
	
	private StringUtil strUtil = null;
	
	private HashMap inlineAttachments = null;
	
			
	/**
	 * This method is used to retry sending mails for which exception is thrown
	 * when the sender thread limit exceeds
	 */
	private void retrySubmission(MimeMessage message) throws Exception
	{
		logger.log(Level.INFO, "Going to retry sending");
		logger.log( Level.FINE, "toAddress :: "+Arrays.asList(message.getAllRecipients()) );
		logger.log( Level.FINE, "subject :: "+message.getSubject() );
			
		try {
			logger.log(Level.INFO, "Thread is put to sleep for 1s");
			// This one-second pause gives the server's sender threads time to free up. If the
			// sleep is interrupted, the stack trace is printed and the send still goes ahead.
			Thread.sleep(1000);
		} catch (Exception ex) { 
			ex.printStackTrace();
		}
					
		try {
			logger.log( Level.INFO, "Going to send mail after sleep");
			// A failure here goes back through checkForRetry. Only the thread-limit response
			// loops; every other failure propagates out of retrySubmission.
			Transport.send(message);
		} catch(Exception ex){
			checkForRetry(message,ex);
		}
	}

	/**
	 * This method is used to check whether retry is needed for sending the mail
	 */
	private void checkForRetry(MimeMessage message, Exception ex) throws Exception{
		// A retry happens only for an SMTPSendFailedException whose message contains this exact
		// sender-thread-limit response; any other failure is rethrown unchanged to the caller.
		if(ex instanceof SMTPSendFailedException && ((ex.getMessage()).contains("432 4.3.2 STOREDRV.ClientSubmit; sender thread limit exceeded"))){
			 ex.printStackTrace();
			 // Every retry that fails with the same response comes back here and retries again.
			 // Retries therefore repeat, one second apart, for as long as the server keeps giving
			 // this response.
			 retrySubmission(message);
			 return;
		}
		throw ex;
	}
	
	 public String sendMailNotification( String toAddress, String title, String description, String ccAddress, String contentType, String[] fileAttachments, Long userId, HashMap inlineAttachments) throws ServiceDeskException
	 {
	 	 // The map is kept in an instance field rather than passed on, since the delegated call
	 	 // takes no map argument.
	 	 this.inlineAttachments = inlineAttachments;
	 	 return sendMailNotification( toAddress, title, description, ccAddress, contentType, fileAttachments, userId);
	 	 
	 }
	 
  	/**
  	 * The shorter overloads fill the missing arguments with defaults: no TO/CC addresses, no
  	 * attachments, a null module, isPublic true, the current time and no JSON.
  	 */
  	public Long populateNotificationTable( Long toID, Long fromID, 
														String desc,
														String content,
														String notificationType,
														String messageID )throws ServiceDeskException{
														
														return this.populateNotificationTable( toID, fromID, desc, content, notificationType, messageID, null, null );														
														}											

	public Long populateNotificationTable( Long toID, Long fromID, 
														String desc,
														String content,
														String notificationType,
														String messageID, String toAddress ) throws ServiceDeskException{
														
														return this.populateNotificationTable( toID, fromID, desc, content, notificationType, messageID, toAddress, null );														
														}
														
	public Long populateNotificationTable( Long toID, Long fromID, 
														String desc,
														String content,
														String notificationType,
														String messageID, String toAddress, String ccAddress) throws ServiceDeskException{
														
														return this.populateNotificationTable( toID, fromID, desc, content, notificationType, messageID, toAddress, ccAddress, null, null);														
														}
																						

	/**
	 * This function is used to populate the database table "Notification" whenever a mail is sent.
	 * 
	 */
	public Long populateNotificationTable( Long toID, Long fromID, 
														String desc,
														String content,
														String notificationType,
														String messageID, String toAddress, String ccAddress, String fileAttachments, String attSize ) throws ServiceDeskException
	{
		return populateNotificationTable(toID, fromID, desc, content, notificationType, messageID, toAddress, ccAddress, fileAttachments, attSize, null);
	}
															
	public Long populateNotificationTable( Long toUserID, Long fromID, 
														String desc,
														String content,
														String notificationType,
														String messageID, String toAddress, String ccAddress, String fileAttachments, String attSize, String module ) throws ServiceDeskException
														{
															return populateNotificationTable( toUserID, fromID, desc, content, notificationType, messageID, toAddress, ccAddress, fileAttachments, attSize, module, true);
														}

	public Long populateNotificationTable( Long toUserID, Long fromID, 
														String desc,
														String content,
														String notificationType,
														String messageID, String toAddress, String ccAddress, String fileAttachments, String attSize, String module, boolean isPublic) throws ServiceDeskException
														{
															return populateNotificationTable( toUserID, fromID, desc, content, notificationType, messageID, 
																								toAddress, ccAddress, fileAttachments, attSize, module, isPublic, null, null);
														}
														
   	public Long populateNotificationTable( Long toUserID, Long fromID, 
														String desc,
														String content,
														String notificationType,
														String messageID, String toAddress, String ccAddress, String fileAttachments, String attSize, String module, boolean isPublic, Long createdTime ) throws Exception
														{
															return populateNotificationTable(toUserID, fromID, desc, content, notificationType, messageID, toAddress, ccAddress, fileAttachments, attSize, module, isPublic, createdTime, null);
														}													
														
	/**
	 * Builds the notification row, its description row and one row per TO and CC address in a
	 * single DataObject, then stores them with one add call. Attachments and the message-id cache
	 * are handled after the add. Any failure is wrapped in a ServiceDeskException with error code
	 * 18016.
	 */
	public Long populateNotificationTable( Long toUserID, Long fromID, 
														String desc,
														String content,
														String notificationType,
														String messageID, String toAddress, String ccAddress, String fileAttachments, String attSize, String module, boolean isPublic, Long createdTime, JSONObject notificationJson ) throws ServiceDeskException
	{
		Long notificationID = null;
		try
		{
			
			// A null sender is recorded as the system user.
			if ( fromID == null)
			{
				fromID = ServiceDeskUtil.getInstance().getSystemUser();
			}
			logger.log( Level.FINE, " fromID {0}",fromID );
			long currentTime=0;
			// Callers can pass createdTime to set the notification date. The same timestamp is
			// used for the row, the message-id cache and the attachments.
			if(createdTime != null) {	
				currentTime = createdTime;
			}
			else {
				currentTime = ( (new java.util.Date()).getTime() );
			}
			
			// When HTML is disabled, tags are stripped and newlines become <br> so the stored text
			// keeps its line breaks when rendered as HTML.
			if(!ServiceDeskUtil.getInstance().isHtmlEnabledForNotification()) {
				content = ServiceDeskUtil.getInstance().getHTMLStrippedValue(content);
				content = content.replaceAll("\n", "<br>");
			}
			
			// Inline image references are rewritten to static image paths so the stored copy shows
			// the icons without the mail's inline parts.
			if( content.indexOf("cid:AnnounceIcn")>0 ){
			  content = content.replaceAll( "cid:AnnounceIcn", "/images/search-annuncmnt-icn.png" );
			}
			if( content.indexOf("cid:SolnIcn")>0 ){
				content = content.replaceAll( "cid:SolnIcn", "/images/search-solutin-icn.png" );
			}
			
			DataObject notifyDO =  ResourcesUtil.getInstance().constructDataObject();
			
			Row notifyRow=null, notifyToDesc=null, notRecpient=null;
			// Release notifications use their own set of three tables. Any other module name,
			// including null, writes to the Notification tables.
			if("Release".equalsIgnoreCase(module))
			{
				notifyRow = new Row("ReleaseNotification");
				notifyToDesc = new Row("ReleaseNotificationToDesc");
				notRecpient = new Row("ReleaseNotification_Recipients");
			}
			else
			{
				notifyRow = new Row("Notification");
				notifyToDesc = new Row("NotificationToDesc");
				notRecpient = new Row("Notification_Recipients");
			}

			notifyRow.set( "NOTIFICATIONTYPE", notificationType );
			notifyRow.set( "NOTIFICATIONTITLE", desc );
			notifyRow.set( "NOTIFICATIONDATE", new Long(currentTime) );
			notifyRow.set( "SENDERID", fromID );
			notifyRow.set( "RECIPIENTID", toUserID );
			notifyRow.set( "MESSAGEID", messageID );
			notifyRow.set("ISPUBLIC",Boolean.valueOf(isPublic));
			// HASATTACHMENT is set only for a non-empty attachment list; otherwise the column is
			// left unset.
			if(fileAttachments!= null && ! fileAttachments.equals(""))
			{
				notifyRow.set( "HASATTACHMENT", Boolean.TRUE );
			}
			notifyDO.addRow(notifyRow);
			
			Boolean addDescAttachment = false;
			// The id is read from the notification row, so the description and every recipient row
			// point at the same notification.
			notifyToDesc.set( "NOTIFICATIONID", notifyRow.get("NOTIFICATIONID") );
			if("Request".equalsIgnoreCase(module))
			{
				// For the Request module, content that is at least the configured size is trimmed
				// into DESCRIPTION, and the full text is stored as an attachment after the add.
				// For example, with a size of 1000, a 1500-character body is trimmed and also
				// saved whole. A body of exactly 1000 characters is trimmed too, because the test
				// is strict.
				int descsize = (int)ServiceDeskUtil.getInstance().getConvNotifDesecriptionSize();
				if(content.length() < descsize)
				{
					notifyToDesc.set( "DESCRIPTION", content );
					notifyToDesc.set( "ATTACHMENTID", null);
				}
				else
				{
					notifyToDesc.set( "DESCRIPTION", StringUtil.getInstance().getUnHTMLTrimmedString(content,descsize));
					addDescAttachment = true;
				}
			}
			else
			{
				notifyToDesc.set( "DESCRIPTION", content );
			}
			notifyDO.addRow(notifyToDesc);
			
			Vector toVec=new Vector();
			if( toAddress != null && !toAddress.equals( "" ) )
			{
				// TO addresses are split on commas and stored lower-cased, so differences in
				// letter case do not produce separate entries.
				toVec = strUtil.makeVector( toAddress, "," );	
							
				for( int i = 0; i < toVec.size(); i++ )
				{
					try{
						// The template row is cloned for each address so that every recipient
						// becomes its own row.
						Row notRecp1 = (Row) notRecpient.clone();
						notRecp1.set( "NOTIFICATIONID", notifyRow.get("NOTIFICATIONID") );
						
						String toID = ( String )toVec.get( i );
						notRecp1.set( "RECIPIENT_EMAIL", toID.toLowerCase() );
						notRecp1.set( "TO_CC_BCC", "TO" );
						notifyDO.addRow(notRecp1);	
					}
					catch(Exception e){		// .................Exception that might be thrown while trying to add duplicate mail alias will be left free..................
						logger.log( Level.INFO, " Exception that might be thrown while trying to add duplicate mail alias will be left free." );
					}							
				}
			}
			if( ccAddress != null && !ccAddress.equals( "" ) )
			{
				Vector ccVec = strUtil.makeVector( ccAddress, "," );
				ccVec = strUtil.makeVector( ccAddress, "," );
				for( int i=0; i < ccVec.size(); i++ )
				{
					for( int j=0; j < toVec.size(); j++ )
					{
						if ( ccVec.get(i) == toVec.get(j) )
						{
							ccVec.remove( ccVec.get( i ) );
							i--;
						}
					}

					try{
						Row notRecp2 = (Row) notRecpient.clone();
						notRecp2.set( "NOTIFICATIONID", notifyRow.get("NOTIFICATIONID") );
						String ccID = ( String )ccVec.get( i );
						notRecp2.set( "RECIPIENT_EMAIL", ccID.toLowerCase() );							
						// CC recipients get the same row layout as TO recipients, marked "CC"
						// instead of "TO".
						notRecp2.set( "TO_CC_BCC", "CC" );
						notifyDO.addRow(notRecp2);
					}
					catch(Exception e){		// .................Exception that might be thrown while trying to add duplicate mail alias will be left free..................
						logger.log( Level.INFO, " Exception that might be thrown while trying to add duplicate mail alias will be left free." );
					}
				}
			}			
			ResourcesUtil.getInstance().add(notifyDO);
			
			// The description attachment needs the stored notification id, so this step must stay
			// after the add call.
			if(addDescAttachment) {
				Long notifId = (Long)notifyDO.getFirstValue("Notification", "NOTIFICATIONID");
				AttachmentUtil.getInstance().handleNotifConvDescAsAttachment(content,"Notifications",notifId,notifyDO);
			}
			
			// The message id is cached with the same timestamp as the notification row.
			MailUtilities.getInstance().addToMessageIdCache(messageID, new Long(currentTime));
			if( fileAttachments != null && !fileAttachments.equals("") )
			{
				// PONotifications and Release attachments go to module-specific stores, and
				// Release is mapped to ReleaseNotifications. Every other module, including null,
				// uses Notifications and also receives notificationJson.
				if ( module != null && module != "" && (module.equals("PONotifications") || module.equals("Release")) )
				{
					module = (module.equals("Release")) ? "ReleaseNotifications" : module;
					AttachmentUtil.getInstance().addAttachments( fileAttachments, attSize, module, fromID, (Long)notifyRow.get("NOTIFICATIONID"), currentTime );
				}
				else
				{
					AttachmentUtil.getInstance().addAttachments( fileAttachments, attSize, "Notifications", fromID, (Long)notifyRow.get("NOTIFICATIONID"), currentTime, null,false, notificationJson );
				}
			}
			notificationID = (Long)notifyRow.get("NOTIFICATIONID");
			logger.log( Level.FINE, " notificationID {0}",notificationID);
			return notificationID;
		}
		catch( Exception e )
		{
			// Failures in any step, including attachment storage after the add, reach the caller
			// only as this exception.
			ServiceDeskException sde = new ServiceDeskException("Exception while trying to populate table Notification, for the sent notification.",e);
			sde.setErrorCode(18016);
			throw sde;		
		}
	}
	
	/**
	 * Locale.US keeps month and day names in English whatever the server locale is. A null, zero
	 * or negative time returns "-".
	 */
	public static String formateDate(Long time, String dateStr ) throws Exception
	{
		if ( time != null && time.longValue() > 0 )
		{
			java.util.Date dt = new java.util.Date( time.longValue() );
			SimpleDateFormat sd = new SimpleDateFormat( dateStr, Locale.US );

			return sd.format(dt);
		}
		else
		{
			return "-";
		}
	}
    
	/**
	 * Returns true only if EscalateToN has rows for this id. A failed lookup is logged and treated
	 * as false.
	 */
	private boolean checkForEscalateToID( Long escalateToID ){
		
		boolean result = false;
		try{
			com.adventnet.ds.query.Criteria cri = new com.adventnet.ds.query.Criteria( Column.getColumn( "EscalateToN", "ESCALATETOID" ), escalateToID, 0 );
			
			DataObject escToNDo = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get( "EscalateToN", cri );
			
			if ( ! escToNDo.isEmpty() &&  escToNDo.containsTable("EscalateToN") )			{
				result = true;
			}
		}
		catch( Exception e ){

			logger.log( Level.FINE, " Exception occured while trying to check whether user have been defined for the given escalateToID : {0}", escalateToID );
			result = false;
		}
		
		return result;
	}
	
	/**
	 * Request, Change, Request_FR and Leave are delegated to a helper class loaded by name. If
	 * loading it or building the query fails, the error is logged and null is returned.
	 * PurchaseOrder and Contract queries are built here, and any other module returns null. A null
	 * moduleName throws before any branch runs.
	 */
	public SelectQueryImpl getSelectQuery( String moduleName,  Object id )
	{
		SelectQueryImpl sq = null;
		if(moduleName.equals("Request") || moduleName.equals("Change") || moduleName.equals("Request_FR") ||moduleName.equals("Leave"))
		{
			try
			{
				NotificationUtilInterface nui = (NotificationUtilInterface)Class.forName("com.adventnet.servicedesk.helpdesk.util.HdNotificationUtil").newInstance();
				sq = nui.getQuery4Notification( moduleName, id);
			}
			catch(Exception e)
			{
				logger.log(Level.SEVERE,"Exception while trying to get Request Select Query ");
			}
		}
		else
		if(moduleName.equals("PurchaseOrder"))
		{
			
			sq = new SelectQueryImpl(Table.getTable("PurchaseOrder"));
			com.adventnet.ds.query.Join join1 = new com.adventnet.ds.query.Join("PurchaseOrder", "PurchaseOrderItem", new String[] {"PURCHASEORDERID"}, new String[] {"PURCHASEORDERID"}, 1);
			sq.addJoin(join1);
			
			com.adventnet.ds.query.Join join2 = new com.adventnet.ds.query.Join("PurchaseOrder", "SDUser", new String[] {"REQUESTERID"}, new String[] {"USERID"}, 1);
			sq.addJoin(join2);
			
			com.adventnet.ds.query.Join join3 = new com.adventnet.ds.query.Join("SDUser", "AaaUser", new String[] {"USERID"}, new String[] {"USER_ID"}, 1);
			sq.addJoin(join3);
			
			com.adventnet.ds.query.Join join4 = new com.adventnet.ds.query.Join("PurchaseOrder", "POStatus", new String[] {"STATUSID"}, new String[] {"STATUSID"}, 1);
			sq.addJoin(join4);
			
			com.adventnet.ds.query.Join join5 = new com.adventnet.ds.query.Join("PurchaseOrder", "PurchaseCategory", new String[] {"CATEGORYID"}, new String[] {"CATEGORYID"}, 1);
			sq.addJoin(join5);

			com.adventnet.ds.query.Join join6 = new com.adventnet.ds.query.Join("PurchaseOrder", "VendorDefinition", new String[] {"VENDORID"}, new String[] {"VENDORID"}, 1);
			sq.addJoin(join6);
			
			com.adventnet.ds.query.Join join7 = new com.adventnet.ds.query.Join("VendorDefinition", "SDOrganization", new String[] {"VENDORID"}, new String[] {"ORG_ID"}, 1);
			sq.addJoin(join7);
			
			com.adventnet.ds.query.Join join9 = new com.adventnet.ds.query.Join("PurchaseOrderItem", "ComponentDefinition", new String[] {"COMPONENTID"}, new String[] {"COMPONENTID"}, 1);
			sq.addJoin(join9);
			
			com.adventnet.ds.query.Join join10 = new com.adventnet.ds.query.Join("SDOrganization", "SDOrgContactInfo", new String[] {"ORG_ID"}, new String[] {"ORG_ID"}, 1);
			sq.addJoin(join10);
			
			com.adventnet.ds.query.Join join11 = new com.adventnet.ds.query.Join("SDOrganization", "SDOrgPostalAddr", new String[] {"ORG_ID"}, new String[] {"ORG_ID"}, 1);
			sq.addJoin(join11);

			com.adventnet.ds.query.Join join12 = new com.adventnet.ds.query.Join("SDOrgContactInfo", "AaaContactInfo", new String[] {"CONTACTINFO_ID"}, new String[] {"CONTACTINFO_ID"}, 1);
			sq.addJoin(join12);
			
			com.adventnet.ds.query.Join join13 = new com.adventnet.ds.query.Join("SDOrgPostalAddr", "AaaPostalAddress", new String[] {"POSTALADDR_ID"}, new String[] {"POSTALADDR_ID"}, 1);
			sq.addJoin(join13);

			com.adventnet.ds.query.Join join14 = new com.adventnet.ds.query.Join("PurchaseOrder", "PurchaseOrder_Fields", new String[] {"PURCHASEORDERID"}, new String[] {"PURCHASEORDERID"}, 1);
			sq.addJoin(join14);
			
			
			sq.addSelectColumn(Column.getColumn("PurchaseOrder","*"));
			sq.addSelectColumn(Column.getColumn("PurchaseOrderItem","*"));
			sq.addSelectColumn(Column.getColumn("POStatus","*"));
			sq.addSelectColumn(Column.getColumn("PurchaseCategory","*"));
			sq.addSelectColumn(Column.getColumn("SDUser","*"));
			sq.addSelectColumn(Column.getColumn("SDOrganization","*"));
			sq.addSelectColumn(Column.getColumn("AaaUser","*"));
			sq.addSelectColumn(Column.getColumn("ComponentDefinition","*"));
			sq.addSelectColumn(Column.getColumn("ComponentVendor","*"));
			sq.addSelectColumn(Column.getColumn("VendorDefinition","*"));
			sq.addSelectColumn(Column.getColumn("SDOrgContactInfo","*"));
			sq.addSelectColumn(Column.getColumn("SDOrgPostalAddr","*"));
			sq.addSelectColumn(Column.getColumn("AaaContactInfo","*"));
			sq.addSelectColumn(Column.getColumn("AaaPostalAddress","*"));
			sq.addSelectColumn(Column.getColumn("PurchaseOrder_Fields","*"));
			
			// Restricts the result to the single purchase order with the given id.
			sq.setCriteria(new com.adventnet.ds.query.Criteria(Column.getColumn("PurchaseOrder","PURCHASEORDERID"), id, 0));
		}
		else
		if(moduleName.equals("Contract"))
		{
			sq = new SelectQueryImpl(Table.getTable("MaintenanceContract"));
				   
			com.adventnet.ds.query.Join join1 = new com.adventnet.ds.query.Join("MaintenanceContract", "ContractDetails", new String[] {"CONTRACTID"}, new String[] {"CONTRACTID"}, 1);
			sq.addJoin(join1);
			
			com.adventnet.ds.query.Join join2 = new com.adventnet.ds.query.Join("MaintenanceContract", "VendorDefinition", new String[] {"MAINTENANCEVENDOR"}, new String[] {"VENDORID"}, 1);
			sq.addJoin(join2);
			
			com.adventnet.ds.query.Join join3 = new com.adventnet.ds.query.Join("VendorDefinition", "SDOrganization", new String[] {"VENDORID"}, new String[] {"ORG_ID"}, 1);
			sq.addJoin(join3);
			
			com.adventnet.ds.query.Join join4 = new com.adventnet.ds.query.Join("MaintenanceContract", "ContractStatus", new String[] {"STATUSID"}, new String[] {"STATUSID"}, 1);
			sq.addJoin(join4);
			
			com.adventnet.ds.query.Join join5 = new com.adventnet.ds.query.Join("MaintenanceContract", "SDUser", new String[] {"CREATEDBY"}, new String[] {"USERID"}, 1);
			sq.addJoin(join5);
			
			com.adventnet.ds.query.Join join6 = new com.adventnet.ds.query.Join("SDUser", "AaaUser", new String[] {"USERID"}, new String[] {"USER_ID"}, 1);
			sq.addJoin(join6);
			
			com.adventnet.ds.query.Join join7 = new com.adventnet.ds.query.Join("ContractDetails", "Resources", new String[] {"RESOURCEID"}, new String[] {"RESOURCEID"}, 1);
			sq.addJoin(join7);
			
			com.adventnet.ds.query.Join join8 = new com.adventnet.ds.query.Join("Resources", "ComponentDefinition", new String[] {"COMPONENTID"}, new String[] {"COMPONENTID"}, 1);
			sq.addJoin(join8);
			
			com.adventnet.ds.query.Join join9 = new com.adventnet.ds.query.Join("MaintenanceContract", "Contract_Fields", new String[] {"CONTRACTID"}, new String[] {"CONTRACTID"}, 1);
			sq.addJoin(join9);
			
			
			sq.addSelectColumn(Column.getColumn("MaintenanceContract","*"));
			sq.addSelectColumn(Column.getColumn("ContractDetails","*"));
			sq.addSelectColumn(Column.getColumn("VendorDefinition","*"));
			sq.addSelectColumn(Column.getColumn("SDOrganization","*"));
			sq.addSelectColumn(Column.getColumn("ContractStatus","*"));
			sq.addSelectColumn(Column.getColumn("SDUser","*"));
			sq.addSelectColumn(Column.getColumn("AaaUser","*"));
			sq.addSelectColumn(Column.getColumn("Resources","*"));
			sq.addSelectColumn(Column.getColumn("ComponentDefinition","*"));
			sq.addSelectColumn(Column.getColumn("Contract_Fields","*"));
					
			// Restricts the result to the single contract with the given id.
			sq.setCriteria(new com.adventnet.ds.query.Criteria(Column.getColumn("MaintenanceContract","CONTRACTID"), id, 0));
	
		}
		return sq;
	}
	
}
