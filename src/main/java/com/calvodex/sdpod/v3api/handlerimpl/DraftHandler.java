/*
 * Handles reply drafts saved under a parent work order, whose id comes from the navigation path.
 * Access is granted once the parent work order passes validateAndGetWorkorderDO without throwing.
 * Conversion normalises the draft row's recipients, subject and description, and links the mapping
 * row to the parent work order and user. It then merges that user's existing drafts for the same
 * work order, marked for deletion, into the returned object.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAPIUtil;
import com.calvodex.servicedesk.workorder.util.WorkOrderAuthorizationUtil;

import org.json.JSONArray;

public class DraftHandler extends DefaultEntityHandler
{
	public DraftHandler(Entity entity) 
	{
		super(entity);
	}

	public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception
	{
		Boolean isAuthorized = false;
		// Without a parent work order id in the path, authorization is denied.
		Long woID = apiRequest.navigationInfo.getParentId();
		if(woID!=null){
			// The returned object is not used. Only whether the call completes matters.
			WorkOrderAuthorizationUtil.getInstance().validateAndGetWorkorderDO(woID, false);
			isAuthorized = true;
		}
		return isAuthorized;
	}
	
    protected DataObject convertToDO(APIRequest apiRequest) throws Exception 
    {
    	DataObject dobj = super.convertToDO(apiRequest);
		Row draftRow = dobj.getFirstRow("Drafts");
		draftRow = updateDraftRow(draftRow);
		dobj.updateRow(draftRow);
		
		Row draftMappingRow = dobj.getFirstRow("Drafts_Notification");
		// Ties the new draft to the work order taken from the path.
		draftMappingRow.set("WORKORDERID", apiRequest.navigationInfo.getParentId());
		dobj.updateRow(draftMappingRow);
		
		Criteria crit = new Criteria(Column.getColumn("Drafts_Notification", "WORKORDERID"), apiRequest.navigationInfo.getParentId(), QueryConstants.EQUAL);
		crit = crit.and(new Criteria(Column.getColumn("Drafts_Notification", "USERID"), apiRequest.userId, QueryConstants.EQUAL));
		DataObject existingDraftDO = DataAccessUtil.getInstance().get("Drafts_Notification", crit);
		// Every fetched earlier draft mapping for this user and work order is marked deleted. The
		// merge below carries those deletions into the returned object alongside the new rows.
		existingDraftDO.deleteRows("Drafts_Notification", (Criteria) null);
		dobj.merge(existingDraftDO);
		
		return dobj;
    }
    
    private Row updateDraftRow(Row draftRow) throws Exception
    {
    	// TOADDRESS and CC hold the JSON text of an array, or null, here. Each is stored as a single
    	// comma-separated string.
    	draftRow.set("TOADDRESS",  WorkOrderAPIUtil.getInstance().removeDuplicatesAndGetString(toJSONArray(draftRow.get("TOADDRESS")), ","));
    	draftRow.set("CC", WorkOrderAPIUtil.getInstance().removeDuplicatesAndGetString(toJSONArray(draftRow.get("CC")), ","));
    	
    	// A null subject or description becomes "". A description is trimmed otherwise, e.g. "  Hi
    	// \n" becomes "Hi".
    	if(draftRow.get("SUBJECT")==null){
    		draftRow.set("SUBJECT", "");
    	}
    	if(draftRow.get("DESCRIPTION")==null)
    	{
    		draftRow.set("DESCRIPTION", "");
    	}
    	else
    	{
    		String desc = (String) draftRow.get("DESCRIPTION");
    		draftRow.set("DESCRIPTION", desc.trim());
    	}
    	return draftRow;
    }

    private JSONArray toJSONArray(Object value)
    {
    	// Null stays null. Text that is not a JSON array throws JSONException.
    	return value == null ? null : new JSONArray(value.toString());
    }
}
