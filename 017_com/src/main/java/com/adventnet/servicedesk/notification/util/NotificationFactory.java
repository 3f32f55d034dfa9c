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

/**
 * Singleton that builds notification mail from templates or configured fields, sends it, and
 * records each sent mail as a notification row.
 */
public class NotificationFactory {


    public static String TITLEDELIMITER ="##";

    private static NotificationFactory notificationFactory = null;
    private Logger logger = Logger.getLogger(NotificationFactory.class.getName());
    
    private StringUtil strUtil = null;
    private DBUtilities dbUtil = null;
    private HashMap inlineAttachments = null;
    public static ServiceDeskUtil serviceDeskUtil =null;

    private NotificationFactory() throws Exception{
        logger.log(Level.INFO," NotificationFactory private constructor ");
        strUtil = new StringUtil();
        dbUtil = DBUtilities.getInstance();
        serviceDeskUtil = ServiceDeskUtil.getInstance();
        try{
        	logger.log(Level.INFO, "Going to set system property - mail.mime.encodeparameters=false");
            // This sets a JVM-wide JavaMail property, so every mail sent from this process stops
            // using RFC 2231 encoding for MIME parameters such as attachment file names. It runs
            // once, when the singleton is first built.
            System.setProperty("mail.mime.encodeparameters","false");
       }
       catch(Exception ex){
    	   ex.printStackTrace();
       }
    }

    /**
     * Synchronized so concurrent first calls create only one instance. The static serviceDeskUtil
     * is assigned in the constructor, so it stays null until this has run once.
     */
    public static synchronized NotificationFactory getInstance() throws Exception {
        if (notificationFactory == null) {
            notificationFactory = new NotificationFactory();
        }
        return notificationFactory;
    }

     /**
      * Picks recipients according to the template. Contract mails go to the resolved users plus
      * the contract's stored address list. Purchase and prohibited-software mails go only to
      * escalateToID's address. PR overdue mails go to the user's e-mail address, with $Link filled
      * in. Any other template goes to the resolved users. Returns the IDs of the notification rows
      * written.
      */
     public Vector sendNotification(String templateName,DataObject dObj,Long escalateToID) throws Exception{
          Vector notificationIDs = new Vector();
          String[] mailId= null;
          String[] notificationContent = getNotificationContent(templateName, dObj);
          String subject = notificationContent[0];
          String description = notificationContent[1];
          if(notificationContent != null){
              Hashtable notifyUsers = null;
              if ("Contract_Notification".equals(templateName)) {
            	  notifyUsers = getUsersToNofity(escalateToID,"E-Mail");
            	  Row contractRow = dObj.getFirstRow("MaintenanceContract");
            	  Long contractID = (Long) contractRow.get("CONTRACTID");
            	  SelectQuery sq = new SelectQueryImpl(new Table("ContractNotificationMailIds"));
            	  sq.addSelectColumn(new Column("ContractNotificationMailIds","*"));
            	  Criteria cr = new Criteria(Column.getColumn("ContractNotificationMailIds", "CONTRACTID"), contractID, 0);
            	  sq.setCriteria(cr);
            	  DataObject notifyMailDO = ResourcesUtil.getInstance().get(sq);
            	  if(notifyMailDO.containsTable("ContractNotificationMailIds")){
            		Row NotifyMailRow = notifyMailDO.getFirstRow("ContractNotificationMailIds");
            	  	String mailIds = (String)NotifyMailRow.get("MAILID");
            	  	// Only the first ContractNotificationMailIds row is used. Its MAILID is a
            	  	// comma-separated list, and those addresses are mailed in addition to the
            	  	// resolved users.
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
            		  description = description.replaceAll("\\$Link", url);
            	  }
              }
              else 
            	  notifyUsers = getUsersToNofity(escalateToID,"E-Mail");
              if(notifyUsers.size()>0){
                Enumeration userKeys = notifyUsers.keys();
                String messageID = null;
                // Template line breaks become comma separators in the subject, because the subject
                // is plain text.
                subject = subject.replaceAll("<br>", ", ");    
                // keys() yields exactly size() entries, so pairing the counter with the
                // enumeration visits each user once.
                for(int i=0; i< notifyUsers.size();i++){
                    Long userId = (Long)userKeys.nextElement();
                    String emailId = (String)notifyUsers.get(userId);
                    messageID = null;
                    // A send failure is only printed, and the loop moves on to the next user. No
                    // notification row is written without a message ID.
                    try{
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
              if(mailId != null){
                // Repeating this is harmless, since the subject holds no "<br>" after the first
                // replacement.
                subject = subject.replaceAll("<br>", ", ");    
                for(int i=0; i< mailId.length;i++){
                    // The value is trimmed because splitting "a@x, b@y" on commas leaves a leading
                    // space on every entry after the first.
                    String emailId = mailId[i].trim();
                    // Unlike the user loop, this try also covers the notification-row insert, so a
                    // failure for one address never stops the rest.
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


     public Vector sendNotification(String moduleName,Object id,Long escalateToID,Long level) throws ServiceDeskException{
        logger.log(Level.FINE," sendNotification moduleName :{0} id :{1} escalateToID {2}",new Object[]{moduleName,id,escalateToID});
        Vector notificationIDs = new Vector();

        // Processing happens when checkForEscalateToID passes, or always for these four modules.
        // If neither holds, an empty vector is returned.
        if( checkForEscalateToID(escalateToID) || (moduleName.equals("PurchaseOrder") || moduleName.equals("Request") || moduleName.equals("Request_FR") || moduleName.equals("Contract")) ){
        try{

            DataObject noDO = ServiceDeskUtil.getInstance().getNotifyTypeDefDO();

            logger.log(Level.FINE,"NotificationDO: {0}",noDO);
            Criteria cr = new Criteria(Column.getColumn("NotifyTypeDef","NOTIFYTYPENAME"),"E-Mail",0);
            String noType = (String)noDO.getValue("NotifyTypeDef","NOTIFYTYPENAME",cr);

            Hashtable notifyUsers = new Hashtable ();
            OutgoingMailBuilder mailBuilder = new OutgoingMailBuilder();
            
            String desc ="";
            String content =null;
            if( (moduleName.equals("Request_FR") || moduleName.equals("Request")) && noType.equals("E-Mail") ){         
                SelectQuery sql = getSelectQuery("Request",id);
                DataObject dobj  = DataAccessUtil.getInstance().get(sql);
                if(dobj.containsTable("WorkOrderToDescription")){
                    Iterator tmpItr = dobj.getRows("WorkOrderToDescription");
                    // Only the first description row is read. When it points to an attachment with
                    // non-empty text, that text replaces FULLDESCRIPTION in this DataObject, so
                    // the parser below sees the full description.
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
                // An empty result means the request no longer exists, so a fixed notice that names
                // the id is sent instead of the template.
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
            if(moduleName.equals("Request") || moduleName.equals("Request_FR")){
                // The helper is created by name on every call. That class must be on the classpath
                // and have a no-argument constructor, otherwise the failure is wrapped as error
                // 18015.
                NotificationUtilInterface nui = (NotificationUtilInterface) Class.forName("com.adventnet.servicedesk.helpdesk.util.HdNotificationUtil").newInstance();
                notifyUsers = nui.getUsersToNofity1(escalateToID,id,noType,moduleName);  
                mailBuilder.setSystemNotification(true);
            }
            else{
               notifyUsers = getUsersToNofity(escalateToID,noType);
               // escalateToID's own address is added as well. Because Hashtable keys are unique,
               // this replaces any address already stored for that ID.
               String userAddress = getNotifyToAddress(escalateToID,noType);
               if(userAddress != null){
                    notifyUsers.put(escalateToID,userAddress);  
               }
            }
            }
            
            else{
                logger.log(Level.FINE," Unknow notification type "+noType );
            }

            // content stays null for any module outside the four handled above, so nothing is sent
            // or recorded for it.
            if(notifyUsers.size() > 0 && content != null){
                // All recipient addresses are joined into one to-address, so this path sends a
                // single mail to everyone. The template-based sendNotification sends one mail per
                // recipient instead.
                String toAddress = strUtil.makeString(ServiceDeskUtil.getValuesVector(notifyUsers));
                logger.log(Level.FINE," toAddress "+toAddress);
                String messageID = null;
                mailBuilder.setToAddress(toAddress)
                           .setTitle(desc)
                           .setDescription(content);
                if(ServiceDeskUtil.getInstance().isHtmlEnabledForNotification()){
                    mailBuilder.setContentType("text/html");
                }
                OutgoingMail mail = mailBuilder.build();
                messageID = sendMail(mail);
                if(messageID != null){
                    Enumeration toKeys = notifyUsers.keys(); 
                    logger.log(Level.FINE," notifyUsers "+notifyUsers   );
                    Long toID =null;
                    // The loop only walks the enumeration to its end, so toID is the last key
                    // enumerated. One notification row is written for the whole mail, keyed to
                    // that user, and the row's address field holds the full joined address list.
                    for(int i=0; i < notifyUsers.size();i++){
                        toID  = (Long)toKeys.nextElement();
                    }
                    if(toID != null){
                        // Every module, including Contract and PurchaseOrder, is recorded under
                        // the template name REQESCALATION and the module "Request".
                        Long notificationID = populateNotificationTable(toID,null,desc,content,"REQESCALATION",messageID,toAddress,null,null,null,"Request");
                        if(notificationID != null)
                            notificationIDs.add(notificationID);
                    }
                }
            }
        } 
        catch(ServiceDeskException sde){
            // Rethrown as-is so the generic handler below does not wrap it a second time.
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

     public String getContent(String module,String mode,Object id ) throws ServiceDeskException{
         String content = null;
         try{
             // The type ID is looked up from the mode name, and the definition from type plus
             // module. Both must match for content to be built.
             Long notifyTypeID = (Long)dbUtil.getResultObject("NotifyTypeDef",new Criteria(Column.getColumn("NotifyTypeDef","NOTIFYTYPENAME"),mode,0),"NOTIFYTYPEID");
             Criteria c1 = new Criteria (Column.getColumn("NotifyDefinition","NOTIFYTYPEID"),notifyTypeID,0);
             Criteria c2 = new Criteria (Column.getColumn("NotifyDefinition","MODULE"),module,0);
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
      * On success, always returns two entries, subject first and description second. Any failure
      * is rethrown as error 18015.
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

     private String getContentFromFields(String moduleName,Long notifyID,Object id) throws ServiceDeskException{
         logger.log(Level.FINE," getContentFromFields ");
         String content = "";
         // A null notifyID, meaning no definition was found for this module and type, yields empty
         // content without touching the database.
         if(notifyID == null){
               return content;
         }
         try{
            Criteria criteria = new Criteria(new Column("NotifyContentDef","NOTIFYID"),notifyID,0);
            SelectQueryImpl sqi = new SelectQueryImpl(new Table("NotifyContentDef"));
            // Fields come out in COLUMNORDER sequence, and the criteria also restrict rows by
            // COLUMNORDER compared against 0.
            SortColumn sc = new SortColumn(new Column("NotifyContentDef", "COLUMNORDER"), true);
            sqi.addSortColumn(sc);
            Criteria show= new Criteria(new Column("NotifyContentDef","COLUMNORDER"),new Long(0),1);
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
                                    // DATE is tested before TIME, so a column whose name holds
                                    // both is formatted as a date. Any column whose name holds
                                    // either word must contain a Long, otherwise the cast fails
                                    // and the error surfaces as code 18015.
                                    if(columnName.indexOf("DATE") >= 0) {
                                        String temp = serviceDeskUtil.getDateAsString(serviceDeskUtil.getInstance().getUserId(),(Long)obj,"N/A");
                                        obj = temp;
                                    } 
                                    else {
                                        String temp = serviceDeskUtil.getTimeAsString(serviceDeskUtil.getInstance().getUserId(),(Long)obj,"N/A");
                                        obj = temp;
                                    }
                                }
                                // A value of "-" is treated as empty and left out. Both the alias
                                // and the value are HTML-encoded before being appended.
                                if(!obj.toString().equals("-")){
                                    // The alias is written once per field, before its first value,
                                    // and later values follow after a comma. For example, two
                                    // values give "<br>Alias : v1,v2". isFirstTime clears after
                                    // the first iteration even when that value was null or "-", so
                                    // the remaining values then get only commas.
                                    if(isFirstTime)
                                        content += "<br>"+ (XSSEncoder.getInstance().encodeHTML(columnAlias) + " : " + XSSEncoder.getInstance().encodeHTML(obj.toString()));
                                    else
                                        content += "," + XSSEncoder.getInstance().encodeHTML(obj.toString());
                                }     
                            }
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

    }
