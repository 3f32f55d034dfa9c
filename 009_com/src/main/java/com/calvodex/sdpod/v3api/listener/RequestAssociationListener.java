/*
 * Keeps a request's association flag columns in step with its association records. After an
 * association is added or deleted, the entity name picks the column and the parent request's flag
 * is set true on add or false on delete. Nothing runs before the write, and other event types are
 * ignored.
 */
package com.calvodex.sdpod.v3api.listener;

import com.adventnet.servicedesk.utils.WorkOrderUtil;

public class RequestAssociationListener implements EntityListener {

	public RequestAssociationListener() {
		super();
	}

	@Override
	public void beforeDBEvent(EntityEvent event) throws Exception {

	}

	@Override
	public void afterDBEvent(EntityEvent event) throws Exception {
		// The parent id in the navigation info identifies the request whose flag column changes.
		Long requestID = event.request.navigationInfo.getParentId();
		if (event.getType() == EventType.ADD) {
			updateWorkOrder_MappedFields(event, requestID, true);
		} else if (event.getType() == EventType.DELETE) {
			updateWorkOrder_MappedFields(event, requestID, false);
		}
	}

	private void updateWorkOrder_MappedFields(EntityEvent event, Long requestID, Boolean isAssociate) throws Exception {
		String columnName = "";
		String entityName = event.getEntity().getName();
		if ("request_problem_association".equals(entityName)) {
			columnName = "HASPROBLEM";
		} else if ("request_project_association".equals(entityName)) {
			columnName = "HASPROJECT";
		} else if ("request_initiated_change".equals(entityName)) {
			columnName = "HASCHANGE";
		} else if ("request_caused_by_change".equals(entityName)) {
			columnName = "HASCAUSEDBYCHANGE";
		}
		// The request_pr_association and request_po_association entities match none of the names
		// above, and this check stops them from making any update.
		if (!("request_pr_association".equals(entityName) || "request_po_association".equals(entityName))) {
			WorkOrderUtil.getInstance().updateWorkOrder_MappedFields(columnName, isAssociate, requestID);
		}

	}

	@Override
	public boolean isNotificationNeededForDeleteFailure() {
		return false;
	}

}
