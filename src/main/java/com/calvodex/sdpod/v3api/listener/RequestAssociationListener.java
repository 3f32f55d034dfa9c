/*
 * After a request is linked to or unlinked from another record, sets a flag column on the request
 * that marks whether such a link exists. The column is picked from the association entity's name.
 * Additions pass true and deletions pass false, while updates change nothing.
 */
package com.calvodex.sdpod.v3api.listener;

import com.adventnet.servicedesk.utils.WorkOrderUtil;

public class RequestAssociationListener implements EntityListener {

    public void beforeDBEvent(EntityEvent event) throws Exception {

    }

    @Override
    public void afterDBEvent(EntityEvent event) throws Exception {
        // The request id is normally the parent id in the navigation path. Under a change parent,
        // it is read from the association's request bean instead.
        Long requestID = event.request.navigationInfo.getParentId();
		if(event.request.navigationInfo.getParentEntity().getName().equals("change")){
			requestID = event.new_beanobj.getEntityBeanObject("request").getId();
		}
        if (event.getType() == EventType.ADD) {
            updateWorkOrder_MappedFields(event, requestID, true);
        }
        else if (event.getType() == EventType.DELETE) {
            updateWorkOrder_MappedFields(event, requestID, false);
        }

    }

    private void updateWorkOrder_MappedFields(EntityEvent event, Long requestID, Boolean isAssociate) throws Exception {
        String columnName = "";
        String entityName = event.getEntity().getName();
        // Each association entity maps to its own flag column: problem, project, initiated change
        // or caused-by change.
        if ("request_problem_association".equals(entityName)) {
            columnName = "HASPROBLEM";
        } else if ("request_project_association".equals(entityName)) {
            columnName = "HASPROJECT";
        } else if ("request_initiated_change".equals(entityName)) {
            columnName = "HASCHANGE";
        }else if ("request_caused_by_change".equals(entityName)){
			columnName = "HASCAUSEDBYCHANGE";
		}

		// The request_pr_association and request_po_association entities leave the request's flag
		// columns untouched.
		if(!("request_pr_association".equals(entityName) || "request_po_association".equals(entityName))) {
			WorkOrderUtil.getInstance().updateWorkOrder_MappedFields(columnName, isAssociate, requestID);
		}
    }

    public boolean isNotificationNeededForDeleteFailure() {
        return false;
    }
}
