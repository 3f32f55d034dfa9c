/*
 * Builds, sends and records service desk notification mail, and sends SMS through a configured
 * gateway. Message text comes from stored templates (getNotificationContent, the notification
 * string parser) or from configured field lists (getContentFromFields). Recipients come from
 * escalation groups in EscalateToN or from user contact data. Every mail goes through sendMail,
 * which uses Microsoft Graph, SMTP through JavaMail, or Exchange Web Services, depending on the
 * selected outgoing server. After a send, populateNotificationTable and
 * populateNotificationWithModule store the mail with its recipients, description and attachments,
 * and can link it to a change, request, problem, release or purchase order. One shared instance
 * comes from getInstance; inline attachment maps reach sendMail through a per-thread holder, and
 * sendMail restores the helpdesk thread-local it changes.
 */
package com.adventnet.servicedesk.notification.util;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.server.utils.SDClientUtil;
import com.adventnet.servicedesk.util.NotificationUtilInterface;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.mailutils.OutgoingMail;
import com.calvodex.servicedesk.mailutils.OutgoingMailBuilder;
import com.calvodex.servicedesk.security.XSSEncoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.adventnet.ds.query.Join;
import com.adventnet.servicedesk.common.MailUtilities;
import com.adventnet.servicedesk.common.SMTPAuthenticator;
import com.adventnet.servicedesk.reports.utils.ReportUtil;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.authentication.oauth.util.OauthMailUtil;
import com.calvodex.servicedesk.mailutils.MailAuthType;
import com.calvodex.servicedesk.setup.util.HttpClientUtil;
import com.calvodex.servicedesk.utils.HtmlParser;
import org.eclipse.angus.mail.smtp.SMTPAddressFailedException;
import org.eclipse.angus.mail.util.MailConnectException;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.Properties;
import java.util.UUID;
import jakarta.activation.DataHandler;
import jakarta.activation.FileDataSource;
import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.Multipart;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.AddressException;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;
import jakarta.mail.internet.MimeUtility;
import jakarta.mail.internet.PreencodedMimeBodyPart;
import jakarta.mail.util.ByteArrayDataSource;
import microsoft.exchange.webservices.data.core.ExchangeService;
import microsoft.exchange.webservices.data.core.WebProxy;
import microsoft.exchange.webservices.data.core.enumeration.misc.TraceFlags;
import microsoft.exchange.webservices.data.core.enumeration.property.BodyType;
import microsoft.exchange.webservices.data.core.enumeration.property.DefaultExtendedPropertySet;
import microsoft.exchange.webservices.data.core.enumeration.property.MapiPropertyType;
import microsoft.exchange.webservices.data.core.service.item.EmailMessage;
import microsoft.exchange.webservices.data.credential.ExchangeCredentials;
import microsoft.exchange.webservices.data.credential.WebCredentials;
import microsoft.exchange.webservices.data.credential.WebProxyCredentials;
import microsoft.exchange.webservices.data.misc.ITraceListener;
import microsoft.exchange.webservices.data.property.complex.EmailAddress;
import microsoft.exchange.webservices.data.property.complex.FileAttachment;
import microsoft.exchange.webservices.data.property.complex.MessageBody;
import microsoft.exchange.webservices.data.property.definition.ExtendedPropertyDefinition;
import java.io.IOException;
import java.util.Arrays;
import org.eclipse.angus.mail.smtp.SMTPSendFailedException;
import org.json.JSONObject;
import java.text.SimpleDateFormat;
import java.util.Locale;
import javax.servlet.http.HttpServletRequest;
import javax.transaction.Status;
import com.adventnet.client.util.web.JSUtil;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.json.JSONArray;
import org.json.JSONException;
import java.util.Map;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import java.util.Collections;
import java.util.SortedMap;
import java.util.TreeMap;
import java.io.BufferedInputStream;
import java.rmi.RemoteException;
import java.sql.SQLException;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.QueryConstants;
import com.calvodex.servicedesk.sdpapi.util.SDPAPIJSONUtil;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URLDecoder;
import com.calvodex.servicedesk.setup.util.DelimiterUtil;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class NotificationFactory {


    public static String TITLEDELIMITER ="##";

    /**
     * Holds the single instance that getInstance creates on its first call and hands back on every
     * later call; it stays null until then.
     */
    private static NotificationFactory notificationFactory = null;
    private Logger logger = Logger.getLogger(NotificationFactory.class.getName());
    
    private StringUtil strUtil = null;
    private DBUtilities dbUtil = null;
    /**
     * Carries a caller's inline attachment map (Content-ID to file path) from the overloads that
     * take one into sendMail, because OutgoingMail has no field for it. The value is per thread,
     * so concurrent sends on other threads never see this map. Each overload that sets it removes
     * it in a finally, so a pooled thread does not carry a stale map into its next send.
     */
    private final ThreadLocal<HashMap> inlineAttachmentsHolder = new ThreadLocal<HashMap>();
    /**
     * Static but assigned only in the private constructor, so it is null until getInstance has run
     * once. The instance methods here that read it (getContentFromFields, sendMail) can only be
     * reached through that instance, so they always see it set.
     */
    public static ServiceDeskUtil serviceDeskUtil =null;

    /**
     * Runs once, from getInstance. Setting mail.mime.encodeparameters to false is process-wide: it
     * changes how JavaMail encodes non-ASCII MIME header parameters for every mail the JVM sends,
     * not only this class's. A failure while setting it is printed and ignored, so the factory is
     * still built.
     */
    private NotificationFactory() throws Exception{
        logger.log(Level.INFO," NotificationFactory private constructor ");
        strUtil = new StringUtil();
        dbUtil = DBUtilities.getInstance();
        serviceDeskUtil = ServiceDeskUtil.getInstance();
        try{
        	logger.log(Level.INFO, "Going to set system property - mail.mime.encodeparameters=false");
            System.setProperty("mail.mime.encodeparameters","false");
       }
       catch(Exception ex){
    	   ex.printStackTrace();
       }
    }

    /**
     * Synchronized so that two threads racing on the first call cannot each build an instance;
     * every later call returns the same object.
     */
    public static synchronized NotificationFactory getInstance() throws Exception {
        if (notificationFactory == null) {
            notificationFactory = new NotificationFactory();
        }
        return notificationFactory;
    }

     /**
      * Fills the template named templateName from the rows in dObj and mails it, one message per
      * recipient, then returns the ids of the Notification rows it wrote. The vector is empty when
      * getNotificationContent returns null (template missing or disabled) or nobody resolves. A
      * failed send is printed and skipped, so one bad address does not stop the rest. Only
      * recipients whose send produced a message id get a row.
      */
     public Vector sendNotification(String templateName,DataObject dObj,Long escalateToID) throws Exception{
          Vector notificationIDs = new Vector();
          String[] mailId= null;
          String[] notificationContent = getNotificationContent(templateName, dObj);
          if(notificationContent != null){
              String subject = notificationContent[0];
              String description = notificationContent[1];
              Hashtable notifyUsers = null;
              // Contract notifications go to the users of the escalation group and also to the
              // extra comma-separated addresses stored for this contract in
              // ContractNotificationMailIds. Those extra addresses belong to no user, so their
              // rows are written with a null recipient id further down.
              if ("Contract_Notification".equals(templateName)) {
            	  notifyUsers = getUsersToNofity(escalateToID,"E-Mail");
            	  Row contractRow = dObj.getFirstRow("MaintenanceContract");
            	  Long contractID = (Long) contractRow.get("CONTRACTID");
            	  // All columns of the rows for this contract are fetched, but only the first
            	  // row's MAILID is used. With no row, mailId stays null and only the group is
            	  // mailed.
            	  SelectQuery sq = new SelectQueryImpl(new Table("ContractNotificationMailIds"));
            	  sq.addSelectColumn(new Column("ContractNotificationMailIds","*"));
            	  Criteria cr = new Criteria(Column.getColumn("ContractNotificationMailIds", "CONTRACTID"), contractID, QueryConstants.EQUAL);
            	  sq.setCriteria(cr);
            	  DataObject notifyMailDO = ResourcesUtil.getInstance().get(sq);
            	  if(notifyMailDO.containsTable("ContractNotificationMailIds")){
            		Row NotifyMailRow = notifyMailDO.getFirstRow("ContractNotificationMailIds");
            	  	String mailIds = (String)NotifyMailRow.get("MAILID");
            	  	mailId = mailIds.split(",");
            	  }  
              }
              else if("Purchase_Notification".equals(templateName)){
            	  notifyUsers = new Hashtable(1);
            	  String userAddress = getNotifyToAddress(escalateToID,"E-Mail");
                  if(userAddress != null){
                	  notifyUsers.put(escalateToID,userAddress);  
                  } 
              }
              else if("notifyProhibitedSWToUsers".equals(templateName)){
            	  notifyUsers = new Hashtable(1);
            	  String userAddress = getNotifyToAddress(escalateToID,"E-Mail");
                  if(userAddress != null){
                	  notifyUsers.put(escalateToID,userAddress);  
                  } 
              }
              else if("PROverdueNotification".equals(templateName)) {
            	  notifyUsers = new Hashtable(1);
            	  String userAddress = ServiceDeskUtil.getInstance().getUserEMailID(escalateToID);
            	  if(userAddress != null) {
            		  notifyUsers.put(escalateToID, userAddress);
            		  String url = SDClientUtil.getRequestScheme()+"://"+ServiceDeskUtil.getInstance().getSDWebUrl()+"/"+
            				  "PurchaseRequest.do?task=viewPR&requestId=" + dObj.getFirstRow("PurchaseRequest").get("REQUESTID")+"&sectionLoad=false";
            		  // replaceAll takes its first argument as a regular expression, so the dollar
            		  // sign is escaped to be matched literally.
            		  description = description.replaceAll("\\$Link", url);
            	  }
              }
              else 
            	  notifyUsers = getUsersToNofity(escalateToID,"E-Mail");
              if(notifyUsers.size()>0){
                Enumeration userKeys = notifyUsers.keys();
                String messageID = null;
                // getNotificationContent joins the values of several rows with "<br>", which would
                // show as markup in a subject line. The subject is flattened to commas:
                // "Disk<br>Monitor" becomes "Disk, Monitor".
                subject = subject.replaceAll("<br>", ", ");    
                // The loop runs size() times and takes one key from the enumeration of the same
                // table on each pass, so every user is visited exactly once.
                for(int i=0; i< notifyUsers.size();i++){
                    Long userId = (Long)userKeys.nextElement();
                    String emailId = (String)notifyUsers.get(userId);
                    // Reset for each user, so that a failed send does not reuse the previous
                    // user's message id and record a row for a mail that was never sent.
                    messageID = null;
                    try{
                    	// A null userId and no queue leave the sender to sendMail's fallback,
                    	// which is the alias configured on the enabled outgoing server.
                    	messageID = sendMailNotificationAsHtml(emailId, subject, description,null);
            		}catch(Exception e){
            			e.printStackTrace();
            		}        
                    if(messageID != null){
                        Long notificationID = populateNotificationTable(userId,null,subject,description,templateName,messageID,emailId);
                        if(notificationID != null){
                            notificationIDs.add(notificationID);
                        }  
                    }
                }
              }
              // The extra contract addresses are mailed after the group, each in its own message,
              // and a failure stops only that address.
              if(mailId != null){
                subject = subject.replaceAll("<br>", ", ");    
                for(int i=0; i< mailId.length;i++){
                    String emailId = mailId[i].trim();
                    try{
                    	String messageID = sendMailNotificationAsHtml(emailId, subject, description,null);
                    	if(messageID != null){
                    		Long notificationID = populateNotificationTable(null,null,subject,description,templateName,messageID,emailId);
                    		if(notificationID != null){
                    			notificationIDs.add(notificationID);
                    		}        
                    	}
            		}catch(Exception e){
            			e.printStackTrace();
            		}
                }
              }
          }
          return notificationIDs;
     }

     /**
      * Same as the four-argument form, with a null level.
      */
     public Vector sendNotification(String moduleName,Object id,Long escalateToID) throws ServiceDeskException{
        return sendNotification(moduleName,id,escalateToID,null);
     }


     /**
      * Sends one escalation mail covering every resolved recipient of a request, first-response,
      * contract or purchase order record, and records a single Notification row for it. The work
      * runs only when the escalation group has users or moduleName is Request, Request_FR,
      * Contract or PurchaseOrder; otherwise the result is an empty vector. A ServiceDeskException
      * passes through unchanged; DataAccessException and any other failure are wrapped in a
      * ServiceDeskException with code 18015.
      */
     public Vector sendNotification(String moduleName,Object id,Long escalateToID,Long level) throws ServiceDeskException{
        logger.log(Level.FINE," sendNotification moduleName :{0} id :{1} escalateToID {2}",new Object[]{moduleName,id,escalateToID});
        Vector notificationIDs = new Vector();

        if( checkForEscalateToID(escalateToID) || (moduleName.equals("PurchaseOrder") || moduleName.equals("Request") || moduleName.equals("Request_FR") || moduleName.equals("Contract")) ){
        try{

            DataObject noDO = ServiceDeskUtil.getInstance().getNotifyTypeDefDO();

            logger.log(Level.FINE,"NotificationDO: {0}",noDO);
            Criteria cr = new Criteria(Column.getColumn("NotifyTypeDef","NOTIFYTYPENAME"),"E-Mail",QueryConstants.EQUAL);
            // noType holds the stored name of the E-Mail notify type. Every branch below compares
            // against the literal "E-Mail", so this method only ever sends mail.
            String noType = (String)noDO.getValue("NotifyTypeDef","NOTIFYTYPENAME",cr);

            Hashtable notifyUsers = new Hashtable ();
            OutgoingMailBuilder mailBuilder = new OutgoingMailBuilder();
            
            String desc ="";
            String content =null;
            if( (moduleName.equals("Request_FR") || moduleName.equals("Request")) && noType.equals("E-Mail") ){         
                SelectQuery sql = getSelectQuery("Request",id);
                DataObject dobj  = DataAccessUtil.getInstance().get(sql);
                // A request whose description is kept as an attachment has that text read back
                // into FULLDESCRIPTION of the in-memory row, so template variables for the full
                // description see the whole text. Nothing here writes the row back to the
                // database. An empty read leaves the row as fetched.
                if(dobj.containsTable("WorkOrderToDescription")){
                    Iterator tmpItr = dobj.getRows("WorkOrderToDescription");
                    // Only the first WorkOrderToDescription row is used.
                    Row tmpRow = (Row)tmpItr.next();
                    Long attachID = (Long)tmpRow.get("ATTACHMENTID");
                    if(attachID != null){
                        String content1 = AttachmentUtil.getInstance().readDescriptionAsAttachment(attachID);
                        if(content1.length()>0){
                            tmpRow.set("FULLDESCRIPTION",content1);
                            dobj.updateRow(tmpRow);
                        }
                    }
                }    
                // Request uses the TechSLAEscalation_E-Mail subject and content, and Request_FR
                // uses TechFRSLAEscalation_E-Mail. Both are filled from dobj by the string parser
                // and flagged as system mail, which makes sendMail add the sdp-system-mail and
                // sdp-instance-id headers.
                if(!dobj.isEmpty()){
                    if(moduleName.equals("Request")){
                        desc = getSubjectConfiguration("TechSLAEscalation" + "_" + "E-Mail");
                        desc = NotificationStringParser.getInstance().getNotificationString(dobj,desc);
                        content = getContentConfiguration("TechSLAEscalation" + "_" + "E-Mail");
                        content = NotificationStringParser.getInstance().getNotificationString(dobj,content);
                        mailBuilder.setSystemNotification(true);
                    } 
                    else{
                        desc = getSubjectConfiguration("TechFRSLAEscalation" + "_" + "E-Mail");
                        desc = NotificationStringParser.getInstance().getNotificationString(dobj,desc);
                        content = getContentConfiguration("TechFRSLAEscalation" + "_" + "E-Mail");
                        content = NotificationStringParser.getInstance().getNotificationString(dobj,content);
                        mailBuilder.setSystemNotification(true);
                    }
                }
                else{
                    // An empty result means the request no longer exists when it is about to go
                    // overdue, so a fixed subject and a body naming the id are sent instead of a
                    // template.
                    desc = "Request over due notification";
                    content ="It seems that the request with request id "+id +" got deleted when it is about to get overdue.";
                }     
            } else if( moduleName.equals("Contract") || moduleName.equals("PurchaseOrder") ){
                SelectQueryImpl sql = getSelectQuery(moduleName,id);
                DataObject dobj  = DataAccessUtil.getInstance().get(sql);
                if(moduleName.equals("Contract")) {
                    desc = NotificationStringParser.getInstance().getSubjectConfiguration("Contract_Notification");
                    desc=NotificationStringParser.getInstance().getPO_ContractNotificationString(dobj,desc,"Contract");
                    content = NotificationStringParser.getInstance().getContentConfiguration("Contract_Notification");
                    content=NotificationStringParser.getInstance().getPO_ContractNotificationString(dobj,content,"Contract");            
                }
                if(moduleName.equals("PurchaseOrder")) {
                    desc = NotificationStringParser.getInstance().getSubjectConfiguration("Purchase_Notification");
                    desc=NotificationStringParser.getInstance().getPO_ContractNotificationString(dobj,desc,"PurchaseOrder");
                    content = NotificationStringParser.getInstance().getContentConfiguration("Purchase_Notification");
                    content=NotificationStringParser.getInstance().getPO_ContractNotificationString(dobj,content,"PurchaseOrder");            
                }
            }
            logger.log(Level.FINE," -------------------------------------------------------------- ");
            logger.log(Level.FINE," content {0}",content);
            logger.log(Level.FINE," noType {0}",noType);
            logger.log(Level.FINE," -------------------------------------------------------------- ");
            if(noType.equals("E-Mail")) {
            // Request recipients are resolved by HdNotificationUtil, loaded by name through
            // reflection and given the record id and module. The other modules take the group's
            // users plus the address getNotifyToAddress finds for escalateToID itself, stored
            // under the key escalateToID.
            if(moduleName.equals("Request") || moduleName.equals("Request_FR")){
                NotificationUtilInterface nui = (NotificationUtilInterface) Class.forName("com.adventnet.servicedesk.helpdesk.util.HdNotificationUtil").newInstance();
                notifyUsers = nui.getUsersToNofity1(escalateToID,id,noType,moduleName);  
                mailBuilder.setSystemNotification(true);
            }
            else{
               notifyUsers = getUsersToNofity(escalateToID,noType);
               String userAddress = getNotifyToAddress(escalateToID,noType);
               if(userAddress != null){
                    notifyUsers.put(escalateToID,userAddress);  
               }
            }
            }
            
            else{
                logger.log(Level.FINE," Unknow notification type "+noType );
            }

            // Nothing is sent when no recipient was found, or when content is still null because
            // moduleName matched no branch above or the template had no content.
            if(notifyUsers.size() > 0 && content != null){
                // All addresses go into one To line of one message, so every recipient sees the
                // others. makeString turns the values of the table into that single address
                // string.
                String toAddress = strUtil.makeString(ServiceDeskUtil.getValuesVector(notifyUsers));
                logger.log(Level.FINE," toAddress "+toAddress);
                String messageID = null;
                mailBuilder.setToAddress(toAddress)
                           .setTitle(desc)
                           .setDescription(content);
                // The body is marked text/html only when HTML notifications are enabled; otherwise
                // the content type is left to the builder's default.
                if(ServiceDeskUtil.getInstance().isHtmlEnabledForNotification()){
                    mailBuilder.setContentType("text/html");
                }
                OutgoingMail mail = mailBuilder.build();
                messageID = sendMail(mail);
                if(messageID != null){
                    Enumeration toKeys = notifyUsers.keys(); 
                    logger.log(Level.FINE," notifyUsers "+notifyUsers   );
                    // Only the last key the enumeration yields survives the loop, so the one
                    // Notification row names a single recipient user id while toAddress lists
                    // every address. The row is typed REQESCALATION and filed under module Request
                    // whatever moduleName was.
                    Long toID =null;
                    for(int i=0; i < notifyUsers.size();i++){
                        toID  = (Long)toKeys.nextElement();
                    }
                    if(toID != null){
                        Long notificationID = populateNotificationTable(toID,null,desc,content,"REQESCALATION",messageID,toAddress,null,null,null,"Request");
                        if(notificationID != null)
                            notificationIDs.add(notificationID);
                    }
                }
            }
        } 
        catch(ServiceDeskException sde){
            throw sde;
        }
        catch(DataAccessException dae){
            ServiceDeskException sde = new ServiceDeskException("Problem occured while fetching content for notification.",dae);
            sde.setErrorCode(18015);
            throw sde;
        }
        catch(Exception e){
              ServiceDeskException sde = new ServiceDeskException("Problem occured while fetching content for notification.",e);
              sde.setErrorCode(18015);
              throw sde;
        }
      }
        return notificationIDs;
    }

     /**
      * Builds a field-list body for one record. The id of the notify type named mode (such as
      * "E-Mail") and the module select the NotifyDefinition; its NotifyContentDef rows list the
      * columns to show. A null notifyID makes getContentFromFields return an empty string.
      * Failures other than ServiceDeskException become one with code 18015.
      */
     public String getContent(String module,String mode,Object id ) throws ServiceDeskException{
         String content = null;
         try{
             Long notifyTypeID = (Long)dbUtil.getResultObject("NotifyTypeDef",new Criteria(Column.getColumn("NotifyTypeDef","NOTIFYTYPENAME"),mode,QueryConstants.EQUAL),"NOTIFYTYPEID");
             Criteria c1 = new Criteria (Column.getColumn("NotifyDefinition","NOTIFYTYPEID"),notifyTypeID,QueryConstants.EQUAL);
             Criteria c2 = new Criteria (Column.getColumn("NotifyDefinition","MODULE"),module,QueryConstants.EQUAL);
             c1  = c1.and(c2);
             Long notifyID = (Long)dbUtil.getResultObject("NotifyDefinition" ,c1,"NOTIFYID");
             logger.log(Level.FINE," notifyID {0}",notifyID);
             content = getContentFromFields(module,notifyID,id);
             return content;
         }
         catch(ServiceDeskException sde){
            throw sde;
         }
         catch(Exception e){
             ServiceDeskException sde = new ServiceDeskException("Problem occured while fetching content for notification.",e);
             sde.setErrorCode(18015);
             throw sde;
         }
     }
     
     /**
      * Returns a two-element list, subject first and description second, of the
      * Contract_Notification template filled for the contract with the given id. Any failure
      * becomes a ServiceDeskException with code 18015, so a partly filled list is never returned.
      */
     public ArrayList getContractContent(String module,String mode,Object id ) throws ServiceDeskException{
    	 String subject = "";
    	 String description = "";
    	 ArrayList data = new ArrayList(2);
    	 try{
    	 	SelectQueryImpl sql = getSelectQuery(module,id);
    	 	DataObject dobj  = ResourcesUtil.getInstance().get(sql);
        	subject = NotificationStringParser.getInstance().getSubjectConfiguration("Contract_Notification");
        	subject=NotificationStringParser.getInstance().getPO_ContractNotificationString(dobj,subject,"Contract");
        	description = NotificationStringParser.getInstance().getContentConfiguration("Contract_Notification");
        	description=NotificationStringParser.getInstance().getPO_ContractNotificationString(dobj, description, "Contract");
    	 }catch(Exception e){
               ServiceDeskException sde = new ServiceDeskException("Problem occured while fetching content for notification.",e);
               sde.setErrorCode(18015);
               throw sde;
         }
    	 data.add(subject);
    	 data.add(description);
    	 return data;
     }

     /**
      * Renders the columns configured for notifyID as HTML lines "<br>Alias : value". Definition
      * rows with COLUMNORDER 0 are hidden; the rest come in ascending COLUMNORDER. For each, every
      * value of that column in the module record is shown, the first after the alias and the rest
      * after commas: alias Technician with values Ann and Bo gives "<br>Technician : Ann,Bo".
      * Aliases and values are HTML-encoded. A column whose table is missing from the record is
      * skipped.
      */
     private String getContentFromFields(String moduleName,Long notifyID,Object id) throws ServiceDeskException{
         logger.log(Level.FINE," getContentFromFields ");
         String content = "";
         if(notifyID == null){
               return content;
         }
         try{
            Criteria criteria = new Criteria(new Column("NotifyContentDef","NOTIFYID"),notifyID,QueryConstants.EQUAL);
            SelectQueryImpl sqi = new SelectQueryImpl(new Table("NotifyContentDef"));
            SortColumn sc = new SortColumn(new Column("NotifyContentDef", "COLUMNORDER"), true);
            sqi.addSortColumn(sc);
            Criteria show= new Criteria(new Column("NotifyContentDef","COLUMNORDER"),new Long(0),QueryConstants.NOT_EQUAL);
            criteria= criteria.and(show);
            sqi.addSelectColumn(new Column("NotifyContentDef","FIELDID"));
            sqi.addSelectColumn(new Column("NotifyContentDef","NOTIFYID"));
            sqi.addSelectColumn(new Column("NotifyContentDef","TABLENAME"));
            sqi.addSelectColumn(new Column("NotifyContentDef","COLUMNNAME"));
            sqi.addSelectColumn(new Column("NotifyContentDef","COLUMNALIAS"));
            sqi.addSelectColumn(new Column("NotifyContentDef","COLUMNORDER"));
            sqi.setCriteria(criteria);
             DataObject notifyContentDefDO = ResourcesUtil.getInstance().get(sqi);  
             Iterator it = notifyContentDefDO.getRows("NotifyContentDef");
             logger.log(Level.FINE,"---------------------------------------------------------------");
             logger.log(Level.FINE," sqi {0}",sqi);
             logger.log(Level.FINE," criteria {0}",criteria);
             logger.log(Level.FINE," notifyContentDefDO {0}",notifyContentDefDO);
             logger.log(Level.FINE," it {0}",it);
             logger.log(Level.FINE,"---------------------------------------------------------------");
             SelectQueryImpl sq = getSelectQuery(moduleName,id);
             logger.log(Level.FINE," moduleName {0}",moduleName);
             logger.log(Level.FINE," SelectQueryImpl {0}",sq);
             DataObject dataObject = ResourcesUtil.getInstance().get(sq);        
             logger.log(Level.FINE," dataObject {0}",dataObject);
             while(it.hasNext()){
                 Row row = (Row)it.next();
                 String tableName= (String)row.get("TABLENAME");
                 String columnName = (String)row.get("COLUMNNAME");
                 String columnAlias = (String)row.get("COLUMNALIAS");
                 Object obj = null;
                 if(dataObject.containsTable(tableName)){
                    Iterator values  = dataObject.get(tableName,columnName);  
                
                    if(values != null){
                        boolean isFirstTime = true;
                        while(values.hasNext()){
                            obj = values.next();
                            if(obj != null){
                                // date and time columns hold millisecond values; format them for the user
                                if(columnName.indexOf("DATE") >=0 || columnName.indexOf("TIME") >=0 ){
                                    // A column name containing DATE is formatted as a date even
                                    // when it also contains TIME; only names with TIME alone get
                                    // the time format. Both read the value as a Long and show
                                    // "N/A" as the fallback.
                                    if(columnName.indexOf("DATE") >= 0) {
                                        String temp = serviceDeskUtil.getDateAsString(serviceDeskUtil.getInstance().getUserId(),(Long)obj,"N/A");
                                        obj = temp;
                                    } 
                                    else {
                                        String temp = serviceDeskUtil.getTimeAsString(serviceDeskUtil.getInstance().getUserId(),(Long)obj,"N/A");
                                        obj = temp;
                                    }
                                }
                                // A value that is exactly "-" is left out of the content.
                                if(!obj.toString().equals("-")){
                                    if(isFirstTime)
                                        content += "<br>"+ (XSSEncoder.getInstance().encodeHTML(columnAlias) + " : " + XSSEncoder.getInstance().encodeHTML(obj.toString()));
                                    else
                                        content += "," + XSSEncoder.getInstance().encodeHTML(obj.toString());
                                }     
                            }
                            // Cleared after every value, null ones included, so only the very
                            // first value of a column can carry the alias prefix.
                            isFirstTime = false;
                        }
                    }
                }
             }  

        }
        catch(Exception e){
            e.printStackTrace();
            ServiceDeskException sde = new ServiceDeskException("Problem occured while fetching content for notification.",e);
            sde.setErrorCode(18015);
            throw sde;
        }
        logger.log(Level.FINE," content {0}",content);
        return content;
  }

    /**
     * Maps each user id in escalation group escalateToID to that user's address for type "E-Mail"
     * or "SMS". A user counts only if the cached record has AaaUserContactInfo with a non-null
     * CONTACTINFO_ID and the chosen address is neither null nor empty; any other type gives an
     * empty table. Because the table is keyed by user id, a user listed twice in the group appears
     * once. Failures become a ServiceDeskException with code 18020.
     */
    public Hashtable getUsersToNofity(Long escalateToID, String type) throws ServiceDeskException, Exception {
        logger.log(Level.FINE, " inside getUsersToNofity ");
        Hashtable hash = new Hashtable();
        try {
            Vector users = this.dbUtil.getResultVector("EscalateToN", new Criteria(Column.getColumn("EscalateToN", "ESCALATETOID"), escalateToID, QueryConstants.EQUAL), "USERID");
            for (int i = 0; i < users.size(); i++) {
                Long uID = (Long) users.get(i);
                DataObject userDO = ServiceDeskUtil.getInstance().getUserFromLRUCache(uID);
                if (userDO.containsTable("AaaUserContactInfo")) {
                    Long contID = (Long) userDO.getFirstValue("AaaUserContactInfo", "CONTACTINFO_ID");
                    if (contID != null) {
                        if (type.equals("E-Mail")) {
                            String temp = (String) userDO.getFirstValue("AaaContactInfo", "EMAILID");
                            if (!(temp == null || temp.equals(""))) {
                                hash.put(uID, temp);
                            }
                        } else if (type.equals("SMS")) {
                            String temp = (String) userDO.getFirstValue("SDUser", "SMSMAILID");
							if(ServiceDeskUtil.getInstance().isServiceDeskBuild()){
							AeSdpBridgeInterface sdpBridge=(AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
							if(sdpBridge.isSMSGatewayConfigured())
								{
								temp = (String) userDO.getFirstValue("AaaContactInfo", "MOBILE");
								if(temp != null){
								temp=temp.replaceAll("[()+_-]", "");
								temp=temp.replaceAll("\\s", "");
								}
								}
							}
                            if (!(temp == null || temp.equals(""))) {
                                hash.put(uID, temp);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            ServiceDeskException sde = new ServiceDeskException("Problem occured while fetching the to addresses, for which the notification is to be sent.", e);
            sde.setErrorCode(18020);
            throw sde;
        }
        logger.log(Level.FINE, " hash getUsersToNofity {0}", hash);
        return hash;
    }

    /**
     * Looks up one user straight from the database rather than the user cache, through left joins
     * from SDUser to AaaContactInfo. It returns at most one entry: the e-mail address for "E-Mail"
     * or SMSMAILID for "SMS". Unlike getUsersToNofity it never uses the mobile number, and null or
     * empty values are left out.
     */
    public Hashtable getUsersAddress(Long uID, String type) throws ServiceDeskException {
        logger.log(Level.FINE, " inside getUsersAddress ");
        Hashtable hash = new Hashtable();
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("SDUser"));
            query.addJoin(new Join("SDUser", "AaaUser", new String[]{"USERID"}, new String[]{"USER_ID"}, Join.LEFT_JOIN));
            query.addJoin(new Join("AaaUser", "AaaUserContactInfo", new String[]{"USER_ID"}, new String[]{"USER_ID"}, Join.LEFT_JOIN));
            query.addJoin(new Join("AaaUserContactInfo", "AaaContactInfo", new String[]{"CONTACTINFO_ID"}, new String[]{"CONTACTINFO_ID"}, Join.LEFT_JOIN));
            query.addSelectColumn(Column.getColumn("SDUser", "USERID"));
            query.addSelectColumn(Column.getColumn("SDUser", "SMSMAILID"));
            query.addSelectColumn(Column.getColumn("AaaContactInfo", "CONTACTINFO_ID"));
            query.addSelectColumn(Column.getColumn("AaaContactInfo", "EMAILID"));
            Criteria criteria = new Criteria(Column.getColumn("SDUser", "USERID"), uID, QueryConstants.EQUAL);
            query.setCriteria(criteria);
            DataObject userDO = DataAccessUtil.getInstance().get(query);
            if (type.equals("E-Mail") && userDO.containsTable("AaaContactInfo")) {
                String temp = (String) userDO.getFirstValue("AaaContactInfo", "EMAILID");
                if (!(temp == null || temp.equals(""))) {
                    hash.put(uID, temp);
                }
            } else if (type.equals("SMS") && userDO.containsTable("SDUser")) {
                String temp = (String) userDO.getFirstValue("SDUser", "SMSMAILID");
                if (!(temp == null || temp.equals(""))) {
                    hash.put(uID, temp);
                }
            }
        } catch (Exception e) {
            ServiceDeskException sde = new ServiceDeskException("Problem occured while fetching the to addresses, for which the notification is to be sent.", e);
            sde.setErrorCode(18020);
            throw sde;
        }
        logger.log(Level.FINE, " hash getUsersToNofity {0}", hash);
        return hash;
    }

    /**
     * Returns one user's address from the user cache, or null when the record has no
     * AaaUserContactInfo or no CONTACTINFO_ID. For SMS the mobile number is used whenever a
     * gateway is configured, with no build check as in getUsersToNofity, and SMSMAILID otherwise.
     * An empty EMAILID is returned as it is, not turned into null. Failures become a
     * ServiceDeskException with code 18020.
     */
    public String getNotifyToAddress(Long userID, String type) throws ServiceDeskException, Exception {
        String notifyAddress = null;
        logger.log(Level.FINE, " getUsersToNofity : userID ---> {0}", userID);
        logger.log(Level.FINE, " getUsersToNofity : type ---> {0}", type);
        try {
            DataObject userDO = ServiceDeskUtil.getInstance().getUserFromLRUCache(userID);
            if (userDO.containsTable("AaaUserContactInfo")) {
                Long contID = (Long) userDO.getFirstValue("AaaUserContactInfo", "CONTACTINFO_ID");
                if (contID != null) {
                    if (type.equals("E-Mail")) {
                        notifyAddress = (String) userDO.getFirstValue("AaaContactInfo", "EMAILID");
                        logger.log(Level.FINE, " getUsersToNofity : notifyAddress ---> ", notifyAddress);
                    } else if (type.equals("SMS")) {
						AeSdpBridgeInterface sdpBridge=(AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
						if(sdpBridge.isSMSGatewayConfigured()){
							notifyAddress = (String) userDO.getFirstValue("AaaContactInfo", "MOBILE");
							if(notifyAddress != null && !notifyAddress.equals("")){
								notifyAddress=notifyAddress.replaceAll("[()+_-]", "");
								notifyAddress=notifyAddress.replaceAll("\\s", "");
							}
						}else{
							notifyAddress = (String) userDO.getFirstValue("SDUser", "SMSMAILID");
						}
                        logger.log(Level.FINE, " getUsersToNofity : notifyAddress ---> ", notifyAddress);
                    }
                }
            }
        } catch (Exception e) {
            ServiceDeskException sde = new ServiceDeskException("Problem occured while fetching the to address, for which the notification is to be sent.", e);
            sde.setErrorCode(18020);
            throw sde;
        }
        logger.log(Level.FINE, " notifyAddress: {0}", notifyAddress);
        return notifyAddress;
    }

    /**
     * Each sendMailNotification overload below fills the arguments it omits with null and ends in
     * the fourteen-argument form, which builds an OutgoingMail and calls sendMail. Each returns
     * the sent message's id, or null when nothing was sent, for example when toAddress is empty.
     */
    public String sendMailNotification(String toAddress, String title, String description) throws ServiceDeskException {
        return sendMailNotification(toAddress, title, description, null);
    }

    public String sendMailNotification(String toAddress, String title, String description, String ccAddress) throws ServiceDeskException {
        return sendMailNotification(toAddress, title, description, ccAddress, null);
    }

    public String sendMailNotification(String toAddress, String title, String description, String ccAddress, String contentType) throws ServiceDeskException {
        return sendMailNotification(toAddress, title, description, ccAddress, contentType, null);
    }

    public String sendMailNotification(String toAddress, String title, String description, String ccAddress, String contentType, String[] fileAttachments) throws ServiceDeskException {
        return sendMailNotification(toAddress, title, description, ccAddress, contentType, fileAttachments, null, null, null);
    }

    /**
     * inReplyTo is written as the In-Reply-To header (or the EWS equivalent), so mail clients can
     * thread the notification under the mail it answers.
     */
    public String sendMailNotification(String toAddress, String title, String description, String ccAddress, String contentType, String[] fileAttachments, String inReplyTo) throws ServiceDeskException {
        return sendMailNotification(toAddress, title, description, ccAddress, contentType, fileAttachments, null, null, inReplyTo);
    }

    /**
     * Same as sendMailNotification with text/html; without a queue, userId chooses the user whose
     * e-mail address becomes the sender.
     */
    public String sendMailNotificationAsHtml(String toAddress, String title, String description, String ccAddress, Long userId) throws ServiceDeskException {
        return sendMailNotification(toAddress, title, description, ccAddress, "text/html", null, userId);
    }

    /**
     * queueId takes precedence over userId in sendMail: a queue with sender details supplies the
     * reply address and sender name.
     */
    public String sendMailNotificationAsHtml(String toAddress, String title, String description, String ccAddress, Long userId, Long queueId) throws ServiceDeskException {
        return sendMailNotification(toAddress, title, description, ccAddress, "text/html", null, userId, queueId, null);
    }

    /**
     * Sends as HTML with extra inline parts: inlineAtt maps each Content-ID the body refers to as
     * cid:... to a file path. Only the SMTP path in sendMail attaches these files; the Graph and
     * EWS paths do not use them.
     */
    public String sendMailNotificationAsHtml(String toAddress, String title, String description, String ccAddress, Long userId, Long queueId, HashMap inlineAtt) throws ServiceDeskException {
        // The map is held for the current thread only while this send runs.
        inlineAttachmentsHolder.set(inlineAtt);
        try {
            return sendMailNotification(toAddress, title, description, ccAddress, "text/html", null, userId, queueId, null, null);
        } catch (ServiceDeskException e) {
            logger.log(Level.FINE, "Exception occured while sending requester acknowledgement mail with icons as inlineAttachments:: {0}", e.getMessage());
            throw e;
        } finally {
            inlineAttachmentsHolder.remove();
        }
    }

    public String sendMailNotificationAsHtml(String toAddress, String title, String description, Long userId) throws ServiceDeskException {
        return sendMailNotification(toAddress, title, description, null, "text/html", null, userId);
    }

    public String sendMailNotification(String toAddress, String title, String description, String ccAddress, String contentType, String[] fileAttachments, Long userId) throws ServiceDeskException {
        return sendMailNotification(toAddress, title, description, ccAddress, contentType, fileAttachments, userId, null, null);
    }

    /**
     * The argument order differs from its neighbours: queueId sits where userId usually is, and
     * userId is passed on as null.
     */
    public String sendMailNotification(String toAddress, String title, String description, String ccAddress, String contentType, String[] fileAttachments, Long queueId, String inReplyTo) throws ServiceDeskException {
        return sendMailNotification(toAddress, title, description, ccAddress, contentType, fileAttachments, null, queueId, inReplyTo);
    }

    public String sendMailNotification(String toAddress, String title, String description, String ccAddress, String contentType, String[] fileAttachments, Long userId, Long queueId, String inReplyTo) throws ServiceDeskException {
        return sendMailNotification(toAddress, title, description, ccAddress, contentType, fileAttachments, userId, queueId, inReplyTo, null);
    }

    public String sendMailNotification(String toAddress, String title, String description, String ccAddress, String contentType, String[] fileAttachments, Long userId, Long queueId, String inReplyTo, String reportTitle) throws ServiceDeskException {
        return sendMailNotification(null, toAddress, title, description, ccAddress, contentType, fileAttachments, userId, queueId, inReplyTo, reportTitle);
    }

    /**
     * With a null sender, sendMail takes the from address from the queue, the user or the server
     * alias.
     */
    public String sendMailNotification(String sender, String toAddress, String title, String description, String ccAddress, String contentType, String[] fileAttachments, Long userId, Long queueId, String inReplyTo, String reportTitle) throws ServiceDeskException {
        return sendMailNotification(sender, toAddress, title, description, ccAddress, contentType, fileAttachments, userId, queueId, inReplyTo, reportTitle, null, null, false);
    }

    /**
     * Puts every argument into an OutgoingMail. module and moduleId make sendMail prefix the
     * subject with the module delimiter, except for changes, and tag invalid-address logs with the
     * record. sendPartial lets SMTP deliver to the accepted recipients when some are rejected.
     */
    public String sendMailNotification(String sender, String toAddress, String title, String description, String ccAddress, String contentType, String[] fileAttachments, Long userId, Long queueId, String inReplyTo, String reportTitle, String module, Long moduleId, boolean sendPartial) throws ServiceDeskException {
        OutgoingMailBuilder builder = new OutgoingMailBuilder();
        OutgoingMail outgoingMail = builder.setSender(sender).setToAddress(toAddress).setTitle(title).setDescription(description).setCcAddress(ccAddress).setContentType(contentType).setFileAttachments(fileAttachments).setUserId(userId).setQueueId(queueId).setInReplyTo(inReplyTo).setReportTitle(reportTitle).setModule(module).setModuleId(moduleId).setSendPartial(sendPartial).build();
        return sendMail(outgoingMail);
    }



        /**
         * Hands on, unchanged, a checked exception that sendMail does not declare (it never
         * returns; the result type lets the caller write "throw").
         */
        private static RuntimeException rethrow$(Throwable undeclared) {
                throw NotificationFactory.<RuntimeException>uncheckedThrow(undeclared);
        }

        /**
         * The cast to T is unchecked and erased, so the throwable leaves unchanged whatever its
         * type. Because the caller infers T as RuntimeException, the compiler asks for no throws
         * clause even for checked exceptions.
         */
        @SuppressWarnings("unchecked")
        private static <T extends Throwable> T uncheckedThrow(Throwable throwable) throws T {
                throw (T) throwable;
        }

        /**
         * Sends one OutgoingMail and returns its message id, or null when toAddress is empty. The
         * server chosen in MailUtilities decides the path: graph hands the mail to MailSender, ews
         * builds an Exchange message, and anything else goes over SMTP. Each ServiceDeskException
         * is logged with logSendingError before it leaves. Codes: 18009 configuration lookups,
         * 18010 missing host, 18011 missing sender, 18012 bad sender address, 18013 send failures
         * or a retired helpdesk.
         */
        public String sendMail(OutgoingMail mail) throws ServiceDeskException
                {
                try {

                String toAddress = mail.toAddress;
                String ccAddress = mail.ccAddress;
                String title = mail.title;
                String sender = mail.sender;
                String description = mail.description;
                String module = mail.module;
                Long moduleId = mail.moduleId;
                String contentType = mail.contentType;
                Long queueId = mail.queueId;
                Long userId = mail.userId;
                String[] fileAttachments = mail.fileAttachments;
                boolean sendPartial = mail.sendPartial;
                String inReplyTo = mail.inReplyTo;
                String reportTitle = mail.reportTitle;
                boolean systemNotification = mail.systemNotification;
                ByteArrayOutputStream attachmentDataSource = mail.attachmentDataSource;
                String attachmentDataSourceType = mail.attachmentDataSourceType;
                // Read once, here; only the SMTP branch attaches these parts.
                HashMap inlineAttachments = inlineAttachmentsHolder.get();

                // Saved so the finally at the end can put back the caller's helpdesk after the
                // default one may be set below.
                Long currentHelpDeskID =  MDHThreadLocal.getHelpdesk();
                String messageID = null;
                try{
                        Object commonNotification= MDHThreadLocal.getAdditionalInfo("isCommonNotification");
                        // With no helpdesk on the thread, or the isCommonNotification flag set to
                        // "true", the mail is sent as the default helpdesk and treated as system
                        // mail, which adds the sdp-system-mail and sdp-instance-id headers.
                        if(currentHelpDeskID == null || (commonNotification != null && commonNotification.equals("true"))){
                                MDHThreadLocal.setHelpdeskId(MDHSettings.getInstance().getDefaultHelpdeskId());
                                systemNotification=true;
                        }
                        // A retired or licence-expired helpdesk sends nothing; the failure is
                        // logged as a sending error and thrown with code 18013.
                        if(MDHSettings.getInstance().isRetiredOrLicenseExpiredHelpdesk(MDHThreadLocal.getHelpdesk())){
                                ServiceDeskException sde = new ServiceDeskException("Mail sending failed as the current portal ::"+MDHSettings.getInstance().getAllHelpdeskNames().get(MDHThreadLocal.getHelpdesk())+":: is retired/expired.");
                                sde.setErrorCode(18013);
                                MailUtilities.getInstance().logSendingError(mail, sde);
                                throw sde;
                        }
                        logger.log(Level.FINE, "sender >>> " + sender);
                        logger.log(Level.FINE, "toAddress >>> " + toAddress);
                        logger.log(Level.FINE, "title >>> " + title);
                        logger.log(Level.FINE, "description >>> " + description);
                        logger.log(Level.FINE, "ccAddress >>> " + ccAddress);
                        String fromAddress = sender;
                        String fromName = null;
                        String mailServer = "javamail";
                        // isDebuggerEnabled comes from the maildebug common mail property; it
                        // turns on JavaMail session debugging or EWS tracing below. A failed
                        // lookup of either value aborts with code 18009.
                        Boolean isDebuggerEnabled = false;
                        try {
                                mailServer = MailUtilities.getInstance().getSelectedOutgoingServer();
                                isDebuggerEnabled = (Boolean) MailUtilities.getInstance().getCommonMailProperties().get("maildebug");
                        }catch(Exception e) {
                                logger.log(Level.INFO, "Error while fetching current mailserver");
                                ServiceDeskException sde = new ServiceDeskException("Exception while trying to fetch current mail server.", e);
                                sde.setErrorCode(18009);
                                throw sde;
                        }
                        // A Microsoft Graph mailbox sends through its own sender (GraphMailSender).
                        if ("graph".equalsIgnoreCase(mailServer)) {
                                return com.calvodex.servicedesk.mail.sender.MailSender.getInstance().sendMail(mail);
                        }
                        ArrayList parts = new ArrayList();
                        ArrayList ewsAttMap=new ArrayList();
                        String senderAddress = null;
                        String fromAddress1 = null;
                        String fromName1 = null;
                        // Line breaks are removed from the subject because a header value cannot
                        // carry raw newlines, and because the .* in getSubjectWithModuleDelim's
                        // pattern does not match across them.
                        title = title.replaceAll("\r\n", "");
                        title = title.replaceAll("\n", "");
                        // Mails tied to a record get the module delimiter prefix from
                        // getSubjectWithModuleDelim; changes are left out here. A failure only
                        // logs a warning and keeps the plain subject.
                        if(module!=null && moduleId!=null && !module.equalsIgnoreCase("change") && !module.equalsIgnoreCase("changes")){
                                try{
                                        title = getSubjectWithModuleDelim(title, module, moduleId);
                                }
                                catch(Exception e){
                                        logger.log(Level.WARNING,"exception when appending delimeter to subject");
                                        e.printStackTrace();
                                }
                        }
                        // An empty content type counts as none, which the checks below treat as
                        // plain text.
                        if("".equals(contentType)){
                                contentType = null;
                        }
                        // No recipients means no mail and a null message id, which callers such as
                        // sendNotification take as not sent and do not record.
                        if(toAddress == null || toAddress.equals("")){
                                return messageID;
                        }
                        else{
                                try{
                                        // Sender resolution, in order: a queue's reply address and
                                        // sender name; else the e-mail address of userId; then, on
                                        // an MSP licence, an MSP sender; and finally the alias of
                                        // the enabled outgoing server. The sender argument is kept
                                        // only when no queue or user lookup replaces it. Any
                                        // failure here becomes code 18009.
                                        if(queueId != null) {
                                                logger.log(Level.INFO,"F_ADD : queueId : {0}", queueId);
                                                Vector vtr = ServiceDeskUtil.getInstance().getSenderDetails(queueId);
                                                if(vtr != null){
                                                        // Only the first entry of the queue's sender details
                                                        // is used.
                                                        Hashtable ht = (Hashtable) vtr.elementAt(0);
                                                        fromName = (String)ht.get("SENDERNAME");
                                                        fromAddress = (String)ht.get("REPLYADDRESS");
                                                }
                                                logger.log(Level.FINE,"F_NAME : fromName : {0}", fromName);
                                                logger.log(Level.FINE,"F_ADD : fromAddres : {0}", fromAddress);
                                        }
                                        else if(userId != null){
                                                DataObject aaaConInfoDo = ServiceDeskUtil.getInstance().getUserFromLRUCache(userId);

                                                if(aaaConInfoDo.containsTable("AaaContactInfo")){

                                                        fromAddress = (String) aaaConInfoDo.getFirstValue("AaaContactInfo", "EMAILID");

                                                }

                                        }
                                        // fromAddress1 and fromName1 are the server-level
                                        // fallback: the alias of the enabled SMTP server, or the
                                        // sender set on the enabled EWS server. They are read even
                                        // when a sender is already known, because the MSP branch
                                        // uses fromAddress1 as the envelope sender.
                                        if(mailServer.equalsIgnoreCase("javamail")){
                                                Criteria isEnabledCriteria = new Criteria(Column.getColumn("OutgoingMailServer","ISENABLED"), true, QueryConstants.EQUAL);
                                                Row mailRow = MailUtilities.getInstance().getOutgoingMailServerDetails().getDataObject("OutgoingMailServer",isEnabledCriteria).getRow("OutgoingMailServer");

                                                // Aliases are matched on the SERVERID of the enabled
                                                // server row; if several exist, only the first alias
                                                // is used.
                                                Criteria serverIdCriteria = new Criteria(Column.getColumn("OutgoingMailAliases","SERVERID"), mailRow.get("SERVERID"), QueryConstants.EQUAL);
                                                DataObject aliasesDO = MailUtilities.getInstance().getOutgoingMailAliases().getDataObject("OutgoingMailAliases",serverIdCriteria);

                                                fromAddress1  = (String)aliasesDO.getFirstValue("OutgoingMailAliases","FROMEMAILID");
                                                fromName1 = (String)aliasesDO.getFirstValue("OutgoingMailAliases","SENDERNAME");

                                        }else{
                                                Criteria isEnabledCriteria = new Criteria(Column.getColumn("OutgoingEWSServer","ISENABLED"), true, QueryConstants.EQUAL);
                                                DataObject aliasesDO = MailUtilities.getInstance().getOutgoingEWSServerDetails().getDataObject("OutgoingEWSServer",isEnabledCriteria);
                                                fromAddress1  = (String)aliasesDO.getFirstValue("OutgoingEWSServer","FROMEMAILID");
                                                fromName1 = (String)aliasesDO.getFirstValue("OutgoingEWSServer","SENDERNAME");
                                        }

                                        // On an MSP licence a requester sends as the MSP sender
                                        // tied to their account. If there is still no sender, one
                                        // is looked up from the recipients, then from userId.
                                        // Whenever an MSP sender is used, senderAddress keeps the
                                        // server alias for the SMTP envelope (mail.smtp.from
                                        // below).
                                        if (ServiceDeskUtil.getInstance().isMSPLicense()){
                                                if ("requester".equalsIgnoreCase(ServiceDeskUtil.getInstance().getUserType())) {
                                                        HashMap senderInfo = MSPFactory.getMSPDeskUtil().getMSPSenderInfo(ServiceDeskUtil.getInstance().getUserId());
                                                        if (senderInfo != null) {
                                                                // Only the first key of the returned map is used as
                                                                // the address, and its value is the display name.
                                                                fromAddress = (String)senderInfo.keySet().toArray()[0];
                                                                fromName = (String)senderInfo.get(fromAddress);
                                                                senderAddress = fromAddress1;
                                                        }
                                                }
                                                if (fromAddress == null || fromAddress.equals("")) {
                                                        HashMap senderInfo = MSPFactory.getMSPDeskUtil().getMSPSenderInfo(toAddress, ccAddress);
                                                        if(senderInfo == null){
                                                                senderInfo = MSPFactory.getMSPDeskUtil().getMSPSenderInfo(userId);
                                                        }
                                                        if (senderInfo != null) {
                                                                fromAddress = (String)senderInfo.keySet().toArray()[0];
                                                                fromName = (String)senderInfo.get(fromAddress);
                                                                senderAddress = fromAddress1;
                                                        }
                                                }
                                        }

                                        // Last resort: the server alias and its sender name.
                                        if(fromAddress == null || fromAddress.equals("")){
                                                fromAddress = fromAddress1;
                                                fromName = fromName1;
                                        }
                                        logger.log(Level.FINE, " fromAddress ---------> " + fromAddress);
                                        logger.log(Level.FINE, " fromName ---------> " + fromName);
                                }
                                catch(Exception e){
                                        ServiceDeskException sde = new ServiceDeskException("Problem occured while fetching the from address for the notification to be sent.",e);
                                        sde.setErrorCode(18009);
                                        throw sde;
                                }
                                // Plain text (null or text/plain) has its HTML stripped; if
                                // stripping fails, the text is sent unchanged.
                                if(contentType == null || "text/plain".equals(contentType)){
                                        try {
                                                description = ServiceDeskUtil.getInstance().getHTMLStrippedValue(description);
                                        }
                                        catch (Exception e) {
                                                e.printStackTrace();
                                        }
                                }
                                else{
                                        try{
                                                // For HTML, images the body links to on this server
                                                // are embedded in the mail. URLs containing inline/
                                                // resolve below ../webapps/ROOT and all others below
                                                // ..; isWithinImageFolder rejects any that resolve
                                                // outside those folders, and a missing file is only
                                                // logged.
                                                String content = description;
                                                // Sending inline images as attachment
                                                content =  HtmlParser.getInstance().fixImageUrls(content);
                                                ArrayList imageUrls = HtmlParser.getInstance().getInlineImageUrls(content);

                                                if(mailServer.equalsIgnoreCase("javamail")){
                                                        for (int i=0; i<imageUrls.size(); i++){
                                                                String imageUrl = (String) imageUrls.get(i);
                                                                String fileName  = ".." + File.separator + imageUrl;
                                                                if(imageUrl.indexOf("inline/") > -1){
                                                                        fileName  = ".." + File.separator + "webapps" + File.separator + "ROOT" + File.separator + imageUrl;
                                                                }
                                                                File file = new File(fileName);
                                                                logger.log(Level.FINE, "debug :: Going to add file name::{0}", file);
                                                                if (file.exists() && isWithinImageFolder(imageUrl, file)){
                                                                        FileDataSource fds = new FileDataSource(file);
                                                                        DataHandler dh = new DataHandler(fds);
                                                                        MimeBodyPart mbp = new MimeBodyPart();
                                                                        mbp.setDataHandler(dh);
                                                                        // The Content-ID joins the current time and the loop
                                                                        // index: with a time of 5000, image 2 becomes
                                                                        // Image50002 and its URL in the body becomes
                                                                        // cid:Image50002.
                                                                        long currentTime = System.currentTimeMillis();
                                                                        mbp.setHeader("Content-ID", "<Image" + currentTime + i + ">");
                                                                        // The MIME type comes from the file extension, so
                                                                        // photo.png gives image/png; the file name shown is
                                                                        // the part after the last separator.
                                                                        mbp.setHeader("Content-Type", "image/" + fileName.substring(fileName.lastIndexOf('.') + 1));
                                                                        mbp.setFileName(fileName.substring(fileName.lastIndexOf(File.separator) + 1));
                                                                        mbp.setDisposition("inline");
                                                                        String partId = "cid:Image"+currentTime + i;
                                                                        parts.add(mbp);
                                                                        // replaceFirst swaps only the first occurrence of
                                                                        // the URL in the body on this pass.
                                                                        content = content.replaceFirst((String) imageUrls.get(i), partId);
                                                                }
                                                                else{
                                                                        logger.log(Level.INFO, "debug : The mentioned inline image does not exist in respective directory :: {0}", fileName);
                                                                }
                                                        }
                                                        //Trying to send inline images as base64
                                                        if(mail.hasBase64Inline){
                                                                // Images embedded as data: URIs become parts too.
                                                                // getBase64EncodedInlineImages replaces each data
                                                                // URI in the content with a key "type:random" and
                                                                // returns the base64 text under it. Key
                                                                // image/png:1a2b3c4d5e gives part id
                                                                // cid:Image1a2b3c4d5e, and the text goes into a
                                                                // PreencodedMimeBodyPart, so it is not
                                                                // base64-encoded a second time.
                                                                StringBuilder sb = new StringBuilder(content);
                                                                HashMap<String,String> imagesBase64Encoded = getBase64EncodedInlineImages(sb);
                                                                content=sb.toString();
                                                                for(String key:imagesBase64Encoded.keySet())
                                                                {
                                                                        String []keyArray=key.split(":");
                                                                        String partId = "cid:Image" + keyArray[1];
                                                                        PreencodedMimeBodyPart pmbp=new PreencodedMimeBodyPart("base64");
                                                                        pmbp.setHeader("Content-ID", "<"+"Image" + keyArray[1] +">");
                                                                        pmbp.setHeader("Content-Type", keyArray[0]);
                                                                        pmbp.setDisposition("inline");
                                                                        pmbp.setContent(imagesBase64Encoded.get(key),keyArray[0]);
                                                                        parts.add(pmbp);
                                                                        content=content.replace(key, partId);
                                                                }
                                                        }
                                                }
                                                else{
                                                        // For EWS the same images are described as maps
                                                        // (imagename, filename or stream, contentid,
                                                        // contenttype) in ewsAttMap and attached later as
                                                        // inline file attachments. Here replaceAll swaps
                                                        // every occurrence of the URL, where the JavaMail
                                                        // branch swaps only the first.
                                                        for (int i=0; i<imageUrls.size(); i++){
                                                                String imageUrl = (String) imageUrls.get(i);
                                                                String fileName  = ".." + File.separator + imageUrl;
                                                                if(imageUrl.indexOf("inline/") > -1){
                                                                        fileName  = ".." + File.separator + "webapps" + File.separator + "ROOT" + File.separator + imageUrl;
                                                                }
                                                                File file = new File(fileName);
                                                                String imageName = file.getName();
                                                                logger.log(Level.FINE, "debug :: Going to add file name::{0}", file);
                                                                if (file.exists() && isWithinImageFolder(imageUrl, file)){
                                                                        long currentTime = System.currentTimeMillis();
                                                                        String contentId = "Image"+currentTime+i;
                                                                        String partId = "cid:Image"+currentTime + i;
                                                                        content = content.replaceAll((String) imageUrls.get(i), partId);
                                                                        HashMap attMap=new HashMap();
                                                                        attMap.put("imagename", imageName);
                                                                        attMap.put("filename", fileName);
                                                                        attMap.put("contentid", contentId);
                                                                        ewsAttMap.add(attMap);

                                                                }
                                                                else{
                                                                        logger.log(Level.INFO, "debug : The mentioned inline image does not exist in respective directory :: {0}", fileName);
                                                                }
                                                        }
                                                        //Trying to send inline images as base64
                                                        if(mail.hasBase64Inline){
                                                                StringBuilder sb = new StringBuilder(content);
                                                                HashMap<String,String> imagesBase64Encoded = getBase64EncodedInlineImages(sb);
                                                                content=sb.toString();
                                                                for(String key:imagesBase64Encoded.keySet())
                                                                {
                                                                        String []keyArray=key.split(":"); // keyArray[0]=imagetype, keyArray[1]=random
                                                                        String imageType=keyArray[0];
                                                                        String random=keyArray[1];
                                                                        String partId = "cid:Image"+ random;
                                                                        HashMap attMap=new HashMap();
                                                                        // The attachment name is the current time with the
                                                                        // image subtype as extension, so image/jpeg gives a
                                                                        // name ending in .jpeg.
                                                                        attMap.put("imagename", System.currentTimeMillis()+"." + imageType.substring(imageType.indexOf("/")+1));
                                                                        attMap.put("contentid", "Image"+ random);
                                                                        attMap.put("contenttype",imageType);
                                                                        // The base64 text is decoded to bytes now; the EWS
                                                                        // branch later attaches bytes whenever a stream
                                                                        // entry is present, and reads the file otherwise.
                                                                        attMap.put("stream",Base64Coder.decode(imagesBase64Encoded.get(key)));
                                                                        ewsAttMap.add(attMap);
                                                                        content=content.replace(key, partId);
                                                                }
                                                        }
                                                }
                                                // The style block removes paragraph margins and sets
                                                // the font for the whole body. If any step above
                                                // throws, these lines are skipped and the original
                                                // description is sent, with no images replaced and
                                                // no style.
                                                description = content;
                                                description = "<style>p { margin-top:0px; margin-bottom:0px;font-family: Arial, Helvetica, sans-serif;font-size:13px;}</style>" + description;
                                        }
                                        catch(Exception exp) {
                                                exp.printStackTrace();
                                                logger.log(Level.INFO, "Error while adding inline images to mail content");
                                        }
                                }

                                /*
                                 * Checking whether the subject and description is empty or null.If both are null or empty,
                                 * then the mail is not sent.
                                 */
                                if(MailUtilities.isNullOrEmptyString(title) && MailUtilities.isNullOrEmptyString(description)){
                                        logger.log(Level.INFO, "Subject and description is empty or null. Hence, this mail is not sent.");
                                        logger.log(Level.INFO, "Mail details are : \n");
                                        logger.log(Level.FINE, "From Address : "+fromAddress+"\tToAddress : "+toAddress+"\tccAddress : "+ccAddress+"\t");
                                        // Thread.dumpStack writes the current call stack to
                                        // standard error, which shows which caller built the empty
                                        // mail.
                                        Thread.dumpStack();
                                        throw new ServiceDeskException("Subject and description are either null or empty string. Hence, the mail is not sent.");
                                }

                                // Anything other than ews is sent over SMTP here, because graph
                                // has already returned.
                                if(!mailServer.equalsIgnoreCase("ews")){
                                        //Get the Session object.
                                        String host = null;
                                        String alternateHost = null;
                                        Long port = null;
                                        // A new Properties object is made for each send, so
                                        // settings such as sendpartial or the proxy of one mail
                                        // never carry over to the next.
                                        Properties props=new Properties();
                                        logger.log(Level.FINE, "Sys props : {0}", props);
                                        String emailType = null;
                                        boolean tlsEnabled= false;
                                        boolean isAuthRequired =false;
                                        Long proxyId=null;
                                        Criteria criteria = null;
                                        try{
                                                Criteria isEnabledCriteria = new Criteria(Column.getColumn("OutgoingMailServer","ISENABLED"), true, QueryConstants.EQUAL);
                                                DataObject outgoingDO = MailUtilities.getInstance().getOutgoingMailServerDetails();
                                                Row outgoingRow = outgoingDO.getRow("OutgoingMailServer", isEnabledCriteria);
                                                host = (String) outgoingRow.get("HOSTNAME");
                                                alternateHost = (String) outgoingRow.get("ALTERNATEHOSTNAME");
                                                Long portId = (Long) outgoingRow.get("PORTID");
                                                proxyId= (Long) outgoingRow.get("PROXYID");
                                                logger.log(Level.FINE, "host -----> {0} port id ---------> {1}", new Object[]{host, portId});

                                                // Without a PORTID, port, emailType and TLS stay
                                                // unset and JavaMail uses its own defaults.
                                                if (portId != null){
                                                        DataObject portDO = MailUtilities.getInstance().getMailPortDetails();
                                                        Criteria criteria1 = new Criteria(Column.getColumn("MailPortDetails","PORTID"), portId, QueryConstants.EQUAL); // getting the port criteria
                                                        logger.log(Level.FINEST, "Port criteria : {0}", criteria1);
                                                        Row portRow = portDO.getRow("MailPortDetails", criteria1);
                                                        port = (Long) portRow.get("PORT");
                                                        emailType = (String) portRow.get("EMAILTYPE");
                                                        tlsEnabled = (Boolean) portRow.get("TLSENABLED");
                                                        logger.log(Level.FINE, " emailType ---------> " + emailType + " tlsEnabled ---------> " + tlsEnabled);
                                                }

                                        }
                                        catch(Exception e){
                                                ServiceDeskException sde = new ServiceDeskException("Exception while trying to trying to get the outgoing mail sever DNS Name/IP Address.", e);
                                                sde.setErrorCode(18009);
                                                throw sde;
                                        }

                                        if(host != null && !host.equals("")){
                                                if(fromAddress != null && !fromAddress.equals("")){

                                                        // The ALTERNATE_MAIL_SERVER cache entry is written
                                                        // after a failover below; while it exists, every
                                                        // send goes straight to the alternate host.
                                                        if(CacheUtil.getFromCache("ALTERNATE_MAIL_SERVER")!=null){
                                                                props.put("mail.host",alternateHost);
                                                                props.put("mail.smtp.host",alternateHost);
                                                        }else{
                                                                props.put("mail.host",host);
                                                                props.put("mail.smtp.host",host);
                                                        }
                                                        // mail.smtp.sendpartial makes the SMTP transport
                                                        // deliver to the accepted recipients and report the
                                                        // rejected ones in the exception chain, which the
                                                        // MessagingException handler below reads.
                                                        if(sendPartial){
                                                                props.put("mail.smtp.sendpartial","true");
                                                        }
                                                        if(port!=null){
                                                                props.put("mail.smtp.port",port.toString());
                                                        }

                                                        try {
                                                                // mail.smtp.from sets the envelope sender; on an MSP
                                                                // licence it is the server alias while the From
                                                                // header may show the MSP sender. When senderAddress
                                                                // is null, Properties.put throws and the catch only
                                                                // logs it, so the property stays unset.
                                                                if (ServiceDeskUtil.getInstance().isMSPLicense()){
                                                                        props.put("mail.smtp.from",senderAddress);
                                                                }
                                                        } catch (Exception x) {
                                                                logger.log(Level.FINE, "Error while putting senderAddress in from");
                                                        }

                                                        // STARTTLS follows the port's TLSENABLED flag, and
                                                        // the key is removed when TLS is off.
                                                        if(tlsEnabled){
                                                                props.put("mail.smtp.starttls.enable","true");
                                                        }else if(props.getProperty("mail.smtp.starttls.enable")!=null){
                                                                props.remove("mail.smtp.starttls.enable");
                                                        }
                                                        // An smtps port uses SSL from the first byte, so the
                                                        // socket factory is set to SSL on that port with no
                                                        // fallback to a plain socket. This needs a port,
                                                        // which is only known when PORTID was set.
                                                        if("smtps".equals(emailType)){
                                                                props.setProperty("mail.smtp.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
                                                                props.setProperty("mail.smtp.socketFactory.port", port.toString());
                                                                props.setProperty("mail.smtp.socketFactory.fallback", "false");
                                                        }
                                                        // mail.smtp.localhost is the host name this side
                                                        // gives in the SMTP HELO/EHLO greeting.
                                                        props.setProperty("mail.smtp.localhost", "sdp-localhost");
                                                        //Proxy properties set here.
                                                        if(proxyId!=null){
                                                                // A proxy is used only when the server row names one
                                                                // and fetchProxyDetails returns a non-empty host and
                                                                // port; credentials are added only with a non-empty
                                                                // user name.
                                                                HashMap<String,String> proxyDetails = HttpClientUtil.fetchProxyDetails();
                                                                if (proxyDetails != null) {
                                                                        String proxyHost = proxyDetails.get("proxyHost");
                                                                        String proxyPort = proxyDetails.get("proxyPort");
                                                                        String proxyUsername = proxyDetails.get("proxyUsername");
                                                                        String proxyPassword = proxyDetails.get("proxyPassword");
                                                                        if (!"".equals(proxyHost) && !"".equals(proxyPort)) {
                                                                                props.setProperty("mail.smtp.proxy.host", proxyHost);
                                                                                props.setProperty("mail.smtp.proxy.port", proxyPort);
                                                                                if(!"".equals(proxyUsername)){
                                                                                        props.setProperty("mail.smtp.proxy.user",proxyUsername);
                                                                                        props.setProperty("mail.smtp.proxy.password",proxyPassword);
                                                                                }
                                                                                logger.log(Level.INFO, "PROXY_CONFIGURED : Mail will be sent from JAVAMAIL through the proxy server");
                                                                        }
                                                                }
                                                        }
                                                        Session session ;
                                                        try{
                                                                // Adding mail properties if exists
                                                                logger.log(Level.INFO,"Going to check any additional property for mail sending in MailProperties table");
                                                                // Extra properties for this email type are added
                                                                // from the MailProperties table after those set
                                                                // above.
                                                                MailUtilities.getInstance().checkAndAddMailProperties(emailType,props);

                                                                // Session.getInstance, rather than the default
                                                                // session, gives each send its own settings. The
                                                                // authenticator comes from MailUtilities and is
                                                                // built from the same props.
                                                                SMTPAuthenticator authenticator = MailUtilities.getInstance().getSMTPAuthenticator(props);
                                                                // Session is created with the properties set
                                                                session = Session.getInstance(props,authenticator);
                                                        } catch (Exception e) {
                                                                ServiceDeskException sde = new ServiceDeskException("Exception while trying to trying to get the SMTP Authenticator info.", e);
                                                                sde.setErrorCode(18009);
                                                                throw sde;
                                                        }

                                                        session.setDebug(isDebuggerEnabled);
                                                        MimeMessage message = new MimeMessage(session);
                                                        InternetAddress ia;
                                                        try {
                                                                // A from address that does not parse fails with
                                                                // 18012; a sender name that cannot be encoded fails
                                                                // with no error code.
                                                                ia = new InternetAddress(fromAddress);

                                                                if(fromName != null && !fromName.equals("")){
                                                                        // With UTF-8, a sender name with non-ASCII
                                                                        // characters is encoded in the From header.
                                                                        ia.setPersonal(fromName,"UTF-8");
                                                                }
                                                        } catch (AddressException ae){
                                                                ServiceDeskException sde = new ServiceDeskException("Wrongly formatted from address. Check for correct format.",ae);
                                                                sde.setErrorCode(18012);
                                                                throw sde;
                                                        } catch (UnsupportedEncodingException ue) {
                                                                ServiceDeskException sde = new ServiceDeskException("Unsupported Encoding of personal name. Check for correct format.",ue);
                                                                throw sde;
                                                        }


                                                        try{
                                                                if(ia!=null){ // From name is added
                                                                        message.setFrom(ia);

                                                                        // Every To and CC entry has its personal name set
                                                                        // again with UTF-8, so a non-ASCII display name is
                                                                        // encoded in the header rather than written raw.
                                                                        if(toAddress != null){
                                                                                InternetAddress[] tos = InternetAddress.parse(toAddress);
                                                                                int tolen = tos.length;
                                                                                for (int loop=0; loop < tolen; loop++){
                                                                                        InternetAddress too = tos[loop];
                                                                                        too.setPersonal(too.getPersonal(),"UTF-8");
                                                                                }
                                                                                message.addRecipients(Message.RecipientType.TO,tos);
                                                                        }
                                                                        if(ccAddress!=null){
                                                                                InternetAddress[] tos = InternetAddress.parse(ccAddress);
                                                                                int tolen = tos.length;
                                                                                for (int loop=0; loop < tolen; loop++){
                                                                                        InternetAddress too = tos[loop];
                                                                                        too.setPersonal(too.getPersonal(),"UTF-8");
                                                                                }
                                                                                message.addRecipients(Message.RecipientType.CC,tos);
                                                                        }
                                                                        message.setSubject(title,"UTF-8");
                                                                        MimeBodyPart mbp1 = new MimeBodyPart();


                                                                        // The body part carries an explicit UTF-8 charset;
                                                                        // text/plain is used when no content type is given.
                                                                        if(contentType!=null){
                                                                                mbp1.setContent(description,contentType+";charset=\"UTF-8\"");
                                                                        }
                                                                        else{
                                                                                mbp1.setContent(description,"text/plain;charset=\"UTF-8\"");
                                                                        }

                                                                        // The multipart subtype comes from GlobalConfig
                                                                        // (SubType, MimeMultipart); if that read fails, it
                                                                        // stays mixed.
                                                                        String subTypeValue="mixed";
                                                                        try {
                                                                                subTypeValue = GlobalConfigUtil.getInstance().getGlobalConfigValue("SubType", "MimeMultipart", "mixed");
                                                                        } catch (Exception ex) {
                                                                                logger.log(Level.SEVERE, "Exception is getting while fetching GlobalConfig table MimeMultipart row {0}", ex);
                                                                        }
                                                                        // Order of parts: the body first, then images
                                                                        // embedded from the HTML, then the thread-local
                                                                        // inline files, then file attachments or the
                                                                        // in-memory report.
                                                                        Multipart mp = new MimeMultipart(subTypeValue);

                                                                        mp.addBodyPart(mbp1);
                                                                        for (int j = 0; j < parts.size(); j++) {
                                                                                mp.addBodyPart((MimeBodyPart) parts.get(j));
                                                                        }

                                                                        //Adding inline attachments for the mail body
                                                                        if(inlineAttachments!=null && inlineAttachments.size()>0){
                                                                                // Each entry becomes a part whose Content-ID is the
                                                                                // map key in angle brackets, so cid:key in the HTML
                                                                                // shows that file.
                                                                                logger.log(Level.FINE, "InlineAttachments received: {0}",inlineAttachments);

                                                                                Iterator it = inlineAttachments.keySet().iterator();
                                                                                MimeBodyPart embedImage;
                                                                                FileDataSource fds;
                                                                                while(it.hasNext()){
                                                                                        String content_id = (String) it.next();
                                                                                        embedImage = new MimeBodyPart();
                                                                                        fds = new FileDataSource(new File((String) inlineAttachments.get(content_id)));
                                                                                        embedImage.setDataHandler(new DataHandler(fds));
                                                                                        embedImage.setHeader("Content-ID","<"+content_id+">");
                                                                                        mp.addBodyPart(embedImage);
                                                                                }
                                                                                // Clears only the local variable; the thread-local
                                                                                // holder is cleared by the overload that set it.
                                                                                inlineAttachments = null; // Cleaning up
                                                                        }

                                                                        try{
                                                                                if(fileAttachments != null){
                                                                                        for (int i = 0; i < fileAttachments.length; i++) {
                                                                                                String att= fileAttachments[i];
                                                                                                File file = new File(att);
                                                                                                // For a password-protected zip the existence check
                                                                                                // uses the file named by
                                                                                                // getPasswordProtectedFileName, yet the part still
                                                                                                // reads att. att is extracted just before
                                                                                                // Transport.send below and deleted afterwards, and
                                                                                                // the data source opens the file only when the
                                                                                                // message is written.
                                                                                                if (AttachmentUtil.getInstance().isPasswordProtectedZipFileExist(att)){
                                                                                                        file = new File(AttachmentUtil.getInstance().getPasswordProtectedFileName(att));
                                                                                                }
                                                                                                logger.log(Level.INFO, "file.exists() : {0} file.isFile() : {1}", new String[]{Boolean.valueOf(file.exists()).toString(),Boolean.valueOf(file.isFile()).toString()});
                                                                                                if (att != null && !att.equals("") && file.exists() && file.isFile()) {
                                                                                                        MimeBodyPart mbp2 = new MimeBodyPart();
                                                                                                        FileDataSource fds = new FileDataSource(att);
                                                                                                        mbp2.setDataHandler(new DataHandler(fds));

                                                                                                        //--- Changing the file name of report attachments
                                                                                                        if (reportTitle != null){
                                                                                                                // A report title becomes the attachment name,
                                                                                                                // keeping the file's extension: title "Sales/Q1"
                                                                                                                // with file r123.pdf gives "Sales-Q1.pdf", with the
                                                                                                                // slash replaced because it cannot stand in a file
                                                                                                                // name.
                                                                                                                String reportFileName = reportTitle.replaceAll("/", "-");
                                                                                                                String tempFileName = fds.getName();
                                                                                                                reportFileName = reportFileName+tempFileName.substring(tempFileName.lastIndexOf("."));
                                                                                                                // MimeUtility.encodeText turns a non-ASCII name into
                                                                                                                // an encoded word; a plain ASCII name passes
                                                                                                                // unchanged.
                                                                                                                mbp2.setFileName(MimeUtility.encodeText(reportFileName));
                                                                                                        } else {
                                                                                                                mbp2.setFileName(MimeUtility.encodeText(fds.getName()));
                                                                                                        }

                                                                                                        mp.addBodyPart(mbp2);
                                                                                                }
                                                                                        }
                                                                                }
                                                                                else if (attachmentDataSource != null) {
                                                                                        // A report built in memory is attached from its
                                                                                        // bytes. The name is the report title with slashes
                                                                                        // replaced, or a random UUID when there is no title,
                                                                                        // plus the type as extension, such as Weekly.xlsx.
                                                                                        MimeBodyPart attachment = new MimeBodyPart();

                                                                                        ByteArrayDataSource ds = new ByteArrayDataSource(attachmentDataSource.toByteArray(), ReportUtil.getInstance().getAttachmentType(attachmentDataSourceType));
                                                                                        attachment.setDataHandler(new DataHandler(ds));
                                                                                        if (reportTitle != null) {
                                                                                                reportTitle = reportTitle.replaceAll("/", "-");
                                                                                        } else {
                                                                                                reportTitle = UUID.randomUUID().toString();
                                                                                        }
                                                                                        attachment.setFileName(MimeUtility.encodeText(reportTitle + '.' + attachmentDataSourceType));
                                                                                        mp.addBodyPart(attachment);
                                                                                }
                                                                        }
                                                                        catch(Exception e){
                                                                                // A failure while adding attachments is logged, and
                                                                                // the mail is still sent with the parts added before
                                                                                // it.
                                                                                logger.log(Level.INFO, "Exception while creating multipart in mail : {0}",e);
                                                                                e.printStackTrace();
                                                                        }
                                                                        message.setContent(mp);
                                                                        logger.log(Level.INFO, "The contenttype has been set in the message");
                                                                        Date currentDate = new Date();
                                                                        message.setSentDate(currentDate);

                                                                        if(inReplyTo!=null){
                                                                                logger.log(Level.FINE, "IRT is not null so setting it to mess obj");
                                                                                message.setHeader("In-Reply-To",inReplyTo);
                                                                        }
                                                                        // System mail carries the header sdp-system-mail:
                                                                        // yes and the instance id of the mail.
                                                                        if (systemNotification) {
                                                                                logger.log(Level.INFO,"System Header is set and Instance id is set as : "+mail.instanceId+".");
                                                                                message.setHeader("sdp-system-mail", "yes");
                                                                                message.setHeader("sdp-instance-id", mail.instanceId);
                                                                        }
                                                                        // files lists the zip attachments extracted for this
                                                                        // send; the finally below deletes them whether or
                                                                        // not the send worked.
                                                                        List<String> files = new ArrayList<String>();
                                                                        try {
                                                                                if(fileAttachments != null){
                                                                                        for (int i=0;i<fileAttachments.length;i++) {
                                                                                                String filePath = fileAttachments[i];
                                                                                                if(!(new File(filePath)).isDirectory()) {
                                                                                                        if(AttachmentUtil.getInstance().isPasswordProtectedZipFileExist(filePath)){
                                                                                                                // The path is rebuilt relative to .. by cutting off
                                                                                                                // the attachment root: with root /data/att and file
                                                                                                                // /data/att/WorkOrder/7/a.zip, path becomes
                                                                                                                // ../WorkOrder/7/a.zip.
                                                                                                                String path = ".."+filePath.substring(ServiceDeskUtil.getInstance().getAttachmentPath().length());
                                                                                                                Long authID=AttachmentUtil.getInstance().getAuthenticationIDForMailAttachments(path);
                                                                                                                if(AttachmentUtil.getInstance().unzipPasswordProtectedAttachment(filePath,authID)){
                                                                                                                        files.add(filePath);
                                                                                                                }
                                                                                                        }
                                                                                                }
                                                                                        }
                                                                                }
                                                                                try {
                                                                                        Transport.send(message);
                                                                                }catch (Exception ex){
                                                                                        // Any exception from the send goes to checkForRetry.
                                                                                        // Only what checkForRetry throws reaches the
                                                                                        // handlers below, and the extracted zip files are
                                                                                        // deleted once those handlers finish.
                                                                                        checkForRetry(message,ex);
                                                                                }
                                                                        } catch (final Exception ex){
                                                                                // On a connection failure to the SMTP host, the send
                                                                                // is tried once on the alternate host, but only if
                                                                                // one is configured, no failover is recorded in the
                                                                                // cache yet, and the current host is not already the
                                                                                // alternate.
                                                                                if (ex instanceof MailConnectException){
                                                                                        MailConnectException mce = (MailConnectException)ex;
                                                                                        Transport tr = null;
                                                                                        try {
                                                                                                //Some problem with the primary mail server. Hence, trying through secondary server
                                                                                                String currentHost = props.getProperty("mail.smtp.host");
                                                                                                if(CacheUtil.getFromCache("ALTERNATE_MAIL_SERVER")==null && alternateHost != null  && !"".equals(alternateHost) && !currentHost.equals(alternateHost)){
                                                                                                        logger.log(Level.INFO, "Connectivity problem while sending mails through mail server - "+currentHost);
                                                                                                        mce.printStackTrace();
                                                                                                        logger.log(Level.INFO, "Going to send mails through secondary mail server - "+alternateHost);
                                                                                                        // props is switched to the alternate host before the
                                                                                                        // transport is taken from the same session. The
                                                                                                        // switch is cached against the OutgoingMailServer
                                                                                                        // table, so later sends go to the alternate host
                                                                                                        // directly; a failed cache write is only logged.
                                                                                                        props.setProperty("mail.host", alternateHost);
                                                                                                        props.setProperty("mail.smtp.host",alternateHost);
                                                                                                        tr = session.getTransport("smtp");

                                                                                                        ArrayList tableNames = new ArrayList();
                                                                                                        tableNames.add("OutgoingMailServer");
                                                                                                        try{
                                                                                                                CacheUtil.addToCache("ALTERNATE_MAIL_SERVER",alternateHost,tableNames);
                                                                                                        }
                                                                                                        catch (Exception e){
                                                                                                                logger.log(Level.INFO, "Exception while storing the cache value or sending error notification");
                                                                                                                e.printStackTrace();
                                                                                                        }
                                                                                                        // connect and sendMessage send explicitly over this
                                                                                                        // transport; the finally closes it.
                                                                                                        tr.connect();
                                                                                                        tr.sendMessage(message, message.getAllRecipients());

                                                                                                        // The system error notice is sent only after the
                                                                                                        // mail went through the alternate host; its own
                                                                                                        // failure is only logged.
                                                                                                        try{
                                                                                                                ((AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance()).notifySystemError("ERROR : Connectivity problem with primary mail server","Couldn't connect the primary mail server - "+currentHost+". Hence, mails will be sent through the secondary mail server - "+alternateHost);
                                                                                                        }
                                                                                                        catch (final Exception e){
                                                                                                                logger.log(Level.INFO, "Exception while storing the cache value or sending error notification");
                                                                                                                e.printStackTrace();
                                                                                                        }
                                                                                                }
                                                                                                //No usable secondary mail server, so the exception is thrown.
                                                                                                else {
                                                                                                        // With no usable alternate host, the connection
                                                                                                        // error is thrown with code 18013. Being a
                                                                                                        // ServiceDeskException, it is not caught by the two
                                                                                                        // handlers below.
                                                                                                        mce.printStackTrace();
                                                                                                        ServiceDeskException sde = new ServiceDeskException("Connectivity problem while sending mails through "+currentHost, mce);
                                                                                                        sde.setErrorCode(18013);
                                                                                                        throw sde;
                                                                                                }
                                                                                        } catch (MailConnectException mc){
                                                                                                // A connection failure on the alternate host too
                                                                                                // means both hosts are unreachable.
                                                                                                logger.log(Level.SEVERE, "Both mail servers are failed to connect.");
                                                                                                mc.printStackTrace();
                                                                                                ServiceDeskException sde = new ServiceDeskException("Both mail servers are failed to connect.", mc);
                                                                                                sde.setErrorCode(18013);
                                                                                                throw sde;
                                                                                        } catch (MessagingException me){
                                                                                                logger.log(Level.INFO, "Exception while connecting through alternate mail server");
                                                                                                me.printStackTrace();
                                                                                                ServiceDeskException sde = new ServiceDeskException("Exception while sending mails through secondary mail server",me);
                                                                                                sde.setErrorCode(18013);
                                                                                                throw sde;
                                                                                        } finally{
                                                                                                if (tr != null)
                                                                                                        tr.close();
                                                                                        }

                                                                                }else if (ex instanceof MessagingException){
                                                                                        MessagingException messagingEx = (MessagingException) ex;
                                                                                        boolean invalidAddress = false;
                                                                                        String failedAddresses = "";
                                                                                        while (sendPartial && messagingEx.getNextException() != null && messagingEx.getNextException() instanceof SMTPAddressFailedException) {
                                                                                                invalidAddress = true;
                                                                                                SMTPAddressFailedException x = (SMTPAddressFailedException) messagingEx.getNextException();
                                                                                                InternetAddress address = x.getAddress();
                                                                                                if (address!=null)
                                                                                                {
                                                                                                        failedAddresses += failedAddresses.equals("")? address.toString(): ("," + address);
                                                                                                }
                                                                                                messagingEx = x;
                                                                                        }

                                                                                        // The rejected addresses go to the system log under
                                                                                        // Notification/mail, with the subject and, when
                                                                                        // known, the module and id.
                                                                                        if (!"".equals(failedAddresses)) {
                                                                                                String logTitle = "Error while Sending mail(Subject-"+title+")";
                                                                                                if(module!=null && moduleId!=null){
                                                                                                        logTitle+=" in "+module+" id-"+moduleId;
                                                                                                }
                                                                                                serviceDeskUtil.populateSystemLog("Notification", "mail", logTitle, "Invalid Email Id(s)-"+failedAddresses, 1, 2);
                                                                                        }

                                                                                        // When at least one address was rejected, the mail
                                                                                        // counts as sent to the others: nothing is thrown
                                                                                        // and the message id is returned. Any other
                                                                                        // messaging error is rethrown and becomes code 18013
                                                                                        // below.
                                                                                        if (!invalidAddress){
                                                                                                throw messagingEx;
                                                                                        }
                                                                                }
                                                                                else
                                                                                {
                                                                                        // Other failures are only logged, and the method
                                                                                        // goes on to return the message id.
                                                                                        logger.log(Level.INFO, "Exception while sending notification : {0}", ex);
                                                                                        ex.printStackTrace();
                                                                                }
                                                                        } finally {
                                                                                if(files.size()>0){
                                                                                        for(String f:files){
                                                                                                AttachmentUtil.getInstance().deleteAttachmentFile(f);
                                                                                        }
                                                                                }
                                                                        }
                                                                        // getMessageID reads the Message-ID header, which
                                                                        // the message receives when its changes are saved
                                                                        // during the send.
                                                                        messageID = message.getMessageID();
                                                                        logger.log(Level.INFO, " message {0}", messageID);
                                                                        return messageID;

                                                                }
                                                                else
                                                                {
                                                                        ServiceDeskException sde = new ServiceDeskException("Wrongly formatted from address. Check for correct format.");
                                                                        sde.setErrorCode(18012);
                                                                        throw sde;
                                                                }
                                                        } catch (MessagingException me){
                                                                // Messaging errors from building or sending,
                                                                // including the one rethrown above, become code
                                                                // 18013.
                                                                me.printStackTrace();
                                                                ServiceDeskException sde = new ServiceDeskException("Mail sending failed.",me);
                                                                sde.setErrorCode(18013);
                                                                throw sde;
                                                        }catch (UnsupportedEncodingException e) {
                                                                e.printStackTrace();
                                                                ServiceDeskException sde = new ServiceDeskException("Mail sending failed due to UnsupportedEncodingException.",e);
                                                                sde.setErrorCode(18013);
                                                                throw sde;
                                                        }
                                                }
                                                else
                                                {
                                                        ServiceDeskException sde = new ServiceDeskException("Problem occured while fetching the from address for the notification to be sent.");
                                                        sde.setErrorCode(18011);
                                                        throw sde;
                                                }
                                        }
                                        else{
                                                ServiceDeskException sde = new ServiceDeskException("Outgoing mail server name is not configured properly. It could be null or empty.");
                                                sde.setErrorCode(18010);
                                                throw sde;
                                        }
                                }else{ // EWS code goes here
                                        try {
                                                // EWS path: the URL, credentials and proxy come from
                                                // the enabled OutgoingEWSServer row.
                                                Criteria isEnabledCriteria = new Criteria(Column.getColumn("OutgoingEWSServer","ISENABLED"), true, QueryConstants.EQUAL);
                                                DataObject ewsDO = MailUtilities.getInstance().getOutgoingEWSServerDetails().getDataObject("OutgoingEWSServer",isEnabledCriteria);
                                                Row incomingRow = ewsDO.getRow("OutgoingEWSServer");
                                                String ewsURL = (String) incomingRow.get("SERVERURL");
                                                String ewsUsername = (String) incomingRow.get("USERNAME");
                                                String ewsPassword = (String) incomingRow.get("USERPWD");
                                                Long proxyId = (Long) incomingRow.get("PROXYID");

                                                String domain = "";
                                                ExchangeService service = new ExchangeService();
                                                URI uri = new URI(ewsURL);
                                                service.setUrl(uri);

                                                //EWS PROXY preparation starts here.
                                                if(proxyId!=null){
                                                        HashMap<String,String> proxyDetails = HttpClientUtil.fetchProxyDetails();
                                                        if(proxyDetails != null){
                                                                String netBiosDomain=null;
                                                                String proxyHost = proxyDetails.get("proxyHost");
                                                                String proxyPort = proxyDetails.get("proxyPort");
                                                                String proxyUsername = proxyDetails.get("proxyUsername");
                                                                String proxyPassword = proxyDetails.get("proxyPassword");
                                                                WebProxyCredentials webProxyCredentials = null;
                                                                if(!"".equals(proxyUsername)){
                                                                        webProxyCredentials = new WebProxyCredentials(proxyUsername,proxyPassword, netBiosDomain);
                                                                }
                                                                if(!"".equals(proxyHost) && !"".equals(proxyPort)){
                                                                        // A proxy needs both host and port, and the port
                                                                        // must be numeric; otherwise parseInt throws and the
                                                                        // send fails with 18013.
                                                                        int proxyPortInt = Integer.parseInt(proxyPort);
                                                                        WebProxy webProxy = webProxyCredentials==null ?  new WebProxy(proxyHost,proxyPortInt) :  new WebProxy(proxyHost,proxyPortInt,webProxyCredentials);
                                                                        service.setWebProxy(webProxy);
                                                                        logger.log(Level.INFO, "PROXY_CONFIGURED : Mail will be sent from EWS through the proxy server");
                                                                }
                                                        }
                                                }
                                                //EWS PROXY preparation ends here

                                                if (MailAuthType.oauthId().equals(incomingRow.getLong("AUTHTYPEID"))) {
                                                        // An OAuth server authenticates with a header built
                                                        // by OauthMailUtil from the stored OAuth credential;
                                                        // no user name or password is set.
                                                        OauthMailUtil.getInstance().setHeader(service, incomingRow.getLong("OAUTHCREDENTIALID"), false, "ews");
                                                }else {
                                                        int domainIndex = ewsUsername.indexOf("\\");
                                                        ExchangeCredentials credentials ;
                                                        if(domainIndex != -1){
                                                                domain = ewsUsername.substring(0, domainIndex);
                                                                ewsUsername = ewsUsername.substring(domainIndex+1);
                                                                credentials = new WebCredentials(ewsUsername, ewsPassword, domain);
                                                        }
                                                        else{
                                                                credentials = new WebCredentials(ewsUsername, ewsPassword);
                                                        }
                                                        service.setCredentials(credentials);
                                                }
                                                // Tracing writes every EWS request and response kind
                                                // to the log at INFO.
                                                if(isDebuggerEnabled){
                                                        service.setTraceEnabled(true);
                                                        service.setTraceFlags(EnumSet.allOf(TraceFlags.class));
                                                        service.setTraceListener(new ITraceListener() {
                                                                @Override
                                                                public void trace(String traceType, String traceMessage) {
                                                                        logger.log(Level.INFO,"Type:"+traceType+" Message:"+traceMessage);
                                                                }
                                                        });
                                                }
                                                EmailMessage emailMessage = new EmailMessage(service);
                                                // With no from address, nothing is built or sent and
                                                // the method returns a null message id.
                                                if(fromAddress != null){
                                                        EmailAddress fromEmailAddress = new EmailAddress(fromAddress);
                                                        emailMessage.setFrom(fromEmailAddress);
                                                        if(toAddress != null && !"".equals(toAddress)){
                                                                // Addresses are split on commas and trimmed; empty
                                                                // pieces, from ",," or a trailing comma, are
                                                                // skipped.
                                                                String addresses[] = toAddress.split(",");
                                                                for (String address : addresses) {
                                                                        address = address.trim();
                                                                        if(address !=null && !address.equals("")){
                                                                                emailMessage.getToRecipients().add(address);
                                                                        }
                                                                }
                                                        }
                                                        if(ccAddress != null && !"".equals(ccAddress)){
                                                                String addresses[] = ccAddress.split(",");
                                                                for (String address : addresses) {
                                                                        address = address.trim();
                                                                        if(address !=null && !address.equals("")){
                                                                                emailMessage.getCcRecipients().add(address);
                                                                        }
                                                                }
                                                        }
                                                        emailMessage.setSubject(title);

                                                        //Add inline objects
                                                        MimeBodyPart mbp1 = new MimeBodyPart();
                                                        logger.log(Level.INFO, "contenttype::" + contentType);
                                                        if(contentType != null || !"text/plain".equals(contentType)){
                                                                // ewsAttMap is filled only on the HTML branch above,
                                                                // so for plain text this loop adds nothing. Entries
                                                                // with a stream are attached from bytes with their
                                                                // content type; the others are read from the file
                                                                // path.
                                                                for(int i=0;i<ewsAttMap.size();i++) {
                                                                        HashMap attMap=(HashMap)ewsAttMap.get(i);

                                                                        byte[] imagebytes = (byte[]) attMap.get("stream");
                                                                        if(imagebytes != null){
                                                                                FileAttachment fileAttachment = emailMessage.getAttachments().addFileAttachment((String)attMap.get("imagename"),imagebytes);
                                                                                fileAttachment.setIsInline(true);
                                                                                fileAttachment.setContentId((String)attMap.get("contentid"));
                                                                                fileAttachment.setContentType((String)attMap.get("contenttype"));
                                                                        }
                                                                        else{
                                                                                FileAttachment fileAttachment = emailMessage.getAttachments().addFileAttachment((String)attMap.get("imagename"), (String)attMap.get("filename"));
                                                                                fileAttachment.setIsInline(true);
                                                                                fileAttachment.setContentId((String)attMap.get("contentid"));
                                                                        }

                                                                }
                                                        }
                                                        // The body is HTML for any content type other than
                                                        // null or text/plain.
                                                        if(contentType != null && !"text/plain".equals(contentType))
                                                                emailMessage.setBody( new MessageBody(BodyType.HTML, description));
                                                        else
                                                                emailMessage.setBody( new MessageBody(BodyType.Text, description));

                                                        //end of adding inline objects

                                                        //Adding attachments
                                                        List<String> files = null;
                                                        if(fileAttachments != null) {
                                                                files = new ArrayList<String>();
                                                                for (int i = 0; i < fileAttachments.length; i++) {
                                                                        String attPath = fileAttachments[i];
                                                                        File file = new File(attPath);

                                                                        // The password-protected zip is extracted before it
                                                                        // is attached, and the extracted file is deleted
                                                                        // after the send, whether or not it succeeds.
                                                                        if(AttachmentUtil.getInstance().isPasswordProtectedZipFileExist(attPath)){
                                                                                String path = ".."+attPath.substring(ServiceDeskUtil.getInstance().getAttachmentPath().length());
                                                                                Long authID=AttachmentUtil.getInstance().getAuthenticationIDForMailAttachments(path);
                                                                                if(AttachmentUtil.getInstance().unzipPasswordProtectedAttachment(attPath,authID)){
                                                                                        files.add(attPath);
                                                                                }
                                                                        }
                                                                        logger.log(Level.INFO, "file.exists() : {0} file.isFile() : {1}", new String[]{String.valueOf(file.exists()),String.valueOf(file.isFile())});
                                                                        if (attPath != null && !attPath.equals("") && file.exists() && file.isFile()) {
                                                                                String fileName = file.getName();
                                                                                // Same renaming as on the SMTP path: the report
                                                                                // title with slashes replaced, plus the file's
                                                                                // extension.
                                                                                if (reportTitle != null) {
                                                                                        fileName = reportTitle.replaceAll("/", "-") + fileName.substring(fileName.lastIndexOf("."));
                                                                                }
                                                                                emailMessage.getAttachments().addFileAttachment(fileName, attPath);
                                                                        }
                                                                }
                                                        } else if (attachmentDataSource != null) {
                                                                if (reportTitle != null) {
                                                                        reportTitle = reportTitle.replaceAll("/", "-");
                                                                } else {
                                                                        reportTitle = UUID.randomUUID().toString();
                                                                }
                                                                emailMessage.getAttachments().addFileAttachment(reportTitle + '.' + attachmentDataSourceType, attachmentDataSource.toByteArray());
                                                        }
                                                        //End of adding attachments

                                                        if(inReplyTo!=null){
                                                                logger.log(Level.FINE, "IRT is not null so setting it to mess obj");
                                                                emailMessage.setInReplyTo(inReplyTo);
                                                        }
                                                        // The two system headers are set as extended
                                                        // properties in the InternetHeaders set, the same
                                                        // headers the SMTP path adds.
                                                        if (systemNotification) {
                                                                logger.log(Level.INFO,"System Header is set and instance id is set as : "+mail.instanceId+".");
                                                                emailMessage.setExtendedProperty(new ExtendedPropertyDefinition(DefaultExtendedPropertySet.InternetHeaders, "sdp-system-mail", MapiPropertyType.String), "yes");
                                                                emailMessage.setExtendedProperty(new ExtendedPropertyDefinition(DefaultExtendedPropertySet.InternetHeaders, "sdp-instance-id", MapiPropertyType.String), mail.instanceId);
                                                        }
                                                        try {
                                                                // Saving creates the item on the server and load
                                                                // fetches its properties, so the Internet message id
                                                                // is known before sendAndSaveCopy sends the mail and
                                                                // keeps a copy in Sent Items.
                                                                emailMessage.save();
                                                                emailMessage.load();
                                                                messageID = emailMessage.getInternetMessageId();
                                                                emailMessage.sendAndSaveCopy();
                                                                logger.log(Level.INFO, " message {0}", messageID);
                                                        } finally {
                                                                if(files != null && files.size()>0){
                                                                        for(String f:files){
                                                                                AttachmentUtil.getInstance().deleteAttachmentFile(f);
                                                                        }
                                                                }
                                                        }
                                                }
                                        }
                                        catch(Exception e) {
                                                // Any EWS failure, a malformed server URL included,
                                                // becomes code 18013.
                                                e.printStackTrace();
                                                ServiceDeskException sde = new ServiceDeskException("Mail sending failed by EWS.", e);
                                                sde.setErrorCode(18013);
                                                throw sde;
                                        }
                                }
                                logger.log(Level.INFO, "### Notification sent by EWS ###");
                                return messageID;
                        }
                }catch(ServiceDeskException sde){
                        // Every ServiceDeskException from the send is recorded with
                        // logSendingError before it leaves.
                        MailUtilities.getInstance().logSendingError(mail,sde);
                        throw sde;
                }
                finally{
                        // Puts back the caller's helpdesk even after a failure, so the default
                        // helpdesk set above never outlives the call.
                        MDHThreadLocal.setHelpdeskId(currentHelpDeskID);
                }
                } catch (Throwable undeclared$) {
                        // Rethrows checked exceptions not declared by this method
                        throw rethrow$(undeclared$);
                }
        }

        /**
         * Checks that file, after getCanonicalPath resolves .. segments and links, lies inside the
         * folder its URL maps to: ../webapps/ROOT for URLs with inline/, else the parent folder. A
         * separator is added to the base so that a sibling such as ROOT2, which shares the prefix,
         * does not pass. A path that cannot be resolved counts as outside.
         */
        private boolean isWithinImageFolder(String imageUrl, File file) {
                File baseDir = new File("..");
                if(imageUrl.indexOf("inline/") > -1){
                        baseDir = new File(".." + File.separator + "webapps" + File.separator + "ROOT");
                }
                try {
                        String basePath = baseDir.getCanonicalPath();
                        String filePath = file.getCanonicalPath();
                        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
                        return filePath.startsWith(prefix);
                } catch (IOException e) {
                        logger.log(Level.INFO, "Unable to resolve inline image path :: {0}", file);
                        return false;
                }
        }
	
			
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
			// A one-second pause before the next attempt; an interrupted sleep is printed and the
			// retry still goes ahead.
			Thread.sleep(1000);
		} catch (Exception ex) { 
			ex.printStackTrace();
		}
					
		try {
			logger.log( Level.INFO, "Going to send mail after sleep");
			// Another failure goes back through checkForRetry, so attempts repeat one second apart
			// for as long as the server gives the same thread-limit reply; any other error is
			// thrown.
			Transport.send(message);
		} catch(Exception ex){
			checkForRetry(message,ex);
		}
	}

	/**
	 * This method is used to check whether retry is needed for sending the mail
	 */
	private void checkForRetry(MimeMessage message, Exception ex) throws Exception{
		// Only an SMTPSendFailedException whose message contains this exact server reply is
		// retried; every other exception is rethrown to the caller's handlers.
		if(ex instanceof SMTPSendFailedException && ((ex.getMessage()).contains("432 4.3.2 STOREDRV.ClientSubmit; sender thread limit exceeded"))){
			 ex.printStackTrace();
			 retrySubmission(message);
			 return;
		}
		throw ex;
	}
	
	 /**
	  * Sends with extra inline parts for the SMTP path: inlineAttachments maps each Content-ID to
	  * a file path.
	  */
	 public String sendMailNotification( String toAddress, String title, String description, String ccAddress, String contentType, String[] fileAttachments, Long userId, HashMap inlineAttachments) throws ServiceDeskException
	 {
	 	 // The map is held for the current thread rather than passed on, since the delegated call
	 	 // takes no map argument.
	 	 inlineAttachmentsHolder.set(inlineAttachments);
	 	 try {
	 	 	 return sendMailNotification( toAddress, title, description, ccAddress, contentType, fileAttachments, userId);
	 	 } finally {
	 	 	 inlineAttachmentsHolder.remove();
	 	 }
	 	 
	 }
	 
  	/**
  	 * The shorter populateNotificationTable forms fill the missing arguments with null, and
  	 * isPublic with true, and end in the fourteen-argument form.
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
	 * Records a sent mail (built by buildForNotification) as a notification of its module.
	 */
	public Long populateNotificationTable(OutgoingMail mail) throws ServiceDeskException
	{
		// No recipient user id is passed; the mail's sender id, title, type, message id and
		// created time are kept, and the row is public.
		return populateNotificationTable(null, mail.senderId, mail.title, mail.description, mail.notificationType, mail.messageId, mail.toAddress, mail.ccAddress, null, null, mail.module, true, mail.createdTime, null);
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
	 * Writes one notification: a Notification row (ReleaseNotification for module Release), its
	 * description row and one recipient row per distinct address. It then caches the message id
	 * and files any attachments, and returns the new NOTIFICATIONID. Any failure becomes a
	 * ServiceDeskException with code 18016.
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
			
			// A missing sender is recorded as the system user.
			if ( fromID == null)
			{
				fromID = ServiceDeskUtil.getInstance().getSystemUser();
			}
			logger.log( Level.FINE, " fromID {0}",fromID );
			long currentTime=0;
			if(createdTime != null) {	
				currentTime = createdTime;
			}
			else {
				currentTime = ( (new java.util.Date()).getTime() );
			}
			
			// When HTML notifications are off, the stored text is stripped of markup and its
			// newlines become <br>, so it still shows as separate lines.
			if(!ServiceDeskUtil.getInstance().isHtmlEnabledForNotification()) {
				content = ServiceDeskUtil.getInstance().getHTMLStrippedValue(content);
				content = content.replaceAll("\n", "<br>");
			}
			
			// The inline icon references cid:AnnounceIcn and cid:SolnIcn are only meaningful
			// inside the mail, so the stored copy points them at images served by the web app.
			if( content.indexOf("cid:AnnounceIcn")>0 ){
			  content = content.replaceAll( "cid:AnnounceIcn", "/images/search-annuncmnt-icn.png" );
			}
			if( content.indexOf("cid:SolnIcn")>0 ){
				content = content.replaceAll( "cid:SolnIcn", "/images/search-solutin-icn.png" );
			}
			
			DataObject notifyDO =  ResourcesUtil.getInstance().constructDataObject();
			
			// The same three kinds of row exist as a separate set of Release tables.
			Row notifyRow=null, notifyToDesc=null, notRecpient=null;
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
			// HASATTACHMENT is set only when attachment names were given; otherwise the column
			// keeps its default.
			if(fileAttachments!= null && ! fileAttachments.equals(""))
			{
				notifyRow.set( "HASATTACHMENT", Boolean.TRUE );
			}
			notifyDO.addRow(notifyRow);
			
			Boolean addDescAttachment = false;
			// Every child row copies NOTIFICATIONID from notifyRow, so all rows written below
			// share the parent's id; this relies on notifyRow carrying its id once it has been
			// added to notifyDO.
			notifyToDesc.set( "NOTIFICATIONID", notifyRow.get("NOTIFICATIONID") );
			// For Request, a description at or over the configured size is stored trimmed, and the
			// full text goes to an attachment after the rows are saved: with a limit of 1000 and
			// 2500 characters, the row holds the trimmed text and addDescAttachment is set.
			if("Request".equalsIgnoreCase(module))
			{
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
				// The To list is split on commas and each address becomes a TO row in lower case.
				// A row that addRow rejects is logged and skipped, so one bad entry does not stop
				// the rest.
				toVec = strUtil.makeVector( toAddress, "," );	
							
				for( int i = 0; i < toVec.size(); i++ )
				{
					try{
						// Each recipient row is a clone of the template row, so it keeps the right
						// table name for the module.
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
				// A CC address equal to a TO address is dropped rather than stored twice: to
				// "a@x,b@x" with cc "b@x,c@x" gives TO rows a@x and b@x and one CC row c@x. After
				// a removal, i steps back so the element that moved into slot i is checked next.
				// The match is case-sensitive and made before lower-casing.
				for( int i=0; i < ccVec.size(); i++ )
				{
					boolean isDuplicate = false;
					for( int j=0; j < toVec.size(); j++ )
					{
						if ( ccVec.get(i).equals( toVec.get(j) ) )
						{
							ccVec.remove( ccVec.get( i ) );
							i--;
							isDuplicate = true;
							break;
						}
					}
					if ( isDuplicate )
					{
						continue;
					}

					try{
						Row notRecp2 = (Row) notRecpient.clone();
						notRecp2.set( "NOTIFICATIONID", notifyRow.get("NOTIFICATIONID") );
						String ccID = ( String )ccVec.get( i );
						notRecp2.set( "RECIPIENT_EMAIL", ccID.toLowerCase() );							
						notRecp2.set( "TO_CC_BCC", "CC" );
						notifyDO.addRow(notRecp2);
					}
					catch(Exception e){		// .................Exception that might be thrown while trying to add duplicate mail alias will be left free..................
						logger.log( Level.INFO, " Exception that might be thrown while trying to add duplicate mail alias will be left free." );
					}
				}
			}			
			// One add writes the notification, its description and all recipient rows together.
			ResourcesUtil.getInstance().add(notifyDO);
			
			// The full Request description becomes an attachment only now, once the notification
			// row exists in the database; its id is read back from the Notification table.
			if(addDescAttachment) {
				Long notifId = (Long)notifyDO.getFirstValue("Notification", "NOTIFICATIONID");
				AttachmentUtil.getInstance().handleNotifConvDescAsAttachment(content,"Notifications",notifId,notifyDO);
			}
			
			MailUtilities.getInstance().addToMessageIdCache(messageID, new Long(currentTime));
			if( fileAttachments != null && !fileAttachments.equals("") )
			{
				// PONotifications and Release attachments are filed in their own folders, Release
				// under ReleaseNotifications; all others go to Notifications together with
				// notificationJson.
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
			ServiceDeskException sde = new ServiceDeskException("Exception while trying to populate table Notification, for the sent notification.",e);
			sde.setErrorCode(18016);
			throw sde;		
		}
	}
	
	/**
	 * Formats a millisecond time with pattern dateStr in US English; null, zero or negative times
	 * give "-". With "dd MMM yyyy", month names are English whatever the user's locale.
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
	 * True when at least one EscalateToN row exists for the group; a lookup failure is logged at
	 * FINE and counts as false.
	 */
	private boolean checkForEscalateToID( Long escalateToID ){
		
		boolean result = false;
		try{
			com.adventnet.ds.query.Criteria cri = new com.adventnet.ds.query.Criteria( Column.getColumn( "EscalateToN", "ESCALATETOID" ), escalateToID, QueryConstants.EQUAL );
			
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
	 * Returns the query that loads one record of a module for template filling. Request, Change,
	 * Request_FR and Leave come from HdNotificationUtil, loaded by name; a failure there is logged
	 * and null is returned. PurchaseOrder and Contract are built here with left joins, so a
	 * missing vendor, requester or item does not drop the record. Any other module gives null.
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
			com.adventnet.ds.query.Join join1 = new com.adventnet.ds.query.Join("PurchaseOrder", "PurchaseOrderItem", new String[] {"PURCHASEORDERID"}, new String[] {"PURCHASEORDERID"}, com.adventnet.ds.query.Join.LEFT_JOIN);
			sq.addJoin(join1);
			
			com.adventnet.ds.query.Join join2 = new com.adventnet.ds.query.Join("PurchaseOrder", "SDUser", new String[] {"REQUESTERID"}, new String[] {"USERID"}, com.adventnet.ds.query.Join.LEFT_JOIN);
			sq.addJoin(join2);
			
			com.adventnet.ds.query.Join join3 = new com.adventnet.ds.query.Join("SDUser", "AaaUser", new String[] {"USERID"}, new String[] {"USER_ID"}, com.adventnet.ds.query.Join.LEFT_JOIN);
			sq.addJoin(join3);
			
			com.adventnet.ds.query.Join join4 = new com.adventnet.ds.query.Join("PurchaseOrder", "POStatus", new String[] {"STATUSID"}, new String[] {"STATUSID"}, com.adventnet.ds.query.Join.LEFT_JOIN);
			sq.addJoin(join4);
			
			com.adventnet.ds.query.Join join5 = new com.adventnet.ds.query.Join("PurchaseOrder", "PurchaseCategory", new String[] {"CATEGORYID"}, new String[] {"CATEGORYID"}, com.adventnet.ds.query.Join.LEFT_JOIN);
			sq.addJoin(join5);

			com.adventnet.ds.query.Join join6 = new com.adventnet.ds.query.Join("PurchaseOrder", "VendorDefinition", new String[] {"VENDORID"}, new String[] {"VENDORID"}, com.adventnet.ds.query.Join.LEFT_JOIN);
			sq.addJoin(join6);
			
			com.adventnet.ds.query.Join join7 = new com.adventnet.ds.query.Join("VendorDefinition", "SDOrganization", new String[] {"VENDORID"}, new String[] {"ORG_ID"}, com.adventnet.ds.query.Join.LEFT_JOIN);
			sq.addJoin(join7);
			
			com.adventnet.ds.query.Join join9 = new com.adventnet.ds.query.Join("PurchaseOrderItem", "ComponentDefinition", new String[] {"COMPONENTID"}, new String[] {"COMPONENTID"}, com.adventnet.ds.query.Join.LEFT_JOIN);
			sq.addJoin(join9);
			
			com.adventnet.ds.query.Join join10 = new com.adventnet.ds.query.Join("SDOrganization", "SDOrgContactInfo", new String[] {"ORG_ID"}, new String[] {"ORG_ID"}, com.adventnet.ds.query.Join.LEFT_JOIN);
			sq.addJoin(join10);
			
			com.adventnet.ds.query.Join join11 = new com.adventnet.ds.query.Join("SDOrganization", "SDOrgPostalAddr", new String[] {"ORG_ID"}, new String[] {"ORG_ID"}, com.adventnet.ds.query.Join.LEFT_JOIN);
			sq.addJoin(join11);

			com.adventnet.ds.query.Join join12 = new com.adventnet.ds.query.Join("SDOrgContactInfo", "AaaContactInfo", new String[] {"CONTACTINFO_ID"}, new String[] {"CONTACTINFO_ID"}, com.adventnet.ds.query.Join.LEFT_JOIN);
			sq.addJoin(join12);
			
			com.adventnet.ds.query.Join join13 = new com.adventnet.ds.query.Join("SDOrgPostalAddr", "AaaPostalAddress", new String[] {"POSTALADDR_ID"}, new String[] {"POSTALADDR_ID"}, com.adventnet.ds.query.Join.LEFT_JOIN);
			sq.addJoin(join13);

			com.adventnet.ds.query.Join join14 = new com.adventnet.ds.query.Join("PurchaseOrder", "PurchaseOrder_Fields", new String[] {"PURCHASEORDERID"}, new String[] {"PURCHASEORDERID"}, com.adventnet.ds.query.Join.LEFT_JOIN);
			sq.addJoin(join14);
			
			
			// Every column of each table is selected, so templates and field lists can refer to
			// any of them.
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
			
			sq.setCriteria(new com.adventnet.ds.query.Criteria(Column.getColumn("PurchaseOrder","PURCHASEORDERID"), id, QueryConstants.EQUAL));
		}
		else
		if(moduleName.equals("Contract"))
		{
			sq = new SelectQueryImpl(Table.getTable("MaintenanceContract"));
				   
			com.adventnet.ds.query.Join join1 = new com.adventnet.ds.query.Join("MaintenanceContract", "ContractDetails", new String[] {"CONTRACTID"}, new String[] {"CONTRACTID"}, com.adventnet.ds.query.Join.LEFT_JOIN);
			sq.addJoin(join1);
			
			com.adventnet.ds.query.Join join2 = new com.adventnet.ds.query.Join("MaintenanceContract", "VendorDefinition", new String[] {"MAINTENANCEVENDOR"}, new String[] {"VENDORID"}, com.adventnet.ds.query.Join.LEFT_JOIN);
			sq.addJoin(join2);
			
			com.adventnet.ds.query.Join join3 = new com.adventnet.ds.query.Join("VendorDefinition", "SDOrganization", new String[] {"VENDORID"}, new String[] {"ORG_ID"}, com.adventnet.ds.query.Join.LEFT_JOIN);
			sq.addJoin(join3);
			
			com.adventnet.ds.query.Join join4 = new com.adventnet.ds.query.Join("MaintenanceContract", "ContractStatus", new String[] {"STATUSID"}, new String[] {"STATUSID"}, com.adventnet.ds.query.Join.LEFT_JOIN);
			sq.addJoin(join4);
			
			com.adventnet.ds.query.Join join5 = new com.adventnet.ds.query.Join("MaintenanceContract", "SDUser", new String[] {"CREATEDBY"}, new String[] {"USERID"}, com.adventnet.ds.query.Join.LEFT_JOIN);
			sq.addJoin(join5);
			
			com.adventnet.ds.query.Join join6 = new com.adventnet.ds.query.Join("SDUser", "AaaUser", new String[] {"USERID"}, new String[] {"USER_ID"}, com.adventnet.ds.query.Join.LEFT_JOIN);
			sq.addJoin(join6);
			
			com.adventnet.ds.query.Join join7 = new com.adventnet.ds.query.Join("ContractDetails", "Resources", new String[] {"RESOURCEID"}, new String[] {"RESOURCEID"}, com.adventnet.ds.query.Join.LEFT_JOIN);
			sq.addJoin(join7);
			
			com.adventnet.ds.query.Join join8 = new com.adventnet.ds.query.Join("Resources", "ComponentDefinition", new String[] {"COMPONENTID"}, new String[] {"COMPONENTID"}, com.adventnet.ds.query.Join.LEFT_JOIN);
			sq.addJoin(join8);
			
			com.adventnet.ds.query.Join join9 = new com.adventnet.ds.query.Join("MaintenanceContract", "Contract_Fields", new String[] {"CONTRACTID"}, new String[] {"CONTRACTID"}, com.adventnet.ds.query.Join.LEFT_JOIN);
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
					
			sq.setCriteria(new com.adventnet.ds.query.Criteria(Column.getColumn("MaintenanceContract","CONTRACTID"), id, QueryConstants.EQUAL));
	
		}
		return sq;
	}

	/**
	 * Turns a comma-separated list of names into full paths under <server
	 * home>/bin/Attachments/<module>/<current user id>, where module is PONotifications when the
	 * request attribute notifymodule says so and Notifications otherwise. "a.txt,b.pdf" gives two
	 * paths in that order, and a name without commas gives one. getAttachmentPath throws for any
	 * name that leaves that folder.
	 */
	public String[] getAttachmentArray(HttpServletRequest request, String fileNames) throws Exception
    {
        String str;
        int i = 0, j = 0;
        String ss[];
        Vector vec = new Vector();
        String ss1;
        i = fileNames.indexOf(",");

        String module="Notifications";
        String mod = (String) request.getAttribute("notifymodule");
        if(mod!=null && mod!="" && mod.equals("PONotifications"))
        {
            module="PONotifications";
        }
        String baseDir = ServiceDeskUtil.getInstance().getServerHomeDir() + File.separator + "bin" + File.separator + "Attachments"+ File.separator + module + File.separator+ ServiceDeskUtil.getInstance().getUserId().toString();
        if(i == -1)
        {
            vec.addElement(getAttachmentPath(baseDir, fileNames));
            ss = (String[])vec.toArray(new String[0]);
        } else
        {
            str = fileNames.substring(0, i);
            vec.addElement(getAttachmentPath(baseDir, str));
            // i marks the last comma handled and j the next one; the text after the final comma is
            // added after the loop, so "a,b,c" adds a before the loop, b inside it and c after it.
            while((j = fileNames.indexOf(",", i + 1)) != -1) 
            {
                str = fileNames.substring(i + 1, j);
                vec.addElement(getAttachmentPath(baseDir, str));
                i = j;
            }
            ss1 = fileNames.substring(i + 1, fileNames.length());
            vec.addElement(getAttachmentPath(baseDir, ss1));
            ss = (String[])vec.toArray(new String[0]);
        }
        return ss;
    }

    /**
     * Resolves fileName against baseDir with getCanonicalPath and rejects it unless it is the
     * folder itself or lies below it, so "../x.txt" throws. The returned path is the unresolved
     * baseDir plus the name.
     */
    private String getAttachmentPath(String baseDir, String fileName) throws Exception
    {
        File base = new File(baseDir);
        String basePath = base.getCanonicalPath();
        String filePath = new File(base, fileName).getCanonicalPath();
        if(!filePath.equals(basePath) && !filePath.startsWith(basePath + File.separator))
        {
            throw new Exception("Invalid attachment name: " + fileName);
        }
        return baseDir + File.separator + fileName;
    }


    /***
     * Encodes the message as upper-case hex of its UTF-16BE bytes.
     */
    private String unicode(String message) throws Exception{
        String uniString = "";
        byte[] bytesData = message.getBytes("UTF-16BE");
        StringBuffer uniDataBuffer = new StringBuffer(bytesData.length * 2);

        for (int i = 0; i < bytesData.length; i++) {
            // Each byte becomes two upper-case hex digits, padded with a leading 0: "Aé" gives the
            // UTF-16BE bytes 00 41 00 E9 and the string "004100E9".
            String hexByteStr = Integer.toHexString(bytesData[i] & 0xFF).toUpperCase();

            if(hexByteStr.length() == 1){
                uniDataBuffer.append("0");
            }
            uniDataBuffer.append(hexByteStr);
        }
        uniString = uniDataBuffer.toString();
        return uniString;
    }


	/**
	 * Sends title and description as SMS to each comma-separated number, through the configured
	 * gateway action or, when only SMS by mail is enabled, as ordinary mail. With a gateway it
	 * returns the gateway's JSON response on success; on failure it returns a JSON string with
	 * is_sms_sent false for module Send_SMS_API and null otherwise. The mail path returns the
	 * message id. With neither configured, or after a gateway error, it returns an empty string.
	 */
	public String sendSMSNotification(String module, Long moduleId, String toAddress, String title, String description, 
			Long loggedInUserID) throws ServiceDeskException, Exception
	{
		AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();

		Long serviceID = null;
		String messageID = "";
        String is_uncode = null;
		//SMS configuration details
		HashMap hmp = sdpBridge.checkSmsConfigDetails();
		try
        {
            // The text is stripped of HTML and &quot; turned back into a double quote, so the SMS
            // carries plain text.
            description = ServiceDeskUtil.getInstance().getHTMLStrippedValue(description);
            description=description.replaceAll("&quot;","\\\"");
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

		if(sdpBridge.isSMSGatewayConfigured())
        {
        	// Gateway settings are read under the default helpdesk, so it is set for the lookups
        	// and the previous helpdesk is restored in the finally.
        	Long oldHelpDesk = MDHThreadLocal.getHelpdesk();
        	try{
        		MDHThreadLocal.setHelpdeskId(MDHSettings.getInstance().getDefaultHelpdeskId());
	        	serviceID = sdpBridge.getServiceID((Long)hmp.get("actionId"));

	        	JSONObject service = sdpBridge.getServiceDetails(serviceID);
	            String servicename = service.getString("name");
      
            if(hmp.get("unicode_type")!=null){
                is_uncode = hmp.get("unicode_type").toString();
            }

            // For two named services, numbers keep +, - and _ and lose only brackets; for all
            // others, ( ) + _ - are removed.
            if(servicename.equals("Clickatell_Platform") || servicename.equals("twilio")){
                toAddress = toAddress.replaceAll("[()]","");
            }
            else{                
                toAddress =  toAddress.replaceAll("[()+_-]","");
            }
		String [] recipientlist = toAddress.split(",");
                String message = "";
                String connector = "";
                logger.log(Level.INFO,"Unicode is set to"+is_uncode);
                // A non-empty title becomes the first line of the message, followed by a newline
                // and the description.
                if(title.length()!=0){					
					connector = "\n";
				}
				message = title+connector+description;
                message = message.replaceAll("\t","   ");
                message = message.replaceAll("\r","");
                message = message.replace("&amp;", "&");
		
			   // In unicode mode, except for two named services, literal \t and \n sequences
			   // become a space and a newline, and the message is sent as UTF-16 hex from
			   // unicode(). Otherwise JSUtil escapes the message.
			   if(is_uncode != null && !is_uncode.equals("null") && !servicename.equals("Site24x7") && !servicename.equals("Clickatell_Platform")){
                       message = message.replaceAll("\\\\t"," ");
                       message = message.replaceAll("\\\\n","\n");
                        message = unicode(message);
                    }else{
                       message = JSUtil.getEscapedString(message);
                    }
        String return_result = null;

		// One gateway call per recipient; each response goes to the system log, under
		// module_SMS_Notification unless the module is Send_SMS_API. return_result is overwritten
		// on each pass, so the returned value reflects the last recipient.
		for(int i=0;i<recipientlist.length;i++)
            {
                //recipient and message passed to the action
                JSONObject fieldValues=new JSONObject();
                fieldValues.put("recipients", recipientlist[i]);
                fieldValues.put("message", message);

                //executing the configured action with these values
                JSONObject sendSmsResults = sdpBridge.executeAction(new Long(hmp.get("actionId").toString()),fieldValues, module, moduleId, loggedInUserID);
				String moduleName;
                if(!module.equals("Send_SMS_API")) {
                    moduleName = new String(module + "_SMS_Notification");
                }
                else{
                    moduleName = module;
                }
                ServiceDeskUtil.getInstance().populateSystemLog("Admin", moduleName, "Response obtained while sending sms: " + sendSmsResults.get("data"), "", 2, 2);
            
            // When the service has more than one action, the second one is taken as a credit check
            // and run with the same field values; its result feeds notifyOnLessCredits.
            ArrayList actionIDs = sdpBridge.getAllActionIDsInAService(serviceID);
            
            JSONObject creditResults = null;
            Long creditActionID = null;
           
            if(actionIDs.size() > 1) {
            	creditActionID = (Long) actionIDs.get(1);
            	 creditResults = sdpBridge.executeAction(creditActionID, fieldValues, module, moduleId, loggedInUserID);
            }
             Boolean is_sms_sent =false;
             String availableCredits = "";
             String result = "";JSONObject params = null;
             JSONObject sms_response_format = null;
		try{
           
            if(creditActionID != null) {
                // response_format is JSON stored as a string with escaping backslashes, which are
                // removed before parsing. Format json reads field as a dotted path; any other
                // format is a separator: data "OK|87" with format | and field 1 gives 87.
                params = sdpBridge.getServiceActionReqConfigDetails(creditActionID);	
                if(params.get("response_format")!=null)
            	{
                        String strjson = params.getJSONObject("response_format").getString("response").replace("\\","");
            		JSONObject credits_response_format= new JSONObject(strjson);
            		if(credits_response_format.getString("format").equals("json"))
            		{
            		result = findJSONResponseByPath(creditResults.getJSONObject("data"), credits_response_format.getString("field"));
            		}
            		else {
                            String[] temp = creditResults.getString("data").split("\\"+credits_response_format.getString("format"));
                            result = temp[Integer.parseInt(credits_response_format.getString("field"))];
            			} 
            
                        if(!result.equals("")){
                            availableCredits = result;
                        }
                    // A missing or non-numeric credit value makes parseDouble throw; the catch
                    // below then marks the SMS as not sent.
                    Double Credits = Double.parseDouble(availableCredits);
                    notifyOnLessCredits(Credits,servicename);
                    logger.log(Level.INFO,"Get Credits Response: "+ creditResults.get("data"));
                }
            }
            result = "";
       		params = sdpBridge.getServiceActionReqConfigDetails((Long) actionIDs.get(0));	
     
       		if(params.get("response_format")!=null)
        	{
                   
       			String strjson  = params.getJSONObject("response_format").getString("response").replace("\\","");
                   sms_response_format= new JSONObject(strjson);
        		
        	}
       									 
          
			if(sms_response_format!=null){
				
			// For json, a field path containing [N] means every element is checked.
			// findJSONResponseByPath then returns the index of the first element whose value
			// differs from value, or value itself when all match, and [N] in error_field becomes
			// that index. Field messages[N].status, value ok and data
			// {messages:[{status:ok},{status:fail}]} give 1, so error_field messages[N].error
			// becomes messages[1].error.
			if(sms_response_format.getString("format").equals("json")){
                                //CHECK WHETHER THE FIELD PATH HAS AN [N] INDEX
                                Pattern p=Pattern.compile("\\[(.*?)\\]");
                                Matcher m=p.matcher(sms_response_format.getString("field"));
                                int value=-1;
                                while(m.find())
                                {
                                    if(m.group(1).toString().equals("N"))
                                    {
                                        value=1;
                                    }
                                }
                                  //PLAIN PATH WITHOUT [N]
                                if(value==-1)
                                {
                                   result =  findJSONResponseByPath(sendSmsResults.getJSONObject("data"), sms_response_format.getString("field"));
                                }
                                //JSONARRAY SEARCHED AGAINST THE EXPECTED VALUE
                                else
                                {
                                    result =  findJSONResponseByPath(sendSmsResults.getJSONObject("data"), sms_response_format.getString("field"), sms_response_format.getString("value"));
                                    if(sms_response_format.has("error_field"))
                                    {
                                         sms_response_format.put("error_field", sms_response_format.getString("error_field").replaceAll("\\[N\\]", "["+result+"]"));
                                    }
                                }
			}
			else if(sms_response_format.getString("format").equals("contains"))
			{
				// For contains, the SMS counts as sent when the raw response contains value.
				is_sms_sent = (sendSmsResults.getString("data")).contains(sms_response_format.getString("value"));
			}
			else{
			// Any other format splits the raw response on that character and takes the element at
			// index field.
			String[] temp = sendSmsResults.getString("data").split("\\"+sms_response_format.getString("format")); 
			result = temp[Integer.parseInt(sms_response_format.getString("field"))];
			}
			// A result other than value means failure unless a contains match already succeeded.
			// The error text is then read through error_field in the same way; if it is empty, it
			// becomes the message key admin.sms_conf.sendsms.errorsmsg.
			if(!result.equals(sms_response_format.getString("value")) && !is_sms_sent ){
				is_sms_sent = false;
				if(sms_response_format.has("error_field") && sms_response_format.getString("format").equals("json"))
				{	
					result = findJSONResponseByPath(sendSmsResults.getJSONObject("data"), sms_response_format.getString("error_field"));
                                      
				}
				else if(sms_response_format.getString("format").equals("contains"))
				{	
					result = "";
				}
				else{
					String[] temp1 = sendSmsResults.getString("data").split("\\"+sms_response_format.getString("format")); 
					result = temp1[Integer.parseInt(sms_response_format.getString("error_field"))];
				}
				if(result.equals(""))
	       		{
	      		 result = "admin.sms_conf.sendsms.errorsmsg";
	       		}
     			}
			else
			{
				is_sms_sent = true;
			}
			
		}
     		}
                catch(Exception e)
                {
					e.printStackTrace();
                    is_sms_sent=false;
		}
                logger.log( Level.FINE,"Send SMS Response: "+ sendSmsResults.get("data") );
               
                	// On success the response is returned with the credits, a success message key
                	// and, for Send_SMS_API, is_sms_sent.
                	if(is_sms_sent)
                	{
				if(module.equals("Send_SMS_API"))
				{		
					sendSmsResults.put("is_sms_sent",true);
				}	
				sendSmsResults.put("credits", availableCredits);
				sendSmsResults.put("description", "admin.sms_conf.sendsms.successmsg");
				return_result = sendSmsResults.toString();
                	}
		
			else if(!is_sms_sent)
			{
				if(module.equals("Send_SMS_API"))
				{	
					JSONObject sendsmsObj = new JSONObject();
					sendsmsObj.put("is_sms_sent",false);
					sendSmsResults.put("description",result);
					sendSmsResults.put("credits", availableCredits);
					sendsmsObj.put("response",sendSmsResults.toString());	
					return_result = sendsmsObj.toString();
				}
				else{
					return_result = null;
				}
			}
            }
        	return return_result;
        	}
        	catch(Exception e)
        	{
        		e.printStackTrace();
        	}finally{
                MDHThreadLocal.setHelpdeskId(oldHelpDesk);
            }
        }
		//if no SMS gateway is configured and SMS via mail is enabled
		else if((hmp.get("smsMail")).toString().equals("true"))
		{
			// SMS by mail: the number list is used as the To address and the text goes as a mail
			// with no content type, which sendMail sends as plain text.
			OutgoingMailBuilder builder = new OutgoingMailBuilder();
	        OutgoingMail outgoingMail = builder.setToAddress(toAddress)
	                .setTitle(title)
	                .setDescription(description)
	                .build();
			
			messageID = sendMail(outgoingMail);
		}
		return messageID;
		
	}
/**
 * Follows a dotted path through jObj and returns the final value as a string, or "" when a step is
 * missing or a JSON error occurs. A step like items[2] descends into element 2 of the array items.
 * A step ending in [N], when val is given, scans the array and returns the index of the first
 * element whose value at the rest of the path differs from val[0], or val[0] if none does.
 */
private String findJSONResponseByPath(JSONObject jObj, String k, String... val) {
        String path[] = k.split("\\.");
        JSONObject temp = jObj;
        String svalue="";

        try {
            for (int i = 0; i < path.length; i++) {

                if (i == path.length - 1) {
                    if (temp.has(path[i])) {
                        return temp.get(path[i]).toString();
                    }
                } else {
                    if (path[i].endsWith("]")) {
                      Pattern p=Pattern.compile("\\[(.*?)\\]");
            				Matcher m=p.matcher(path[i]);
            				int value=-1;
            				while(m.find())
            				{
            					if(!m.group(1).toString().equals("N"))
            					{
            						value = Integer.parseInt(m.group(1));
            					}
            				}
                        // JSONArray
                        String te[] = path[i].split("\\[");
                        // An explicit index steps into that element; if the named value is not an
                        // array, temp stays where it is and the walk goes on.
                        if(value!=-1)
                        {
                            if (temp.get(te[0]) instanceof JSONArray) {
                        		JSONArray jar = (JSONArray) temp.get(te[0]);
                        		temp = jar.getJSONObject(value);
                    		}
                        }
                        
                        else{
                        	JSONArray jar = (JSONArray) temp.get(te[0]);
                        	String remainpath = "";

                        	// Moves i to the end so the outer loop stops after this step.
                        	// remainpath keeps only the last segment plus a dot, which split drops
                        	// again, so for a.b[N].c each element of b is searched for c.
                        	for(;i<path.length-1;i++)
                        	{
                        		remainpath = path[i+1]+".";
                        	}
                        	if(val.length>0)
                        	{
		                    // returns the index of the first element not matching the value
		                    for(int t=0;t<jar.length();t++)
		                    {
		                    	JSONObject j = jar.getJSONObject(t);
		                    	String result = findJSONResponseByPath(j,remainpath);
		                    	svalue = val[0].toString();
		                    	if(!result.equals(svalue))
		                    	{
		                    		return t+"";
		                    	}
		                    }
		                    return svalue;
                        }
                        }
                    } else {
                        temp = temp.getJSONObject(path[i]);
                    }
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "";
    }
    /**
     * Below 10 credits, and only when system error notification is on in GlobalConfig, mails a
     * warning to every user of the escalation group stored as ESCALATETOID under
     * SystemErrorNotification. Failures are printed and ignored.
     */
    public void notifyOnLessCredits(Double sms_credits, String servicename)
    {
        if(sms_credits < 10)
        {
                Hashtable<Long, String> userlist = new Hashtable<Long, String>();
        	try {
        		String notifyenable = GlobalConfigUtil.getInstance().getGlobalConfigValue("EmailSystemError","SystemErrorNotification");
        		if ( notifyenable!=null && notifyenable.equals("on") )
        		{
        			{
        			Long escToID = new Long(GlobalConfigUtil.getInstance().getGlobalConfigValue("ESCALATETOID","SystemErrorNotification"));
        			userlist = NotificationFactory.getInstance().getUsersToNofity( escToID, "E-Mail" );
        			}	
        			Iterator itr = userlist.entrySet().iterator();
        			while(itr.hasNext()) {
        				Map.Entry<Long, String> m = (Map.Entry<Long, String>)itr.next();
        				String emailID = m.getValue();  
                                        String title = "Warning :  SMS Notification Credits -"+sms_credits;
                                        String desc = servicename + "Credits is "+sms_credits+". Please Buy "+servicename+" Credits as soon as possible";
                                        NotificationFactory.getInstance().sendMailNotification(emailID,title,
                                        desc,"","text/html",null, ServiceDeskUtil.getInstance().getUserId());
                        }
        		}
        		}catch (Exception e) {
        			e.printStackTrace();
			}
        }
    }

    // builds and caches the notification content
	public HashMap<String, HashMap> updateNotificationCache() throws Exception
	{
		ArrayList list = new ArrayList(3); // it will get the (AaaUser and EscalateToN table) join in this DO
		list.add("NotificationContent");
		list.add("AaaUser");
		list.add("EscalateToN");
		// The map holds three views of NotificationContent: notificationStatus (type to
		// ISENABLED), notificationDetails (type to DataObject) and notificationIDVsDetails (id to
		// DataObject). The cache entry is tied to the NotificationContent, AaaUser and EscalateToN
		// tables in list.
		HashMap<String, HashMap> notificationMap = null;
		// Building happens inside synchronized(this), so two threads that find the cache empty do
		// not both build and store it.
		synchronized(this){
			 notificationMap = (HashMap<String, HashMap>) CacheUtil.getFromCache("NOTIFICATION_CONTENT_CACHE", list, false);
			if(notificationMap == null)
			{
				notificationMap = new HashMap<String, HashMap>();
			if (CacheUtil.getFromCache("NOTIFICATION_CONTENT_CACHE") == null)
			{
				HashMap<String, DataObject> notificationDetails = new HashMap<String, DataObject>();
				HashMap<String, Boolean> notificationStatus = new HashMap<String, Boolean>();
				HashMap<Long, DataObject> notificationIDVsDetails = new HashMap<Long, DataObject>();
				
				SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("NotificationContent"));
				sql.addSelectColumn(Column.getColumn("NotificationContent", "*"));
				// Business rule notifications (types like BusinessRule_EMail_* and
				// BusinessRule_SMS_*) are left out of the cache; getNotificationDetails reads
				// those from the database on demand.
				Criteria BRcrit = new Criteria(Column.getColumn("NotificationContent", "NOTIFICATIONTYPE"), "BusinessRule_EMail_*", QueryConstants.NOT_LIKE);
			    Criteria BRcrit1 = new Criteria(Column.getColumn("NotificationContent", "NOTIFICATIONTYPE"), "BusinessRule_SMS_*", QueryConstants.NOT_LIKE);
			    BRcrit = BRcrit.and(BRcrit1);
			    sql.setCriteria(BRcrit);
				// Rows come in descending id order and later puts overwrite earlier ones, so of
				// two rows with the same type the one with the lower id stays: ids 7 and 3 leave
				// 3.
				sql.addSortColumn(new SortColumn(Column.getColumn("NotificationContent","NOTIFICATIONCONTENTID"), false));
				DataObject notificationDO = DataAccessUtil.getInstance().get(sql);
				Iterator iter = notificationDO.getRows("NotificationContent");
				while(iter.hasNext()){
					Row curRow = (Row) iter.next();
					Boolean isEnabled = (Boolean) curRow.get("ISENABLED");
					Long escId = (Long)curRow.get("ESCALATETOID");
					String notName = (String) curRow.get("NOTIFICATIONTYPE");
					Long notID = (Long) curRow.get("NOTIFICATIONCONTENTID");
					notificationStatus.put(notName, isEnabled);
					// Each row's DataObject holds that content row and, when it names an
					// escalation group, the group's AaaUser and EscalateToN rows merged in.
					DataObject daob = notificationDO.getDataObject(list, curRow); //according to the mapper names, adding in the DO rows
					if(escId != null){
						SelectQueryImpl sqlImpl = new SelectQueryImpl(Table.getTable("AaaUser"));
						sqlImpl.addSelectColumn(Column.getColumn("AaaUser", "*"));
						Join escJoin = new Join("AaaUser", "EscalateToN",  new String[] { "USER_ID"  }, new String[] { "USERID"  }, Join.INNER_JOIN);
						sqlImpl.addJoin(escJoin);
						sqlImpl.addSelectColumn(Column.getColumn("EscalateToN", "*"));
						Criteria crit = new Criteria(Column.getColumn("EscalateToN", "ESCALATETOID"), new Long(escId.longValue()), QueryConstants.EQUAL);
						sqlImpl.setCriteria(crit);
						DataObject usersDO = DataAccessUtil.getInstance().get(sqlImpl);
						daob.merge(usersDO); //adding the additional Do
					}
					logger.log(Level.FINEST, "NotificationContent to be cached daob:{0}", daob);
					notificationDetails.put(notName, daob);
					notificationIDVsDetails.put(notID, daob);
					notificationMap.put("notificationStatus", notificationStatus);
					notificationMap.put("notificationDetails", notificationDetails);
					notificationMap.put("notificationIDVsDetails", notificationIDVsDetails);		
				}
				CacheUtil.addToCache("NOTIFICATION_CONTENT_CACHE", notificationMap, list);
				}
			}
			else{
				return notificationMap;
			}
		}
		return notificationMap;
	}
    /*
    * Returns whether the given notification is enabled, using the notification cache.
    */
	public boolean isNotificationEnabled(String notificationName) throws Exception
	{
		HashMap<String, HashMap> notificationMap = updateNotificationCache();
		// An unknown or business-rule type gives null, which cannot unbox to the boolean result,
		// so the name must be a cached type.
		Boolean result = ((HashMap<String, Boolean>)notificationMap.get("notificationStatus")).get(notificationName);
		return result;
	}
	
	/**
	 * Sets ISENABLED on every row of that type; this method does not touch the cached map.
	 */
	public void setNotificationStatus(String notificationType, Boolean isEnabled) throws Exception
	{
		UpdateQuery update = new UpdateQueryImpl("NotificationContent");
		update.setUpdateColumn("ISENABLED", isEnabled);
		update.setCriteria(new Criteria(Column.getColumn("NotificationContent","NOTIFICATIONTYPE"), notificationType, QueryConstants.EQUAL));
		ResourcesUtil.getInstance().update(update);
	}

    /**
     * Returns the cached DataObject for a notification type. Business rule types, absent from the
     * cache, are read from the database on every call with the group's users merged in, and null
     * is returned when no row exists. Other unknown types give null from the map.
     */
    public DataObject getNotificationDetails(String notificationName) throws Exception {
        HashMap<String, HashMap> notificationMap = updateNotificationCache();
        if (!notificationMap.get("notificationDetails").containsKey(notificationName) && (notificationName.contains("BusinessRule_EMail_") || notificationName.contains("BusinessRule_SMS_"))) {
            //If not found in cache and it is a business rule notification, get it from the database.
            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("NotificationContent"));
            sql.addSelectColumn(Column.getColumn("NotificationContent", "*"));
            Criteria Dynacrit = new Criteria(Column.getColumn("NotificationContent", "NOTIFICATIONTYPE"), notificationName, QueryConstants.EQUAL);
            sql.setCriteria(Dynacrit);

            DataObject notificationDO = DataAccessUtil.getInstance().get(sql);
            Long escId = (Long) notificationDO.getFirstValue("NotificationContent", "ESCALATETOID");
            logger.log(Level.FINEST, "NotificationDO for Businessrule from DB:{0}", notificationDO);
            if (escId != null) {
                SelectQueryImpl sqlImpl = new SelectQueryImpl(Table.getTable("AaaUser"));
                sqlImpl.addSelectColumn(Column.getColumn("AaaUser", "*"));

                Join escJoin = new Join("AaaUser", "EscalateToN", new String[]{"USER_ID"}, new String[]{"USERID"}, Join.INNER_JOIN);
                sqlImpl.addJoin(escJoin);

                Criteria crit = new Criteria(Column.getColumn("EscalateToN", "ESCALATETOID"), new Long(escId), QueryConstants.EQUAL);
                sqlImpl.setCriteria(crit);
                DataObject usersDO = DataAccessUtil.getInstance().get(sqlImpl);
                notificationDO.merge(usersDO);
                logger.log(Level.FINEST, "NotificationDO for Businessrule from DB after userDO merge:{0}", notificationDO);

            }
            if (notificationDO.isEmpty()) {
                return null;
            }
            return notificationDO;
        }
        return (DataObject) notificationMap.get("notificationDetails").get(notificationName);
    }

    /**
     * Reads one column of the type's NotificationContent row; null when the type has no details.
     */
    public String getNotificationConfigEntry(String notifType, String column) throws Exception {
        String returnStr = null;
        DataObject dob = getNotificationDetails(notifType);
        if (dob != null && !dob.isEmpty()) {
            returnStr = (String) dob.getFirstValue("NotificationContent", column);

        }
        return returnStr;
    }

    public String getSubjectConfiguration(String notifType) throws Exception {
        return this.getNotificationConfigEntry(notifType, "SUBJECT");

    }

    public String getContentConfiguration(String notifType) throws Exception {
        return this.getNotificationConfigEntry(notifType, "CONTENT");
    }

    /**
     * Fills the subject and content of the enabled template templateName from dObj and returns
     * {subject, description}, or null when the template is missing or disabled, or has no
     * NotificationTemplate rows. Variables come from those rows (variable name to
     * table:column:isDate) and, for contract, purchase order and purchase request templates, from
     * the module's user-defined columns as $COLUMNNAME.
     */
    public String[] getNotificationContent(String templateName, DataObject dObj) throws Exception {
        DataObject availableTemplates;
        String subject = null;
        String description = null;
        SelectQuery sql = new SelectQueryImpl(Table.getTable("NotificationContent"));
        Join join = new Join("NotificationContent", "NotificationTemplate", new String[]{"NOTIFICATIONCONTENTID"}, //No I18N
                new String[]{"NOTIFICATIONCONTENTID"}, Join.LEFT_JOIN); //No I18N

        sql.addJoin(join);
        sql.addSelectColumn(Column.getColumn("NotificationContent", "*"));
        sql.addSelectColumn(Column.getColumn("NotificationTemplate", "*"));
        Criteria cri = new Criteria(Column.getColumn("NotificationContent", "NOTIFICATIONTYPE"), templateName, QueryConstants.EQUAL, false); //No I18N
        cri = cri.and(Column.getColumn("NotificationContent", "ISENABLED"), Boolean.TRUE, QueryConstants.EQUAL);  //No I18N

        sql.setCriteria(cri);
        availableTemplates = DataAccessUtil.getInstance().get(sql);

        if (availableTemplates.containsTable("NotificationTemplate")) //No I18N
        {

            // Reverse order sorts a longer name before its own prefix, so $RequesterName is
            // replaced before $Requester could consume its first part.
            SortedMap<String, String> templateVariables = new TreeMap<String, String>(Collections.reverseOrder());
            Row row = null;

            for (Iterator it = availableTemplates.getRows("NotificationTemplate"); it.hasNext();) {  //No I18N
                row = (Row) it.next();

                templateVariables.put((String) row.get("VARIABLENAME"), row.get("TABLENAME") + ":" + row.get("COLUMNNAME") + ":" + row.get("ISDATECOLUMN")); //No I18N
            }

            String additionalTableName = null;
            if ("Contract_Notification".equals(templateName)) {
                additionalTableName = "Contract_Fields";
            } else if ("Purchase_Notification".equals(templateName) || "POPendingApprovalNotification".equals(templateName) || "POApprovedNotification".equals(templateName) || "PORejectedNotification".equals(templateName) || "POCanceledNotification".equals(templateName) || "PORejectedNotificationForSRT".equals(templateName) || "POPartiallyReceivedNotificationForSRT".equals(templateName) || "POReceivedNotificationForSRT".equals(templateName) || "POCanceledNotificationForSRT".equals(templateName)) {
                additionalTableName = "PurchaseOrder_Fields";
            } else if ("PROpenNotification".equals(templateName) || "PRPendingApprovalNotification".equals(templateName) || "PRApprovedNotification".equals(templateName) || "PRRejectedNotification".equals(templateName) || "PRCloseNotification".equals(templateName) || "PRCancelNotification".equals(templateName) || "PRReceivedNotification".equals(templateName) || "PRPartiallyReceivedNotification".equals(templateName) || "PROverdueNotification".equals(templateName)) {
                additionalTableName = "PurchaseRequest_Fields";
            }
            if (additionalTableName != null) {
                DataObject dObject = DataAccessUtil.getInstance().get("ColumnAliases", new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), additionalTableName, QueryConstants.EQUAL, false));
                // Purchase request user-defined values sit in dObj under udf_fields rather than
                // PurchaseRequest_Fields, so the table name is switched after the alias lookup.
                if ("PurchaseRequest_Fields".equals(additionalTableName)) {
                    additionalTableName = "udf_fields";
                }
                if (dObject.containsTable("ColumnAliases")) {
                    Row tempRow = null;
                    String columnName = null;
                    String dollarVariable = "$";
                    for (Iterator ad = dObject.getRows("ColumnAliases"); ad.hasNext();) {  //No I18N
                        tempRow = (Row) ad.next();
                        columnName = (String) tempRow.get("COLUMNNAME");
                        // Columns with UDF_DATE in their name are flagged as dates and get date
                        // formatting below.
                        if (columnName.indexOf("UDF_DATE") < 0) {
                            templateVariables.put(dollarVariable + columnName, additionalTableName + ":" + columnName + ":" + "false");
                        } else {
                            templateVariables.put(dollarVariable + columnName, additionalTableName + ":" + columnName + ":" + "true");
                        }
                    }
                }
            }


            if (availableTemplates.containsTable("NotificationContent")) //No I18N
            {
                subject = (String) availableTemplates.getFirstValue("NotificationContent", "SUBJECT"); //No I18N
                description = (String) availableTemplates.getFirstValue("NotificationContent", "CONTENT"); //No I18N

                for (Iterator it1 = templateVariables.keySet().iterator(); it1.hasNext();) {
                    String templateVariable = (String) it1.next();
                    logger.log(Level.INFO, "TEMPLATE VARIABLE : {0}", templateVariable);

                    String[] tableDetails = templateVariables.get(templateVariable).split(":"); //No I18N

                    String tableName = tableDetails[0];
                    String columnName = tableDetails[1];
                    String isDateColumn = tableDetails[2];
                    logger.log(Level.INFO, "tableName : " + tableName + " \n columnName : " + columnName + " \n isDateColumn : " + isDateColumn);

                    if (dObj.containsTable(tableName)) {
                        // for Multiple Rows
                        Object templateValue = null;
                        // The values of several rows join with <br>: two assets give
                        // "PC-1<br>PC-2". A missing value becomes "-".
                        if (dObj.size(tableName) == 1) {
                            templateValue = dObj.getFirstValue(tableName, columnName);
                        } else {
                            Row tempRow = null;
                            for (Iterator its = dObj.getRows(tableName); its.hasNext();) {
                                tempRow = (Row) its.next();
                                if (templateValue != null) {
                                    templateValue = templateValue + "<br>" + tempRow.get(columnName);
                                } else {
                                    templateValue = tempRow.get(columnName);
                                }
                            }
                        }

                        if (templateValue == null) {
                            templateValue = "-";
                        }

                        // The leading $ is escaped because replaceAll takes the variable as a
                        // regular expression.
                        templateVariable = "\\$" + templateVariable.substring(1, templateVariable.length());

                        // A date column's millisecond value is formatted for the current user;
                        // zero or negative becomes "-".
                        if ("true".equals(isDateColumn) && !"-".equals(templateValue)) {
                            Long dateLongValue = new Long(templateValue.toString());
                            if (dateLongValue > 0) {
                                templateValue = ServiceDeskUtil.getDateAsString(ServiceDeskUtil.getInstance().getUserId(), (Long) templateValue, "N/A");
                            } else {
                                templateValue = "-";
                            }
                        } else if (templateVariable.indexOf("RequestedItems") >= 0) {
                            // Any variable containing RequestedItems is replaced by the HTML items
                            // table rather than its column value.
                            templateValue = getRequestedItemsDetail(dObj);
                        }

                        logger.log(Level.FINE, "TEMPLATE VALUE = {0}", templateValue); //No I18N

                        // The value is quoted so that a "$" or "\" in it is inserted literally. If
                        // replaceAll still throws, the catch leaves subject and description
                        // unchanged for this variable and moves on to the next.
                        try {
                            if (templateVariable.indexOf("RequestedItems") >= 0) {
                                subject = subject.replaceAll(templateVariable, Matcher.quoteReplacement(templateValue.toString()));
                                description = description.replaceAll(templateVariable, Matcher.quoteReplacement(templateValue.toString()));
                            } else {
                                subject = subject.replaceAll(templateVariable, Matcher.quoteReplacement(templateValue.toString()));
                                description = description.replaceAll(templateVariable, Matcher.quoteReplacement(templateValue.toString()));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        // Variables whose table is missing from dObj are removed from subject and
                        // body.
                        logger.log(Level.INFO, "TEMPLATE VARIABLE VALUE NOT FOUND !!!");
                        try {
                            templateVariable = "\\$" + templateVariable.substring(1, templateVariable.length());
                            subject = subject.replaceAll(templateVariable, ""); //No I18N
                            description = description.replaceAll(templateVariable, ""); //No I18N
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }

        if ((subject != null) && (description != null)) {
            String[] notificationContent = {subject, description};
            return notificationContent;
        } else {
            return null;
        }
    }

    /**
     * Renders the requested_items rows as an HTML table. Names and descriptions are HTML-encoded,
     * a missing description shows "-", and Total is QUANTITY times ESTIMATED_COST: 2.0 × 15.5
     * gives 31.0. Without that table the result is an empty string.
     */
    private String getRequestedItemsDetail(DataObject dObj) throws Exception {
        Row rowObj;
        StringBuffer buffer = new StringBuffer();
        if (dObj.containsTable("requested_items")) {
            buffer.append("<table style='background-color: #E8E8E8;' cellspacing='1' width='100%'><tbody><tr style='height:30px;'><th width='25%'><nobr>Item Name</nobr></th><th width='30%'><nobr>Description</nobr></th><th align='center' width='10%'><nobr>Quantity</nobr></th><th align='center' width='10%'><nobr>Received</nobr></th><th align='right' width='15%'><nobr>Estimated cost&nbsp;</nobr></th><th align='right' width='10%'><nobr>Total&nbsp;</nobr></th></tr>");
            for (Iterator it = dObj.getRows("requested_items"); it.hasNext();) {
                rowObj = (Row) it.next();
                buffer.append("<tr style='padding-left: 3px;height: 32px;background-color: #FFF;'>");
                buffer.append("<td align='center'>" + XSSEncoder.getInstance().encodeHTML((String) rowObj.get("ITEMNAME")) + "</td>");
                buffer.append("<td align='center'>" + (rowObj.get("DESCRIPTION") == null ? "-" : XSSEncoder.getInstance().encodeHTML((String) rowObj.get("DESCRIPTION"))) + "</td>");
                buffer.append("<td align='center'>" + rowObj.get("QUANTITY") + "</td>");
                buffer.append("<td align='center'>" + rowObj.get("RECEIVED") + "</td>");
                buffer.append("<td align='right'>" + rowObj.get("ESTIMATED_COST") + "</td>");
                buffer.append("<td align='right'>" + ((Double) rowObj.get("QUANTITY")) * ((Double) rowObj.get("ESTIMATED_COST")) + "</td></tr>");
            }
            buffer.append("</table>");
        }
        return buffer.toString();
    }

    /**
     * Writes a new SUBJECT and CONTENT for a notification type. The row is taken before the
     * DataObject is cloned, then set into the clone, which is what goes to the database.
     */
    public void updateNotificationContent(String notifType, String subject, String content) throws Exception {
        DataObject notifContEditDO = this.getNotificationDetails(notifType);
        Row notifContRow = notifContEditDO.getRow("NotificationContent");
        notifContEditDO = (DataObject) notifContEditDO.clone();
        notifContRow.set("SUBJECT", subject);
        notifContRow.set("CONTENT", content);
        notifContEditDO.updateRow(notifContRow);
        ResourcesUtil.getInstance().update(notifContEditDO);
    }
       /**
        * Same as the type-based lookup, but by NOTIFICATIONCONTENTID; business rule notifications
        * are not in the id map.
        */
       public String getNotificationConfigEntry(Long notifId, String column) throws Exception {
        String returnStr = null;
        DataObject dob = getNotificationDetails(notifId);
        if (dob != null && !dob.isEmpty()) {
            returnStr = (String) dob.getFirstValue("NotificationContent", column);

        }
        return returnStr;
    }
    public DataObject getNotificationDetails(Long notificationID) throws Exception {
        HashMap<String, HashMap> notificationMap = updateNotificationCache();
        return (DataObject) notificationMap.get("notificationIDVsDetails").get(notificationID);
    }
    
    /**
     * Stores a fetched mail, given as JSON, as a notification linked to record moduleId.
     * Attachments are written to a temp folder and validated; those that pass are recorded with
     * their sizes, and dropped ones are listed in a system log entry. Inline images are then
     * stored under the new notification and their cid references in the saved description
     * rewritten. Returns the notification id, or null after a JSON, remote or other failure;
     * DataAccessException and SQLException are rethrown.
     */
    public Long persistMailNotificationJSON(JSONObject jsonObject, String notificationType, String module, Long moduleId) throws Exception {
        String senderName = null;
        String bccAddress = null;
        String subject = null;
        String htmlMailcontent = null;
        String messageID = null;
        String fromAddress = null;
        String toAddress = null;
        String ccAddress = null;
        String inlineImageReplacedContent = null;
        boolean hasInLine = false;
        String attachmentName = null;
        String attachmentsize = null;
        HashMap<String, Integer> fileSizeMap = new HashMap<String, Integer>();
        JSONObject inlineMap = null;
        JSONObject fileHash = null;
        JSONObject modifiedMap = null;
        JSONObject inlineIdNameMapper = null;
        JSONArray fileNamesVec = null;
        Long sentDate = null;
        Long notificationId = null;
        Long fromId = null;
        Long toId = null;
        String sourceFolder = ("Release".equals(module) ? "ReleaseNotifications" : "Notifications"); //No I18N
        try {
            senderName = jsonObject.getString("sender_name");
            fromAddress = jsonObject.getString("from_address");
            toAddress = jsonObject.getString("to_address");
            ccAddress = jsonObject.getString("cc_address");
            bccAddress = jsonObject.getString("bcc_address");
            subject = jsonObject.getString("subject");
            sentDate = jsonObject.getLong("sent_date");
            htmlMailcontent = jsonObject.getString("mail_content");
            hasInLine = jsonObject.getBoolean("has_inline");
            fileHash = (JSONObject) jsonObject.get("attachment_filename_vs_stream");
            fileNamesVec = jsonObject.getJSONArray("attachment_list");
            messageID = jsonObject.getString("message_id");
            inlineImageReplacedContent = htmlMailcontent;
                        
            // "Not Provided" marks an absent address and is stored as no address.
            if("Not Provided".equals(ccAddress)){
                ccAddress = null;
            }
            if("Not Provided".equals(bccAddress)){
                bccAddress = null;
            }
            try {

               fromId = ServiceDeskUtil.getInstance().getUserIdForMail(fromAddress);
            } catch (Exception e) {
                e.printStackTrace();
            }
            String filesWithInvalidExtension = "";
            String filesWithInvalidContentType = "";
            String emptyFiles = "";
            String message = "";
            if (fileNamesVec.length() != 0) {
                String storeLocation = null; //No I18N
                StringBuilder attchSizeBuilder = new StringBuilder();
                StringBuilder attchNameBuilder = new StringBuilder();
                BufferedInputStream attchBufferedInputStream = null;
                for (int i = 0; i < fileNamesVec.length(); i++) {
                    String fileName = (String) fileNamesVec.get(i);
                    try {
                        attchBufferedInputStream = (BufferedInputStream) fileHash.get(fileName);
                        fileName = StringUtil.getInstance().replaceSpecialCharactersInFileName(fileName);
                        int fileSize = AttachmentUtil.getInstance().storeAttachmentInTemp(fileName, fromId, attchBufferedInputStream, sourceFolder);
                        int validFile = AttachmentUtil.getInstance().validateFile(fileName, ResourcesUtil.getUserDir() + File.separator + "Attachments" + File.separator + sourceFolder + File.separator + fromId.toString());
                        // validateFile results: 1 restricted extension, 2 restricted content type,
                        // 3 empty file; only other results keep the file, with its size.
                        if (validFile == 1) {
                            if (filesWithInvalidExtension == "") {
                                filesWithInvalidExtension = fileName;
                            } else {
                                filesWithInvalidExtension = filesWithInvalidExtension + ", " + fileName;
                            }
                        } else if (validFile == 2) {
                            if (filesWithInvalidContentType == "") {
                                filesWithInvalidContentType = fileName;
                            } else {
                                filesWithInvalidContentType = filesWithInvalidContentType + ", " + fileName;
                            }
                        } else if (validFile == 3) {
                            if (emptyFiles == "") {
                                emptyFiles = fileName;
                            } else {
                                emptyFiles = emptyFiles + ", " + fileName;
                            }
                        } else {
                            fileSizeMap.put(fileName, fileSize);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    } finally {
                        if(attchBufferedInputStream != null){
                            try{
                                attchBufferedInputStream.close();
                            }
                            catch(Exception ex){
                                ex.printStackTrace();
                            }
                        }
                    }
                }
                    if (!("".equals(filesWithInvalidExtension))) {
                        message = message + filesWithInvalidExtension + " - File(s) dropped as their extension is restricted. \n";
                    }
                    if (!("".equals(filesWithInvalidContentType))) {
                        message = message + filesWithInvalidContentType + " - File(s) dropped as their contenttype is restricted. \n";
                    }
                    if (!("".equals(emptyFiles))) {
                        message = message + emptyFiles + " - File(s) dropped as they are empty files. \n";
                    }
                // Names and sizes are built in the same pass over the map, so the nth name matches
                // the nth size, as in "a.pdf,b.png" with "1200,800"; the trailing comma is then
                // removed.
                for (String fileName : fileSizeMap.keySet()) {
                    Integer fileSize = fileSizeMap.get(fileName);
                    attchNameBuilder.append(fileName);
                    attchSizeBuilder.append(fileSize.toString());
                    attchNameBuilder.append(",");
                    attchSizeBuilder.append(",");
                }
                if(attchNameBuilder.length() > 1){
                    attchNameBuilder.deleteCharAt(attchNameBuilder.length() - 1);
                }
                attachmentName = attchNameBuilder.toString();
                if (attchSizeBuilder.length() > 1) {
                    attchSizeBuilder.deleteCharAt(attchSizeBuilder.length() - 1);
                }
                attachmentsize = attchSizeBuilder.toString();
            }
            try{
            notificationId = populateNotificationWithModule(fromId, subject, htmlMailcontent, notificationType, messageID, toAddress, ccAddress, attachmentName, attachmentsize, module, moduleId, null);
            if (!"".equals(message)) {
                message = message + "Module: Change Conversation \nModule id: " + notificationId;
                ServiceDeskUtil.getInstance().populateSystemLog("Mail Fetching", "File Restriction", message, "", 2, 0);
            }
        }
            catch(Exception e){
                // If storing fails, the temp files already written are deleted before the
                // exception is rethrown.
                if(!fileSizeMap.isEmpty()){
                for (String fileName : fileSizeMap.keySet()) {
                        AttachmentUtil.getInstance().deleteFromTemp(fileName, sourceFolder, fromId);
                    }
                }
                e.printStackTrace();
                throw e;
            }
            if (hasInLine) {
                inlineMap = (JSONObject) jsonObject.get("inline_filename_vs_stream");
                inlineIdNameMapper = (JSONObject) jsonObject.get("inline_cid_vs_filename");
                if (inlineIdNameMapper.length() != 0) {
                    Iterator<String> iter = inlineIdNameMapper.keys();
                    AttachmentUtil.getInstance().storeInlineImages(inlineMap, notificationId, sourceFolder);
                    while (iter.hasNext()) {
                        String key = iter.next();
                        String inlineImageName = inlineIdNameMapper.getString(key);
                        inlineImageReplacedContent = inlineImageReplacedContent.replace(key, "/inlineimages/" + sourceFolder + "/" + notificationId.toString() + "/" + inlineImageName);
                    }
                    String moduleNotifcationDescTable = "NotificationToDesc";
                    if ("Release".equalsIgnoreCase(module)) {
                        moduleNotifcationDescTable = "ReleaseNotificationToDesc";
                    }
                    UpdateQueryImpl updateDescription = new UpdateQueryImpl(moduleNotifcationDescTable);
                    updateDescription.setUpdateColumn("DESCRIPTION", inlineImageReplacedContent);
                    updateDescription.setCriteria(new Criteria(new Column(moduleNotifcationDescTable, "NOTIFICATIONID"), notificationId, QueryConstants.EQUAL));
                    DataAccessUtil.getInstance().update(updateDescription);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            logger.log(Level.WARNING, "JSON not in required format.");
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch(DataAccessException e){
            e.printStackTrace();
            throw e;
        }
        catch(SQLException e){
            e.printStackTrace();
            throw e;
        }
        catch (Exception e) {
            e.printStackTrace();
        } 
        return notificationId;
    }
    
     /**
      * The first 20 entries, from index 0.
      */
     public DataObject getDefaultSetOfConversationDO(String module, Long moduleId, boolean needSystemNotification,boolean isAscending) throws Exception {
        return this.getGivenRangeOfConversationDO(module,moduleId, new Long(0), new Long(20),needSystemNotification, isAscending);
    }
	
	/**
	 * Fetches one notification with its description, recipients and attachments. The inner joins
	 * to the module's link table, the description and the recipients mean the notification comes
	 * back only if it is linked to a change, request or problem and has rows in both.
	 */
	public DataObject getSingleNotificationnDO(String module , Long moduleId , Long notificationId) throws Exception
	{
		String moduleTable = null;
		String moduleIdColoumn = null;
		String moduleNotificationId = null;
		if(module.equalsIgnoreCase("Change") || module.equalsIgnoreCase("Changes"))
		{
			moduleTable = "Notify_Change";
			moduleIdColoumn = "CHANGEID";
			moduleNotificationId = "NOTIFICATIONID";
		}
		if(module.equalsIgnoreCase("Request") || module.equalsIgnoreCase("Requests"))
		{
			moduleTable = "Notify_WorkOrder";
			moduleIdColoumn = "WORKORDERID";
			moduleNotificationId = "NOTIFICATIONID";
		}
		if(module.equalsIgnoreCase("Problem") || module.equalsIgnoreCase("Problems"))
		{
			moduleTable = "Notify_Problem";
			moduleIdColoumn = "PROBLEMID";
			moduleNotificationId = "NOTIFICATIONID";
		}
		String[] coloumn1 = {"NOTIFICATIONID"};
		String[] coloumn2 = {moduleNotificationId};
		String[] coloumn3 = {"NOTIFICATIONID"};
		String[] coloumn4 = {"NOTIFICATIONID"};
		String[] coloumn5 = {"ATTACHMENTID"};
		String[] coloumn6 = {"ATTACHMENTID"};
		String[] coloumn7 = {"NOTIFICATIONID"};

		SelectQueryImpl selectQueryImpl = new SelectQueryImpl(new Table("Notification"));
		selectQueryImpl.addSelectColumn(new Column("Notification","*"));
		selectQueryImpl.addSelectColumn(new Column("NotificationToDesc","*"));
		selectQueryImpl.addSelectColumn(new Column("Notification_Recipients","*"));
		selectQueryImpl.addSelectColumn(new Column("SDeskAttachment","*"));
		selectQueryImpl.addSelectColumn(new Column("Notify_Attachments","*"));
		
		selectQueryImpl.addJoin(new Join("Notification",moduleTable,coloumn1,coloumn2,Join.INNER_JOIN) );
		selectQueryImpl.addJoin(new Join("Notification","NotificationToDesc",coloumn1,coloumn3,Join.INNER_JOIN) );
		selectQueryImpl.addJoin(new Join("Notification","Notification_Recipients",coloumn1,coloumn4,Join.INNER_JOIN) );
		selectQueryImpl.addJoin(new Join("Notification","Notify_Attachments",coloumn1,coloumn7,Join.LEFT_JOIN ) );
		selectQueryImpl.addJoin(new Join("Notify_Attachments","SDeskAttachment",coloumn5,coloumn6,Join.LEFT_JOIN ) );
		
		selectQueryImpl.setCriteria(new Criteria(new Column("Notification","NOTIFICATIONID"), notificationId, QueryConstants.EQUAL));
		DataObject notificationDataObject = null;
		try 
		{
			notificationDataObject = DataAccessUtil.getInstance().get(selectQueryImpl);
			return notificationDataObject;
		} 
		catch (Exception e) 
		{
			logger.log(Level.WARNING,"Execption while executing get(query) for single notification");
			e.printStackTrace();
			throw e;
		}

	}
	
	
	
	
	/**
	 * Lists the notifications linked to one change, request or problem, sorted by NOTIFICATIONDATE
	 * ascending or descending. A null startIndex gives the default first 20, a negative one gives
	 * every row, and otherwise count rows from startIndex. Only the id, date, sender, type and
	 * attachment flag are selected.
	 */
	public DataObject getGivenRangeOfConversationDO(String module , Long moduleId, Long startIndex,Long count,boolean needSystemNotification, boolean isAscending) throws Exception
	{
		if(startIndex == null)
		{
			return getDefaultSetOfConversationDO(module, moduleId, needSystemNotification, isAscending);
		}
		String moduleTable = null;
		String moduleIdColoumn = null;
		String moduleNotificationId = null;
		if(module.equalsIgnoreCase("Change") || module.equalsIgnoreCase("Changes"))
		{
			moduleTable = "Notify_Change";
			moduleIdColoumn = "CHANGEID";
			moduleNotificationId = "NOTIFICATIONID";
		}
		if(module.equalsIgnoreCase("Request") || module.equalsIgnoreCase("Requests"))
		{
			moduleTable = "Notify_WorkOrder";
			moduleIdColoumn = "WORKORDERID";
			moduleNotificationId = "NOTIFICATIONID";
		}
		if(module.equalsIgnoreCase("Problem") || module.equalsIgnoreCase("Problems"))
		{
			moduleTable = "Notify_Problem";
			moduleIdColoumn = "PROBLEMID";
			moduleNotificationId = "NOTIFICATIONID";
		}
		String[] coloumn1 = {"NOTIFICATIONID"};
		String[] coloumn2 = {moduleNotificationId};
		SelectQueryImpl selectQueryImpl = new SelectQueryImpl(new Table("Notification"));
		selectQueryImpl.addSelectColumn(new Column("Notification","NOTIFICATIONID"));
		selectQueryImpl.addSelectColumn(new Column("Notification","NOTIFICATIONDATE"));
		selectQueryImpl.addSelectColumn(new Column("Notification","SENDERID"));
		selectQueryImpl.addSelectColumn(new Column("Notification","NOTIFICATIONTYPE"));
		selectQueryImpl.addSelectColumn(new Column("Notification","HASATTACHMENT"));
		selectQueryImpl.addJoin(new Join("Notification",moduleTable,coloumn1,coloumn2,Join.INNER_JOIN) );
		
		Criteria criteria = new Criteria(new Column(moduleTable,moduleIdColoumn), moduleId, QueryConstants.EQUAL);
		if(!needSystemNotification)
		{
			// With needSystemNotification false, rows whose SENDERID is 1 are left out.
			Criteria notSystemNotification = new Criteria(new Column("Notification","SENDERID"), "1", QueryConstants.NOT_EQUAL);
			criteria = criteria.and(notSystemNotification);
		}
		SortColumn sortColumn = new SortColumn("Notification","NOTIFICATIONDATE", isAscending);
		selectQueryImpl.addSortColumn(sortColumn);
		// A zero or positive startIndex limits the rows; a negative one sets no range.
		if(startIndex >= 0)
		{
			Range range = new Range(startIndex.intValue(),count.intValue());
			selectQueryImpl.setRange(range);
		}
		DataObject conversationDataObject = null;
		selectQueryImpl.setCriteria(criteria);
		try 
		{
			conversationDataObject = DataAccessUtil.getInstance().get(selectQueryImpl);
			return conversationDataObject;
		} 
		catch (Exception e) 
		{
			logger.log(Level.WARNING,"Execption while executing get(query) for notifications");
			e.printStackTrace();
			throw e;
		}

	}

	/**
	 * Writes the link row tying a notification to a change, request, problem, release or purchase
	 * order record; the module name matches case-insensitively in singular or plural. Failures are
	 * logged and rethrown.
	 */
	private void linkNotificationToModule(Long notificationId, String module, Long moduleId) throws Exception 
	{
		String moduleTable = null;
		String notifyModuleTable = null;
		String moduleIdColoumn = null;
		String moduleNotificationId = null;
		if(module.equalsIgnoreCase("Change") || module.equalsIgnoreCase("changes"))
		{
			moduleTable = "ChangeDetails";
			notifyModuleTable = "Notify_Change";
			moduleIdColoumn = "CHANGEID";
			moduleNotificationId = "NOTIFICATIONID";
		}
		if(module.equalsIgnoreCase("request") || module.equalsIgnoreCase("requests"))
		{
			moduleTable = "workorder";
			notifyModuleTable = "Notify_WorkOrder";
			moduleIdColoumn = "WORKORDERID";
			moduleNotificationId = "NOTIFICATIONID";
		}
		if(module.equalsIgnoreCase("problem") || module.equalsIgnoreCase("problems"))
		{
			moduleTable = "Problem";
			notifyModuleTable = "Notify_Problem";
			moduleIdColoumn = "PROBLEMID";
			moduleNotificationId = "NOTIFICATIONID";
		}
		if(module.equalsIgnoreCase("release") || module.equalsIgnoreCase("releases"))
		{
			moduleTable = "ReleaseDetails";
			notifyModuleTable = "Notify_Release";
			moduleIdColoumn = "RELEASEID";
			moduleNotificationId = "NOTIFICATIONID";
		}
		if(module.equalsIgnoreCase("purchase_order") || module.equalsIgnoreCase("purchase_orders"))
		{
			moduleTable = "PurchaseOrder";
			notifyModuleTable = "Notify_PO";
			moduleIdColoumn = "PURCHASEORDERID";
			moduleNotificationId = "NOTIFICATIONID";
		}
		DataObject notifyDO = null;
		Row notifyModuleRow = null;
		try 
		{
			notifyDO = ResourcesUtil.getInstance().constructDataObject();
			notifyModuleRow = new Row(notifyModuleTable);
			notifyModuleRow.set(moduleIdColoumn, moduleId);
			notifyModuleRow.set("NOTIFICATIONID", notificationId);
			
			notifyDO.addRow(notifyModuleRow);
			ResourcesUtil.getInstance().add(notifyDO);
			logger.log(Level.INFO,"Notification with Id : "+ notificationId+ " has been mapped to "+ module+ " with "+ module+ "Id :" + moduleId);
		}
		catch (RemoteException e) 
		{
			logger.log(Level.SEVERE,"Could not link notification with Id: "+ notificationId+ "to "+ module+ " with "+ module+ "Id :" + moduleId);
			e.printStackTrace();
			throw e;
		} 
		catch (DataAccessException e)
		{
			logger.log(Level.SEVERE,"Could not link notification with Id: "+ notificationId+ "to "+ module+ " with "+ module+ "Id :" + moduleId);
			e.printStackTrace();
			throw e;
		}
		
		catch (Exception e) 
		{
			logger.log(Level.SEVERE,"Could not link notification with Id: "+ notificationId+ "to "+ module+ " with "+ module+ "Id :" + moduleId);
			logger.log(Level.SEVERE,"Could not get PersistenceRemote");
			e.printStackTrace();			
			throw e;
		}
	}
	
	/**
	 * Sends and stores a reply or forward described by API JSON and returns its messageId and
	 * notificationId. New uploads must already be in the sender's Notifications temp folder, and
	 * forwarded attachments are copied there first; each must be found, or the call fails with
	 * code 4018 before sending. A failed send or store deletes the temp files and rethrows, and
	 * JSON errors are logged and rethrown.
	 */
	public HashMap<String, Object> persistNotificationJSON(JSONObject inputJsonObject,String module,Long moduleId) throws Exception
	{
		HashMap <String,Object> ids= new HashMap<String,Object>();
		Long notificationId=null;
		String messageId = null;
		ResourcesUtil rUtil = null;
		HashMap<String,Integer> fileSizeMap = new HashMap<String, Integer>();
		try
		{
			JSONObject jsonObject = inputJsonObject.getJSONObject("notification");
			JSONArray toArray = jsonObject.getJSONArray("to");
			JSONArray attachments=null;
			String attachmentNames = null;
			String attachmentSize = null;
			String[] attachmentPathArray = null;
			ArrayList<String>  attachmentNameArrayList = null;
			ArrayList<Long> forwardedAttachmentIdList = null;
			String ccAddress = "";
			List<HashMap> forwardedAttachmentDetails = null;

			Long fromUserID = null;
			try
			{
				// Without fromID, the current user is the sender.
				fromUserID = inputJsonObject.getLong("fromID");	
			}
			catch(JSONException jsonException)
			{
				fromUserID = ServiceDeskUtil.getInstance().getUserId();		
				logger.log(Level.INFO, "formID not available.");
			}

			if (jsonObject.has("cc"))
			{
				JSONArray ccArray = jsonObject.getJSONArray("cc");
				ccAddress = SDPAPIJSONUtil.getInstance().jsonArrayToString(ccArray);
			}


			//Converting to address in the JSONArray to comma separated string
			String toAddress = SDPAPIJSONUtil.getInstance().jsonArrayToString(toArray);
			//checking if "attachments" is present
			if(jsonObject.has("attachments"))
			{
				forwardedAttachmentIdList = new ArrayList<Long>();
				ArrayList<JSONObject>  forwardedAttachmentList = new ArrayList<JSONObject>();
				attachmentNameArrayList = new ArrayList<String>();	
				//creating JSON Array
				attachments = jsonObject.getJSONArray("attachments");
				for (int i =0; i< attachments.length(); i++) 
				{
					JSONObject attachment=(JSONObject)attachments.get(i);
					// Entries with an id are existing attachments being forwarded; the others are
					// new uploads named by a URL-encoded name.
					if(attachment.has("id"))
					{
						forwardedAttachmentIdList.add(attachment.getLong("id"));
						forwardedAttachmentList.add(attachment);
					}
					else
					{
						String name = URLDecoder.decode(attachment.getString("name"),"UTF-8");
						name =StringUtil.getInstance().replaceSpecialCharactersInFileName(name);
						attachmentNameArrayList.add(name);
					}
				}
				String baseAddress = ServiceDeskUtil.getInstance().getAttachmentPath();
				forwardedAttachmentDetails = AttachmentUtil.getInstance().getAttachmentDetailsForId(forwardedAttachmentIdList);
				for (JSONObject attachment : forwardedAttachmentList) {
					for (HashMap forwardedAttachment : forwardedAttachmentDetails) {
						// A forwarded attachment is copied only when both its id and its key match
						// a stored attachment; the copy goes into this sender's Notifications temp
						// folder.
						if(((String)forwardedAttachment.get("id")).equalsIgnoreCase(attachment.get("id").toString())){
							if(((String)forwardedAttachment.get("key")).equalsIgnoreCase(attachment.getString("key"))){
								BufferedInputStream attchBufferedInputStream= null;
								try
								{
									String filePath = (String) forwardedAttachment.get("path");
									// The stored path starts with ..; replaceFirst puts the
									// attachment root in its place, so ../WorkOrder/a.txt becomes
									// <root>/WorkOrder/a.txt. quoteReplacement keeps a \ or $ in
									// the root literal.
									filePath = filePath.replaceFirst("\\..", Matcher.quoteReplacement(baseAddress));
									File file = new File(filePath);
									InputStream fileInputStream = new FileInputStream(file);
									attchBufferedInputStream = new BufferedInputStream(fileInputStream);
									String fileName = (String)forwardedAttachment.get("name");
									AttachmentUtil.getInstance().storeAttachmentInTemp(fileName,fromUserID,attchBufferedInputStream,"Notifications");
									attchBufferedInputStream.close();
									attachmentNameArrayList.add((String)forwardedAttachment.get("name"));
								} 
								finally 
								{
									if(attchBufferedInputStream != null)
									{
										attchBufferedInputStream.close();
									}
								}
								break;
							}
						}
					}
				}
				attachmentPathArray = attachmentNameArrayList.toArray(new String[]{});		
				for (int i = 0; i < attachmentPathArray.length; i++)
				{
					attachmentPathArray[i] = ResourcesUtil.getUserDir()+File.separator+"Attachments"+File.separator+"Notifications"+File.separator+fromUserID.toString()+File.separator+attachmentPathArray[i];
					File file = new File(attachmentPathArray[i]);
					// Sizes and names are joined with commas in the same order; a missing file is
					// logged and left out.
					if(file.exists())
					{
						if(attachmentNames == null)
						{
							attachmentSize = ""+file.length();
							attachmentNames = ""+attachmentNameArrayList.get(i);
						}
						else
						{
							attachmentSize = attachmentSize+","+file.length();
							attachmentNames = attachmentNames+","+attachmentNameArrayList.get(i);
						}
						fileSizeMap.put(attachmentNameArrayList.get(i), (int)file.length());
					}
					else
					{
						logger.log(Level.WARNING,"Wrong attachmentName :: "+attachmentPathArray[i]);
					}
				}
			}

			// Every listed attachment must have been found on disk; otherwise nothing is sent and
			// the call fails with code 4018.
			if(attachmentNameArrayList != null && attachmentNameArrayList.size()!=fileSizeMap.size()){
				ServiceDeskException sde = new ServiceDeskException("Upload failed");
				sde.setErrorCode(4018);
				throw sde;
				
			}
			String desc =URLDecoder.decode(jsonObject.get("description").toString(),"UTF-8");
			String subject = URLDecoder.decode(jsonObject.getString("title"),"UTF-8");

			String notificationType = jsonObject.getString("type");
			// The API types change_forward and change_reply are stored as CHG_FORWARD and
			// CHG_REPLY; other types are kept as given.
			if (notificationType.equalsIgnoreCase("change_forward")) 
			{
				notificationType = "CHG_FORWARD";
			}
			else if (notificationType.equalsIgnoreCase("change_reply")) 
			{
				notificationType = "CHG_REPLY";
			}
			//send notification
			try
			{
				// module and moduleId go with the mail, so sendMail adds the subject delimiter
				// unless the module is a change.
				messageId = sendMailNotification(null, toAddress, subject, desc, ccAddress, "text/html",attachmentPathArray, null, null, null, null, module,moduleId,false);	
			}
			catch (ServiceDeskException e) 
			{
				if(!fileSizeMap.isEmpty()){
					for(String fileName : fileSizeMap.keySet())
					{	
						AttachmentUtil.getInstance().deleteFromTemp(fileName,"Notifications",fromUserID);
					}
				}
				logger.log(Level.FINE, "Could not send mail.");
				throw e;
			}
			//populating the notification in DB
			try 
			{
				// db_description, when present, is stored in place of the description that was
				// sent.
				Object dbDescObj = jsonObject.opt("db_description");
				if( dbDescObj != null){
					String dbDesc =URLDecoder.decode(dbDescObj.toString(),"UTF-8");
					desc = dbDesc;
				}
				// The stored subject gets the delimiter too, changes included, where sendMail left
				// the sent subject without it.
				notificationId = populateNotificationWithModule(fromUserID, getSubjectWithModuleDelim(subject, module, moduleId), desc, notificationType, messageId, toAddress, ccAddress, attachmentNames, attachmentSize, module, moduleId, jsonObject);
			}	
			catch (Exception e)
			{
				if(!fileSizeMap.isEmpty()){
					for(String fileName : fileSizeMap.keySet())
					{	
						AttachmentUtil.getInstance().deleteFromTemp(fileName,"Notifications",fromUserID);
					}
				}
				e.printStackTrace();
				logger.log(Level.SEVERE,"Could not populate notificationWithModule.");
				throw e;
			}
		}
		catch(JSONException e)
		{
			logger.log(Level.SEVERE,"Could not parse JSON, as input JSON doesn't comply with SDP API Specification: "+"-->"+inputJsonObject.keys().toString());			
			e.printStackTrace();
			throw e;
		}
		ids.put("messageId",messageId);
		ids.put("notificationId",notificationId);
		return ids;
	} 

	/**
	 * Stores the notification and its module link in one transaction, so a failed link leaves no
	 * orphan notification when this method began the transaction. Failures are printed and
	 * rethrown.
	 */
	public Long populateNotificationWithModule(Long fromId,String subject,String content,String notificationType,String messageID,String toAddress,String ccAddress, String attachmentNames,String attachmentSize,String module,Long moduleId, JSONObject notificationJson) throws Exception{
		ResourcesUtil rUtil = null;
		Long notificationID=null;
		boolean started = false;

		try {

			rUtil = ResourcesUtil.getInstance();

			logger.log(Level.INFO, "transaction status : "+rUtil.getUserTransaction().getStatus());
			// Status 0 is Status.STATUS_ACTIVE: an active transaction is joined, otherwise one is
			// begun here and committed at the end.
			boolean active = (rUtil.getUserTransaction().getStatus() == 0);
			if(!active){
				rUtil.getUserTransaction().begin();
				started = true;
				logger.log(Level.INFO, "New transaction begun");
			}
			if("Release".equalsIgnoreCase(module)){
				notificationID = populateNotificationTable(null, fromId, subject, content, notificationType, messageID, toAddress, ccAddress, attachmentNames, attachmentSize, "Release",true,null, notificationJson);
			}
			else{
				notificationID = populateNotificationTable(null, fromId, subject, content, notificationType, messageID, toAddress, ccAddress, attachmentNames, attachmentSize, "Notifications",true,null, notificationJson);
			}
			linkNotificationToModule(notificationID, module, moduleId);

			if(started){
				logger.log(Level.INFO, "New transaction committed");
				rUtil.getUserTransaction().commit();
			}
		} catch (Exception e) {
			// Only a transaction begun here is rolled back; a caller's transaction is left for the
			// caller to end.
			if(started && ResourcesUtil.getInstance().getUserTransaction().getStatus() != Status.STATUS_NO_TRANSACTION){
				logger.log(Level.INFO, "New transaction rolled back");
				ResourcesUtil.getInstance().getUserTransaction().rollback();
			}
			e.printStackTrace();
			throw e;
		}
		return notificationID;

	}

	//Prefixes the subject with the module delimiter and id unless it already carries them
	/**
	 * A description's videos as mail clients can show them: each embedded video (an iframe or video
	 * element with a source) becomes a link to it.
	 */
	public String constructVideoUrl(String description) {
		// Text without iframe or video markup is returned unchanged.
		if (description == null || !(description.contains("<iframe") || description.contains("<video"))) {
			return description;
		}
		org.jsoup.nodes.Document document = org.jsoup.Jsoup.parseBodyFragment(description);
		for (org.jsoup.nodes.Element video : document.select("iframe[src], video[src]")) {
			String url = video.attr("abs:src").isEmpty() ? video.attr("src") : video.attr("abs:src");
			video.replaceWith(new org.jsoup.nodes.Element("a").attr("href", url).text(url));
		}
		return document.body().html();
	}

	/**
	 * Prefixes subject with base delimiter, module delimiter, "-", id and base delimiter unless
	 * that tag is already in it, spaces allowed around parts. If the delimiters were ## and REQ
	 * and the id 42, "Printer down" becomes "##REQ-42##Printer down", while "Re: ## REQ - 42 ##
	 * Printer down" stays as it is. Singular and plural module names are normalized first; a null
	 * module delimiter leaves the subject unchanged.
	 */
	public String getSubjectWithModuleDelim(String subject,String module,Long moduleId) throws Exception{
		String baseDelimiter = DelimiterUtil.getInstance().getModuleBasedDelimiter("BaseDelimiter");
		if(module.equalsIgnoreCase("change") || module.equalsIgnoreCase("changes")){
			module ="Change";
		}else if(module.equalsIgnoreCase("request") || module.equalsIgnoreCase("requests")){
			module ="Request";
		}else if(module.equalsIgnoreCase("problem") || module.equalsIgnoreCase("problems")){
			module ="Problem";
		}else if(module.equalsIgnoreCase("release") || module.equalsIgnoreCase("releases")){
			module ="Release";
		}
		String moduleDelimiter = DelimiterUtil.getInstance().getModuleBasedDelimiter(module);

		// Only $ and ^ in the base delimiter are escaped before it goes into the regular
		// expression.
		String baseDelimiterTemp = baseDelimiter.replace("$", "\\$");
		baseDelimiterTemp = baseDelimiterTemp.replace("^", "\\^");
		// The leading and trailing .* let the tag appear anywhere in the subject, and the \s*
		// parts accept spaces around the module delimiter, the dash and the id.
		String pattern = ".*"+baseDelimiterTemp+"\\s*"+moduleDelimiter+"\\s*-\\s*"+moduleId+"\\s*"+baseDelimiterTemp+".*";

		if(!subject.matches(pattern)){
			if(moduleDelimiter != null)
				subject = baseDelimiter+moduleDelimiter+"-"+moduleId+baseDelimiter+subject;
		}
		
		return subject;
	}

	// This will find inline images specified in html and extract the base64 encoded content
    // The base64 encoded content will be returned with imageType:content from the html as key
    private HashMap<String, String> getBase64EncodedInlineImages(StringBuilder sb) {
		String content=sb.toString();
		Document htmlDoc = Jsoup.parse(content);
        HashMap<String, String> imgSrcVsBase64String = new HashMap<>();
        Elements imageElements = htmlDoc.getElementsByTag("img");
        for (Element img : imageElements) {
            String imageSrc = img.attr("src");
            if (imageSrc.startsWith("data:image/")) {
                // data:image/png;base64,iVBOR... splits at ; into data:image/png and
                // base64,iVBOR...; the type is image/png and the text after the comma is the
                // base64 data.
                String[] dataContent = imageSrc.split(";");
                String imageType = dataContent[0].split(":")[1];
                String byteArr = dataContent[1].split(",")[1];
                // Ten characters of a random UUID make each key distinct; every occurrence of that
                // src in the content is replaced by type:random.
                String random = UUID.randomUUID().toString().substring(0, 10);
                content = content.replace(imageSrc, imageType + ":" + random);
                imgSrcVsBase64String.put(imageType + ":" + random, byteArr);
            }
        }
		// The caller's builder is overwritten with the rewritten content, which is how the
		// replaced src values reach sendMail.
		sb.setLength(0);
		sb.append(content);
        return imgSrcVsBase64String;
    }
    
    /**
     * Keeps the whole description of the stored notification (trimmed in its description row) as
     * its description attachment.
     */
    public void moveNotificationDescriptionAsAttachment(String content, DataObject notifyDO) throws Exception {
        // The notification's id is read from the Notification table of notifyDO, so the row must
        // already have its id.
        Long notifId = (Long) notifyDO.getFirstValue("Notification", "NOTIFICATIONID");
        AttachmentUtil.getInstance().handleNotifConvDescAsAttachment(content, "Notifications", notifId, notifyDO);
    }
}
