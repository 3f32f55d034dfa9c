/*
 * Runs each incoming mail through sender validation, content selection and the mail filter before
 * handing it to the module handler. One shared instance from getInstance holds the current mail's
 * fields. processEMail() fills them from a ProcessMailMessage built on the message given to
 * setMessage, while processEMail(MailScheduleBean) resets them with initVariables and refills them
 * from an IncomingMail under a lock on the instance. The checks run in a fixed order: non-empty
 * from address, known or admissible sender, HTML-or-text choice, then the filter; each step reads
 * fields the earlier ones set. A rejected mail still returns true, so the caller moves on to the
 * next mail.
 */
package com.adventnet.servicedesk.mailutils;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.ProblemAndChangeUtil;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.servicedesk.mail.core.IncomingMail;
import com.calvodex.servicedesk.mail.core.MailScheduleBean;
import com.calvodex.servicedesk.mail.core.ProcessMessageHandler;
import com.calvodex.servicedesk.mailutils.FetcherException;
import com.calvodex.servicedesk.mailutils.MailAPI;
import com.calvodex.servicedesk.mailutils.ModuleHandler;
import com.calvodex.servicedesk.mailutils.RequestMailUtil;

import java.io.BufferedInputStream;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import jakarta.mail.Message;

/**
 * This class does all processes associated with an email. e.g. Filter mails, spam filter,
 * valid email, etc.
 *
 */
public class MailProcessor
{
    private static Logger logger = Logger.getLogger(MailProcessor.class.getName());
    
    private static MailProcessor mp = null;
    
    /**
     * The message set by setMessage and parsed by processEMail(); it is also wrapped into the
     * IncomingMail passed on, so it must be set before each call.
     */
    Message m = null;
    
    Long emailModeID = null;
    /**
     * Filled by initVariables, which must run before validateExistingContactInfo uses mailAPI.
     */
    WorkOrderUtil woUtil = null;
    MailAPI mailAPI = null;
        
    private String sendersName = null;
    private String fromAddress = null;
    private String toAddress = null;
    private String ccAddress = null;
    private String bccAddress = null;
    private String subject = null;
    private String sentDate = null;        
    private String mailContent = null;
    
    /**
     * HTML body; processMailContent may replace it with the plain text, and checkSpamFilterMatch
     * replaces it with its modified description.
     */
    private String htmlMailContent = null;
    private String hasTxt = null;
    private String hasHtml = null;
    /**
     * Text of the HTML body, used only to judge whether the HTML has any readable text.
     */
    private String htmlMailContentTrimmedString = null;
	/**
	 * True once the plain text has been copied into htmlMailContent.
	 */
	private boolean useMailContent = false;
    
    private Hashtable<String, BufferedInputStream> fileHash = new Hashtable<String, BufferedInputStream>();
    private Vector<String> fileNamesVec = new Vector<String>();
    private String hasInLine = null;
    private HashMap<Object, String > modifiedMap = new HashMap<Object, String>(); //key-original inline file name and value modified file name.
    private LinkedHashMap<String, Object> inlineMap = null;
    private String messageID = null;
	private String inReplyTo = null;
	private String referencesHeader = null;    
	private HashMap allHeaders = null;
	private Long sentDateInLong = null;
	private LinkedHashMap inlineId = null;
	private String charset = null;
	private String emailPriority = null;
	private int emailSize = 0;
    private boolean addUserThroEmail = false;
    /**
     * Set by validateExistingContactInfo: the existing user's ID, or null for a new sender who may
     * be added, in which case addUserThroEmail is true.
     */
    private Long userID = null;
    private  boolean isBouncedMail=false;
    
    Hashtable inlineHash = null;
    
    /**
     * Lazily creates the single shared instance; synchronized so two first callers cannot create
     * two.
     */
    public static synchronized MailProcessor getInstance()
    {
        if ( mp == null )
        {
            mp = new MailProcessor();
        }
        return mp;
    }
    
    public void setMessage( Message msg )
    {
    	
    	logger.log(Level.INFO,"FFF Inside the message constructor of MailProcessor");
        
        m = msg;
    }
    
    /**
     * Resets the per-mail collections and flags and fetches the WorkOrderUtil and MailAPI handles.
     * The sender, address, subject and content fields are not reset here; the next fill overwrites
     * them. Always returns true.
     */
    public boolean initVariables()throws Exception
    {
    	
        woUtil = WorkOrderUtil.getInstance();
        mailAPI = MailAPI.getInstance();
        
        inlineHash = null;
        
        fileHash = new Hashtable<String, BufferedInputStream>();
        fileNamesVec = new Vector<String>();
        
        modifiedMap = new HashMap<Object, String >();
        inlineMap = null;
        allHeaders = null;
        
        inlineId = null;
        
        addUserThroEmail = false;
        
        return true;
    }
    
    /**
     * Returns true both when the mail was handed on and when a check dropped it; exceptions from
     * parsing or lookups propagate. After the local checks it wraps the message in an IncomingMail
     * and calls processEMail(MailScheduleBean), which reloads the fields from that IncomingMail
     * and runs the sender and filter checks again.
     */
    public boolean processEMail() throws Exception
    {
        
        logger.log(Level.INFO,"mail fetch starts");
        
        ProcessMailMessage pmm =null;
        pmm = new ProcessMailMessage( m );
        
        ModuleHandler mHandler = ModuleHandler.getInstance();
        boolean processingStatus = true;
       
        //First getting basic properties
        getBasicProperties(pmm);
        
        //Validating fromAddress
        if(validateFromAddress())
        {
            //Validating existing contact information        	
            if(validateExistingContactInfo(fromAddress))
            {
                //Pre-processing mail content  
            	processMailContent();
                
                //Checking spam filter
                if(checkSpamFilterMatch() == true)
                {
                    //Getting attached files
                	getAttachmentDetails(pmm);
                    
                    //Getting other properties
                	getOtherProperties(pmm);
					
					// isBouncedMail reads allHeaders, so it can run only after getOtherProperties
					// has filled them.
					if(isBouncedMailEnabled()){
						isBouncedMail=isBouncedMail();
					}
                    
        			HashMap mailMAP = createMailMAPObject();
        			MailScheduleBean scheduleBean = new MailScheduleBean();
        			scheduleBean.setIncomingMail(new IncomingMail(m));
        			processingStatus = processEMail(scheduleBean);

					return processingStatus;
                }
                else{
                	logger.log(Level.SEVERE,"Mail Filter matched, continue to next mail..");
					return true;
                }
            }
            else
            {
            	String message = "Received from new mail id : " + fromAddress + ".Continue to next mail..";
                logger.log(Level.SEVERE,message);
				return true;
            }
        }
        else
        {
        	logger.log(Level.SEVERE,"fromAddress is not valid, continue to next mail..");
			return true;
        }
        
        
    }	


	/**
	 * Processes the mail of a fetching schedule: its properties are loaded, then, as for a single
	 * message, the sender is checked (an address; a known user, or a new one that may be added and
	 * is not blocked) and the mail filter applied before the mail goes to its module's handler.
	 * A mail that fails a check is dropped (true: go on to the next mail).
	 */
	public boolean processEMail(MailScheduleBean scheduleBean) throws FetcherException
	{
		IncomingMail incomingMail = scheduleBean.getIncomingMail();
		ProcessMessageHandler.getInstance().loadProperties(scheduleBean);
		// The shared fields are filled and checked under the instance lock, so two schedules
		// cannot mix one mail's values with another's; the hand-off to ModuleHandler happens after
		// the lock is released.
		synchronized (this)
		{
			try
			{
				initVariables();
				sendersName = incomingMail.getSenderName();
				// The literal "Not Provided" is treated as no address, so validateFromAddress
				// rejects the mail.
				fromAddress = "Not Provided".equals(incomingMail.getFromAddress()) ? null : incomingMail.getFromAddress();
				toAddress = incomingMail.getToAddress();
				ccAddress = incomingMail.getCcAddress();
				bccAddress = incomingMail.getBccAddress();
				subject = incomingMail.subject;
				mailContent = incomingMail.plainTextContent;
				htmlMailContent = incomingMail.htmlContent;
				if (!validateFromAddress())
				{
					logger.log(Level.SEVERE, "fromAddress is not valid, continue to next mail..");
					return true;
				}
				if (!validateExistingContactInfo(fromAddress))
				{
					logger.log(Level.SEVERE, "Received from new mail id : {0}. Continue to next mail..", fromAddress);
					return true;
				}
				// Copied after validateExistingContactInfo has set them: a known sender's ID, or
				// null together with the new-user flag set to true.
				incomingMail.userId = userID;
				incomingMail.processMailFromNewUser = addUserThroEmail;
				processMailContent();
				if (!checkSpamFilterMatch())
				{
					logger.log(Level.SEVERE, "Mail Filter matched, continue to next mail..");
					return true;
				}
			}
			catch (Exception ex)
			{
				// Any validation failure, including a database error, is reported as a
				// FetcherException, and the mail is not handed on.
				throw new FetcherException("Exception while validating the mail", ex);
			}
		}
		ModuleHandler.getInstance().handleMailObject(incomingMail);
		return true;
	}

	private boolean isBouncedMailEnabled(){
		try {
			 // Boolean.valueOf gives true only for the text "true" in any letter case, so a
			 // missing or other value turns the check off; a lookup failure is printed and also
			 // gives false.
			 return Boolean.valueOf(GlobalConfigUtil.getInstance().getGlobalConfigValue("bouncedmail","EMAIL_PROCESSING"));
		 } catch (Exception ex) {
			 ex.printStackTrace();
		 }
		return false;
	}
	
	private boolean isBouncedMail(){
		boolean bouncedMail=false;
		logger.log(Level.INFO, "##### allheaders ::" + allHeaders);

		// A Return-Path of <> marks a mail with an empty envelope sender, as delivery failure
		// reports have; any Auto-Submitted header, whatever its value, also sets the flag.
		if(allHeaders.containsKey("Return-Path")){
			if("<>".equals(String.valueOf(allHeaders.get("Return-Path")))){
				logger.log(Level.INFO, "##### The mail with subject ::" + subject + " is a bounced mail");
				bouncedMail=true;
				return bouncedMail;
			}
		}
		if(allHeaders.get("Auto-Submitted") != null)
		{
			logger.log(Level.INFO, "##### The mail with subject ::" + subject + " is an auto-generated mail");
			bouncedMail=true;
		}
		return bouncedMail;
	}
    
    
    /**
     * processMailHeaders runs before processMail, and the getters then return what they parsed.
     * useMailContent is reset so that a previous mail's choice does not carry over.
     */
    public void getBasicProperties(ProcessMailMessage pmm) throws Exception
    {
        //Processing mail headers
        pmm.processMailHeaders();
        
        pmm.processMail();
        sendersName = pmm.getSendersName();
        
        fromAddress = pmm.getFromAddress();
        
        toAddress = pmm.getToAddress();
        
        ccAddress = pmm.getCCAddress();
        
        bccAddress = pmm.getBCCAddress(); 
        
        subject = pmm.getSubject();
        
        sentDate = pmm.getMailDate();        
        
        mailContent = pmm.getMailContent();
        
        htmlMailContent = pmm.getHtmlMailContent();
        
        hasTxt = pmm.getMsgContainsTxt();
        
        hasHtml = pmm.getMsgContainsHtml();
        
        sentDateInLong = pmm.getSentDateInLong();
        
        useMailContent = false;
    }
    
    public boolean validateFromAddress() throws Exception
    {
        logger.log(Level.INFO,"validating from address");
        
        //Checking if from address is empty
        if((fromAddress==null) || (fromAddress.trim().equals("")))
        {
            // A blank address such as three spaces counts as empty; the subject and text go to the
            // error log and to a system-error notice.
            String str = "From address is empty in the e-mail. <br> Hence request is not getting generated out of the e-mail. <br>[Email Subject] :  <br>" + subject + ". <br><br>[Email Content] : " + mailContent + "<br><br>";
            HdServiceDeskUtil.getInstance().populateErrorLog("MAIL_FETCHING","Issue in email processing",str);
	    	WorkOrderUtil.getInstance().notifySystemError("WARNING : Mail Processing",str);
	    	
	    	logger.log(Level.SEVERE,"Issue in Mail processing. Notification mail sent",str);
           
            return false;
        }
        else
        {
            return true;
        }
    }
    
    /**
     * The parameter shadows the field of the same name. A known address gives true with userID
     * set. An unknown address gives false when new senders are not accepted or the address is
     * blocked, and otherwise true with addUserThroEmail set and userID null.
     */
    public boolean validateExistingContactInfo(String fromAddress)throws Exception
    {
    	
    	userID = mailAPI.getExistingUserId(fromAddress);
        
        if(userID != null)
        {
            return true;
        }
        else
        {
            // userID is null here, so checking whether createUserConfigured is true or not.
            if(mailAPI.processEmailFromNewUser() == false)
            {
                String message = "Email is received from a new mail id : " + fromAddress + ".  Configuration is set as NOT to receive email from new email addresses.  Hence going to return null for user id.";
					
				logger.log(Level.SEVERE,message);
								
                return false;
            }
            else
            {
            	if(mailAPI.isBlockedUserMail(fromAddress))
                {
                    // This is a user who is blocked from sending mail. Hence returning false.
					
					String message = "Email is received from a blocked user : " + fromAddress + ". ";
					logger.log(Level.SEVERE,message);

	                return false;
                }
				else
				{
					addUserThroEmail = true;
					return true;
				}
            }
        }
    }
    
    public void processMailContent() throws Exception
    {
    	// The HTML is reduced to text (limit argument 5000) only so the checks below can tell
    	// whether it says anything.
    	if(htmlMailContent != null) {
            htmlMailContentTrimmedString = StringUtil.getInstance().getUnHTMLTrimmedString(htmlMailContent,5000);
            htmlMailContentTrimmedString = htmlMailContentTrimmedString.trim();
        }	
        
        //if HtmlMailContent doesn't contain image, embed we use MailContent
        if(htmlMailContent == null){
            htmlMailContent = mailContent;
            useMailContent = true;
        }
        else{//If it contains img tag
            // Images or embeds keep the HTML even when it has no text, such as a body that is a
            // single img tag. The test is case-sensitive, so an upper-case IMG tag does not count.
            if( htmlMailContent.contains("<img") || htmlMailContent.contains("<embed") ){
            //Don't do any operation, just let the HtmlMailContent tag stay. Just proceed    
            }
            else{//No img tag, and also if htmlMailContent doesn't contain any or only special characters, then use mailContent
                // An HTML body whose text is empty or just "..." falls back to the plain-text
                // body.
                if((htmlMailContentTrimmedString == null) || 
	    			 (htmlMailContentTrimmedString.equalsIgnoreCase(""))  || 
	    			 (htmlMailContentTrimmedString.equalsIgnoreCase("...")))
	    		{
                htmlMailContent = mailContent;
                useMailContent = true;
            }
        }
    }
    }
    
    /**
     * Copies the attachment map and name list into new collections for this mail. Inline files are
     * handled only when hasInLine is exactly "Yes"; modifiedMap records each original name against
     * its new name, and inlineMap is re-keyed to the new name.
     */
    public void getAttachmentDetails(ProcessMailMessage pmm) throws Exception
    {

        logger.log(Level.INFO,"getting attachment details:::{0}",modifiedMap);
        
        fileHash = new Hashtable<String, BufferedInputStream>(pmm.getAttachedFilesMap());
        
        logger.log(Level.INFO,"FFF FFF fileHash : {0}",fileHash);
        
        fileNamesVec = new Vector<String>(pmm.getAttachedFileNamesList());
        
        logger.log(Level.INFO,"FFF FFF fileNamesVec : {0}",fileNamesVec);
        
        hasInLine = pmm.getMsgContainsInline();
        
		if(hasInLine.equals("Yes")){
            Vector inlineFilesNames = pmm.getInlineAttachedFileNamesVec();
            inlineMap = pmm.getInlineAttachedFilesHash();
			logger.log(Level.INFO,"Inline hasmap value is {0}",inlineMap);

            for(int cnt =0 ; cnt < inlineFilesNames.size(); cnt++){                            
                String fName = (String)inlineFilesNames.get(cnt);
				String ext = "";
				// Each inline file is renamed to its position plus its extension: logo.png at
				// index 0 becomes 0.png, while a name with no dot, or whose only dot is first,
				// such as .cfg at index 1, becomes 1.
				if(fName.lastIndexOf(".") > 0) {
                  ext = fName.substring(fName.lastIndexOf("."),fName.length());
				}
                modifiedMap.put(inlineFilesNames.get(cnt), cnt+ext);
				Object val = inlineMap.remove(fName);
                inlineMap.put(cnt+ext,val);
            }            
            logger.log(Level.INFO,"Inline hasmap value in the second location is {0}",inlineMap); //No I18N
        }        
    }
    
    public boolean checkSpamFilterMatch() throws Exception
    {
        logger.log(Level.INFO,"checking spam filter");

        // The filter is checked against a work order built in memory from this mail: title from
        // the subject, a short description (limit argument 500) and full description from the HTML
        // body, the sender as contact, and the to, cc and bcc recipients.
        DataObject dataObj = DataAccessUtil.getInstance().constructDataObject();
	Row woRow = new Row("WorkOrder");
        woRow.set("TITLE",subject);
        Row woDesc = new Row("WorkOrderToDescription");
	// This overwrites the field itself, so createMailMAPObject later carries the modified
	// description.
	htmlMailContent =ProblemAndChangeUtil.getInstance().getModifiedDescription(htmlMailContent);           
        String woDescription = new String(htmlMailContent);
        if(woDescription != null){
            woDescription = StringUtil.getInstance().getUnHTMLTrimmedString(woDescription,500);
        }
        woRow.set("DESCRIPTION",woDescription);
        woDesc.set("FULLDESCRIPTION",htmlMailContent);
        woDesc.set("WORKORDERID", woRow.get("WORKORDERID"));
        
        dataObj.addRow(woDesc);
        dataObj.addRow(woRow);

	Row contactRow = new Row("AaaContactInfo");
        contactRow.set("EMAILID",fromAddress);
        dataObj.addRow(contactRow);

        RequestMailUtil.getInstance().addWorkOrder_RecipientsEntries(toAddress,ccAddress,bccAddress,dataObj);
        
	// checkMailFilter returns false when a filter condition matches. This method then writes to
	// the system log and returns false, so true means the mail may proceed.
	boolean matched = HdServiceDeskUtil.getInstance().checkMailFilter(dataObj);
        if (matched == false)
        {
        	String msg = " Mail Filter condition matched. Hence not adding the email as conversation. \n Sender Name : " + sendersName + "\n From Address : " + fromAddress + "\n Title : " + subject + "\n Description : " + htmlMailContent;
        	logger.log(Level.INFO,msg);
            HdServiceDeskUtil.getInstance().populateSystemLog("Helpdesk", "", msg, "", 2, 4);
            return false;
        }
        else{
            return true;
        }
    }
    
    public void getOtherProperties(ProcessMailMessage pmm) throws Exception
    {
        logger.log(Level.INFO,"getting other properties");
        messageID = pmm.getUniqueMailID();
        inReplyTo = pmm.getInReplyTo();
        referencesHeader = pmm.getReferencesHeader();
        allHeaders = pmm.getAllHeaders();
        inlineId = pmm.getInlineIdNameMapper();
        charset = pmm.getCharset();
        emailPriority = pmm.getXPriority();
        emailSize = pmm.getMailSize();
    }
    
    /**
     * Keys are fixed strings that the consumer reads values by. mail_content holds the chosen
     * body, which may be the plain-text fallback or the filter-modified HTML; plain_text_content
     * holds the text part as parsed.
     */
    public HashMap createMailMAPObject() throws Exception
    {
        logger.log(Level.INFO,"creating mapobject::");
        HashMap newObj = new HashMap();
        newObj.put("senders_name", sendersName);
        newObj.put("from_address", fromAddress);
        newObj.put("to_address", toAddress);
        newObj.put("cc_address", ccAddress);
        newObj.put("bcc_address", bccAddress);
        newObj.put("subject", subject);
        newObj.put("sent_date", sentDate);
        newObj.put("mail_content", htmlMailContent);
        newObj.put("plain_text_content", mailContent);
        newObj.put("file_hash", fileHash);
        newObj.put("filenames_vec", fileNamesVec);
        newObj.put("has_inline", hasInLine);
        newObj.put("inline_map", inlineMap);
        newObj.put("modified_map", modifiedMap);
       
        newObj.put("in_reply_to",inReplyTo);
        newObj.put("ref_header" , referencesHeader);
        newObj.put("all_headers", allHeaders);
        newObj.put("message_id", messageID);
        newObj.put("sent_dateL", sentDateInLong);
        newObj.put("inline_id",inlineId);
        newObj.put("char_set",charset);
        newObj.put("email_priority",emailPriority);
        newObj.put("email_size",emailSize);
        newObj.put("user_id",userID);
        newObj.put("adduser_email", addUserThroEmail);
		newObj.put("isBouncedMail",isBouncedMail);
        return newObj;
    }
     public boolean isValidMailID(String mail){
     	if(mail.contains("@")){
     		mail=mail.substring(mail.indexOf("@"));
     		if(mail.contains(".")){
    		 mail=mail.substring(mail.indexOf("."));
    		 if(mail.length() > 1){
     		 return true;
    		 }
     		}
     	}
     	logger.log(Level.INFO,"Invalid EmailID is configured");
     	return false;
     }
}
