/*
 * Renders the cells of the approval list views one property at a time, using the row values
 * selected by ApprovalListController. When a user is logged in, the Delete column is handled first
 * and returns early. It shows a deleteApprovals link only for approvals that are still pending or
 * to be sent, on a request that is editable, and blanks the cell for any other status. EMAIL shows
 * the escaped approver email, or the approver's name if the email is empty. STATUSID shows the
 * status name and adds an approve link when the logged-in user matches the approver by email or by
 * user ID. STAGEID shows the stage name. The Delete column is hidden from requesters and from
 * users without the DeleteRequests permission.
 */
package com.calvodex.servicedesk.helpdesk.action;

import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.listview.SDDefaultTransformer;
import com.adventnet.servicedesk.helpdesk.util.ApprovalUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.servicedesk.security.XSSEncoder;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Renders the cells of the approval list views.
 */
public class ApprovalListTransformer extends SDDefaultTransformer {

    private static Logger logger = Logger.getLogger(ApprovalListTransformer.class.getName());

    public void renderCell(TransformerContext tableContext) throws Exception {
        super.renderCell(tableContext);
        String viewName = tableContext.getViewContext().toString();
        String propertyName = tableContext.getPropertyName();
        HashMap columnProperties = tableContext.getRenderedAttributes();
        Long id = (Long) tableContext.getAssociatedPropertyValue("APPROVALID");
        XSSEncoder.getInstance().decodeHTML((String) tableContext.getAssociatedPropertyValue("APPROVAL_KEY"));
        Long woId = (Long) tableContext.getAssociatedPropertyValue("WORKORDERID");
        String email = (String) tableContext.getAssociatedPropertyValue("EMAIL");
        String firstName = (String)tableContext.getAssociatedPropertyValue("FIRST_NAME");
        // A null user ID skips the Delete handling and the email lookup. It also means no approve
        // link can be added, because both matches below need a logged-in user.
        Long userId = ServiceDeskUtil.getInstance().getLoggedInUserID(tableContext.getRequest());
        Long statusId = (Long) tableContext.getAssociatedPropertyValue("STATUSID");
        String loggedInUserEmail = null;
        if(userId != null) {
        	DataObject userData =  ServiceDeskUtil.getInstance().getUserFromLRUCache(userId);
    		// Only the first AaaContactInfo row supplies the logged-in user's email. Without such
    		// a row the email stays null, and only the user-ID match can add an approve link.
    		Row contactRow = userData.getFirstRow("AaaContactInfo");
    		if(contactRow != null) {
    			loggedInUserEmail = (String) contactRow.get("EMAILID");
    		}
        	Long pendingApprovalId = ApprovalUtil.getApprStatusId("Pending Approval");
        	Long toBeSentId = ApprovalUtil.getApprStatusId("To Be Sent");
        	// The Delete column returns here, so it never reaches the property branches below.
        	if("Delete".equals(propertyName)){
        		if(statusId.equals(pendingApprovalId) || statusId.equals(toBeSentId)) {
	        			if(woId != null) {
	        					DataObject woDO = WorkOrderUtil.getInstance().getWorkOrderPersonality(woId);
		    					// When the request is not editable, or the work order ID is null,
		    					// no LINK is set and the cell keeps what the superclass rendered.
		    					if(WorkOrderUtil.getInstance().isEditableIfClosed(woDO)){	    					
		    						columnProperties.put("LINK", "javascript:deleteApprovals('" + id + "','"+woId+"');");
		    					}
	    				}
        		} else {
        			columnProperties.put("VALUE", "&nbsp;");
        		}
        		return;
        	}
        }
        
        if (propertyName.equals("EMAIL")) {
    		String value ="";
    		if(email != null && !"".equals(email)) {
    	    	   columnProperties.put("VALUE",encodeText(XSSEncoder.getInstance().decodeHTML(email)));
        	} else {
        		// If the lookup returns null, VALUE is set to null.
        		value = HdServiceDeskUtil.getInstance().getUserName((Long)tableContext.getAssociatedPropertyValue("APPROVERID"));
        		if(value != null) {
        			value = encodeText(XSSEncoder.getInstance().decodeHTML(value));
        		}
        		columnProperties.put("VALUE",value);
        	}
        }else if(propertyName.equals("STATUSID")) {
    		String value = ApprovalUtil.getInstance().getApprStatusName(statusId, "Pending");
    		columnProperties.put("VALUE",value);
    
    		// No approve link is added in the ApprovalListForApproveDotJsp view, or for a status
    		// whose name is "To Be Sent", compared without regard to case.
    		if(!viewName.equals("ApprovalListForApproveDotJsp") && !value.equalsIgnoreCase("To Be Sent")){
    			email = XSSEncoder.getInstance().decodeHTML(email);
    			if(email != null && !"".equals(email) && loggedInUserEmail!= null && (email.equalsIgnoreCase(loggedInUserEmail))){
    				
        	    	   columnProperties.put("LINK", "javascript:NewWindow('/approval/Approve.jsp?MODULE="+"Request"+"&approval_id="+id+"&woID="+woId+"','Approval','700','500','yes','center');");
            	}else{
            		// This is the fallback when the emails do not match: an approver ID equal to
            		// the logged-in user's ID gets the same Approve.jsp link.
            		if(userId != null && userId.equals((Long)tableContext.getAssociatedPropertyValue("APPROVERID"))){
            			columnProperties.put("LINK", "javascript:NewWindow('/approval/Approve.jsp?MODULE="+"Request"+"&approval_id="+id+"&woID="+woId+"','Approval','700','500','yes','center');");
            		} 
            	}
    		}
    	}else if (propertyName.equals("STAGEID")) {
    		Long stageId = (Long) tableContext.getAssociatedPropertyValue("STAGEID");
    		columnProperties.put("VALUE", ApprovalUtil.getInstance().getStageName(stageId));
    	} else if (propertyName.equals("EMAIL")) {
    		String value ="";
    		if(firstName != null && !"".equals(email)) {
    			value = encodeText(firstName)+ "<br>["+encodeText(email)+"]";
    		} else if (firstName != null) {
    			value = encodeText(firstName);
    		} else {
    			value = encodeText(email);
    		}
            columnProperties.put("VALUE",value);
        }
    }

    /**
     * Escapes the five HTML-special characters and returns null for null input. For example, a<b &
     * 'c' becomes a&lt;b &amp; &#39;c&#39;.
     */
    private static String encodeText(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
    
    
    /**
     * Every column except Delete is always rendered. Delete needs a non-requester user who holds
     * the DeleteRequests permission, and any exception during the check is logged and hides the
     * column.
     */
    protected boolean checkIfColumnRendererable(TransformerContext tableContext) {
    	String propertyName = null;
		propertyName = tableContext.getPropertyName();
		if ("Delete".equals(propertyName)) { 
			try {
				String userType = ServiceDeskUtil.getInstance().getUserType();
				if(userType.equals("Requester")) {
					return false;
				}
				if (ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(tableContext.getRequest(),"DeleteRequests")) {   	    
		    	    return true; 
		        } else {
		            return false;	            
		        }
			}catch (Exception ex) {
				logger.log(Level.SEVERE, "Exception while checking checkIfColumnRendererable : {0}", ex.getMessage());
				ex.printStackTrace();
				return false;
			}
		} else {
			return true;
		}
	}

}
