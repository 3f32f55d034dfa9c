/*
 * Adds stage-aware behaviour to the checkbox column of the per-stage approval lists. Each cell
 * checkbox calls unselectAllForOtherStages with the stage name. The header is replaced by a
 * checkbox that calls selectAllForStage for the same stage. Both renderers map the view name to a
 * stage name, and any name that matches none of the five stage views falls back to StageOne. The
 * column is shown only to non-requester users who hold the ModifyRequests role.
 */
package com.calvodex.servicedesk.helpdesk.action;

import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.servicedesk.action.SDCheckBoxTransformer;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.HashMap;

public class ApprovalListCheckBoxTransformer extends SDCheckBoxTransformer {
	
	@Override
	public void renderCell(TransformerContext tableContext) throws Exception {
		// The superclass renders the checkbox markup first, and this method then edits its VALUE.
		// If the two calls were reordered, there would be no markup to edit.
		super.renderCell(tableContext);
		
		String viewName = tableContext.getViewContext().toString();
		HashMap columnProperties = tableContext.getRenderedAttributes();
		String value=null;
		String stageName="StageOne",header="";
		
		if(viewName.equals("ApprovalListForStageOne")){
			stageName="StageOne";
		}else if(viewName.equals("ApprovalListForStageTwo")){
			stageName="StageTwo";
		}else if(viewName.equals("ApprovalListForStageThree")){
			stageName="StageThree";
		}else if(viewName.equals("ApprovalListForStageFour")){
			stageName="StageFour";
		}else if(viewName.contains("ApprovalListForStageFive")){
			stageName="StageFive";
		}

		value = (String)columnProperties.get("VALUE");
		
		header += "<input onClick='unselectAllForOtherStages(\""+stageName+"\")' ";
		
		// Every "<input " in the rendered markup receives the handler. For example, in StageTwo
		// "<input type='checkbox'" becomes "<input onClick='unselectAllForOtherStages("StageTwo")'
		// type='checkbox'".
		value = value.replace("<input ", header);
		
		columnProperties.put("VALUE",value);
		
	}
	
	/**
	 * The requester check runs before the role check. Any exception thrown while reading the user
	 * type or role hides the column instead of propagating.
	 */
	protected boolean checkIfColumnRendererable(TransformerContext tableContext) {
		try {
			String userType = ServiceDeskUtil.getInstance().getUserType();
			if(userType.equals("Requester")) {
				return false;
			}
			if(ServiceDeskUtil.getInstance().isUserContainsRole("ModifyRequests")){
				return true;
			}
			else
			{
				return false;
			}
		} catch (Exception ex) {
			return false;
		}
	}
	
	@Override
	public void renderHeader(TransformerContext context) {
		super.renderHeader(context);
		
		String viewName = context.getViewContext().toString();
		HashMap columnProperties = context.getRenderedAttributes();
		String stageName="StageOne",header="";
		
		if(viewName.equals("ApprovalListForStageOne")){
			stageName="StageOne";
		}else if(viewName.equals("ApprovalListForStageTwo")){
			stageName="StageTwo";
		}else if(viewName.equals("ApprovalListForStageThree")){
			stageName="StageThree";
		}else if(viewName.equals("ApprovalListForStageFour")){
			stageName="StageFour";
		}else if(viewName.contains("ApprovalListForStageFive")){
			stageName="StageFive";
		}
		
		header += "<input type='checkbox' name='checkbox23' onClick='selectAllForStage(this,\""+stageName+"\")'/>";
		
		// The header VALUE is overwritten completely, so nothing the superclass rendered for the
		// header is kept.
		columnProperties.put("VALUE",header);
		
	}

	
	
}
