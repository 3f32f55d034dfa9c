/*
 * Keeps a request's association flags and notifications in step after links between a request and
 * a problem, project or change are added or removed. afterDBEvent resolves the request id and sets
 * or clears the matching work order flag column. It then sends change e-mail notifications itself,
 * or hands problem notifications to ProblemAPIUtil. Nothing is done before the database write.
 */
package com.calvodex.sdpod.v3api.listener;

import com.adventnet.servicedesk.helpdesk.util.NotificationUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.utils.problem.ProblemAPIUtil;
import com.calvodex.servicedesk.changes.util.ChangeODAPIUtil;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

public class RequestAssociationListener implements EntityListener {

    @Override
    public void beforeDBEvent(EntityEvent event) throws Exception {

    }

    @Override
    public void afterDBEvent(EntityEvent event) throws Exception {
        // navigationInfo and its parent entity are dereferenced without a check, so both must be
        // present. The parent id is taken as the request id unless the route is under a change, in
        // which case the request id comes from the new bean's request.
        Long requestID = event.request.navigationInfo.getParentId();
        if (event.request.navigationInfo.getParentEntity().getName().equals("change")) {
            requestID = event.new_beanobj.getEntityBeanObject("request").getId();
        }
        // An add sets the mapped flag and a delete clears it. Other event types change no flag but
        // still reach the notification checks below.
        if (event.getType() == EventType.ADD) {
            updateWorkOrder_MappedFields(event, requestID, true);
        } else if (event.getType() == EventType.DELETE) {
            updateWorkOrder_MappedFields(event, requestID, false);
        }

        if ("request_caused_by_change".equals(event.getEntity().getName()) || "request_initiated_change".equals(event.getEntity().getName())) {
            triggerChangeAssociationNotifications(event);
        }
        if ("request_problem_association".equals(event.getEntity().getName())) {
            ProblemAPIUtil.getInstance().handleReqAssociationNotification(event);
        }
    }

    private void triggerChangeAssociationNotifications(EntityEvent event) throws Exception {
        EntityBeanObject eob = event.new_beanobj;
        Long changeId = eob.getEntityBeanObject("change").getId();
        // Collecting addresses in a set means an address shared by the change owner and the
        // requester is mailed only once. The addresses are sent comma-joined.
        Set<String> userSet = new HashSet<>();
        // Any event type other than ADD selects the detached template, and nothing is sent if that
        // template's notification is disabled.
        String notificationTemplate = EventType.ADD.equals(event.getType()) ? "ChangeIncidentAssociated" : "ChangeIncidentDetached";
        if (NotificationUtil.getInstance().isNotificationEnabled(notificationTemplate)) {
            JSONObject changeBean = ChangeODAPIUtil.getInstance().getParentChangeJSON(APIContext.getAPIRequest(), null, Boolean.TRUE);
            ChangeODAPIUtil.getInstance().getUserMail((EntityBeanObject) changeBean, "change_owner", userSet);
            ChangeODAPIUtil.getInstance().getUserMail((EntityBeanObject) eob.get("request"), "requester", userSet);
            ChangeODAPIUtil.getInstance().getContentAndNotify(notificationTemplate, eob, changeId, "request", String.join(",", userSet), null, null, "E-Mail");
        }
    }

    private void updateWorkOrder_MappedFields(EntityEvent event, Long requestID, Boolean isAssociate) throws Exception {
        String columnName = "";
        String entityName = event.getEntity().getName();

        // Entity names not listed here leave columnName empty. PR and PO associations skip the
        // flag update below, while any other unlisted name still reaches it with the empty column.
        if ("request_problem_association".equals(entityName)) {
            columnName = "HASPROBLEM";
        } else if ("request_project_association".equals(entityName)) {
            columnName = "HASPROJECT";
        } else if ("request_initiated_change".equals(entityName)) {
            columnName = "HASCHANGE";
        } else if ("request_caused_by_change".equals(entityName)) {
            columnName = "HASCAUSEDBYCHANGE";
        }

        if (!"request_pr_association".equals(entityName) && !"request_po_association".equals(entityName)) {
            WorkOrderUtil.getInstance().updateWorkOrder_MappedFields(columnName, isAssociate, requestID);
        }

    }

    public boolean isNotificationNeededForDeleteFailure() {
        return false;
    }
}
