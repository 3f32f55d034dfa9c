/*
 * Handles replies to approval notification emails. It matches the reply's In-Reply-To or
 * References header to a stored approval, checks the approval is still open, and sends the reply
 * body to the approval-prediction action. It then applies the predicted decision to the request,
 * change, purchase order or purchase request that owns the approval. Some mail goes to the default
 * mail handler after its approval link is removed: mail that cannot be tied to an approval,
 * bounced mail, mail from a resigned approver, and mail that arrives while prediction is disabled.
 * The map built by getApprovalId is the shared state between methods, and its keys also fill the
 * acknowledgement template macros.
 */
package com.calvodex.servicedesk.mailutils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.MailUtilities;
import com.adventnet.servicedesk.helpdesk.util.ApprovalUtil;
import com.adventnet.servicedesk.helpdesk.util.NotificationUtil;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.purchase.util.POUtil;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.utils.ApprovalReminderUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.change.api.ChangeOldUIUtil;
import com.calvodex.servicedesk.helpdesk.form.ApprovalBean;
import com.calvodex.servicedesk.mail.core.IncomingMail;
import com.calvodex.servicedesk.purchase.core.PurchaseFactory;
import com.calvodex.servicedesk.purchase.form.PurchaseApprovalForm;
import com.calvodex.servicedesk.purchase.repository.PurchaseRepository;
import com.calvodex.servicedesk.purchase.repository.PurchaseRequestRepository;
import com.calvodex.servicedesk.sdpai.builder.QueryParameter;
import com.calvodex.servicedesk.sdpai.dao.AIModuleDAO;
import com.calvodex.servicedesk.sdpai.utils.AIUtil;
import com.calvodex.servicedesk.sdpai.utils.ZiaOperationHandler;
import com.calvodex.servicedesk.setup.util.DelimiterUtil;

import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;

import org.json.JSONObject;

/**
 * Singleton created eagerly and reached through getInstance. It keeps no per-mail fields, so each
 * call gets everything it needs from its IncomingMail argument and from the approval map it builds
 * or is given.
 */
public class ApprovalMailHandler {

    private static Logger logger = Logger.getLogger(ApprovalMailHandler.class.getName());

    /**
     * Built when the class loads, so getInstance never returns null.
     */
    private static ApprovalMailHandler aprHandler = new ApprovalMailHandler();

    /**
     * Fallback handler, fetched once at construction. It receives every mail this class declines
     * to process.
     */
    private DefaultMailHandler defaultHandler = DefaultMailHandler.getInstance();
    
    private ApprovalMailHandler() {

    }

    public static ApprovalMailHandler getInstance() {
        return aprHandler;
    }

    /**
     * Runs in a fixed order: feature and bounce gate, header lookup, optional resigned-approver
     * check, per-module validation, prediction, and then either an acknowledgement or
     * processApproval. processApproval repeats the header lookup on the same mail rather than
     * receiving the map built here.
     */
    public void handleMailObject(IncomingMail incomingMail) throws FetcherException {
        try {
            logger.log(Level.INFO, "ApprovalMailHandler handlemailobject called");
            // Both gates are checked before any approval lookup. A disabled action or a bounced
            // reply goes to the default handler without touching the approval tables.
            Boolean isActionEnabled =  AIModuleDAO.getInstance().isZiaActionEnabled("general", "approvalprediction");
            Boolean isBouncedMail = incomingMail.isBouncedMail;
            if(!isActionEnabled || isBouncedMail) {
                if(!isActionEnabled) {
                    logger.log(Level.INFO, "Approval Action by Zia is disabled. Hence forwarded to default handler to proceed ");
                }
                if(isBouncedMail){
                    logger.log(Level.INFO, "The reply mail received for approval process is a Bounced/Auto-generated one, so Approval Prediction using ZIA will not take place!");
                }
                // Same remove-link-then-delegate sequence used in the final else branch for
                // unmatched mail.
                MailAPI.getInstance().removeApprovalLink(incomingMail);
                defaultHandler.handleMailObject(incomingMail);
                return;
            }
            // Starts empty and is filled only by the Request, PurchaseOrder and PurchaseRequest
            // branches below. For any other module it stays empty, so that mail goes straight to
            // prediction.
            HashMap validationResult = new HashMap();
            HashMap poApprovalMap = new HashMap();
            // Returns an empty map when the mail has no reply headers, nothing matches, or the
            // lookup throws, and that sends control to the final else branch.
            HashMap approvalMap = getApprovalId(incomingMail);

            Boolean isApproverExists = true;
            // check whether the approver has resigned
            Boolean isLoginApprovalEnabled = Boolean.valueOf(GlobalConfigUtil.getInstance().getGlobalConfigValue("RequiresLogin", "ApprovalAction"));
            // Boolean.valueOf is true only for the text "true" in any case, so a missing or
            // different config value skips the status check. A user whose STATUS reads RESIGNED,
            // in any case, makes the mail fall through to the default handler.
            if(isLoginApprovalEnabled){
              Criteria usercrit = new Criteria(Column.getColumn("SDUser","USERID"),approvalMap.get("approverId"),QueryConstants.EQUAL);
              String userStatus = (String)DBUtilities.getInstance().getResultObject("SDUser", usercrit, "STATUS");
              if("RESIGNED".equalsIgnoreCase(userStatus)){
                isApproverExists = false;
              }
            }
            logger.log(Level.FINE, "isapprover available::"+isApproverExists);
            String module="";
            Long approverId = null;
            String fromAddress = incomingMail.getFromAddress();
            
            // Processing needs a non-empty map, an approval id, and an approver who is not
            // resigned. Failing any of these routes the mail to the default handler.
            if (approvalMap.size() > 0 && approvalMap.get("approvalid") != null && isApproverExists) {
            	module = (String) approvalMap.get("module");
            	Long approvalId = (Long) approvalMap.get("approvalid");
            	String content = incomingMail.htmlContent;
            	// The text returned here serves as both the approval comment and the prediction
            	// query, so both see the same extracted reply text.
            	String mailcontent = MailAPI.getInstance().getCurrentMailContent(content);
            	
    			// Request approvals are validated through an ApprovalBean holding only the id,
    			// module and comment. approverId is read back from that bean for the
    			// acknowledgement calls that follow.
    			if (module != null && ("Request".equalsIgnoreCase(module))) {
					ApprovalBean approvalForm = new ApprovalBean();
					approvalForm.setApprovalId(String.valueOf(approvalId));
					approvalForm.setModule(module);
					approvalForm.setComment(mailcontent);
					approverId = approvalForm.getApproverId();
					validationResult = ApprovalUtil.getInstance().validateApprovalDetails(approvalForm);
				}
    			
			    // Purchase approvals use the detail map keyed ApprovalLevel, EntityId, ApproverId
			    // and oboApprId. The on-behalf-of approver is passed only for purchase orders;
			    // purchase requests validate with null in that slot and the default-locale bundle.
			    // An empty detail map leaves validationResult empty.
			    if (module != null && (("PurchaseOrder".equalsIgnoreCase(module)) || ("PurchaseRequest".equalsIgnoreCase(module)))) {
					poApprovalMap = POUtil.getInstance().getPurchaseApprovalDetailsMap(approvalId);
					if (poApprovalMap.size() > 0) {
						Long approvalLevelId = (Long) poApprovalMap.get("ApprovalLevel");
						Long associatedEntityId = (Long) poApprovalMap.get("EntityId");
						approverId = (Long) poApprovalMap.get("ApproverId");
						Long oboApproverId = (Long) poApprovalMap.get("oboApprId");
						if ("PurchaseOrder".equalsIgnoreCase(module)) {
							validationResult = POUtil.getInstance().validatePOApproval(approvalLevelId, associatedEntityId, approverId, oboApproverId);
						}else{
					    
    					   PurchaseRequestRepository prRepository =new PurchaseRequestRepository();
    					    SDResourceBundle bnd=SDResourceBundle.getDefaultLocaleResourceBundle();
    					    validationResult=prRepository.validatePRApproval(associatedEntityId, approvalLevelId, approverId, null, bnd);
                        }
					}
				}
    			/**
    			 * when approval action has already taken handle here.
    			 */
                if (!validationResult.isEmpty()) {
                	// A non-empty validation result stops processing. The current_action marker
                	// makes sendApprovalAcknowledgement put the validation status text, rather
                	// than a decision, into $ApprovalActionStatus.
                	approvalMap.put("current_action", "actiontaken");
                	handleValidationErrors(validationResult, fromAddress, approverId, approvalMap);
                	return;
                }
                /**
                 * process approval action from mail 
                 */
                String approvalActionInfo=null;
                logger.log(Level.INFO, "Approval action is not yet taken. Approval by Zia starts");
                AIModuleDAO.getInstance().getModule("general","approvalprediction");
                logger.log(Level.FINE, "approval query started::with mailcontent::{0}",mailcontent);
                // The action name selects the prediction model and the reply text is the query.
                // getString on the returned JSON throws when no prediction key is present, and the
                // outer catch logs that.
                QueryParameter qrParameter=new QueryParameter();
                qrParameter.setActionName("approvalprediction").setQueryString(mailcontent);
                approvalActionInfo= ZiaOperationHandler.getInstance().queryData(qrParameter).getString("prediction");
                if(approvalActionInfo != null) {
                        // Module and approval id are read again from the map, and the entity id is
                        // added for the stored prediction record and the technician notification.
                        module = (String)approvalMap.get("module");
                        approvalId= (Long)approvalMap.get("approvalid");
                        Long entityId = (Long)approvalMap.get("entityId");
                        Properties appProperties = new Properties();
                        appProperties.put("module", module);
                        appProperties.put("entityId", entityId);
                        appProperties.put("approvalId", approvalId);
                        appProperties.put("content", mailcontent);
                        appProperties.put("prediction", approvalActionInfo);
                        // The prediction is recorded and the logged-in technician notified before
                        // the result is checked, so an unpredictable reply is recorded and
                        // notified too.
                        AIUtil.setApprovalPrediction(appProperties);
                        logger.log(Level.INFO, "Zia predict the approval action as {0}",new Object[]{approvalActionInfo});
                        JSONObject messageJson = new JSONObject();
                        messageJson.put("entityid", (Long)approvalMap.get("entityId"));
                        messageJson.put("module", module);
                        messageJson.put("action", "approvalprediction");
                        AIUtil.sendNotificationToLoggedInTech(messageJson,"zia_action_performed");
                        // The literal is compared ignoring case. In that case only a
                        // could-not-predict acknowledgement is sent, and the approval itself is
                        // left unchanged.
                        if(approvalActionInfo.equalsIgnoreCase("Unable to predict")) {
                                logger.log(Level.INFO, "Zia could not predict the approval action. Acknowledgement mail sent to the approver.");
                                sendUnknownAcknowledgement(fromAddress,approverId, approvalMap);
                                return;
                        }

                        // The predicted text is passed through as the approval action.
                        // processApproval treats only the exact string Approve as approval for
                        // purchase modules.
                        processApproval(approvalActionInfo, mailcontent, incomingMail) ;
                	}
                return;

            } else {

            	if(!isApproverExists){
           			logger.log(Level.INFO, "Seems that the approver is not available in the application. Hence forwarded to default handler to proceed ");	
           		}
            	else {
           			logger.log(Level.INFO, "Unable to get approval details from the mail. Hence forwarded to default handler to proceed ");	
           		}
                MailAPI.getInstance().removeApprovalLink(incomingMail);
                defaultHandler.handleMailObject(incomingMail);
            }
        } catch (FetcherException me) {
            // FetcherException is rethrown to the caller. Any other exception is logged and
            // swallowed, so that mail is neither processed nor handed to the default handler.
            throw me;
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception occurs while processing approvaL from mail {0} ",e);
        }
    }
    
    /**
     * Public entry point for applying a decision. It looks up the approval from the mail headers
     * again, records the decision in the map, updates the owning module, and sends a success
     * acknowledgement. An empty detail map for a purchase approval ends the method silently, with
     * no update and no acknowledgement.
     */
    public void processApproval(String approvalAction, String comments, IncomingMail incomingMail){
    	try{
          HashMap approvalMap = getApprovalId(incomingMail);
          String fromAddress = incomingMail.getFromAddress();
          if (approvalMap.size() > 0 && approvalMap.get("approvalid") != null) {
              // Stored under ApprovalAction so the acknowledgement's $ApprovalStatus and
              // $ApprovalActionStatus macros show the decision.
              approvalMap.put("ApprovalAction",approvalAction);
              /**
               * update approval action in the respective modules
               */
              String module = (String) approvalMap.get("module");
              Long approvalId = (Long) approvalMap.get("approvalid"); 
              // Change is compared case-sensitively here, unlike the other modules. getApprovalId
              // always stores it as exactly "Change", so lookups from this class still match.
              if ("Request".equalsIgnoreCase(module) ||"Change".equals(module)) {
                    ApprovalBean approvalForm = new ApprovalBean();
					approvalForm.setApprovalId(String.valueOf(approvalId));
					approvalForm.setModule(module);
					approvalForm.setApprovalAction(approvalAction);
					approvalForm.setComment(comments);
					approvalForm.setIsFromZia(true);
					// The lookup must have found an approver id. A null value throws here, the
					// outer catch logs it, and no acknowledgement is sent.
					approvalForm.setApprovedBy(approvalMap.get("approverId").toString());
					if("Request".equalsIgnoreCase(module)){
					WorkOrderUtil.getInstance().updateApprovalDetails(approvalForm, approvalForm.getEntityId(), approvalForm.getModule());
					}
					else{
					    // The thread-local flag is set only around the change call, so code inside
					    // takeApprovalAction can see the action came from prediction. Removing it
					    // afterwards keeps it from leaking into later work on the same pooled
					    // thread.
					    MDHThreadLocal.setAdditionalInfo("isApprovalFromZia", true);
					    ChangeOldUIUtil.getInstance().takeApprovalAction(approvalId, (Long) approvalMap.get("approvalLevelId"), (Long) approvalMap.get("entityId"), approvalAction, comments, (Long) approvalMap.get("approverId"),approvalForm.isFromZia());
					    MDHThreadLocal.removeAdditionalInfo("isApprovalFromZia");
					}
                    // The acknowledgement recipient is the reply's sender, and the approver id
                    // only picks the bundle used for the message.
                    sendSuccessAcknowledgement(fromAddress, approvalForm.getApproverId(), approvalMap);

              }else if("PurchaseOrder".equalsIgnoreCase(module) || "PurchaseRequest".equalsIgnoreCase(module)){
            	  POUtil poUtil = POUtil.getInstance();
      			  HashMap poApprovalMap = poUtil.getPurchaseApprovalDetailsMap(approvalId);
      			  // The detail map comes from the same purchase approval lookup used in
      			  // handleMailObject, keyed by the approval id from the message row.
      			  if(poApprovalMap.size() > 0 ){
      				 Long approvalLevelId = (Long)poApprovalMap.get("ApprovalLevel");
      				 Long associatedEntityId = (Long)poApprovalMap.get("EntityId");
      				 Long approverId = (Long)poApprovalMap.get("ApproverId");
      				 if("PurchaseOrder".equalsIgnoreCase(module)){
                          String approvalStatus = null;
                          String mailSubject = null; 
                          NotificationFactory nfcobj = NotificationFactory.getInstance();
      		
                          // Only the exact, case-sensitive string Approve approves. Any other
                          // action, such as Reject or lowercase approve, takes the rejection
                          // branch with the PORejectedNotification subject.
                          if("Approve".equals(approvalAction)){
                            approvalStatus = "Approved";
                            // getNotificationContent returns an array, and only its first element,
                            // the subject, is used.
                            mailSubject = nfcobj.getNotificationContent("POApprovedNotification",poUtil.getPurchaseOrderDetails(associatedEntityId))[0];
                          }
                          else{
                            approvalStatus = "Rejected";
                            mailSubject = nfcobj.getNotificationContent("PORejectedNotification",poUtil.getPurchaseOrderDetails(associatedEntityId))[0];
                          }
                          if(mailSubject != null)
                              mailSubject = mailSubject.replaceAll("\\$Link",ServiceDeskUtil.getInstance().getScheme() + "://"+ServiceDeskUtil.getInstance().getSDWebUrl()+"/PurchaseOrder.do?module=view&poID="+associatedEntityId);
                          String notifyEmailIds = poUtil.getPOApproverMailIDs(associatedEntityId,approvalLevelId).toString();
                          // A collection's toString looks like "[a@x, b@y]", so removing the first
                          // and last characters leaves "a@x, b@y". An owner o@z not already in
                          // that text is appended, giving "a@x, b@y,o@z". An empty list gives "",
                          // and appending then yields ",o@z".
                          notifyEmailIds = notifyEmailIds.substring(1,notifyEmailIds.length() - 1);
                          String ownerMailId = poUtil.getPOOwnerMailID(associatedEntityId.toString());
                          if(ownerMailId != null && !ownerMailId.trim().equals("")){
                              if(!notifyEmailIds.contains(ownerMailId))
                                  notifyEmailIds += ","+ownerMailId;
                          }
                          String mode = "ZIA";
                          // The mode ZIA and the true flag are passed together with the approver,
                          // comment and recipients, so the status update can tell the decision
                          // came from this mail path.
                          poUtil.updatePOStatus(associatedEntityId,approvalStatus,null,approverId,comments,notifyEmailIds,mailSubject,ServiceDeskUtil.getInstance().getScheme(),true,approvalLevelId,null,mode);
                          sendSuccessAcknowledgement(fromAddress, approverId, approvalMap);
                  }
      			 
      			  else if("PurchaseRequest".equalsIgnoreCase(module)){
      			  	
      			          // The purchase request subject comes from the default-locale bundle,
      			          // with the request id and the approver's name as arguments. As in the
      			          // order branch, any action other than Approve counts as rejected.
      			          SDResourceBundle bnd=SDResourceBundle.getDefaultLocaleResourceBundle();
      			          PurchaseRequestRepository prRepository=new PurchaseRequestRepository();
      			          String msgSubject = null;
                        String approvalStatus=null;
                        String approverName=ServiceDeskUtil.getInstance().getUserName(approverId);
                        PurchaseApprovalForm formObj = new PurchaseApprovalForm();
                        formObj.setRequestId(associatedEntityId);
                        formObj.setApproverId(approverId);
                        formObj.setApprovalLevel(approvalLevelId);
                        formObj.setDescription(comments);
                        if("Approve".equals(approvalAction)){
                            approvalStatus="Approved";
                            msgSubject = bnd.getString("sdp.purchase.request.changestatus.approvedby.subject",new String[] {associatedEntityId.toString(),approverName});
                          }
                          else{
                            approvalStatus="Rejected";
                            msgSubject=bnd.getString("sdp.purchase.request.changestatus.rejectedby.subject", new String[] {associatedEntityId.toString(),approverName});
      			                      }
                        formObj.setSubject(msgSubject);
                         
                         // The recipients are the unapproved approvers at this level, with the
                         // same bracket stripping as in the order branch. Here the owner is
                         // skipped only when null or already present; an empty owner address is
                         // not skipped.
                         String notifyEmailIds = new PurchaseRepository().getUnApprovedApproverMailIds(associatedEntityId,approvalLevelId).toString();
                  		     notifyEmailIds = notifyEmailIds.substring(1,notifyEmailIds.length() - 1);
                  		     String ownerMailId = prRepository.getPROwnerMailID(associatedEntityId);
      			             if(ownerMailId != null && notifyEmailIds.indexOf(ownerMailId) == -1){
      			    		   notifyEmailIds += ","+ownerMailId;
                  		       }
                      
                        formObj.setMailIds(notifyEmailIds);
                        formObj.setEnableMailNotify(true);
                        formObj.setApprovalActionMode("ZIA");
                        // Mail notification is enabled on the form, so the update uses the
                        // recipient list and subject set above.
                        new PurchaseFactory("PurchaseRequest").updatePRStatus(formObj,approvalStatus);
                        sendSuccessAcknowledgement(fromAddress, approverId, approvalMap);
                    } 
      				
      			}
      			  
              }
          }
    		
    }catch(Exception ex){
        // Any failure, including a null approver id or a failed module update, ends here. It is
        // logged and printed, and no acknowledgement is sent.
        logger.log(Level.INFO, "Exception occurs while updating approvaL action mail {0} ",ex);
        ex.printStackTrace();
    }
    }

    /**
     * Builds the one-click approval URL stored under approvalLink. Module is matched ignoring
     * case. Any module other than request, change, purchaserequest or purchaseorder gives "", and
     * any exception also returns "" because url is set only after the link is complete. For
     * example, Request with entity 42, key k and user 7 ends in
     * "/approval/Approve.jsp?ITEMID=42&woID=42&MODULE=Request&KEY=k&USERID=7".
     */
    public String getApprovalLink(Row row,String module,Long entityId) {
    	String url = "";
    	try{
    	StringBuilder link = new StringBuilder(ServiceDeskUtil.getInstance().getScheme()).append("://").append(HdServiceDeskUtil.getInstance().getSDWebUrl());
    	if (module.equalsIgnoreCase("request") || module.equalsIgnoreCase("change")) {
	        String key = (String) row.get("APPROVAL_KEY");
	        String email = (String) row.get("EMAIL");
	        // The user id in the link comes from resolving the EMAIL column of the approval row,
	        // not from the row's APPROVERID.
	        Long userid = UserAdminUtil.getInstance().getUserId(email);
	        if(module.equalsIgnoreCase("request")){
	        	  link.append("/approval/Approve.jsp?ITEMID=").append(entityId).append("&woID=").append(entityId).append("&MODULE=").append(module);
            }else{
            	  link.append("/sd/ChangeDetails.sd?CHANGEID=").append(entityId).append("&MODULE=Change");
            }
	        
	        // PORTALID is added only when the thread has a current helpdesk, and always before KEY
	        // and USERID.
	        if(MDHThreadLocal.getHelpdesk() != null){
	          link.append("&PORTALID="+MDHThreadLocal.getHelpdesk());
	        }
	        url =  link.toString()+"&KEY="+key+"&USERID="+userid;
     }
			// These two module tests are separate ifs rather than else-if, but no module name
			// matches both, so url is written at most once. Purchase links carry the key as guid
			// for requests and dId for orders.
			if(module.equalsIgnoreCase("purchaserequest") || module.equalsIgnoreCase("purchaseorder")){
    		     String guid = (String)row.get("APPROVAL_KEY");
    		     if(module.equalsIgnoreCase("purchaserequest")){
    		     	  link.append("/PRApproval?guid=").append(guid);
                }else{
                	  link.append("/POApproval?dId=").append(guid);
                }
    			if(MDHThreadLocal.getHelpdesk() != null){
                  link.append("&PORTALID="+MDHThreadLocal.getHelpdesk());
                }
    			url =  link.toString();
    		}
    	return url;
    	}catch(Exception e){
    		return url;
    	}
    }

    /**
     * Returns a map with module, approvalid, entityId, approverId, approvalLink and helpdeskUrl.
     * Request, PurchaseOrder and PurchaseRequest maps also get approvalLevel, Change maps get
     * approvalLevelId instead, and PurchaseOrder maps add customId. In-Reply-To is preferred, and
     * References is used only when In-Reply-To is null. The whole header value must equal a stored
     * MESSAGEID exactly.
     */
    public HashMap getApprovalId(IncomingMail incomingMail) {

        HashMap approvalMap = new HashMap();

        String inreplyTo = incomingMail.getInReplyTo();
        String referencesHeader = incomingMail.getReferencesHeader();

        String replyId = inreplyTo != null ? inreplyTo : referencesHeader;

        if (replyId != null) {
            try {
               SelectQueryImpl sql = getSelectQuery(replyId);
               DataObject daob = DataAccessUtil.getInstance().get(sql);
               // The module is chosen by which joined table returned a row, tested in the order
               // request stage mapping, change level, order level, request level. The first
               // present table wins.
               if (!daob.isEmpty() && daob.containsTable("Approval_Messageid")) {
			   		if (daob.containsTable("ApprovalStageMapping")) { //request module
			   			Long entityId = (Long) daob.getRow("ApprovalStageMapping").get("WORKORDERID");
						approvalMap.put("module", "Request");
						approvalMap.put("approvalid", ((Long) daob.getRow("Approval_Messageid").get("APPROVALID")));
						approvalMap.put("entityId", entityId);
						// For requests the approval level is the stage id from ApprovalDetails.
						approvalMap.put("approvalLevel", daob.getRow("ApprovalDetails").get("STAGEID"));
						approvalMap.put("approverId", daob.getRow("ApprovalDetails").get("APPROVERID"));
						approvalMap.put("approvalLink", getApprovalLink(daob.getRow("ApprovalDetails"),"Request",entityId));
						approvalMap.put("helpdeskUrl", HdServiceDeskUtil.getInstance().getScheme() + "://" + HdServiceDeskUtil.getInstance().getSDWebUrl() + "/WorkOrder.do?woMode=viewWO&woID=" + entityId);

					} else if (daob.containsTable("Change_ApprovalLevel")) { //change module
						Long entityId = (Long) daob.getRow("Change_ApprovalLevel").get("EntityID");
						approvalMap.put("module", "Change");
						approvalMap.put("approvalid", ((Long) daob.getRow("Approval_Messageid").get("APPROVALID")));
						approvalMap.put("entityId", entityId);
						approvalMap.put("approvalLevelId", daob.getRow("Change_ApprovalLevel").get("LevelID"));
						approvalMap.put("approverId", daob.getRow("ApprovalDetails").get("APPROVERID"));
						approvalMap.put("approvalLink", getApprovalLink(daob.getRow("ApprovalDetails"),"Change",entityId));
						approvalMap.put("helpdeskUrl", HdServiceDeskUtil.getInstance().getScheme() + "://" + HdServiceDeskUtil.getInstance().getSDWebUrl() + "/ChangeDetails.do?CHANGEID=" + entityId);
					} else if (daob.containsTable("POLevelInfo")) {
						Long entityId = (Long) daob.getRow("POLevelInfo").get("PURCHASEORDERID");
						String customID= (String) daob.getRow("PurchaseOrder").get("POCUSTOMID");
						approvalMap.put("module", "PurchaseOrder");
						// Purchase approvals take their id from POAPPROVALID on the message row,
						// which getSelectQuery joins to PurchaseApprovalDetails, rather than from
						// APPROVALID.
						approvalMap.put("approvalid", ((Long) daob.getRow("Approval_Messageid").get("POAPPROVALID")));
						approvalMap.put("entityId", entityId);
						// POCUSTOMID is stored as text and parsed to a Long here. Non-numeric text
						// throws after module, approvalid and entityId are already in the map, and
						// the catch below returns that partly filled map.
						approvalMap.put("customId", new Long(customID));
						approvalMap.put("approvalLevel", daob.getRow("LevelInfo").get("APPROVALLEVEL"));
						approvalMap.put("approvalLink", getApprovalLink(daob.getRow("PurchaseApprovalDetails"),"PurchaseOrder",entityId));
						approvalMap.put("approverId", daob.getRow("PurchaseApprovalDetails").get("APPROVERID"));
						approvalMap.put("helpdeskUrl", HdServiceDeskUtil.getInstance().getScheme() + "://" + HdServiceDeskUtil.getInstance().getSDWebUrl() + "/PurchaseOrder.do?module=view&poID=" + entityId);

					} else if (daob.containsTable("PRLevelInfo")) {
						Long entityId = (Long) daob.getRow("PRLevelInfo").get("REQUESTID");
						approvalMap.put("module", "PurchaseRequest");
						approvalMap.put("approvalid", ((Long) daob.getRow("Approval_Messageid").get("POAPPROVALID")));
						approvalMap.put("entityId", entityId);
						approvalMap.put("approvalLevel", daob.getRow("LevelInfo").get("APPROVALLEVEL"));
						approvalMap.put("approvalLink", getApprovalLink(daob.getRow("PurchaseApprovalDetails"),"PurchaseRequest",entityId));
						approvalMap.put("approverId", daob.getRow("PurchaseApprovalDetails").get("APPROVERID"));
						approvalMap.put("helpdeskUrl", HdServiceDeskUtil.getInstance().getScheme() + "://" + HdServiceDeskUtil.getInstance().getSDWebUrl() + "/PurchaseRequest.do?task=viewPR&requestId="+entityId+"&sectionLoad=false");
					}
			   }
            } catch (Exception e) {
                // The lookup failure is logged with the header value, and the caller gets whatever
                // entries were added before the exception.
                logger.log(Level.INFO, " Exception occurs while getting approvaId from Inreplyto - {0} .   ###   {1}",  new Object[]{replyId, e});

            }
        }
        return approvalMap;
    }

    /**
     * Starts from the message-id row and left-joins both the request/change chain (through
     * ApprovalDetails) and the purchase chain (through PurchaseApprovalDetails). The chain that
     * does not match adds no table rows, and containsTable in getApprovalId relies on that. Every
     * column getApprovalId or getApprovalLink reads must be selected below, or the row lookup for
     * it will not find the value.
     */
    private SelectQueryImpl getSelectQuery(String replyId) throws Exception {
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("Approval_Messageid"));
        sql.addSelectColumn(Column.getColumn("Approval_Messageid", "*"));
        Join join = new Join("Approval_Messageid", "ApprovalDetails", new String[]{"APPROVALID"}, new String[]{"APPROVALID"}, Join.LEFT_JOIN);
        sql.addJoin(join);
        // Purchase approvals link through the message row's POAPPROVALID column, so a single
        // message table serves both approval families.
        Join join1 = new Join("Approval_Messageid", "PurchaseApprovalDetails", new String[]{"POAPPROVALID"}, new String[]{"APPROVALID"}, Join.LEFT_JOIN);//No I18N
        sql.addJoin(join1);
        Join join2 = new Join("ApprovalDetails", "ApprovalStageMapping", new String[]{"APPROVAL_STAGEID"}, new String[]{"APPROVAL_STAGEID"}, Join.LEFT_JOIN);
        sql.addJoin(join2);
        // Links a request or change approval to its generic level, which the next join maps to the
        // change-specific level that holds EntityID and LevelID.
        Join join3 = new Join("ApprovalDetails","ApprovalLevel",new String[]{"approval_level_id"},new String[]{"id"},Join.LEFT_JOIN);//No I18N
        sql.addJoin(join3);
        Join join4 = new Join("ApprovalLevel","Change_ApprovalLevel",new String[]{"id"},new String[]{"LevelID"},Join.LEFT_JOIN);//No I18N
        sql.addJoin(join4);
        // The same LEVELINFOID is joined to both order and request level tables and to LevelInfo.
        // Whichever level table has the id decides between PurchaseOrder and PurchaseRequest.
        Join join5 = new Join("PurchaseApprovalDetails","POLevelInfo",new String[]{"LEVELINFOID"},new String[]{"LEVELINFOID"},Join.LEFT_JOIN);//No I18N
        sql.addJoin(join5);
        Join join6 = new Join("PurchaseApprovalDetails","PRLevelInfo",new String[]{"LEVELINFOID"},new String[]{"LEVELINFOID"},Join.LEFT_JOIN);//No I18N
        sql.addJoin(join6);
        Join levelInfo = new Join("PurchaseApprovalDetails","LevelInfo",new String[]{"LEVELINFOID"},new String[]{"LEVELINFOID"},Join.LEFT_JOIN);//No I18N
        sql.addJoin(levelInfo);
        // The purchase order row, and with it POCUSTOMID, is reachable only through POLevelInfo,
        // so customId exists only for order approvals.
        Join pucustomInfo = new Join("POLevelInfo","PurchaseOrder",new String[]{"PURCHASEORDERID"},new String[]{"PURCHASEORDERID"},Join.LEFT_JOIN);
        sql.addJoin(pucustomInfo);
        
	    Criteria crit = new Criteria(Column.getColumn("Approval_Messageid", "MESSAGEID"), replyId, QueryConstants.EQUAL);
	    sql.setCriteria(crit);
	    sql.addSelectColumn(Column.getColumn("ApprovalStageMapping", "WORKORDERID"));
	    sql.addSelectColumn(Column.getColumn("ApprovalDetails", "APPROVALID"));
	    sql.addSelectColumn(Column.getColumn("ApprovalDetails", "STAGEID"));
	    sql.addSelectColumn(Column.getColumn("ApprovalDetails", "APPROVAL_STAGEID"));
	    sql.addSelectColumn(Column.getColumn("ApprovalDetails", "APPROVAL_KEY"));
	    sql.addSelectColumn(Column.getColumn("ApprovalDetails", "EMAIL"));
	    sql.addSelectColumn(Column.getColumn("ApprovalDetails", "APPROVERID"));
	    sql.addSelectColumn(Column.getColumn("LevelInfo","LEVELINFOID"));//No I18N
	    sql.addSelectColumn(Column.getColumn("LevelInfo","APPROVALLEVEL"));//No I18N
	    sql.addSelectColumn(Column.getColumn("ApprovalStageMapping", "APPROVAL_STAGEID"));
	    sql.addSelectColumn(Column.getColumn("Change_ApprovalLevel","ID"));
	    sql.addSelectColumn(Column.getColumn("Change_ApprovalLevel","EntityID"));
	    sql.addSelectColumn(Column.getColumn("Change_ApprovalLevel","LevelID"));
	    sql.addSelectColumn(Column.getColumn("POLevelInfo","PURCHASEORDERID"));//No I18N
	    sql.addSelectColumn(Column.getColumn("POLevelInfo","LEVELINFOID"));//No I18N
	    sql.addSelectColumn(Column.getColumn("PRLevelInfo","REQUESTID"));//No I18N
	    sql.addSelectColumn(Column.getColumn("PRLevelInfo","LEVELINFOID"));//No I18N
	    sql.addSelectColumn(Column.getColumn("PurchaseApprovalDetails","APPROVALID"));//No I18N
	    sql.addSelectColumn(Column.getColumn("PurchaseApprovalDetails","APPROVAL_KEY"));//No I18N
	    sql.addSelectColumn(Column.getColumn("PurchaseApprovalDetails","APPROVERID"));//No I18N
	    sql.addSelectColumn(Column.getColumn("PurchaseOrder", "PURCHASEORDERID"));
	    sql.addSelectColumn(Column.getColumn("PurchaseOrder", "POCUSTOMID"));

        return sql;

    }

    /**
     * The success text comes from the approver's own resource bundle, with "Approval" as its
     * argument. It goes out through the ApprovalActionAcknowledgement template.
     */
    public void sendSuccessAcknowledgement(String email, Long approverId, HashMap approvalMap) throws Exception {

        SDResourceBundle bnd = new SDResourceBundle(approverId);
        String message = bnd.getString("api.updated.success", new String[]{"Approval"});
        sendApprovalAcknowledgement(message, email, approvalMap, "ApprovalActionAcknowledgement");
    }
    
    /**
     * Sends the fixed English message through a separate template reserved for replies the
     * prediction could not classify.
     */
    public void sendUnknownAcknowledgement(String email, Long approverId, HashMap approvalMap) throws Exception {

        new SDResourceBundle(approverId);
        String message ="Approval action could not be predicted by Zia";
        sendApprovalAcknowledgement(message, email, approvalMap, "ApprovalZiaActionAcknowledgement");
    }

    /**
     * The validation result's status text becomes the message, sent through the
     * AlreadyApprovedAcknowledgement template. Failures are logged and not thrown, so
     * handleMailObject returns normally after calling this.
     */
    public void handleValidationErrors(HashMap validationResult, String email, Long approverID,HashMap approvalMap) {
        boolean ismailSent = true;
        try {
            String message = (String) validationResult.get("status");
            sendApprovalAcknowledgement(message, email,approvalMap,"AlreadyApprovedAcknowledgement");
        } catch (Exception ex) {
            logger.log(Level.INFO, "Exception while sending approval reminder for pending approvals :{0}",ex);
        }
    }
    
    /**
     * Fills a stored notification template and mails it to the reply's sender. It returns true
     * only when the EnableAcknowledgeMentNotification config reads "true" and sendMailNotification
     * returns non-null. A missing config value disables every acknowledgement. appAction names the
     * template whose subject and content are loaded.
     */
    private boolean sendApprovalAcknowledgement(String message, String email, HashMap approvalMap, String appAction)
    {
        boolean ismailSent = false;
        Boolean isAckNotificationenabled = true;
        try 
        {
          isAckNotificationenabled=Boolean.valueOf(GlobalConfigUtil.getInstance().getGlobalConfigValue("EnableAcknowledgeMentNotification", "ApprovalEmailReplyAction"));
          if(isAckNotificationenabled){
            //get notification details from db 
            DataObject dob = NotificationUtil.getInstance().getNotificationDetails(appAction);
            Row nRow = dob.getRow("NotificationContent");
            String subject = (String) nRow.get("SUBJECT");
            String desc = (String) nRow.get("CONTENT");
            
            //replace name macros
            DataObject userDO = ApprovalReminderUtil.getInstance().getUserDO(email);
            if (desc.contains("$FullName")) 
            {
                // quoteReplacement keeps a $ or backslash inside a name from being read as a group
                // reference by replaceAll.
                desc = desc.replaceAll("\\$FullName", Matcher.quoteReplacement(ApprovalReminderUtil.getInstance().getFullName(userDO.getRow("AaaUser"))));
            }
            
            if (desc.contains("$FirstName")) 
            {
                desc = desc.replaceAll("\\$FirstName", Matcher.quoteReplacement(ApprovalReminderUtil.getInstance().getFirstName(userDO.getRow("SDUser"))));
            }
            
            if (desc.contains("$MiddleName")) 
            {
                desc = desc.replaceAll("\\$MiddleName", Matcher.quoteReplacement(ApprovalReminderUtil.getInstance().getMiddleName(userDO.getRow("SDUser"))));
            }
              
            if (desc.contains("$LastName")) 
            {
                desc = desc.replaceAll("\\$LastName", Matcher.quoteReplacement(ApprovalReminderUtil.getInstance().getLastName(userDO.getRow("SDUser"))));
            }
            
            if (approvalMap != null) 
            {
              if (desc.contains("$Module")) 
              {
                  desc = desc.replaceAll("\\$Module",  (String) approvalMap.get("module"));
              }
                                    
              if (desc.contains("$ApprovalStatus")) 
              {
                  // ApprovalAction is present only after processApproval has put the decision into
                  // the map.
                  desc = desc.replaceAll("\\$ApprovalStatus",  (String) approvalMap.get("ApprovalAction"));
              }

              if (desc.contains("$EntityID")) 
              {
                  // The entity id is formatted per module by the delimiter utility before it goes
                  // into the body.
                  desc = desc.replaceAll("\\$EntityID",  DelimiterUtil.getInstance().getModifiedModuleID((String) approvalMap.get("module"), (Long) approvalMap.get("entityId")));
              }
                      
            if (desc.contains("$ApprovalLevel")) 
            {
              // String.valueOf writes the stored level value as text, whatever type the query
              // returned for it.
              desc = desc.replaceAll("\\$ApprovalLevel",  String.valueOf(approvalMap.get("approvalLevel")));
            }
            if (desc.contains("$HelpdeskUrl")) 
            {
              desc = desc.replaceAll("\\$HelpdeskUrl",  Matcher.quoteReplacement((String) approvalMap.get("helpdeskUrl")));
            }
            if (desc.contains("$ApprovalLink")) 
            {
              desc = desc.replaceAll("\\$ApprovalLink",  Matcher.quoteReplacement((String) approvalMap.get("approvalLink")));
            }   
            
             // For purchase orders the subject shows the custom PO number, and for other modules
             // it shows the entity id. For example, an order with internal id 1001 and custom
             // number 7 is formatted from 7.
             if (subject.contains("$EntityID")) 
              {
                  if("PurchaseOrder".equalsIgnoreCase((String) approvalMap.get("module")))
                      subject = subject.replaceAll("\\$EntityID",  DelimiterUtil.getInstance().getModifiedModuleID((String) approvalMap.get("module"), (Long) approvalMap.get("customId")));
                  else
                      subject = subject.replaceAll("\\$EntityID",  DelimiterUtil.getInstance().getModifiedModuleID((String) approvalMap.get("module"), (Long) approvalMap.get("entityId")));
              }       
          }   
            /*
             * For normal flow without actiontaken condition
             */
            String currentAction = null;
            // Only the already-acted-upon path in handleMailObject sets current_action, so
            // elsewhere this stays null.
            if(approvalMap.get("current_action")!=null) {
            	currentAction =(String)approvalMap.get("current_action");
            }
            if (desc != null) 
            {
               // The passed message is used when an action was already taken or no decision is in
               // the map, which covers the validation and could-not-predict acknowledgements.
               // After processApproval has stored Approve, the macro shows Approve rather than the
               // success text.
               if(currentAction!=null || approvalMap.get("ApprovalAction") == null) {
            	   desc = desc.replaceAll("\\$ApprovalActionStatus", message);
               }else {
            	    desc = desc.replaceAll("\\$ApprovalActionStatus", (String) approvalMap.get("ApprovalAction"));
            	}
            }
            //send notification 
            String contenttype = "text/html";
            // Plain text is used when HTML notifications are turned off globally, and HTML
            // otherwise.
            if(!ServiceDeskUtil.getInstance().isHtmlEnabledForNotification())
             contenttype = "text/plain";                                        
            // Any non-null return from the send call counts as sent, and a null return leaves
            // ismailSent false.
            if (NotificationFactory.getInstance().sendMailNotification(email, subject, desc, null, contenttype) != null) 
            {
                ismailSent = true;
            } 
          }
        } catch (Exception ex) {
            // Failures are written to the system log under MAIL_FETCHING with the root cause, and
            // the method returns false without rethrowing.
            try {
                ServiceDeskUtil.getInstance().populateSystemLog("MAIL_FETCHING", "Approval", "Exception while sending approval Action taken acknowledgement to : " + email, MailUtilities.getInstance().getRootCauseAsString(ex), 1, 1);
            } catch (Exception e) {
                e.printStackTrace();
            }
            ex.printStackTrace();
        }
        return ismailSent;   
    }

    /**
     * Returns the FROMEMAILID of the first outgoing mail alias row. An exception while reading the
     * aliases is logged, and the method then returns null.
     */
    public String getOutGoingEmail() {
        String fromEmailId = null;
        try {
            DataObject aliasesDO = MailUtilities.getInstance().getOutgoingMailAliases();
            fromEmailId = (String) aliasesDO.getFirstValue("OutgoingMailAliases", "FROMEMAILID");
        } catch (Exception ex) {
            logger.log(Level.INFO, "Exception occurs while getting outgoing email address");
        }
        return fromEmailId;
    }
}
