/*
 * Renders the checkbox column of the per-stage approval list views and ties each checkbox to a
 * stage label taken from the view name. renderCell lets the superclass build the cell, then edits
 * its "VALUE" markup so that clicking the box calls unselectAllForOtherStages with that label.
 * renderHeader replaces the header with a select-all box bound to selectAllForStage for the same
 * label. checkIfColumnRendererable decides from the current user's type and roles whether the
 * column appears at all.
 */
package com.calvodex.servicedesk.helpdesk.action;

import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.servicedesk.action.SDCheckBoxTransformer;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.HashMap;

public class ApprovalListCheckBoxTransformer extends SDCheckBoxTransformer{


	    public void renderCell(TransformerContext tableContext) throws Exception {
	        // Must run first, because the code below edits the markup the superclass stored under
	        // "VALUE".
	        super.renderCell(tableContext);
            String viewName = tableContext.getViewContext().toString();
            HashMap columnProperties = tableContext.getRenderedAttributes();
            // A view name that matches none of the five prefixes keeps this default, so a view
            // named "Other" is treated as "StageOne".
            String stageId = "StageOne";
    		if(viewName.startsWith("ApprovalListForStageOne")){
    			
    			stageId = "StageOne";
    		}
    		else if(viewName.startsWith("ApprovalListForStageTwo")){
    			stageId = "StageTwo";
    		}
    		else if(viewName.startsWith("ApprovalListForStageThree")){
    			stageId = "StageThree";
    		}
    		else if(viewName.startsWith("ApprovalListForStageFour")){
    			stageId = "StageFour";
    		}
    		else if(viewName.startsWith("ApprovalListForStageFive")){
    			stageId = "StageFive";
    		}
    			
    		String value=(String) columnProperties.get("VALUE");
    		//Write the JS code
    		String modified = "<input onClick='unselectAllForOtherStages(\""+stageId+"\")' ";
    		// Every "<input " in the cell gains the onClick attribute; an input tag written
    		// without that trailing space is left unchanged.
    		value = value.replace("<input ", modified);
    		
            columnProperties.put("VALUE", value);
	        
	    }
	    
	    
		protected boolean checkIfColumnRendererable(TransformerContext tableContext) {
			
			// Requesters never see the column, other users see it only with the "AddReqApproval"
			// role, and any exception from these lookups hides it.
			try {
				String userType = ServiceDeskUtil.getInstance().getUserType();
				if(userType.equals("Requester")){
					return false;
				}
				else if(ServiceDeskUtil.getInstance().isUserContainsRole("AddReqApproval")){
					return true;
				}
			} catch (Exception e) {
				return false;
			}
			
			return false;
		}

public void renderHeader(TransformerContext context) {
	
    super.renderHeader(context);    
    
    String viewName = context.getViewContext().toString();
    HashMap columnProperties = context.getRenderedAttributes();
    String stageId = "StageOne";
	if(viewName.startsWith("ApprovalListForStageOne")){
		
		stageId = "StageOne";
	}
	else if(viewName.startsWith("ApprovalListForStageTwo")){
		stageId = "StageTwo";
	}
	else if(viewName.startsWith("ApprovalListForStageThree")){
		stageId = "StageThree";
	}
	else if(viewName.startsWith("ApprovalListForStageFour")){
		stageId = "StageFour";
	}
	else if(viewName.startsWith("ApprovalListForStageFive")){
		stageId = "StageFive";
	}
	
    // Unlike renderCell, this discards whatever header the superclass produced and writes a fresh
    // checkbox.
    columnProperties.put("VALUE", "<input type='checkbox' name='checkbox23' onClick='selectAllForStage(this,\""+stageId+"\")'/>");
}
}
