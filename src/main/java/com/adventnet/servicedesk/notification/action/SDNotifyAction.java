/*
 * Drives the compose-and-send flow for e-mail and SMS notifications on requests, contracts,
 * purchase orders, solutions and general users, and manages the per-request reply drafts. One
 * Struts entry point picks a path from request parameters, checked in this order: delete a draft,
 * save or open a draft, access checks for requests, send a review mail, send a composed message,
 * prefill the form from a stored notification, or prefill it from the record's ID. The compose
 * paths fill the SDNotifyForm with subject, body, To and CC, and a later submit reads the same
 * form back to send. Private helpers resolve recipients, CC lists, queues and titles from the
 * database, filtering out incoming-server aliases and group mail IDs. Three helper fields are set
 * once in the constructor and shared by every call.
 */
package com.adventnet.servicedesk.notification.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ResultObject;
import com.adventnet.servicedesk.ServiceDeskErrorCode;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.common.FileGenerator;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.helpdesk.form.BulkEditRequestForm;
import com.adventnet.servicedesk.helpdesk.util.HdAttachmentUtil;
import com.adventnet.servicedesk.helpdesk.util.HdNotificationUtil;
import com.adventnet.servicedesk.helpdesk.util.SDUtil;
import com.adventnet.servicedesk.kbase.form.SolutionForm;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.kbase.util.SolutionCommentsUtil;
import com.adventnet.servicedesk.kbase.util.SolutionDetailsUtil;
import com.adventnet.servicedesk.kbase.util.SolutionUtil;
import com.adventnet.servicedesk.notification.form.SDNotifyForm;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.notification.util.NotificationStringParser;
import com.adventnet.servicedesk.notification.util.NotifyUtil;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.servicedesk.notification.form.NotificationContentForm;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.Message;
import com.calvodex.servicedesk.notification.realtimenotification.NotificationConfig;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.NotificationUtil;
import com.calvodex.servicedesk.security.XSSEncoder;
import com.calvodex.servicedesk.setup.util.DelimiterUtil;
import com.calvodex.servicedesk.utils.ConversationUtil;
import com.calvodex.servicedesk.utils.HdCMDBUtil;
import com.calvodex.servicedesk.utils.WorkOrderToCIUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Struts action behind the notification screens; holds no per-request state of its own beyond the
 * three helper references set at construction.
 */
public class SDNotifyAction extends Action{

    /**
     * Request parameters sometimes carry the literal text "null"; comparisons against this
     * constant treat that text as an absent ID.
     */
    private static final String NULL_STRING = "null";
    /**
     * Shared notification helper used to send mail/SMS, build content and resolve notify-to
     * addresses; assigned once in the constructor.
     */
    private NotificationFactory notificationFactory = null;
    private ServiceDeskUtil sdUtil = null;

    private StringUtil strUtil = null;
    private static Logger logger = Logger.getLogger(SDNotifyAction.class.getName());

    /**
     * Fetches the helper instances eagerly, so a failure here surfaces as a constructor exception
     * rather than a null field later.
     */
    public SDNotifyAction() throws Exception {
	strUtil = new StringUtil();
	sdUtil = ServiceDeskUtil.getInstance();
	notificationFactory = NotificationFactory.getInstance();
    }
    
    /**
     * Each branch below returns before the next one is tested, so the parameter checks act as a
     * priority list: deleteDraft, then draft, then review, then the form's send flag, then
     * notifyid, then id.
     */
    @Override
    public ActionForward execute(ActionMapping mapping, ActionForm form,
	    HttpServletRequest request, HttpServletResponse response)throws Exception {
    	
    	// deletes a single draft of this request.
    	if ( request.getParameter("deleteDraft") != null  )
    	{
    		// Only technicians may delete drafts; any other user type is sent to the AuthError
    		// forward before any parameter is parsed.
    		if(!"Technician".equals(ServiceDeskUtil.getInstance().getUserType())){
        		return mapping.findForward("AuthError");
        	}
    		String draftID = request.getParameter("deleteDraft");
       		String woID = request.getParameter("woID");
    			
    		try
    		{
    			// deleteDraft throws unless the draft belongs to the current user and this
    			// request, so such a refusal lands in the catch below and is only logged.
    			deleteDraft( new Long(draftID), new Long(woID) );
    		}
    		catch (Exception e)
    		{
    			String msg = "Exception while trying to delete the draft ID= " +  draftID;
     	    	logger.log(Level.SEVERE, msg );
     	    	sdUtil.populateErrorLog("Helpdesk", msg+" "+e.getMessage(), "");
    		}    			    
    		// Returning null tells Struts not to forward anywhere; the caller receives whatever
    		// the response already holds, which here is nothing.
    		return null;		
    	}
    		 	
    	String draftID = null;
    	// Draft entries saving
    	String draft = request.getParameter("draft");    	
    	// With no draftID the draft fields are saved and the savedDraft forward ends the call;
    	// with a draftID the stored draft is loaded into draftProps and processing falls through
    	// to the compose paths below.
    	if( draft != null )
    	{
    		if(!"Technician".equals(ServiceDeskUtil.getInstance().getUserType())){
        		return mapping.findForward("AuthError");
        	}
    		logger.log(Level.INFO, "============ draft ============={0}", draft);
       	 	draftID = request.getParameter("draftID");
       	 	if(draftID == null) {
             	saveDrafts(request);
             	return mapping.findForward("savedDraft");
            }
            //Open a drafted message
       	 	logger.log(Level.INFO, "============ draftID ============={0}", draftID);
            Hashtable draftInfo = new Hashtable();
            // The draft is read by its primary key alone; the ownership check that deleteDraft
            // performs is not repeated when opening.
            Criteria crit = new Criteria(Column.getColumn("Drafts", "DRAFTID"), new Long(draftID), QueryConstants.EQUAL);
            DataObject dataObj = DBUtilities.getInstance().getRows("Drafts", crit);
            Row row = dataObj.getRow("Drafts");
             
    		draftInfo.put("TOADDRESS", (String)row.get("TOADDRESS"));
             draftInfo.put("CC", (String)row.get("CC"));
             draftInfo.put("SUBJECT", (String)row.get("SUBJECT"));
             draftInfo.put("DESCRIPTION", (String)row.get("DESCRIPTION"));
    		request.setAttribute("draftProps", draftInfo);
    	}
  	    
    	String reviewMail = request.getParameter("review");
    	ResourceBundle bundle = ResourcesUtil.getInstance().getResourceBundle(request);
    	SDNotifyForm f = (SDNotifyForm)form;
    	logger.log(Level.INFO, " f.getSend() ============ {0}", f.getSend());
    	// draftID is non-null only when a stored draft is being opened, so the form carries that
    	// ID back to the page for later update or delete.
    	f.setDraftID(draftID);
    	String module = request.getParameter("notifyModule");
    	// Mode defaults to E-Mail; the only other value acted on below is SMS, which switches the
    	// sender method.
    	String mode = "E-Mail";
    	if(request.getParameter("mode")!=null) {
    	    mode = request.getParameter("mode");
    	}
    	request.setAttribute("mode", mode);
    	String id = request.getParameter("id");
    	String notifyTo = request.getParameter("notifyTo");
        System.out.println("notifyTo::::"+notifyTo);
    	String orgReqIDStr = request.getParameter("orgReqIDStr");
    	request.getParameter("queueId");
    	String inReplyTo = request.getParameter("inReplyTo");
    	request.getParameter("notifyType");
    	String notifyid = request.getParameter("notifyid");
    	// The logged-in user's ID is passed to the SMS sender as the originator.
    	Long userid = ServiceDeskUtil.getInstance().getUserId();
    	logger.log(Level.INFO, "Orig req id as parameter : {0}", orgReqIDStr);
    	Long woId = null;
    	String reopenAction = null;
    	// For requests the work order is taken from orgReqIDStr when present, otherwise from id,
    	// and the user must have access to it before any branch runs.
    	if ("Request".equalsIgnoreCase(module)){
    	   woId = (orgReqIDStr!=null) ? Long.valueOf(orgReqIDStr) : Long.valueOf(id);
    	   DataObject woDo = WorkOrderUtil.getInstance().getWorkOrderPersonality(woId);
    	   if(!WorkOrderUtil.getInstance().checkUserAccessPersmission(Long.valueOf(woId), woDo)){
    	       return mapping.findForward("AuthError"); 
    	   }
    	   String utype = HdServiceDeskUtil.getInstance().getUserType();
    	   // Requesters may only add conversations, and only when replies are allowed on the
    	   // request or when reopen is enabled and this reply is a Reopen action; every other
    	   // notify type is denied to them.
    	   if("ADDCONVERSATION".equalsIgnoreCase(notifyTo))
    	   {
    		   reopenAction = request.getParameter("actionPerformed");
    		   boolean replyAllowed = WorkOrderUtil.getInstance().checkReplyAction(woId);
    		   if("Requester".equalsIgnoreCase(utype) && !replyAllowed){
    			   if( ServiceDeskUtil.getInstance().getReqReOpenOption().equalsIgnoreCase("true") && "Reopen".equalsIgnoreCase(reopenAction))
    				   // user can add conversation when he tries to re-open a closed request
    			   	   replyAllowed = true;
    			   else
    			   return mapping.findForward("AuthError");
    		   	}
    	   }
    	   else{
    	   	if("Requester".equalsIgnoreCase(utype)){
    	   		return mapping.findForward("AuthError"); 
    	   	}
    	   }
    	}
    	// A review mail goes out as a bare mail to the given address with no CC, content type or
    	// attachments, and always ends at the reviewDraft forward whatever the outcome.
    	if(reviewMail!=null) {
    	    String toAdd = request.getParameter("reviewEmail");
    	    String subject = request.getParameter("reviewSubject");
    	    String description = request.getParameter("reviewDesc");
    	    String messageID = null;
    	    try {
    	        messageID = notificationFactory.sendMailNotification(toAdd, subject, description, null, null, null);
    	    } catch (ServiceDeskException e) {
    	        String msg = "Exception while trying to send mial";   
    	        logger.log(Level.SEVERE, msg,e );
    	       
    	        // Messages keyed by error-code names; handleException picks the one matching the
    	        // exception's code and falls back to Default_Message.
    	        Hashtable ht = new Hashtable();
    	        ht.put("ER_OUTGOING_MAILSERVER_NAME", "Outgoing mail server name is not configured properly. It could be null or empty.");
    	        ht.put("ER_GETTING_FROM_ADDRESS", "Problem occured while fetching the from address for the notification to be sent. Default system account ServiceDesk would have been corrupted.");
    	        ht.put("ER_WRONGLY_FORMATTED_ADDRESS", "Wrongly formatted e-mail address. Check for correct format.");
    	        ht.put("Default_Message", "Problem while sending E-mail.");
    	        sdUtil.handleException(e.getErrorCode(), request, ht);
    	        request.setAttribute("reviewMailStatus", "failed");
    	    }
    	    // reviewMailStatus stays "failed" when the send threw, because messageID is then still
    	    // null.
    	    if(messageID!=null) {
    	        request.setAttribute("reviewMailStatus", "success");
    	    }	    
    	    return mapping.findForward("reviewDraft");
    	}
    	// A non-null send value means the compose form was submitted; everything in this block
    	// sends the message, records it and then returns the success forward.
    	if(f.getSend()!=null) {
    	    Long longID = new Long(f.getId());
    	    String orgReqIDStr1 =  f.getOrgReqIDStr();
    	    String toAddress = f.getTo();
    	    String ccAddress = f.getCcAddress();
    	    String userID = f.getUserID();
    	    String title = f.getSubject();
    	    String content = f.getDesc();
    	    
	    // The body is wrapped in a paragraph so the later image, CC-append and conversation steps
	    // all see HTML.
	    content = "<p>" + content + "</p>";
    	    
	    try {
        	    String [] images = request.getParameterValues("INLINEIMAGES");
        	    String mod = request.getParameter("MOD_IND");
        	    // Solution bodies carry their inline images as img tags, so the image names are
        	    // pulled from the markup instead of the INLINEIMAGES parameter.
        	    if(module.equals("Solution")) {
        		mod = "Solution";
        		String dataTemp = content.substring(0);
        		
        		String imgStr = null;
        	        ArrayList<String> imgs = new ArrayList<String>();
        		// Each pass cuts the text just past the opening quote of the next img src
        		// attribute and keeps the part after the last slash; for img src="/a/b/x.png" the
        		// loop collects x.png, then continues with the remaining text.
        		while( dataTemp.indexOf("img src=")>0 ) 
        		{		
        			String temp1 = dataTemp.substring( 0, dataTemp.indexOf("img src=") + 9);
        			dataTemp = dataTemp.substring( dataTemp.indexOf("img src=") +9 );
        			imgStr = dataTemp.substring( 0, dataTemp.indexOf("\"") );
        			imgs.add( imgStr.substring(imgStr.lastIndexOf("/")+1) );
        			dataTemp = dataTemp.substring( 0 );
        		}
        		// The parameter-supplied image list is replaced only when at least one img tag was
        		// found.
        		if( imgs.size() > 0 ) {
        		    images = imgs.toArray(new String[ imgs.size() ]);
        		}
        	     }
        	    // Rewrites inline image URLs for the given request and module; if an image file is
        	    // gone the FileNotFoundException leaves the content as it was.
        	    content = ServiceDeskUtil.getInstance().updateImageURLInData(content, new Long(orgReqIDStr1), images, mod, (String)null, request.getRealPath("/") );
        	    	
    	    } catch(FileNotFoundException fnfe) {
    	    	fnfe.printStackTrace();
    	    	logger.log(Level.INFO, "Inline image added earlier would have been deleted. So using the original content itself");
    	    }	    
    	    String module1 = f.getModule();
    	    String notifyTo1 = f.getNotifyTo();
    	    String contentType = f.getContentType();
    	    String fileAttachments = "";
    	    
    	    /*
    	     * Hidden variable attSize holds the size of each attachment. It is
    	     * submitted as an input array parallel to attach.
    	     */
    	 	String attachArray[] = request.getParameterValues("attach");
			String[] attachSizeArray = request.getParameterValues("attSize");
			String attachSize ="";
    	 	// attach and attSize are parallel arrays, joined into two comma lists in the same
    	 	// order; for attach [a.txt, b.pdf] and attSize [10, 20] this gives "a.txt,b.pdf" and
    	 	// "10,20". attSize must have at least as many entries as attach.
    	 	if (attachArray != null) {
		    for (int i = 0; i < attachArray.length; i++) {
				fileAttachments = fileAttachments + attachArray[i];
				attachSize = attachSize + attachSizeArray[i];
				if (i != attachArray.length - 1) {
				    fileAttachments = fileAttachments + ",";
				    attachSize = attachSize + ",";
				}
			}
		    }
			String attachFiles[] = null;
			try {
			    // Turns the uploaded attachment names into the file array handed to the mail
			    // sender.
			    attachFiles =	NotificationFactory.getInstance().getAttachmentArray(request,fileAttachments);
			    // existingFilePaths lists files already on the server (for example attachments of
			    // the message being forwarded) that are appended to the upload list.
			    if(request.getParameter("existingFilePaths")!=null){
			    	
			    	ArrayList list = new ArrayList();
			    	for(int cnt=0;cnt<attachFiles.length;cnt++)
			    	{
			    		list.add(attachFiles[cnt]);
			    	}
			    	String[] existingPaths = request.getParameterValues("existingFilePaths");
			    	for(int cnt=0;cnt<existingPaths.length;cnt++)
			    	{
			    		String existingPath = existingPaths[cnt];
			    		// The canonical form of each path must lie inside the fileAttachments
			    		// directory; adding the trailing separator keeps a sibling such as
			    		// fileAttachmentsOld from matching, and a path that resolves elsewhere
			    		// aborts the whole attachment step.
			    		if(!new File(existingPath).getCanonicalPath().startsWith(new File(AttachmentUtil.getInstance().getAbsolutePath(".."+File.separator+"fileAttachments")).getCanonicalPath()+File.separator)){
			    			throw new Exception("Invalid attachment path: "+existingPath);
			    		}
			    		list.add(existingPath);
			    		int lastIndex = existingPath.lastIndexOf(File.separator);
			    		
			    		if(lastIndex>-1){
			    		String fileName = existingPath.substring(lastIndex+1);
			    		// Each existing file is also copied into a per-user Notifications folder
			    		// under the server home, named by the current user's ID.
			    		String fileDir = System.getProperty("server.home")+File.separator+"bin"+File.separator+"Attachments"+
	    				File.separator+"Notifications"+File.separator+ServiceDeskUtil.getInstance().getUserId().toString();
			    		new File(fileDir).mkdirs();
			    		String newFilePath = fileDir + File.separator + fileName;
			    		
			    		FileGenerator fGen = new FileGenerator();
			    		// A failed copy is logged at FINE only; the original path has already been
			    		// added to the send list, so the mail still carries the file.
			    		try{
			    		fGen.copyFile(existingPath, newFilePath);
			    		}catch(Exception e){
			    			
			    			logger.log(Level.FINE,"Exception while copying files"+e);
			    			
			    		}
			    		
			    		
			    		// Comma separators are added only when the lists already hold something,
			    		// so the name and size lists stay aligned with each other.
			    		if(!"".equals(fileAttachments))
			    		fileAttachments = fileAttachments + ",";
			    		if(!"".equals(attachSize))
			    		attachSize = attachSize + ",";
			    		fileAttachments = fileAttachments + fileName;
			    		// The size recorded is the length of the original file, not of the copy.
			    		attachSize = attachSize + new File(existingPath).length();
			    		
				    	}
			    	}
			    	// The uploaded and existing files are merged into one array for the mail
			    	// sender.
			    	attachFiles = (String[])list.toArray(new String[0]);
			    	}
			}
			catch (Exception e) {
			    String msg = "Exception while trying to send notification for "+module1+" ID : "+longID;   
			    logger.log(Level.SEVERE, msg,e );
			    Hashtable ht = new Hashtable();
			    ht.put("ER_OUTGOING_MAILSERVER_NAME", "Outgoing mail server name is not configured properly. It could be null or empty.");
			    ht.put("ER_GETTING_FROM_ADDRESS", "Problem occured while fetching the from address for the notification to be sent. Default system account ServiceDesk would have been corrupted.");
			    ht.put("ER_WRONGLY_FORMATTED_ADDRESS", "Wrongly formatted e-mail address. Check for correct format.");
			    ht.put("Default_Message", "Problem while sending E-mail.");
			    request.setAttribute("status", "failed");
			    if(module1.equals("Request")) {
					sdUtil.populateErrorLog("Helpdesk", msg+" "+e.getMessage(), "");
				}
				else {
					sdUtil.populateErrorLog(module1, msg+" "+e.getMessage(), "");
				}
			}
			
    	    logger.log(Level.FINE, " fileAttachments --- {0}", fileAttachments);
    	    logger.log(Level.FINE, " content {0}", content);
    	    SDResourceBundle bnd = new SDResourceBundle(request);
    	    String replyStatus=null;
    	    DataObject woDO = null;
    	    // Conversation entries are created only when the pressed button's label equals the
    	    // localized "add" text and the target is ADDCONVERSATION; every other submit takes the
    	    // plain send path in the else branch.
    	    if(f.getSend().equals(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.hold.add")) && notifyTo1.equals("ADDCONVERSATION")){  
    	    	try{
        	    // A trailing pair of br tags is trimmed so the stored conversation does not end
        	    // with blank lines.
        	    if(content.endsWith("<br /><br />")){
        	    	int index = content.lastIndexOf("<br /><br />");
        	    	logger.log(Level.INFO, "index", index);
        	    	if(index != -1){
        	    	content = content.substring(0, index);
        	    	}
        	    }	
    	    	
    	    	woDO = WorkOrderUtil.getInstance().getWorkOrderPersonality(new Long(orgReqIDStr1));
    	    	Long parentOwnerID = (Long)woDO.getFirstValue("WorkOrderStates" , "OWNERID");
    	    	Long serviceID = (Long)woDO.getFirstValue("WorkOrder" , "SERVICEID");
    	    	Long ciID = (Long) woDO.getFirstValue("WorkOrder" , "CIID");
    	    	// Adding a conversation bumps the request counters of every CI associated with the
    	    	// work order, and of its service when one is set.
    	    	if ( ciID != null )   {
    	    		HdCMDBUtil
    	    		.getInstance()
    	    		.incrementCount(WorkOrderToCIUtil.getInstance().getAssociatedCIIDs(woDO),
    	    				"Request");
    	    	}
    	    	 if( serviceID != null ) {
    	    		 HdCMDBUtil.getInstance().incrementCount( serviceID, "Request","service");
    	    	 }
    	    	 
    	    	 HashMap conversationDetails = new HashMap();
    	    	 conversationDetails.put("TITLE", title);
    	    	 conversationDetails.put("PARENTWOID",Long.parseLong(orgReqIDStr1));
    	    	 boolean addConversationDescAttachment = false;
    	    	 // Bodies shorter than the configured size are stored whole; longer ones store a
    	    	 // trimmed, tag-free preview and the full HTML is saved as an attachment. With a
    	    	 // size of 2000 and a 2500-character body, the preview holds 2000 characters and
    	    	 // the attachment holds all 2500.
    	    	 int descsize = (int)ServiceDeskUtil.getInstance().getConvNotifDesecriptionSize();
    	    	 if(content.length() < descsize){
    	    		 conversationDetails.put("DESCRIPTION", content);
    	    	 }
    	    	 else{
    	       		 conversationDetails.put("DESCRIPTION", StringUtil.getInstance().getUnHTMLTrimmedString(content,descsize));
    	    		addConversationDescAttachment =true;
    	    	 }
    	    	 // The entry is recorded as a requester reply.
    	    	 conversationDetails.put("MODE", "REQUESTER_REPLY");
    	    	 // The conversation rows must exist first, because the attachment, history and
    	    	 // notification steps below all need the new CONVERSATIONID and REQUESTERID.
    	    	 DataObject dobj = WorkOrderUtil.getInstance().addConversationEntries(conversationDetails);
    	    	 ConversationUtil.getInstance().setParentRequestProperties(Long.parseLong(orgReqIDStr1),reopenAction);
    	    	 Row conversationRow = dobj.getFirstRow("Conversation");
    	    	if(addConversationDescAttachment)
    	    		ConversationUtil.getInstance().addConversationAsAttachment((Long)conversationRow.get("CONVERSATIONID"), content, dobj);
    	    	AttachmentUtil.getInstance().addAttachments(fileAttachments,attachSize,"Conversation",(Long)conversationRow.get("REQUESTERID"),(Long)conversationRow.get("CONVERSATIONID"), new Long(System.currentTimeMillis()));
    	    	if(fileAttachments!=null && !fileAttachments.equals("")) {
					HdAttachmentUtil.getInstance().updateConversationAttachments((Long)conversationRow.get("CONVERSATIONID"));
				}	
    	    	HdServiceDeskUtil.getInstance().addHistoryForConversation(Long.parseLong(orgReqIDStr1), (Long)conversationRow.get("CONVERSATIONID"), ServiceDeskUtil.getInstance().getUserId());
    	    	request.setAttribute("woID", new Long(orgReqIDStr1));	
    	    		
    			logger.log(Level.INFO, "parentOwnerID::::::",parentOwnerID);	
    			ArrayList woList = new ArrayList();
    			woList.add(new Long(orgReqIDStr1));
    	    	// The request's current owner is notified with the technician thread template,
    	    	// passing the new conversation data.
    	    	WorkOrderUtil.getInstance().notifyOnRequest(woList, parentOwnerID,"Technician_Thread",null,dobj);
    	    	  request.setAttribute("status", "success");
    	    	  request.setAttribute("module", module1);
    	    	  ServiceDeskUtil.addSuccessMessage(request, "Sent successfully.");
    	    	} catch (Exception e) {
    	    	request.setAttribute("status", "failed");
    	    	ServiceDeskUtil.addFailureMessage(request, "Error occured while sending.",true);
    	    	e.printStackTrace();    
    	    	}
 			  // Duplicate addresses are dropped from CC; when any remain, the conversation is
 			  // mailed to them as the To list with an empty CC, and the body is wrapped in the CC
 			  // reply-append text.
 			  ccAddress = StringUtil.getInstance().removeDuplicateString(ccAddress, ",");
 			  String messageID = null;
    	    	if(ccAddress != null && !ccAddress.equals("")){
    	    		  toAddress = ccAddress;
     				 ccAddress = "";
    		    	try {
    		    		content = bnd.getString("sdp.common.cc.replyappend", new Object[] {content});
    		    		messageID = notificationFactory.sendMailNotification(toAddress, title, content, ccAddress, contentType, attachFiles, null, null, inReplyTo);
    		    	
    		    	}
    			    catch (ServiceDeskException e) {
    		        	String msg = "Exception while trying to send notification for "+module1+" ID : "+longID;   
    			        logger.log(Level.SEVERE, msg,e );
    			        Hashtable ht = new Hashtable();
    			        ht.put("ER_OUTGOING_MAILSERVER_NAME", "Outgoing mail server name is not configured properly. Contact your administrator.");
    			        ht.put("ER_WRONGLY_FORMATTED_ADDRESS", "Wrongly formatted e-mail address. Check for correct format.");
    			        ht.put("Default_Message", "Problem while sending E-mail.");
    			        sdUtil.handleException(e.getErrorCode(), request, ht);
    			        request.setAttribute("status", "failed");
    			        sdUtil.populateErrorLog("Helpdesk", msg+" "+e.getMessage(), "");
    			    }  
    		      	// Only a mail that returned a message ID is logged in the Notification table
    		      	// (as public) and linked to the work order; otherwise the reply is reported as
    		      	// failed.
    		      	if(messageID!=null)
    		      	{
    		      		replyStatus="success";
    	    	    	Long notificationID  = null;	
    			        Long techID = null;
    			        try {
    			        	boolean isPublic = Boolean.TRUE;
    			            notificationID = notificationFactory.populateNotificationTable(null, null, title, content, notifyTo1, messageID, toAddress, ccAddress, fileAttachments, attachSize, null,isPublic);
    			        } catch (ServiceDeskException sde) {
    			            String msg = "Exception while trying to populate table Notification, for notification sent for "+module1+" ID : "+longID;   
    			            sde.printStackTrace();
    			            logger.log(Level.SEVERE, msg);
    			            sdUtil.populateErrorLog("Helpdesk", msg, "");
    			        }
    			        logger.log(Level.FINE, " notificationID from SDNotifyAction *************** {0}",notificationID);
    			        if(notificationID!=null) {
    			            try {
    			                if(orgReqIDStr1!=null && !orgReqIDStr1.equals("")) {
    			                    request.setAttribute("woID", new Long(orgReqIDStr1));
    			                    // orgReqIDStr is cleared on the form after use, so a reused
    			                    // form does not point the next send at the same request.
    			                    f.setOrgReqIDStr(null);
    			                    sdUtil.populateNotifyWO(notificationID, new Long(orgReqIDStr1), notifyTo1, false);
    			                }
    			                else {
    			                    sdUtil.populateNotifyWO(notificationID, longID, notifyTo1, false);
    			                }			            				            				
    			            } catch (ServiceDeskException sde) {
    			                String msg = "DataAccessException while trying to populate table Notify_WorkOrder, for notification sent for Request ID : "+longID;   
    			                sde.printStackTrace();
    			                logger.log(Level.SEVERE, msg);
    			                sdUtil.populateErrorLog("Helpdesk", msg+" "+sde.getMessage(), "");
    			            }
    			            
    			        }
    			        request.setAttribute("status", "success");
    			        request.setAttribute("module", module1);
    			        ServiceDeskUtil.addSuccessMessage(request, "Sent successfully.");
    		      	} else {
    			        replyStatus="failure";
    			        request.setAttribute("status", "failed");
    			        ServiceDeskUtil.addFailureMessage(request, "Error occured while sending.",true);
    			          
    			    }  
    		      	
    	    	}
            } else {
           				// Plain send path: deliver the message, optionally change the request
           				// status, record the notification and run the per-module follow-ups.
           				String messageID = null;
           				try{
           				    Long iQueueId = null;
           				    // For non-HTML content types every br tag, in any letter case and with
           				    // or without a slash, becomes a newline; "a<BR />b" becomes "a" and
           				    // "b" on two lines.
           				    if(contentType != null && !"text/html".equals(contentType)) {
           					content =  content.replaceAll("(?i)<br */?>", "\n");
           				    }
           				    // The queue whose sender settings the mail should use is looked up
           				    // from the original request ID first, then from id; blank or literal
           				    // "null" values skip the lookup.
           				    if(orgReqIDStr1!=null && !orgReqIDStr1.equals("") && !orgReqIDStr1.equals(NULL_STRING)) {
           					iQueueId = getQueueId(Long.parseLong(orgReqIDStr1));
           				    }
           				    else if(id!=null && !id.equals("") && !id.equals(NULL_STRING)){
           					iQueueId = getQueueId(Long.parseLong(id));
           				    }
           				    // SMS uses woId, which is set only when the module parameter is
           				    // Request.
           				    if(mode.equals("SMS")) {
           				    	messageID = notificationFactory.sendSMSNotification("Request", woId, toAddress, title, content, new Long(userid));
           				    }
           				    else {
		           				    // The mail overload is chosen by what is known: queue plus
		           				    // user, queue only, or neither.
		           				    if(iQueueId!=null) {
		           					if(userID != null && !userID.equals("")) {
		           					    messageID = notificationFactory.sendMailNotification(toAddress, title, content, ccAddress, contentType, attachFiles, new Long(userID), iQueueId, inReplyTo);
		           					}
		           					else { 
		           					    messageID = notificationFactory.sendMailNotification(toAddress, title, content, ccAddress, contentType, attachFiles, iQueueId,inReplyTo);
		           					}
		           				    }
		           				    else {
		           				    messageID = notificationFactory.sendMailNotification(toAddress, title, content, ccAddress, contentType, attachFiles, inReplyTo);
		           				    }
				            }			            				
	           				}
	           				catch (ServiceDeskException e) {
	           					String msg = "Exception while trying to send notification for "+module1+" ID : "+longID;   
	           					logger.log(Level.SEVERE, msg,e );
	           						
	           						Hashtable ht = new Hashtable();
	           						ht.put("ER_OUTGOING_MAILSERVER_NAME", "Outgoing mail server name is not configured properly. It could be null or empty.");
	           						ht.put("ER_GETTING_FROM_ADDRESS", "Problem occured while fetching the from address for the notification to be sent. Default system account ServiceDesk would have been corrupted.");
	           						ht.put("ER_WRONGLY_FORMATTED_ADDRESS", "Wrongly formatted e-mail address. Check for correct format.");
	           						ht.put("Default_Message", "Problem while sending E-mail.");
	           						sdUtil.handleException(e.getErrorCode(), request, ht);
	           						request.setAttribute("status", "failed");
	           					    if(module1.equals("Request")) {
	           							sdUtil.populateErrorLog("Helpdesk", msg+" "+e.getMessage(), "");
	           						}
	           						else {
	           							sdUtil.populateErrorLog(module1, msg+" "+e.getMessage(), "");
	           						}
	           				}
           				        // Without a message ID the literal text "failure" is written
           				        // straight to the response and the call returns null, so no status
           				        // change, notification record or follow-up happens.
           				        if(messageID==null)
           				        {  
           				        	replyStatus="failure";
           				            request.setAttribute("status", "failed");
           				            ServiceDeskUtil.addFailureMessage(request, "Error occured while sending.",true);
	           				        PrintWriter out = response.getWriter();
	           				        out.print("failure");
	           				        out.close();
	           				        return null;
	           				     
           				        }
           				        
           				    else
           				    	replyStatus="success";
           				    // A status change requested along with the reply is applied only after
           				    // the mail was sent.
           				    if(request.getParameter("selectStatus") != null && request.getParameter("selectStatus").trim()!= ""){
           				    	String changeStatus = request.getParameter("selectStatus");
	           				    String requestID = orgReqIDStr != null ?orgReqIDStr :id;
           			
           				    	// A blank or "null" status value leaves the request untouched.
           				    	if((changeStatus != null) && (changeStatus.trim().equals("")) || changeStatus.trim().equalsIgnoreCase("null")) {
	      							
	      						}
	      						else{
	      							boolean statusUpdationFailed = false;
	      		    		    	// The bulk-edit form carries the new status and optional
	      		    		    	// comment into updateRequest.
	      		    		    	BulkEditRequestForm form1 = new BulkEditRequestForm();
	      		    			    form1.setInitialValues();
	      		    			    
	      		    			    if(request.getParameter("statusChangeComment") != null)
	      		    			    {
	      		    			    	String statusComment = request.getParameter("statusChangeComment");
	      		    			    	form1.setStatusComment(statusComment);
	      		    			    	
	      		    			    }
	      		    			    
	      		    			    form1.setStatus(changeStatus);
	      		    			    String reqScheme = null;
	      		    			    Hashtable<String,String> closeParams = new Hashtable<String,String>();
	      		    			    ArrayList notFilled = new ArrayList();
	      		    				try{
	      		    			    // Moving to a status named Closed goes through the closing
	      		    			    // rules; missing mandatory fields are gathered in notFilled
	      		    			    // and thrown as a ServiceDeskException that the catch below
	      		    			    // reports.
	      		    			    if(SDUtil.getStatusName(new Long(changeStatus), "Open").equals("Closed")){
	      		    			    	Boolean canClose = WorkOrderUtil.getInstance().checkClosability(requestID.toString(),notFilled);
	      		    			    	if(!canClose)
	      		    			    	{
	      		    			    		ResultObject resultObj = new ResultObject();
	      		    			    		resultObj.setAttribute("CANNOT_CLOSE_REQUEST", true);
	      		    			    		resultObj.setAttribute("MANDATORY_CLOSE_FIELDS", notFilled);
	      		    			    		ServiceDeskException cannotCloseReq = new ServiceDeskException("Request Closing Rule Violation. Request cannot be closed");
	      		    			    		cannotCloseReq.setErrorCode(ServiceDeskErrorCode.MANDATORY_CLOSE_FIELDS_VIOLATION);
	      		    			    		cannotCloseReq.setResultObj(resultObj);
	      		    			    		throw cannotCloseReq;
	      		    			    		
	      		    			    	}
	      		    			    	reqScheme = request.getScheme();
	      		    			    	try{
	      		    			    		// Only the close parameters actually present are
	      		    			    		// passed, because a Hashtable cannot hold null values.
	      		    			    		putIfNotNull(closeParams, "CLOSURECODE", request.getParameter("closureCode"));
	      		    			    		putIfNotNull(closeParams, "CLOSECOMMENT", request.getParameter("closeComment"));
	      		    			    		putIfNotNull(closeParams, "CLOSEACCEPTED", request.getParameter("closeAccepted"));
	      		    			    		putIfNotNull(closeParams, "CLOSURECOMMENT", request.getParameter("requestclosurecomment"));
	      		    			    		putIfNotNull(closeParams, "markFCR", request.getParameter("markFCR"));
	      		    			    	}catch(Exception e){}
	      		    			    	WorkOrderUtil.getInstance().closeRequest(requestID, ServiceDeskUtil.getInstance().getUserId(), reqScheme, closeParams);
		      		    			    }else{
	      		    			    	// Any other status is applied as a request update, after
	      		    			    	// which an on-hold schedule is stored when onHoldSet1 is
	      		    			    	// ONHOLD, using the @@@1-suffixed fields for the resume
	      		    			    	// status, date and comment.
	      		    			    	WorkOrderUtil.getInstance().updateRequest(requestID.toString(),form1, request, true);
	      		    			    	String scheduleDateStr = request.getParameter("date1@@@1");
		      							 Long schedule = null;
		      							 String changeStatusStr = request.getParameter("selectedStatus@@@1");
		      							 Long changeStatusTo = null;
		      							 String onHoldCommentsStr = request.getParameter("onHoldComments@@@1");
		      							 String onHoldSetStr = request.getParameter("onHoldSet1");
		      							 Long woID = null;
		      							 if (onHoldSetStr != null && onHoldSetStr.equals("ONHOLD")){
		      								 if(changeStatusStr != null && !changeStatusStr.equals("") && ! changeStatusStr.equals("null")){
		      								 changeStatusTo = Long.valueOf(changeStatusStr);
		      								 }
		      								 
		      								if(scheduleDateStr != null && !scheduleDateStr.equals("") && !scheduleDateStr.equals("null") && changeStatus !=null){
		      									 // The schedule date arrives as a number and is
		      									 // parsed as a long.
		      									 schedule = Long.parseLong(scheduleDateStr);
		      		      							
		      									 
		      								}
		      								if(orgReqIDStr != null && !orgReqIDStr.equals("") && !orgReqIDStr.equals("null"))
		      		      									woID =Long.valueOf(orgReqIDStr);
		      								if(onHoldCommentsStr != null){
		      									// A blank or "null" on-hold comment is stored as no
		      									// comment.
		      									if(onHoldCommentsStr.trim().equals("") || onHoldCommentsStr.trim().equals("null")){
		      										onHoldCommentsStr = null;
		      									}
		      								}
		      								Boolean scheduleEntry = WorkOrderUtil.getInstance().storeOnHoldSchedule(woID, changeStatusTo, schedule, HdServiceDeskUtil.getInstance().getUserId(), onHoldCommentsStr);
		      								if(scheduleEntry == Boolean.TRUE){
		      									logger.log(Level.INFO,"ONHOLD SCHEDULER ENTRY SUCCESS FOR REQUEST "+woID); 
		      								}
		      							}
	      		    					
	      		    			      
	      		    			    }
	      		    				}
	      		    				catch (ServiceDeskException ex) {
	      		    					// Status errors are handed to requestNotCompleted; for
	      		    					// error code 80000 the exception's REASON is shown
	      		    					// HTML-encoded in the session failure message and written
	      		    					// with ACTION_INFO to the system log.
	      		    					WorkOrderUtil.getInstance().requestNotCompleted(requestID, request, ex);
	      		    				
	      		    					int statusCode = ex.getErrorCode();
	      		    					if (statusCode== 80000) {
	      		    					  String negateComments = (String)ex.getResultObj().getAttribute("REASON"); 
	      		    					    HdServiceDeskUtil.addFailureMessageToSession(request, MessageFormat
	      		    					      .format(ResourcesUtil.getInstance().getResourceBundle(request)
	      		    					      .getString("sdp.request.operation.denied"), XSSEncoder
	      		    					    .getInstance().encodeHTML(negateComments)), false);
	      		    					  String actionDetails = (String)ex.getResultObj().getAttribute("ACTION_INFO"); 
	      		    				        String loggedInUserName = ServiceDeskUtil.getInstance().getUserName(ServiceDeskUtil.getInstance().getUserId());
	      		    				        String msg = "Negate action : Status edit for WorkOrderID : "+requestID+" by User : "+loggedInUserName +" is denied by System. Reason : "+negateComments;
	      		    				         logger.log(Level.INFO, msg);
	      		    				        ServiceDeskUtil.getInstance().populateSystemLog("Request", "", msg ,actionDetails, 1, 2);
	      		    					} 
	      		    				}
	      		    				catch(Exception ue){
	      								logger.log(Level.SEVERE,"Exception occurred while updating the status"+requestID,ue);
	      							}
	      							logger.log(Level.INFO,"STATUS CHANGE of "+id+"to"+request.getParameter("selectStatus")+" By MAIL");
	      			    			
	      						}
	      						
	      					}
                            logger.log(Level.FINE, " module1 "+ module1);
           				    logger.log(Level.FINE, " notifyTo1 {0}, user id {1}", new Object[]{notifyTo1, userID});
           				    Long notificationID  = null;	
	           				String notifyType = request.getParameter("notifyType");
		           			// Forwarded solutions are sent but not recorded in the Notification
		           			// table.
		           			if(!notifyType.equals("solutionForward")){
		           				try {
			           				// With no target user the notification is recorded under the
			           				// system user.
			           				if(userID==null || userID.equals("")) {
				           				Long systemId = HdServiceDeskUtil.getInstance().getSystemUser();
				           				if(systemId != null) {
				           					userID = systemId.toString();
				           				}
			           				}
			           				boolean isPublic = Boolean.FALSE;
			           				if(module1.equals("Request")){
			           					Long requesterid=null;
			           					
			           						requesterid = WorkOrderUtil.getInstance().getWorkOrderRequesterID(new Long(orgReqIDStr1));

			           					   String requesterEmailId = notificationFactory.getNotifyToAddress(new Long(requesterid),"E-Mail");
			           					Long oboID = WorkOrderUtil.getInstance().getWorkOrderOBOID(new Long(orgReqIDStr1));
			           					String oboEmailId = null;
			           					if(oboID!=null){
			           			           oboEmailId = NotificationFactory.getInstance().getNotifyToAddress(oboID,"E-Mail");
			           					}
			           	 
			           					requesterEmailId=requesterEmailId!=null?requesterEmailId.toLowerCase():null;
			           					toAddress=toAddress!=null?toAddress.toLowerCase():null;
			           					ccAddress=ccAddress!=null?ccAddress.toLowerCase():null;
			           					oboEmailId=oboEmailId!=null?oboEmailId.toLowerCase():null;
			           					
			           					if(((requesterEmailId != null && !requesterEmailId.equals("")) && ((toAddress.contains(requesterEmailId)) || (ccAddress!=null && ccAddress.contains(requesterEmailId))))
			           							|| ((oboEmailId != null && !oboEmailId.equals("")) && ((toAddress!=null && toAddress.contains(oboEmailId)) || (ccAddress!=null && ccAddress.contains(oboEmailId)))))
			           					{
			           						isPublic=Boolean.TRUE;
			           					}
			           					// If still not public, every To and CC address is checked
			           					// against the requester's secondary e-mail addresses.
			           					if(requesterEmailId != null && isPublic ==false){
			           				    	String[] mailArray = (toAddress+","+ccAddress).split(",");
			           				    	isPublic = UserAdminUtil.getInstance().checkSecondaryReqEmail(requesterid ,mailArray);
			           							  }
			           					
			           				
			           				}		
			           		
			           				// Nothing is recorded when neither a target user nor a system
			           				// user is known, which leaves notificationID null and skips
			           				// the follow-ups below.
			           				if(userID != null && !userID.equals(""))
			           				  notificationID = notificationFactory.populateNotificationTable(new Long(userID), sdUtil.getLoggedInUserID(request), title, content, notifyTo1, messageID, toAddress, ccAddress, fileAttachments,attachSize,module,isPublic);
						            
					            	
					            	
	           				    String invalidNotification = request.getParameter("invalidNotification");
	           				    // A notification that sends a solution for approval is linked to
	           				    // that solution, which is moved to Approval Pending with a comment
	           				    // and gets the approvers listed in useridlist; the
	           				    // invalidNotification parameter set at compose time for a deleted
	           				    // solution skips all this.
	           				    if ( notificationID != null
	           					    && "Notify_ApproveSolution".equals(notifyType) && !"true".equals(invalidNotification))
	           				    {
	           					Long solutionId = new Long(request.getParameter("solutionID")); 
	           					request.setAttribute("solutionID", solutionId);
	           					DataObject dob = ResourcesUtil.getInstance().constructDataObject();
	           					Row row = new Row( "Notify_Solution" );
	           					row.set( "NOTIFICATIONID" , notificationID);
	           					row.set( "SOLUTIONID" , solutionId);
	           					dob.addRow( row );
	           					ResourcesUtil.getInstance().add(dob);
	           					
	           					Long statusId = SolutionDetailsUtil.getInstance().getSolutionStatusId( "Approval Pending" );
	           					String comments = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.solution.notifications.sentforapproval");
	           					SolutionCommentsUtil.getInstance().updateSolutionCommentsandStatus( solutionId,statusId,comments,"Submitted for Approval",true );
	           					String userIDList = request.getParameter("useridlist");
	           					SolutionDetailsUtil.getInstance().addApproversToSolution(solutionId,userIDList);
	           				    }
					        } catch (ServiceDeskException sde) {
					            String msg = "Exception while trying to populate table Notification, for notification sent for "+module1+" ID : "+longID;   
					            sde.printStackTrace();
					            logger.log(Level.SEVERE, msg);
					            if(module1.equals("Request")) {
									sdUtil.populateErrorLog("Helpdesk", msg, "");
								}
								else {
									sdUtil.populateErrorLog(module1, msg, "");
								}
					        }
		           			}
		           			logger.log(Level.FINE, " notificationID from SDNotifyAction *************** {0}",notificationID);
			           		// Follow-ups run only once the notification is recorded.
			           		if(notificationID!=null) {
					            if(module1.equals("Request")) {
					            	try 
					            	{
					            		// Sending a reply removes every draft of this work order,
					            		// not only the one that was open.
					            		deleteDrafts( longID);
									} 
					            	catch (Exception e) 
					            	{
					            		String msg = "Exception while trying to delete the draft, after sending response. DraftID= " +  draftID;
					     	    	    logger.log(Level.SEVERE, msg );
					     	    	    sdUtil.populateErrorLog("Helpdesk", msg+" "+e.getMessage(), "");
									}
					               
					                try {
					                    if(orgReqIDStr1!=null && !orgReqIDStr1.equals("")) {
					                        request.setAttribute("woID", new Long(orgReqIDStr1));
					                        f.setOrgReqIDStr(null);
					                        sdUtil.populateNotifyWO(notificationID, new Long(orgReqIDStr1), notifyTo1, false);
					                    }
					                    else {
					                        sdUtil.populateNotifyWO(notificationID, longID, notifyTo1, false);
					                    }			            				            				
					                } catch (ServiceDeskException sde) {
					                    String msg = "DataAccessException while trying to populate table Notify_WorkOrder, for notification sent for Request ID : "+longID;   
					                    sde.printStackTrace();
					                    logger.log(Level.SEVERE, msg);
					                    sdUtil.populateErrorLog("Helpdesk", msg+" "+sde.getMessage(), "");
					                }
					                // A reply to the requester updates the response time,
					                // last-update time, the yet-to-reply count and the history, in
					                // that order.
					                if(notifyTo1.equals("REQREPLY")) {
					                    Long orgReqIDL = Long.parseLong(orgReqIDStr1);
					                    boolean isForJobSheet = false;
					                    isForJobSheet = "true".equals(request.getParameter("isFromJobSheet")) ;
					                    try {
					                        WorkOrderUtil.getInstance().updateWOResponseTime(orgReqIDL);
					                        WorkOrderUtil.getInstance().setLastUpdateTimeInDB(orgReqIDL,WorkOrderUtil.WOAction.TECH_REPLY);
					                        WorkOrderUtil.getInstance().resetYetToReplyCount(orgReqIDL);
					                        HdServiceDeskUtil.getInstance().addHistoryForReqReply(orgReqIDL, notificationID, HdServiceDeskUtil.getInstance().getUserId(), isForJobSheet);
					                    } catch (Exception e) {
					                        String msg = "Exception while trying to update response time, after sending response to the Requester for the Request ID : "+longID;   
					                        logger.log(Level.SEVERE, msg);
					                        sdUtil.populateErrorLog("Helpdesk", msg+" "+e.getMessage(), "");
					                    }	
					                    woDO = WorkOrderUtil.getInstance().getWorkOrderPersonality(new Long(orgReqIDStr1));
					                    Long parentOwnerID = (Long)woDO.getFirstValue("WorkOrderStates" , "OWNERID");
					                    
					                    Long requesterID = (Long)woDO.getFirstValue("WorkOrder" , "REQUESTERID");
					                    // When the current user is the requester, the owner is
					                    // notified and the status is recalculated, unless an
					                    // explicit status was chosen with this reply.
					                    if((ServiceDeskUtil.getInstance().getUserId().equals(requesterID))) {
					                        logger.log(Level.INFO, "Notifying technician on request getting appended...");
					                        try {
					                            WorkOrderUtil.getInstance().notifyOnRequest(orgReqIDL, parentOwnerID,"Technician_Thread");
					                        }
					                        catch(Exception etn) {
					                            logger.log(Level.SEVERE, "Unable to notify tech", etn);
					                        }
					                          if((request.getParameter("selectStatus") == null) || "".equals(request.getParameter("selectStatus"))) {
				      					    	   WorkOrderUtil.getInstance().updateWorkorderStatus(new Long(orgReqIDStr1));
				      					      }
					                    }
					                
					                }
					            } else if(module1.equals("Contract")) {
				            	    logger.log(Level.FINE, " Contract ............. ");
					                try {
				             	       // Contract and purchase-order notifications are linked to
				             	       // their records through their own link tables.
				             	       sdUtil.populateNotifyMC(notificationID, longID, false);
					                } catch (ServiceDeskException sde) {
					                    String msg = "Exception while trying to populate table Notify_Contract, for notification sent for Contract ID : "+longID;   
					                    logger.log(Level.SEVERE, msg);			            				
					                    sdUtil.populateErrorLog("Contract", msg+" "+sde.getMessage(), "");
					                }
					            } else if(module1.equals("PurchaseOrder")) {
						          logger.log(Level.FINE, " PurchaseOrder ............. ");
				            	  logger.log(Level.FINE, " notificationID from SDNotifyAction {0}", notificationID);
				            	  logger.log(Level.FINE, " PurchaseOrder ............. ");
				            	  try {
				            	      sdUtil.populateNotifyPO(notificationID, longID, false);
				            	  } catch (ServiceDeskException sde) {
				            	      String msg = "Exception while trying to populate table Notify_PO, for notification sent for PurchaseOrder ID : "+longID;   
				            	      logger.log(Level.SEVERE, msg);  
				            	      sdUtil.populateErrorLog("PurchaseOrder", msg+" "+sde.getMessage(), "");
				            	  }
					            }
			           	    }
			           		// Success is reported whenever the mail went out, even if recording
			           		// the notification failed.
			           		request.setAttribute("status", "success");
			           	    request.setAttribute("module", module1);
			           	    ServiceDeskUtil.addSuccessMessage(request, "Sent successfully.");
            }
            
	     	// Clearing id and send keeps a later use of this form from being taken as another
	     	// submit.
	     	f.setId(null);
            f.setSend(null);
 		   // After a successful request reply or conversation, the page-notification channel gets
 		   // a "reply-end" message for this request.
 		   if (NotificationConfig.getInstance().isPageNotificationsEnabled() && "success".equals(replyStatus) && "Request".equals(module1) &&
   		     ("REQREPLY".equals(notifyTo) || "ADDCONVERSATION".equals(notifyTo)))
   		    {
   		   	 
   		   	  NotificationUtil util = NotificationUtil.getInstance();
   		   	  Message messageObj = new Message(ServiceDeskUtil.getInstance().getUserName(),
   		   			                           5000L,
   		   			                           ServiceDeskUtil.getInstance().getUserId().toString(),
   		   			                           "request","reply-end",orgReqIDStr1);
   		   	   util.sendPageMessage(ServiceDeskUtil.getInstance().getUserId().toString(),messageObj,"request",orgReqIDStr1); 
   		    }
 		   
 		   // woDO is loaded only in the add-conversation branch; auto actions for Reply then run
 		   // on a clone so the executor cannot alter the object used above.
 		   if("ADDCONVERSATION".equals(notifyTo) && woDO!=null){
 			   DataObject clonedWODO = (DataObject)woDO.clone();
 			   WorkOrderUtil.getInstance().invokeAutoActionExecutor(clonedWODO,null, new Long(orgReqIDStr1), "Reply",null);
 		   }
     	    return mapping.findForward("success");
    	}	
    	// composing from an existing notification
    	
    	else if((module != null)&&(mode != null)&&(notifyid != null)&&(notifyTo != null)) {
    	    String userName1 = request.getParameter("userName");
    	    String userID1 = request.getParameter("userID");   	    
    	    // The To address defaults to the e-mail on the given user's contact record, falling
    	    // back to the userName parameter when none is found.
    	    Long contactID = (Long)DBUtilities.getInstance().getResultObject("AaaUserContactInfo", new Criteria(new Column("AaaUserContactInfo", 
    		    "USER_ID"), userID1, QueryConstants.EQUAL), "CONTACTINFO_ID");
    	    Object user_email = DBUtilities.getInstance().getResultObject("AaaContactInfo", new Criteria(new Column("AaaContactInfo", "CONTACTINFO_ID"), 
    		    contactID , QueryConstants.EQUAL), "EMAILID");
    	    
    	    String Email_user = userName1;
	    if(user_email != null) {
		Email_user = user_email.toString();
	    }else {
		Email_user = userName1;
	    }
	    // Title, CC, To and description are read from the stored notification; the data object is
	    // kept for template substitution in conversation titles.
	    HashMap hash = WorkOrderUtil.getInstance().getRequestConversationDetails(notifyid); 
	    DataObject dobj = WorkOrderUtil.getInstance().getRequestConversationDetailsDO(notifyid);
	    String content = null;
	    Long userID = null;
	    
	    String toAddress = Email_user;
	    logger.log(Level.INFO, "toaddress in sdnotify:::::::::::",toAddress);
	    String ccAddress = (String)hash.get("CCADDRESS");
	    String title = (String)hash.get("TITLE");
	    DataObject daob = WorkOrderUtil.getInstance().getWorkOrderPersonality(new Long(orgReqIDStr) );
		String subject = (String)daob.getFirstValue("WorkOrder" , "TITLE");  
		 String desc = (String)hash.get("DESC");
	    String i18nModule = null;
	    i18nModule = bundle.getString("sdp.requests.viewrequest.tab1");
	    
	    
	    try{
		    content = desc;
		    // A trailing pair of br tags is trimmed from the reused description.
		    if(content.endsWith("<br /><br />")){
		    	int index = content.lastIndexOf("<br /><br />");
		    	if(index != -1){
		    	content = content.substring(0, index);
		    	}
		    } 
    		// Forwards get the configured forward prefix in front of the old title.
    		if(notifyTo!=null && notifyTo.equals("REQFORWARD")) {
    			title = getModifiedForwardTitle(title); 
	         }
    	 
    		if(notifyTo!=null && notifyTo.equals("ADDCONVERSATION"))
    		{
    			// Conversation titles are run through the string parser with the conversation data
    			// so any placeholders are filled.
    			title = NotificationStringParser.getInstance().getNotificationString(dobj, title);
    		}
    	 logger.log(Level.INFO, "notifyto::::::{0}",notifyTo);
    	 logger.log(Level.INFO, "title::::::{0}",title);
	     }catch(Exception e){
	    e.printStackTrace();	
	     }  
	    f.setOrgReqIDStr(orgReqIDStr);
	    f.setId(orgReqIDStr);
	    // A forward starts with empty To and CC and exposes the original notification's
	    // attachments to the page.
	    if(notifyTo!=null && notifyTo.equals("REQFORWARD")) {
		ccAddress = null;
		toAddress = null;
		if(notifyid !=null){
				try{
				
				Hashtable attDetails= AttachmentUtil.getInstance().getAttachments("Notification", new Long(notifyid));
				request.setAttribute("attDetails", attDetails);
				
				}catch(Exception ex){
					ex.printStackTrace();
				}
			}
	    }
	    boolean isConversation = false;
	    if(request.getParameter("isConversation") != null && request.getParameter("isConversation").equals("true")) {
		isConversation = true;
	    }
	    // A resend keeps the original To address and sets the target user from the conversation or
	    // the work order.
	    if(notifyTo!=null && notifyTo.equals("RESEND")) {
		Long longid = new Long(orgReqIDStr);
		if(isConversation) {
		    userID = getUserIDForConversation(longid, notifyTo);
		    
		}
		else {
		    userID = getUserIDFromWO(longid, notifyTo);
		}
		toAddress = (String)hash.get("TOADDRESS");
	    }
	    // Attachment details are loaded for every stored notification, replacing any set above.
	    if(notifyid !=null){
				try{
				
				Hashtable attDetails= AttachmentUtil.getInstance().getAttachments("Notification", new Long(notifyid));
				request.setAttribute("attDetails", attDetails);
				
				}catch(Exception ex){
					ex.printStackTrace();
				}
			}
	    f.setCcAddress(ccAddress);
	    f.setTo(toAddress);
	    	if(userID!=null) {
		    f.setUserID(userID.toString());
		}
	    	// When HTML notifications are off, encoded quotes are turned back into plain double
	    	// quotes.
	    	if(!HdServiceDeskUtil.getInstance().isHtmlEnabledForNotification()) {
	    		title = title.replace("&quot;", "\"");
	    		content = content.replace("&quot;", "\"");
	    	}
	    f.setSubject(title);
	    f.setDesc(content);
	    f.setNotifyTo(notifyTo);
	    f.setModule(module);
	    // Attachment fields are cleared so nothing from an earlier compose is carried into this
	    // one.
	    f.setAttachments(null);
	    f.setAttSize(null);
	    f.setAttach(null);
	    f.setAttPath(null);
	    f.setDraftID(request.getParameter("draftID"));
    	  request.setAttribute("desccontent", content);
    	  request.setAttribute("toNotify", "toNotify");
    	  request.setAttribute("module", module);
    }
    
	else
	    if((module != null) && (mode != null) && (id!=null) && (!id.equals("null")) && (notifyTo != null)) {
		Long longID = new Long(id);
		String content = null;
		Long userID = null;
		Long oboUserID = null;
		String toAddress = null; 
		String ccAddress = null;
		boolean isConversation = false ;
		if(request.getParameter("isConversation")!=null && request.getParameter("isConversation").equals("true")) {
		    isConversation = true;
		}			    
		String i18nModule = null;
		// The localized module label feeds the default subject "module + ID"; Contract renewals,
		// General mail and request templates replace it below.
		if(module.equals("Request")) {
		    i18nModule = bundle.getString("sdp.requests.viewrequest.tab1");
		}
		else if(module.equals("General")) {
		    i18nModule = bundle.getString("sdp.admin.leftpanel.general");
		}
		else if(module.equals("PurchaseOrder")) {
		    i18nModule = bundle.getString("sdp.purchase.addNew.view.topHead");
		}
		else if(module.equals("Contract")) {
		    i18nModule = bundle.getString("sdp.admin.roles.addrole.contract");
		}
		
		else if(module.equals("Solution")) 
		{
			i18nModule = bundle.getString("sdp.admin.roles.addrole.solutions");
		}  
		String title = MessageFormat.format(bundle.getString("sdp.common.mail.subject.content"), i18nModule,longID.toString());
		Long origId = null;
		Long qId = null;
		// origId is the parent request when orgReqIDStr is given (for example a conversation
		// inside a request), otherwise the record itself.
		if(orgReqIDStr!=null && !orgReqIDStr.equals("")) {
		    origId = new Long(orgReqIDStr);
		}
		else {
		    origId = longID;
		}
		try {
			// Solutions build their content below, so the generic content lookup is skipped for
			// them.
			if(!module.equals("Solution")){
				content = notificationFactory.getContent(module, mode, longID);
			}
		    
		} catch (ServiceDeskException e) {
		    String msg = "Exception while trying to get notification content for "+module+" ID : "+longID;   
		    logger.log(Level.SEVERE, msg,e );
		  
		    if(module.equals("Request")) {
				sdUtil.populateErrorLog("Helpdesk", msg+" "+e.getMessage(), "");
			}
			else {
				sdUtil.populateErrorLog(module, msg+" "+e.getMessage(), "");
			}
		}
		catch(Exception e) {
		    String msg = "Exception while trying to get notification content for "+module+" ID : "+longID;   
		    logger.log(Level.SEVERE, msg,e );
		   
		    if(module.equals("Request")) {
				sdUtil.populateErrorLog("Helpdesk", msg+" "+e.getMessage(), "");
			}
			else {
				sdUtil.populateErrorLog(module, msg+" "+e.getMessage(), "");
			}
		}
		// For General the ID is a user ID; the subject is left empty and the mail goes to that
		// user.
		if(module.equals("General")) {
		    title = null;
		    try {
				toAddress = notificationFactory.getNotifyToAddress(longID, mode);
				userID = longID;
			} 
		    catch (Exception e) {
				logger.log(Level.SEVERE, " Exception while trying to get userID to notify.");
		    }
		} 
		else 
			if(module.equals("Request")) {
		    
		    try {
		    	SelectQuery sql = null;
		    	// Conversations use the thread query for the parent and conversation; otherwise
		    	// the request's own notification query.
		    	if(isConversation){
		    		sql = HdNotificationUtil.getInstance().getQueryForConversationThread(origId, longID);
		    	}
		    	else{
		    	  sql = NotificationFactory.getInstance().getSelectQuery("Request", longID); 
		    	}
		    	DataObject dObject = DataAccessUtil.getInstance().get(sql );
		    	
		    	Iterator tmpItr = null;
		    	// A description kept as an attachment is read back into FULLDESCRIPTION so the
		    	// templates see the whole text.
		    	if( dObject.containsTable("WorkOrderToDescription"))
		    	{
		    		tmpItr = dObject.getRows("WorkOrderToDescription");
		            Row tmpRow = (Row) tmpItr.next();
		            Long attachID = (Long) tmpRow.get( "ATTACHMENTID" );
		            
		            if( attachID != null )
		            {
		            	String despcontent = AttachmentUtil.getInstance().readDescriptionAsAttachment( attachID );
		            	if( despcontent.length() > 0 )
		            	{
		            		tmpRow.set( "FULLDESCRIPTION" , despcontent );
		            		dObject.updateRow( tmpRow );
		            	}
		            } 
		    	}
		    	if(dObject.containsTable("ConversationDescription")){
		            tmpItr = dObject.getRows("ConversationDescription");
		            Row tmpRow = (Row) tmpItr.next();
		            Long attachID = (Long) tmpRow.get( "ATTACHMENTID" );
		            if( attachID != null )
		            {
		            	String despcontent = AttachmentUtil.getInstance().readDescriptionAsAttachment( attachID );
		            	if( despcontent.length() > 0 )
		            	{
		            		// Conversation descriptions read from attachments are passed through
		            		// HTML cleaning before going into the template data.
		            		despcontent = StringUtil.getInstance().getCleanHTML(despcontent); 
		            		tmpRow.set( "DESCRIPTION" , despcontent );
		            		dObject.updateRow( tmpRow );
		            	}
		            } 
		    	}
		    	DataObject parentDO = dObject;
		    	
		        // hasRefId records whether the existing title already contains the request's
		        // reference ID, so a reply can keep that title instead of the template subject.
		        title = getTheRequestTitle(longID, isConversation);
		        boolean hasRefId = false;
		        String thread_title = DelimiterUtil.getInstance().getModifiedModuleID("Request", origId);
		        if(title !=null && title.indexOf(thread_title)!=-1){
		        	hasRefId = true;
		        }
		        // Forwards use the RequestForward templates and expose the request's or
		        // conversation's attachments.
		        if(notifyTo!=null && notifyTo.equals("REQFORWARD")) {
		    			title = NotificationStringParser.getInstance().getSubjectConfiguration("RequestForward_E-Mail");
		    			title = NotificationStringParser.getInstance().getNotificationString(parentDO, title,isConversation);
		    			content = NotificationStringParser.getInstance().getContentConfiguration("RequestForward_E-Mail");
		    			content = NotificationStringParser.getInstance().getNotificationString(dObject, content,isConversation);	
					    Hashtable attDetails=null;
					    logger.log(Level.INFO, "notifyid is "+notifyid);
					    	if(isConversation){
					    		attDetails= AttachmentUtil.getInstance().getAttachments("Conversation", new Long(id));
					    	}
					    	else{
					    		attDetails= AttachmentUtil.getInstance().getAttachments("Request", new Long(id));
					    	}
							request.setAttribute("attDetails", attDetails);
		    	} else if(notifyTo != null && notifyTo.equals("REQTECH")) {
					    // Technician notices use the SMS template in SMS mode and the e-mail
					    // template otherwise.
					    if(mode!=null && "SMS".equals(mode)) {
						    title = NotificationStringParser.getInstance().getSubjectConfiguration("Technician_SMS");
						    title = NotificationStringParser.getInstance().getNotificationString(parentDO, title);
						    content = NotificationStringParser.getInstance().getContentConfiguration("Technician_SMS");
						    content = NotificationStringParser.getInstance().getNotificationString(dObject, content,isConversation);
					    }else {
					    	 title = NotificationStringParser.getInstance().getSubjectConfiguration("ReqTechNotify_E-Mail");
					         title = NotificationStringParser.getInstance().getNotificationString(parentDO, title);
					         content = NotificationStringParser.getInstance().getContentConfiguration("ReqTechNotify_E-Mail");
				    		 content = NotificationStringParser.getInstance().getNotificationString(dObject, content,isConversation);	
					    }
				} else if(notifyTo!=null && notifyTo.equals("ADDCONVERSATION")){
					  boolean hasRefId1 = false;
					  // Conversations test for the reference followed by a closing bracket; only
					  // when it is absent is the reply template subject used.
					  thread_title=thread_title+"]";
				       if(title !=null && title.indexOf(thread_title)!=-1){
				        	hasRefId1 = true;
				        }
				       if(!hasRefId1){
				    	   title = NotificationStringParser.getInstance().getSubjectConfiguration("RequestReply_E-Mail");
				        }
					    title = NotificationStringParser.getInstance().getNotificationString(dObject, title,isConversation);
					    content = NotificationStringParser.getInstance().getContentConfiguration("RequestReply_E-Mail");
					    content = NotificationStringParser.getInstance().getNotificationString(dObject, content,isConversation);
				} else {
				    // Default reply: the old title is kept when it already carries the reference,
				    // otherwise the reply template subject is used; br tags are normalised to the
				    // self-closing form.
				    if(!hasRefId){
				    	title = NotificationStringParser.getInstance().getSubjectConfiguration("RequestReply_E-Mail");
				    }
				    title = NotificationStringParser.getInstance().getNotificationString(dObject, title,isConversation);
				    content = NotificationStringParser.getInstance().getContentConfiguration("RequestReply_E-Mail");
				    content = NotificationStringParser.getInstance().getNotificationString(dObject, content,isConversation);
				    content = content.replaceAll("<br>", "<br />");
				}
				if(isConversation) {
				    userID = getUserIDForConversation(longID, notifyTo); 		    
				}
				else {
				    userID = getUserIDFromWO(longID, notifyTo);
				    // Replies to a work order also go to the on-behalf-of user.
				    if(notifyTo.equals("REQREPLY") || notifyTo.equals("Requestor")) {
					    oboUserID = WorkOrderUtil.getInstance().getWorkOrderOBOID(longID);
				    }
				}
				toAddress = notificationFactory.getNotifyToAddress(userID, mode);
				if(oboUserID != null) {
				    String oboEmailId = notificationFactory.getNotifyToAddress(oboUserID, mode);
				    if(oboEmailId != null && !"".equals(oboEmailId.trim())) {
					    if(toAddress != null) {
						    toAddress += ","+oboEmailId;
					    }
					    else {
						    toAddress = oboEmailId;
					    }
				    }
				}
			if(toAddress != null) {
			    // Group and team aliases are dropped from To.
			    toAddress = ignoreGroupMails(toAddress);
			}
			    
				if(isConversation){
					ccAddress = getConversationCCAddress(longID);
				}
				else{
					ccAddress = getCCAddress(longID);
				}
				
		    	// For replies and conversations, the work order's e-mail CC list is merged in and
		    	// duplicates removed.
		    	if(notifyTo!=null && (notifyTo.equals("REQREPLY") || notifyTo.equals("ADDCONVERSATION"))) {
					    String emailCC = WorkOrderUtil.getInstance().getEmailCC(parentDO);
					    logger.log(Level.INFO, "Got the following EmailCC address from WO "+longID+" for operation "+notifyTo+" : "+emailCC);
					    if(emailCC != null && !emailCC.equals("")) {
						    if(ccAddress != null && !ccAddress.equals("")) {
							    ccAddress = ccAddress+","+emailCC;
							    ccAddress = StringUtil.getInstance().removeDuplicateString(ccAddress, ",");
						    }
						    else {
							    ccAddress = emailCC;
						    }
					    }
				}
		    	// The queue used for sender details comes from the parent request when the record
		    	// differs from it.
		    	if(longID != origId) {
		    		qId = getQueueId(origId);
		    	}
		    	else {
		    		qId = getQueueId(longID);	
		    	}
			logger.log(Level.INFO, "Qid{0}", qId);
			Vector vtr = ServiceDeskUtil.getInstance().getSenderDetails(qId);
			if (vtr!=null) {
			    Hashtable ht = (Hashtable)vtr.elementAt(0);
			    String sendersName = (String)ht.get("SENDERNAME");
			    String fromAddress = (String)ht.get("REPLYADDRESS");
			    String sender_Name_Email = "";
			    if(sendersName != null && !sendersName.equals("")) {
				request.setAttribute("sendersName", sendersName);
				sender_Name_Email = sendersName;
			    }
			    if(fromAddress !=null && !fromAddress.equals("")) {
				request.setAttribute("fromAddress", fromAddress);
				if("".equals(sender_Name_Email))
				sender_Name_Email = fromAddress;
				else 
				sender_Name_Email = sender_Name_Email+" <" + fromAddress+">";
			    }
			    request.setAttribute("sender_Name_Email", sender_Name_Email);
			}
				
			// Active reply templates are offered in a drop-down, keyed by template ID.
			request.setAttribute("reply_templates",replyTemplatesDD());

		    } 
			catch (DataAccessException dae) {
			logger.log(Level.SEVERE, " DataAccessException while trying to get userID to notify.");
		    }
			 catch (Exception e) {
		    	e.printStackTrace();
			logger.log(Level.SEVERE, " Exception while trying to get userID to notify.");
		    }
		    } else if(module.equals("Contract")) {
			// A contract's Owner is its creator.
			if(notifyTo.equals("Owner")) {
			    try {
					userID = getFromContract(longID, notifyTo);
					toAddress = notificationFactory.getNotifyToAddress(userID, mode);
			    } 
			    catch (DataAccessException dae) {
			        logger.log(Level.SEVERE, " DataAccessException while trying to get contract ownerID to notify.");
			    }
			    catch (Exception e) {
			        logger.log(Level.SEVERE, " Exception while trying to get contract ownerID to notify.");
			    }
			} 
			else 
				if(notifyTo.equals("Users")) {
			    // A renewal notice combines the new contract's content (from newID) with the old
			    // one's content fetched earlier.
			    title = "Notification for Contract Renewal";
			    String newid = request.getParameter("newID");
			    Long newID = new Long(newid);
			    String content1 = null;
			    try {
					content1 = notificationFactory.getContent(module, mode, newID);
					content = "Contract ID "+id+" renewed and the new Contract ID is "+newid+"\n\n\nNew Contract Details : \n"+content1+"\n\n\nOld Contract Details : \n"+content;
			    } catch (ServiceDeskException e) {
			        String msg = "Exception while trying to get notification content for "+module+" ID : "+longID;   
			        logger.log(Level.SEVERE, msg,e );
			    }
			    try {
					// Renewal recipients are the users behind the contract's escalate-to setting,
					// joined into one address string.
					Long escalateToID = (Long)DBUtilities.getInstance().getResultObject("MaintenanceContract", new Criteria(Column.getColumn("MaintenanceContract", "CONTRACTID"), longID, QueryConstants.EQUAL), "ESCALATETOID");
					Hashtable notifyUsers = notificationFactory.getUsersToNofity(escalateToID,"E-Mail");
					if(notifyUsers.size()>0) {
					    toAddress = strUtil.makeString(ServiceDeskUtil.getValuesVector(notifyUsers));
					}
			    } catch (Exception e) {
			        String msg = "Exception while trying to get notify to user list for "+module+" ID : "+longID;   
			        logger.log(Level.SEVERE, msg,e );
			    }
			} 
			else if(notifyTo.equals("Vendor")) {
			    try {
					// Vendor mails go to the e-mail of the vendor organisation recorded on the
					// contract or purchase order.
					Long orgID = getFromContract(longID, notifyTo);
					toAddress = getOrganizationMailId(orgID);
			    } catch (DataAccessException dae) {
			        logger.log(Level.SEVERE, " DataAccessException while trying to get vendor contact to notify.");
			    } catch (Exception e) {
			        logger.log(Level.SEVERE, " Exception while trying to get vendor contact to notify.");
			    }
			}
		    } 
			else if(module.equals("PurchaseOrder")) {
			if(notifyTo.equals("Owner")) {
			    try {
					// A purchase order's Owner is its requester.
					userID = getFromPO(longID, notifyTo);
					toAddress = notificationFactory.getNotifyToAddress(userID, mode);
			    } 
			    catch (DataAccessException dae) {
			        logger.log(Level.SEVERE, " DataAccessException while trying to get purchase order creatorID to notify.");
			    }
			    catch (Exception e) {
			        logger.log(Level.SEVERE, " Exception while trying to get purchase order creatorID to notify.");
			    }
			}
			else if(notifyTo.equals("Vendor")) {
			    try {
					Long orgID = getFromPO(longID, notifyTo);
					toAddress = getOrganizationMailId(orgID);
			    } 
			    catch (DataAccessException dae) {
			        logger.log(Level.SEVERE, " DataAccessException while trying to get vendor contact to notify.");
			    }
			    catch (Exception e) {
			        logger.log(Level.SEVERE, " Exception while trying to get vendor contact to notify.");
			    }
			}
		    } 
			
		    else if(module.equals("Solution")) 
		    {
		    	String solutionID = id;
		    	// Approval requests use the notification template filled from the solution; if the
		    	// solution can no longer be loaded a placeholder text is used and
		    	// invalidNotification is set so the send path skips the approval steps.
		    	if ( "Notify_ApproveSolution".equals(notifyTo))
		    	{
		    		NotificationContentForm notifyForm =NotifyUtil.getInstance().getNotificationDetailsForm(notifyTo); 
		    		
		    		try {
						SolutionForm solutionForm = new SolutionForm();
						solutionForm = SolutionUtil.getInstance().getSolutionDetails(new Long(solutionID)); 
						title = notifyForm.getComposedTitle(solutionForm);
						content = notifyForm.getComposedDescription(solutionForm);
					} 
		    		catch (ServiceDeskException sde) {
		    			title = "Solution Notification"; 
		    			content = "It seems that the solution with Solution id "+solutionID+ " got deleted when it is about to send this notification.";
		    			request.setAttribute("invalidNotification", "true"); 
					} 
		    		request.setAttribute("solutionID", solutionID);
		    	}
		    	else
		    	{
			    	// Any other solution notice sends the solution's title and description with
			    	// its attachments.
			    	Hashtable attDetails= AttachmentUtil.getInstance().getAttachments("Solutions", new Long(solutionID));
			    	request.setAttribute("attDetails", attDetails);
			    	Hashtable solHash = getKB(new Long(solutionID)); 
			    	title = (String)solHash.get("TITLE");
			    	content = (String)solHash.get("RESOLUTION");
		    	}
		    } 
		    f.setOrgReqIDStr(origId.toString());
		    f.setId(longID.toString());
		    if(notifyTo!=null) {
			// Forwards start with no recipients and technician notices with no CC, whatever was
			// resolved above.
			if(notifyTo.equals("REQFORWARD")) {
			    ccAddress = null;
			    toAddress = null;
			}
			else if(notifyTo.equals("REQTECH")) {
			    ccAddress = null;
			}
		    }
		    f.setCcAddress(ccAddress);
		    f.setTo(toAddress);
		    if(userID!=null) {
			f.setUserID(userID.toString());
		    }
		    // The body is HTML-cleaned before being placed in the form and the desccontent
		    // attribute.
		    content = StringUtil.getInstance().getCleanHTML(content);
	    	if(!HdServiceDeskUtil.getInstance().isHtmlEnabledForNotification()) {
	    		title = (title != null) ? title.replace("&quot;", "\"") : null;
	    		content = content.replace("&quot;", "\"");
	    	}
		    f.setSubject(title);
		    f.setDesc(content);
		    f.setNotifyTo(notifyTo);
		    f.setModule(module);
		    f.setAttachments(null);
		    f.setAttSize(null);
		    f.setAttach(null);
		    f.setAttPath(null);
		    f.setDraftID(request.getParameter("draftID"));
		    request.setAttribute("toNotify", "toNotify");
		    request.setAttribute("module", module);
	    	request.setAttribute("desccontent", content);
	    	// Opening a reply on a request sends a "reply-start" page message, only when outgoing
	    	// mail is configured.
	    	if (NotificationConfig.getInstance().isPageNotificationsEnabled() && 
	    			HdServiceDeskUtil.getInstance().isOutgoingMailConfigured() && "Request".equals(module) &&
	    		     ("REQREPLY".equals(notifyTo) || "ADDCONVERSATION".equals(notifyTo)))
	    		    {
	    		   	 
	    		   	  NotificationUtil util = NotificationUtil.getInstance();
	    		   	  Message messageObj = new Message(ServiceDeskUtil.getInstance().getUserName(),
	    		   			                           5000L,
	    		   			                           ServiceDeskUtil.getInstance().getUserId().toString(),
	    		   			                           "request","reply-start",origId.toString());
	    		   	   util.sendPageMessage(ServiceDeskUtil.getInstance().getUserId().toString(),messageObj,"request",origId.toString()); 
	    		    }
		    return mapping.findForward("success");
		}
		// Reached when no branch applied, for example when the module or notify type is missing.
		return mapping.findForward("success");
    }
    /**
     * Maps notify type to a user on the work order: requester for REQREPLY, Requestor, or RESEND
     * under an MSP license; owner for REQTECH; null for anything else.
     */
    private Long getUserIDFromWO(Long woID, String notifyTo) throws Exception {
    	Long userID = null;
    	DataObject daob = WorkOrderUtil.getInstance().getWorkOrderPersonality(woID); 
    	if(notifyTo.equals("REQREPLY") || notifyTo.equals("Requestor") || (ServiceDeskUtil.getInstance().isMSPLicense() && (notifyTo.equals("RESEND") || notifyTo.equals("RESEND")))) {
    		userID = (Long)daob.getFirstValue("WorkOrder" , "REQUESTERID");
    	}
    	else if(notifyTo.equals("REQTECH")) {
    		userID = (Long)daob.getFirstValue("WorkOrderStates" , "OWNERID");
    	}
    	return userID;	
    }
    /**
     * Returns the contract's creator for Owner or its vendor ID for Vendor, otherwise null.
     */
    private Long getFromContract(Long cID, String notifyTo) throws Exception {
	Long id = null;
	if(notifyTo.equals("Owner")) {
	    id = (Long)DBUtilities.getInstance().getResultObject("MaintenanceContract", new Criteria(Column.getColumn("MaintenanceContract", "CONTRACTID"), cID, QueryConstants.EQUAL), "CREATEDBY");
	}
	else if(notifyTo.equals("Vendor")) {
	    id = (Long)DBUtilities.getInstance().getResultObject("MaintenanceContract", new Criteria(Column.getColumn("MaintenanceContract", "CONTRACTID"), cID, QueryConstants.EQUAL), "MAINTENANCEVENDOR");
	}
	return id;	
    }
    /**
     * Returns the purchase order's requester for Owner or its vendor ID for Vendor, otherwise
     * null.
     */
    private Long getFromPO(Long poID, String notifyTo) throws Exception {
	Long id = null;
	if(notifyTo.equals("Owner")) {
	    id = (Long)DBUtilities.getInstance().getResultObject("PurchaseOrder", new Criteria(Column.getColumn("PurchaseOrder", "PURCHASEORDERID"), poID, QueryConstants.EQUAL), "REQUESTERID");
	}
	else if(notifyTo.equals("Vendor")) {
	    id = (Long)DBUtilities.getInstance().getResultObject("PurchaseOrder", new Criteria(Column.getColumn("PurchaseOrder", "PURCHASEORDERID"), poID, QueryConstants.EQUAL), "VENDORID");
	}
	return id;	
    }
    /**
     * Reads EMAILID from the organisation details; null when that key is absent.
     */
    private String getOrganizationMailId(Long orgID) throws Exception {
    	logger.log( Level.FINE, " getOrganizationMailId " );
    	String mailId = null;
    	Hashtable hash = sdUtil.getOrganizationDetails(orgID);
    	logger.log( Level.FINE, " hash {0}" ,hash);
    	mailId = (String)hash.get("EMAILID");
    	logger.log( Level.FINE, " mailId {0}" ,mailId);
    	return mailId;
    }
    /**
     * Builds the CC list from the work order's recipients, or returns null when it has none.
     */
    private String getCCAddress(Long woID) throws Exception {
    	
    	logger.log( Level.FINE, " getCCAddress : {0}" ,woID);
    	Criteria recipientCrit = new Criteria( Column.getColumn("WorkOrder_Recipients", "WORKORDERID"), woID, QueryConstants.EQUAL );
    	DataObject recipientDO = DataAccessUtil.getInstance().get( "WorkOrder_Recipients",recipientCrit );
    	
    	logger.log( Level.FINE, "recipientDO : {0}" ,recipientDO);
    	    	
    	if(recipientDO.isEmpty())
    	{
	    logger.log(Level.FINE, "No workorder recipients, hence returning null");
	    	return null;
    	}
    		if(recipientDO.containsTable("WorkOrder_Recipients")){
   		String ccAddress=getCCAddressString(recipientDO, woID);
   		return ccAddress;
   	}
   	return null;
    }
    protected String getCCAddressString(DataObject recipientDO, Long woID) throws Exception{
	Iterator it = recipientDO.getRows( "WorkOrder_Recipients" );
	// while looping, any workorder recipient that is either an incoming mail alias
   // or a group/team mail id is left out of the comma separated mail id list being formed
   
   String incomingMailAlias = getIncomingMailAlias(); //this method will give a comma separated string having mail id alias entered via SDP incoming server config
   boolean isFirst = true;
   
   StringBuilder ccAddress = new StringBuilder();
   
   while( it.hasNext() ) 
   {
           Row woRecipientRow = (Row) it.next();
           
           String email = (String)woRecipientRow.get("RECIPIENT_EMAIL");
           logger.log( Level.FINE, " email : {0} " ,email);
           
           /*
            * if the workorder is updated with mail id, which is a part of SDP incoming server config,
            * or with a group/team mail id, dont add that mail id to the CC's of this notification.
            */
           
          if(!isIncomingAlias(incomingMailAlias, email) && !isGroupMail(email)){ 
           
        	   	if(!isFirst)
        	  	{
                    	ccAddress.append(",");
        	  	}
        	  	isFirst = false;
        	  	ccAddress.append(email);
          }
   }
   logger.log( Level.FINE, " ccAddress : {0}", ccAddress );
   return ccAddress.toString();
    
    }
    /**
     * Same filtering as the work order version, applied to the conversation's recipient rows.
     */
    protected String getConversationCCAddressString(DataObject recipientDO, Long conversationID) throws Exception{

   StringBuilder ccAddress = new StringBuilder();
  
   String incomingMailAlias = getIncomingMailAlias(); //this method will give a comma separated string having mail id alias entered via SDP incoming server config
   Iterator it = recipientDO.getRows( "ConversationRecipients" );
   boolean isFirst = true;
      
   while( it.hasNext() ) {
           
           Row convRecipientRow = (Row) it.next();
           
           String email = (String)convRecipientRow.get("RECIPIENT_EMAIL");
           logger.log( Level.FINE, " email : {0} " ,email);
           
           if( !isIncomingAlias(incomingMailAlias, email) && !isGroupMail(email)) {
               if( !isFirst )
               {
                   ccAddress.append(",");
               }
               isFirst = false;

               ccAddress.append(email);
           }
   }
   logger.log( Level.FINE, " ccAddress : {0}", ccAddress);
   return ccAddress.toString();
    
    }

    /**
     * Returns the incoming-server alias e-mails as a comma list, or null when there is no incoming
     * data or no alias table; aliases with empty IDs still add a comma, so "a", "" and "b" give
     * "a,,b".
     */
    private String getIncomingMailAlias() throws Exception {
    	Criteria c = null;
    	List incomingTables = new ArrayList();
    	incomingTables.add("IncomingMailServer");
    	incomingTables.add("IncomingMailAliases");
    	DataObject incoming = DataAccessUtil.getInstance().get( incomingTables, c );
    	
    	logger.log(Level.FINE, "incoming DO : {0}", incoming) ;
    	
    	if(incoming.isEmpty())
    	{
	     logger.log(Level.FINE, "incoming DO is empty, hence returning null");
        	return null;   	
        }
    	if (incoming.containsTable("IncomingMailAliases")) {
    		String incomingEmailID = "";
	     Iterator rowItr = incoming.getRows( "IncomingMailAliases" ) ;
	     while( rowItr.hasNext() )
	     {
	     	if( incomingEmailID.length() > 0 )
	     	{
	     		incomingEmailID += ",";
	     	}
	     	
	     	Row tmpRow = ( Row )rowItr.next();
	     	String id = ( String )tmpRow.get( "EMAILID" );
	           
	     	if( id != null && id.length() > 0 )
	     	{
	     		incomingEmailID += id;
	     	}
	     }
	     
	     logger.log( Level.FINE, "incoming email id : {0}", incomingEmailID );
	     
	     return  incomingEmailID;
    	} 
    	
    	return null;
    }
    
    /**
     * Reads the work order title or, for conversations, the conversation title; errors are logged
     * and give null.
     */
    private String getTheRequestTitle(Long longID, boolean isConversation) {
    	String title = null;
    	try {
    	    if(!isConversation) {
    	    	DataObject daob = WorkOrderUtil.getInstance().getWorkOrderPersonality(longID);
    			title = (String)daob.getFirstValue("WorkOrder" , "TITLE");	
    	    }
    	    else {
    	    	title = (String)DBUtilities.getInstance().getResultObject("Conversation", new Criteria(Column.getColumn("Conversation", "CONVERSATIONID"), longID, QueryConstants.EQUAL), "TITLE");
    	    }
    	}
    	catch(Exception e) {
    	    logger.log(java.util.logging.Level.SEVERE, "Exception while trying to get the title of the request, to be sent for the notification.");
    	}
    	return title;
        }
    /**
     * Returns TITLE and RESOLUTION from the solution's data, leaving out either one if it is null,
     * and throws when no solution data is found.
     */
    private  Hashtable getKB( Long solutionID) throws Exception
    {
    	logger.entering("SDNotifyAction","getKB",solutionID);
        Hashtable kbContents = new Hashtable();
        Row row = new Row( "Solution" );
        row.set( "SOLUTIONID" , solutionID );
        DataObject kbDO  = ResourcesUtil.getInstance().getForPersonality("SolutionInfo", row );
        logger.log(Level.FINEST, "SolutionInfo : {0}",kbDO);
        if(kbDO.isEmpty())
        {
            ServiceDeskException sde = new ServiceDeskException("Solution does not exist.");
            sde.setErrorCode( ServiceDeskUtil.getInstance().getAdventNetErrorCode("ER_NO_DATA_EXISTS"));
            throw sde;
        }
       
        if(kbDO.containsTable("Solution"))
        {
            String title = (String) kbDO.getFirstValue( "Solution","TITLE" );
            if( title != null )
            {
                kbContents.put("TITLE",title); 
            }
                
            String resolution = (String) kbDO.getFirstValue( "Solution","DESCRIPTION" );
            if ( resolution != null)
            {
                kbContents.put("RESOLUTION",resolution);
            }
        }
        

           
        return kbContents;
    }
    
    /**
     * Saves the compose fields as a draft for this user and work order: an existing draft for the
     * pair is updated in place, otherwise a new Drafts row and its Drafts_Notification link are
     * added.
     */
    private void saveDrafts( HttpServletRequest request ) throws Exception {
    	String userID = request.getParameter("userID");
    	String woID = request.getParameter("woID");
    	long draftID = 0;
    	
    	SelectQueryImpl draftDetailsQuery =new SelectQueryImpl(Table.getTable("Drafts"));
    	draftDetailsQuery.addSelectColumn(Column.getColumn("Drafts","DRAFTID"));
    	draftDetailsQuery.addSelectColumn(Column.getColumn("Drafts_Notification", "*"));
    	draftDetailsQuery.addJoin( new Join( "Drafts" , "Drafts_Notification" ,  new String[]{"DRAFTID" },new  String[]{"DRAFTID"}, Join.INNER_JOIN ) );
    	Criteria c1 = new Criteria(Column.getColumn("Drafts_Notification", "WORKORDERID"), woID, QueryConstants.EQUAL);
    	Criteria c2 = new Criteria(Column.getColumn("Drafts_Notification", "USERID"), userID, QueryConstants.EQUAL);
    	c1 = c1.and(c2 )  ;
    	draftDetailsQuery.setCriteria( c1 );
    	DataObject draftDetailsObj = DataAccessUtil.getInstance().get( draftDetailsQuery );
        if( !draftDetailsObj.isEmpty() )
        {
        	// getRow returns the first Drafts row, so only one draft per user and work order is
        	// updated.
        	Row draftRow = draftDetailsObj.getRow( "Drafts" );
        	
        	draftRow.set( "TOADDRESS" , request.getParameter("to") );
			draftRow.set( "CC" , request.getParameter("cc") );
			draftRow.set( "SUBJECT" , request.getParameter("sub") );
			String descr = request.getParameter("desc");
			draftRow.set( "DESCRIPTION" , descr );
			draftRow.set( "LASTUPDATEDTIME" , new Long( System.currentTimeMillis() ) );
				
			draftDetailsObj.updateRow( draftRow );
			ResourcesUtil.getInstance().update( draftDetailsObj );
			return;
        }
    	try {
			DataObject draftNew = ResourcesUtil.getInstance().constructDataObject();
			
			Row draftRow = new Row("Drafts");
			draftRow.set( "TOADDRESS" , request.getParameter("to") );
			draftRow.set( "CC" , request.getParameter("cc") );
			draftRow.set( "SUBJECT" , request.getParameter("sub") );
			String descr = request.getParameter("desc");
			// Newlines are stripped from the description only when a new draft is created.
			descr = StringUtil.getInstance().replaceSomeString(descr, "\n", "");
			draftRow.set( "DESCRIPTION" , descr );
			draftRow.set( "LASTUPDATEDTIME" , new Long( System.currentTimeMillis() ) );
			draftNew.addRow( draftRow );
			
			Row draftNotiRow = new Row("Drafts_Notification");
			// The link row takes the DRAFTID held by the new Drafts row, so both rows are added in
			// one data object.
			draftNotiRow.set( "DRAFTID", draftRow.get("DRAFTID") );
			draftNotiRow.set( "WORKORDERID", new Long( request.getParameter("woID") ) );
			draftNotiRow.set( "USERID", new Long( request.getParameter("userID") ) );
			draftNew.addRow( draftNotiRow );
			
			// The work order is flagged as having a draft before the rows are stored.
			WorkOrderUtil.getInstance().updateWorkOrder_MappedFields( "HASDRAFT", true, new Long( request.getParameter("woID") ) );
			ResourcesUtil.getInstance().add( draftNew );
			
		} catch (Exception exp) {
			exp.printStackTrace();
			throw exp;
		}
    }

    /**
     * Removes every draft of the work order, whoever wrote it, then clears its HASDRAFT flag.
     */
    private void deleteDrafts(Long woID) throws Exception
    {
    	SelectQueryImpl sql =new SelectQueryImpl(Table.getTable("Drafts"));
    	sql.addSelectColumn(Column.getColumn(null, "*"));
    	Join join = new Join( "Drafts" , "Drafts_Notification" ,  new String[]{"DRAFTID" },new  String[]{"DRAFTID"}, Join.INNER_JOIN );
    	sql.addJoin(join);
    	Criteria crit = new Criteria(Column.getColumn("Drafts_Notification", "WORKORDERID"), woID, QueryConstants.EQUAL);
    	sql.setCriteria(crit);
    	DataObject dataObject = DataAccessUtil.getInstance().get( sql );
    	
    	Iterator iter = dataObject.getRows( "Drafts" );
        if ( iter != null )
        {
        	while( iter.hasNext() )
        	{
        		Row row = (Row)iter.next();
        		Long draftID = (Long)row.get("DRAFTID");
        		Criteria c = new Criteria(Column.getColumn("Drafts", "DRAFTID"), draftID, QueryConstants.EQUAL);
        		DBUtilities.getInstance().deleteRecord( c );
        	}
		}
        WorkOrderUtil.getInstance().updateWorkOrder_MappedFields( "HASDRAFT", false, woID );
    }
    //Delete a single draft based on draftID
    private void deleteDraft(Long draftID, Long woID) throws Exception
    {	    	
		Criteria c = new Criteria(Column.getColumn("Drafts", "DRAFTID"), draftID, QueryConstants.EQUAL);
		if (DBUtilities.getInstance().getRows("Drafts_Notification", new Criteria(Column.getColumn("Drafts_Notification", "DRAFTID"), draftID, QueryConstants.EQUAL).and(new Criteria(Column.getColumn("Drafts_Notification", "WORKORDERID"), woID, QueryConstants.EQUAL)).and(new Criteria(Column.getColumn("Drafts_Notification", "USERID"), ServiceDeskUtil.getInstance().getUserId(), QueryConstants.EQUAL))).isEmpty()) {
			throw new Exception("The draft " + draftID + " is not the user's draft of the request " + woID);
		}
		DBUtilities.getInstance().deleteRecord( c );
		SelectQueryImpl sql =new SelectQueryImpl(Table.getTable("Drafts_Notification"));
		sql.addSelectColumn(Column.getColumn(null, "*"));	    	
    	Criteria crit = new Criteria(Column.getColumn("Drafts_Notification", "WORKORDERID"), woID, QueryConstants.EQUAL);
    	sql.setCriteria(crit);
    	DataObject dataObject = DataAccessUtil.getInstance().get( sql );
    	//No drafts left for this request
    	if(!dataObject.containsTable("Drafts_Notification")) {
    		logger.log(Level.INFO,"Inside check contains table drafts notification");
			WorkOrderUtil.getInstance().updateWorkOrder_MappedFields( "HASDRAFT", false, woID );	
    	}	    	

    }
    
    /**
     * Returns the queue assigned to the work order.
     */
    private Long getQueueId(Long woID) throws Exception 
    {
        Column cl1 = new Column("WorkOrder_Queue","WORKORDERID");
        Criteria ct = new Criteria(cl1,woID,QueryConstants.EQUAL );
        return (Long)DBUtilities.getInstance().getResultObject("WorkOrder_Queue", ct, "QUEUEID");
    }
    /**
     * Skips null values, which a Hashtable would reject.
     */
    private static void putIfNotNull(Hashtable<String,String> table, String key, String value)
    {
    	if(value != null) {
    		table.put(key, value);
    	}
    }
    private boolean isIncomingAlias(String incomingMailAlias, String email)
    {
    	if(incomingMailAlias == null) {
    		return false;
    	}
    	for(String alias : incomingMailAlias.split(",")) {
    		if(alias.trim().equalsIgnoreCase(email)) {
    			return true;
    		}
    	}
    	return false;
    }
    /**
     * Active reply templates as ID-to-name pairs, in query order thanks to the LinkedHashMap.
     */
    private HashMap replyTemplatesDD() throws Exception
    {
    	HashMap  hash = new LinkedHashMap();
    	String tableName = "ReplyTemplate";
    	Table tb = Table.getTable( tableName );
    	SelectQueryImpl sql = new SelectQueryImpl( tb );
    	sql.addSelectColumn( Column.getColumn( tableName,"TEMPLATEID" ) );
    	sql.addSelectColumn( Column.getColumn( tableName,"TEMPLATENAME" ) );
    	sql.setCriteria( new Criteria( Column.getColumn( tableName, "INACTIVE" ), Boolean.FALSE, QueryConstants.EQUAL ) );
    	
    	DataObject dataObject = DataAccessUtil.getInstance().get( sql );
    	
    	Iterator iter = dataObject.getRows( tableName );
        while ( iter.hasNext() )
        {
            Row row = (Row)iter.next();
            hash.put(row.get("TEMPLATEID"), row.get("TEMPLATENAME"));
      	}
        return hash;
    	
    }
    /**
     * Conversation version of the user lookup: the conversation's requester for requester types,
     * the work order owner for REQTECH, else null.
     */
    private Long getUserIDForConversation(Long id, String notifyTo) throws Exception {
    	Long userID = null;
    	if(notifyTo.equals("REQREPLY") || notifyTo.equals("Requestor") || (ServiceDeskUtil.getInstance().isMSPLicense() && notifyTo.equals("RESEND"))) {
    		userID = (Long)DBUtilities.getInstance().getResultObject("Conversation", new Criteria(Column.getColumn("Conversation", "CONVERSATIONID"), id, QueryConstants.EQUAL), "REQUESTERID");
    	}
    	else if(notifyTo.equals("REQTECH")) {
    		DataObject daob = WorkOrderUtil.getInstance().getWorkOrderPersonality(id);
    		userID = (Long)daob.getFirstValue("WorkOrderStates" , "OWNERID");
    	}
    	return userID;	
        }
    /**
     * Builds the conversation's CC list with the same alias and group filtering, or null when it
     * has no recipients.
     */
    private String getConversationCCAddress(Long conversationID) throws Exception {
    	Criteria recipientCrit = new Criteria( Column.getColumn("ConversationRecipients", "CONVERSATIONID"), conversationID, QueryConstants.EQUAL );
    	String incomingMailAlias = getIncomingMailAlias();
    	DataObject recipientDO = DataAccessUtil.getInstance().get( "ConversationRecipients",recipientCrit );
	    if(recipientDO.isEmpty())
	    {
	    logger.log(Level.FINE, "No workorder recipients, hence returning null");
		return null;
	    }
	    if (recipientDO.containsTable("ConversationRecipients")) {
		String ccAddress=getConversationCCAddressString(recipientDO, conversationID);
		return ccAddress;
	     }
	    return null;
	  }
    
    /**
     * Prefixes the title with the configured FORWARD_SPECIFIER value, or "Fwd:" when none is set,
     * so "Printer" becomes "Fwd:Printer"; on error the title is returned unchanged.
     */
    public  String getModifiedForwardTitle(String title){
    	try{

    		String gcTitle=null;
    		Criteria categoryCriteria=new Criteria(Column.getColumn("GlobalConfig","CATEGORY"), "FORWARD", QueryConstants.EQUAL);
    		Criteria gcCriteria = categoryCriteria.and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "FORWARD_SPECIFIER", QueryConstants.EQUAL));

    		DataObject globalConfigDO=ServiceDeskUtil.getInstance().getGlobalConfigCache();
    		
    		if(!globalConfigDO.isEmpty()){
    	
   		    Row gcRow = globalConfigDO.getRow("GlobalConfig", gcCriteria);
   		    if(gcRow!=null){
		    gcTitle = (String)gcRow.get("PARAMVALUE");
   		    }
    		}
   		    if(gcTitle != null){
   				title = gcTitle+title;
   		    }
   		    else{
   				title = "Fwd:"+title;
   		    }
    	}catch(Exception ex){
    		ex.printStackTrace();
    	}
    return title;	
    }
    
	/**
	 * True when the address matches an EMAIL entry in the group mail aliases; lookup errors are
	 * logged and treated as not a group mail.
	 */
	public  boolean isGroupMail(String email) throws Exception
	{
		boolean isGroup = false;
		try
		{
			DataObject queue_emailDO = WorkOrderUtil.getInstance().getGroupMailAlias();
			logger.log( Level.FINE, "queue_emailDO {0}", queue_emailDO );
			if( queue_emailDO != null && !queue_emailDO.isEmpty() )
			{
				Criteria crit = new Criteria( Column.getColumn("Queue_Email", "EMAIL") , email, QueryConstants.EQUAL, false );
				Row row = queue_emailDO.getRow( "Queue_Email", crit );
				if( row != null  )
				{
					isGroup = true;
				}
			}
		}
		catch( Exception e )
		{
			logger.log( Level.SEVERE, "Exception while checking whether group mail id {0}" , e);
		}
		logger.log( Level.FINE, "is group mail or not ?? {0}", isGroup);
		return isGroup;
	}
	/**
	 * Takes a comma separated mailid string and returns a string consisting of mailids other than team alias
	 */
	private String ignoreGroupMails(String commaSepEmails) throws Exception {
	    String[] mails =  new String[100];
	    String toAddress = null;
	    try {
		mails = commaSepEmails.split(",");
		for(int i=0;i<mails.length;i++) {
		    String email = mails[i];		    
		    if(!isGroupMail(email)) {			
			if(toAddress == null) {
			    toAddress = mails[i];
			}
			else {
			    toAddress += ","+mails[i];
			}
		    }		    	    
		}
	    }catch(Exception e) {
		logger.log( Level.SEVERE, "Exception while ignoreGroupMails {0}" , e);
	    }
	    return toAddress;
	}
    }
