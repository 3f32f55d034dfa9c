/*
 * Base for change-stage listeners. Each subclass supplies a hook that runs before the database
 * write of a change event, one that runs after it, and one that adds rows to the change's data
 * object. The base class supplies a helper that records a status comment row, and a pre-conversion
 * hook that does nothing unless a subclass overrides it.
 */
package com.calvodex.servicedesk.changes.listener;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.listener.EntityEvent;

public abstract class CMBaseListener {

	public abstract void  beforeDBEvent(EntityEvent event) throws Exception ;
	public abstract void afterDBEvent(EntityEvent event) throws Exception;
	
    /**
     * Builds a ChangeStatusComments row from the first ChangeDetails row and adds it to the same
     * data object, so it is saved together with the change. The row holds the change's current
     * stage and status, the request bean's "comment" value, the current time and the logged-in
     * user.
     */
    public void addStatusSpecificDetailsinDO(DataObject dobject, APIRequest request) throws Exception {
		Row changeRow = dobject.getFirstRow("ChangeDetails");
		EntityBeanObject changeBean = request.inputData.getCurrentBeanObject();
		
		// toString turns whatever numeric type the column holds into a Long. A null stage or
		// status column throws here.
		Long stage = new Long(changeRow.get("WFSTAGEID").toString());
		Long status = new Long(changeRow.get("WFSTATUSID").toString());
		
		Row stsCommentsRow = new Row("ChangeStatusComments");
		stsCommentsRow.set("CHANGEID", changeRow.get("CHANGEID"));
		stsCommentsRow.set("WFSTAGEID", stage);
		stsCommentsRow.set("WFSTATUSID", status);
		stsCommentsRow.set("COMMENTS", changeBean.opt("comment"));
		stsCommentsRow.set("COMMENTEDON", System.currentTimeMillis());
		stsCommentsRow.set("COMMENTEDBY", APIContext.getLoggedInUserId());

		dobject.addRow(stsCommentsRow);
		
	}
    
    public abstract void addDetailsInDO(DataObject dobject, APIRequest request) throws Exception;

    /**
     * What the stage adds to a change's data object before the handler hands it on (add and edit);
     * nothing by default.
     */
    public void preConvertToDO(DataObject dobject, APIRequest request) throws Exception {
    }
	
}
