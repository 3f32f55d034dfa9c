/*
 * Guards and follows up links between a problem and a request. Before an add, it looks up the
 * request id kept on the API request in the problem-to-incident mapping and rejects the add with
 * an SDPAPIException of code 4008 if any row exists. After the save, the problem utility sends the
 * association notifications.
 */
package com.calvodex.sdpod.v3api.listener;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.utils.problem.ProblemAPIUtil;

import java.util.logging.Logger;

public class ProblemRequestAssociationListener implements EntityListener {
	private static Logger logger = Logger.getLogger(ProblemRequestAssociationListener.class.getName());

	public void beforeDBEvent(EntityEvent event) throws Exception {
		APIRequest apiRequest = event.request;
		// Only adds are checked; other operations pass straight through to the save.
		if (apiRequest.operation.equals(EntityOperation.ADD)) {
			// The id must already be on the request as the requestID transient value. The query
			// then finds any existing mapping for that request.
			Long requestID = (Long)apiRequest.getTransientValue("requestID");
			Criteria crit = new Criteria(Column.getColumn("ProblemToIncidentMapping", "WORKORDERID"), requestID, QueryConstants.EQUAL);
			DataObject daOb = DataAccessUtil.getInstance().get("ProblemToIncidentMapping", crit);
			if (!daOb.isEmpty()) {
				throw new SDPAPIException(4008);
			}
		}
	}

	public void afterDBEvent(EntityEvent event) throws Exception {
		ProblemAPIUtil.getInstance().handleReqAssociationNotification(event);
	}
}
