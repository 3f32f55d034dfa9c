/*
 * Formats the cells of the approval list views for one request, after the superclass has filled
 * the rendered attributes. renderCell reads the row's approval fields and, depending on the
 * column's property name, overwrites "VALUE" or adds a "LINK": a delete link for undecided
 * approvals, an approver label, a localized status with an approve link for the matching approver,
 * a stage display name, or a tooltip for trimmed comments. checkIfColumnRendererable limits only
 * the "Delete" column, by user type, role and request status. encodeText prepares names and emails
 * before they are put into HTML.
 */
package com.calvodex.servicedesk.helpdesk.action;

import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.listview.SDDefaultTransformer;
import com.adventnet.servicedesk.helpdesk.util.ApprovalUtil;
import com.adventnet.servicedesk.orgroles.util.RoleUtils;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.servicedesk.security.XSSEncoder;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ApprovalListTransformer extends
	SDDefaultTransformer {
	private static Logger logger = Logger
	.getLogger(ApprovalListTransformer.class.getName());
	
	
	
	
	public ApprovalListTransformer(){
		
	}
    public void renderCell(TransformerContext tableContext) throws Exception {
    	super.renderCell(tableContext);
		String viewName = tableContext.getViewContext().toString();
		String propertyName = tableContext.getPropertyName();
	        HashMap columnProperties = tableContext.getRenderedAttributes();
	        Long id=(Long)tableContext.getAssociatedPropertyValue("APPROVALID");
	        // The key is HTML-decoded here and URL-encoded later, when it is placed in the approve
	        // link.
	        String key=XSSEncoder.getInstance().decodeHTML((String)tableContext.getAssociatedPropertyValue("APPROVAL_KEY"));
	        Long woId=(Long)tableContext.getAssociatedPropertyValue("WORKORDERID");
	        String email =(String)tableContext.getAssociatedPropertyValue("EMAIL");
	        Long userId = ServiceDeskUtil.getInstance().getLoggedInUserID(tableContext.getRequest());
	        Long statusId = (Long)tableContext.getAssociatedPropertyValue("STATUSID");
	        Long apprStageId = (Long)tableContext.getAssociatedPropertyValue("STAGEID");
	        // Stays null when no user is logged in or the user has no contact row, so the email
	        // match for the approve link cannot succeed.
	        String loggedInUserEmail = null;
	        SDResourceBundle bnd = new SDResourceBundle(tableContext.getViewContext().getRequest());
	        
	        // The "Delete" column is handled only when a user ID resolves; with no user it matches
	        // none of the branches below, and the superclass value stays.
	        if(userId != null){
	        	DataObject userDO = ServiceDeskUtil.getInstance().getUserFromLRUCache(userId);
	        	Row contactRow = userDO.getFirstRow("AaaContactInfo");
				if(contactRow != null){
					loggedInUserEmail = (String)contactRow.get("EMAILID");
				}
				Long pendingApprovalId = ApprovalUtil.getInstance().getApprStatusId("Pending Approval");
				Long toBeSentId = ApprovalUtil.getInstance().getApprStatusId("To Be Sent");
	        	//If status is not pending approval, then don't need to render any link
	        	if("Delete".equals(propertyName)){
	        		
	        		// Approvals in any other status get a blank cell. For pending or to-be-sent
	        		// rows, the link is added only when the row has a work order ID and
	        		// isEditableIfClosed accepts that work order; otherwise the superclass value
	        		// is kept.
	        		if(statusId.equals(pendingApprovalId) || statusId.equals(toBeSentId)){
	        			
	        			//If it is pending or tobesent, then don't need to render any link if work order is closed
	        			if(woId!=null){
	        	        	DataObject woDO = WorkOrderUtil.getInstance().getWorkOrderPersonality(woId);
	        	        	if(WorkOrderUtil.getInstance().isEditableIfClosed(woDO)){
	        	        		columnProperties.put("LINK", "javascript:deleteApprovals('"+id+"','"+woId+"','"+apprStageId+"');");
	        	        	}
	                 	}
	        			
	        	}
	        	else{
	        		columnProperties.put("VALUE", "&nbsp;");
	        	}
	        	// Returning here keeps the "Delete" column out of the property branches below.
	        	return;
	        }
	        }
	        if(propertyName.equals("EMAIL")){
	        	String value = "";
	        	String firstName = (String)tableContext.getAssociatedPropertyValue("FIRST_NAME");
	        	Long oboApproverId = (Long) tableContext.getAssociatedPropertyValue("OBO_APPROVERID");
	        	// With first name "Ann" and email "a@x" the label is "Ann - a@x". An email of only
	        	// spaces counts as absent. With neither a name nor an email, the name of the row's
	        	// org role is used, and without a role the label stays empty.
	        	if(firstName!=null && email!=null && !"".equals(email.trim())){
	        		value = encodeText(firstName) +" - "+encodeText(email)+"";
	        	}
	        	else if(firstName!=null){
	        		value = encodeText(firstName);	        		
	        	}
	        	else if(email!=null && !"".equals(email.trim())){
	        		value = encodeText(email);
	        	}
	        	else{
	        	Long orgRoleId = (Long)tableContext.getAssociatedPropertyValue("ORG_ROLEID");
				if (orgRoleId != null) {
					Map<Long,String> rolesMap = RoleUtils.getInstance().getAllRoleIDVsNameMap();
					value = encodeText(rolesMap.get(orgRoleId));
				}
	        	}
	        	// When the approval was made on behalf of another approver, that approver's
	        	// encoded name is added on a new line inside a localized note.
	        	if (oboApproverId != null) {
	        		String orginalApprover = XSSEncoder.getInstance().encodeHTML(HdServiceDeskUtil.getInstance().getUserName(oboApproverId));
                    value = value + "<br> ("+bnd.getString("sdp.backupapprover.approver.view.info", new String[] {orginalApprover})+")";
				}
	        	columnProperties.put("VALUE", value);
	        }
	        
	        else if(propertyName.equals("STATUSID")) {
	          ApprovalUtil.getInstance();
				// The raw status name stays in value for the comparison below, while the cell
				// shows the localized display name.
				String value = ApprovalUtil.getApprStatusName(statusId,"Pending");
				columnProperties.put("VALUE", ApprovalUtil.getInstance().getApprovalStatusDisplayName(value,bnd));	            
				// No approve link is added in the ApprovalListForApproveDotJsp view or for "To Be
				// Sent" rows. Otherwise the link appears when the row's decoded email equals the
				// logged-in user's email, ignoring case, or else when the row's approver ID equals
				// the user ID. Both cases build the same URL.
				if (!viewName.contains("ApprovalListForApproveDotJsp")
						&& !value.equalsIgnoreCase("To Be Sent")) {
					//Decode the email id before comparing it with the logged in user's email id
					email = XSSEncoder.getInstance().decodeHTML(email);
					// UTF-8 URL encoding keeps characters of the key from breaking the query
					// string of the approve link.
					String keyParam = key != null ? URLEncoder.encode(key, "UTF-8") : key;
					if (email != null && !"".equals(email) && loggedInUserEmail != null && email.equalsIgnoreCase(loggedInUserEmail)) {
					columnProperties.put("LINK",
									"javascript:NewWindow('/approval/Approve.jsp?MODULE=Request&KEY="
											+ keyParam + "&woID=" + woId+"&ITEMID="+woId+"','Approval','900','600','yes','center');");
					} else if (userId != null && userId.equals((Long) tableContext
							.getAssociatedPropertyValue("APPROVERID"))) {
						columnProperties
								.put("LINK",
										"javascript:NewWindow('/approval/Approve.jsp?MODULE=Request&KEY="
												+ keyParam + "&woID=" + woId+"&ITEMID="+woId+"','Approval','900','600','yes','center');");
					}
				}
				
				} 
	        else if(propertyName.equals("STAGEID")) {
	            Long stageId = (Long)tableContext.getAssociatedPropertyValue("STAGEID");
	            columnProperties.put("VALUE", ApprovalUtil.getInstance().getApprovalStageDisplayName(stageId,bnd));
	        }
		else if ("ApprovalListForApproveDotJsp".equals(viewName) && propertyName.equals("COMMENTS")) {
			// The comment column is changed only in the ApprovalListForApproveDotJsp view and only
			// when a TRIMMED_VALUE exists. The full comment goes, attribute-encoded, into the
			// tooltip title, and ACTUAL_VALUE is removed.
			String trimmed_value = (String)columnProperties.get("TRIMMED_VALUE");
			if (trimmed_value != null) {
				String comments = (String)tableContext.getAssociatedPropertyValue(propertyName);
				columnProperties.put("VALUE", "<span title='" + XSSEncoder.getInstance().encodeHTMLAttribute(comments) + "' rel='uitooltip'>" + trimmed_value + "</span>"); 
				columnProperties.remove("ACTUAL_VALUE");
			}
		}   
	    }
	    
		/**
		 * Every column other than "Delete" renders. "Delete" is hidden from requesters and from
		 * users without the "DeleteReqApproval" role. It is also hidden when the request's status
		 * equals the "Cancelled" status ID. An exception is logged and hides the column.
		 */
		protected boolean checkIfColumnRendererable(TransformerContext tableContext) {
			
			String propertyName = tableContext.getPropertyName();
			
			if(!"Delete".equals(propertyName)) {
				return true;
			}
			try {
				String userType = ServiceDeskUtil.getInstance().getUserType();
				Long requestStatusId = (Long)tableContext.getAssociatedPropertyValue("Request_Status");
				if(userType.equals("Requester")){
					return false;
				}
				else if(ServiceDeskUtil.getInstance().isUserContainsRole("DeleteReqApproval")){
					if(requestStatusId!=null && requestStatusId.equals(HdServiceDeskUtil.getInstance().getStatusID("Cancelled"))){
						return false;
					}
					return true;
				}
			} catch (Exception e) {
				logger.log(Level.SEVERE, "Exception while checking checkIfColumnRendererable : {0}", e.getMessage());
				e.printStackTrace();
				return false;
			}
			
			return false;
		}

		/**
		 * Decodes before encoding so that text already stored in encoded form is encoded only
		 * once; null passes through unchanged.
		 */
		private static String encodeText(String text) {
			if (text == null) {
				return null;
			}
			XSSEncoder encoder = XSSEncoder.getInstance();
			return encoder.encodeHTML(encoder.decodeHTML(text));
		}
}
