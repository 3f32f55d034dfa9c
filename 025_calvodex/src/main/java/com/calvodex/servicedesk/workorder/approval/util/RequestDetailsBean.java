/*
 * Holds the request fields that approval handling reads: requester, trash and service-request
 * flags, status and approval status, template and its approval rule, site, group, technician, SLA,
 * due times and workflow ids. It is filled either from a WorkOrder API bean, taking only the keys
 * that bean carries, or from the database rows that RequestMLAUtil returns for a request id. Both
 * paths call updateTemplateData whenever a template id is read, and that call derives the
 * notification flag and rule name from the template row. Apart from setRequestApprStatusId and
 * updateRequestDetailsBean, the fields are only read through getters.
 */
package com.calvodex.servicedesk.workorder.approval.util;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;

import java.util.logging.Logger;

public class RequestDetailsBean {

    private Long requestId;
    private Long requesterId;
    private boolean isTrashed;
    private boolean isServiceRequest;
    /**
     * Stays 0 when the source gives no editing status.
     */
    private int editingStatus;
    private String templateRule;
    private boolean isAutoSendNotification;
    private Long oboId;
    private Long templateId;
    private Long siteId;
    private Long statusId;
    /**
     * The only field with a public setter, so callers can record a new approval status without
     * rebuilding the bean.
     */
    private Long requestApprStatusId;
    private Long editorId;
    private Long groupId;
    private Long fr_dueByTime;

    public Long getFr_dueByTime() {
        return fr_dueByTime;
    }

    public Long getDueByTime() {
        return dueByTime;
    }

    public Long getTechnicianID() {
        return technicianID;
    }

    public Long getSlaID() {
        return slaID;
    }

    public Long getFlowID() {
        return flowID;
    }

    public Long getFlowInstanceID() {
        return flowInstanceID;
    }
    private Long dueByTime;
    private boolean allShouldApprove;
    private boolean firstResponse;
    private Long technicianID;
    private Long slaID;
    private Long flowID;
    private Long flowInstanceID;

    private Logger logger = Logger.getLogger(RequestDetailsBean.class.getName());
            
    /**
     * Delegates to updateRequestDetailsBean, so fields whose keys the bean lacks stay null, false
     * or 0.
     */
    public RequestDetailsBean(WorkOrder woBean) throws Exception {
       updateRequestDetailsBean(woBean);
    }
    
    public RequestDetailsBean(Long requestId) throws Exception {
        DataObject requestApprovalDetailsDO = RequestMLAUtil.getInstance().getRequestDetailsDO(requestId);
        // Without a WorkOrder table, every field, requestId included, keeps its default, so
        // callers get an empty bean rather than an exception from this check.
        if(requestApprovalDetailsDO.containsTable("WorkOrder")) {
            this.requestId = requestId;
            Row woRow = requestApprovalDetailsDO.getRow("WorkOrder");
            // The states row is read without a null check, while the queue and flow-instance rows
            // are checked, so a request may have no group or workflow.
            Row wosRow = requestApprovalDetailsDO.getRow("WorkOrderStates");
            Row woQRow = requestApprovalDetailsDO.getRow("WorkOrder_Queue");
            Row wfRow = requestApprovalDetailsDO.getRow("WorkOrderToFlowInstance");
            requesterId = woRow.getLong("REQUESTERID");
            // A request counts as trashed whenever ISPARENT is false.
            isTrashed = !woRow.getBoolean("ISPARENT");
            isServiceRequest = woRow.getBoolean("IS_CATALOG_TEMPLATE");
            templateId = woRow.getLong("TEMPLATEID");
            // requestId is assigned before this call because the template row lookup takes both
            // ids.
            updateTemplateData(templateId, requestId);
            // Each nullable column is copied only when present; otherwise the field keeps its
            // default instead of failing on a null.
            if(wosRow.get("EDITING_STATUS") != null){
               editingStatus = wosRow.getInt("EDITING_STATUS");
            }
            if(woRow.get("OBOID") != null){
               oboId = woRow.getLong("OBOID");
            }
            if(woRow.get("SITEID") != null){
               siteId = woRow.getLong("SITEID");
            }
            if(woRow.get("SLAID") != null){
               slaID = woRow.getLong("SLAID");
            }
             if(woRow.get("DUEBYTIME") != null){
               dueByTime = woRow.getLong("DUEBYTIME");
            }
            if(woRow.get("FR_DUETIME") != null){
               fr_dueByTime = woRow.getLong("FR_DUETIME");
            }
            if(wosRow.get("STATUSID") != null){
               statusId = wosRow.getLong("STATUSID");
            }
            if(wosRow.get("APPR_STATUSID") != null){
               requestApprStatusId = wosRow.getLong("APPR_STATUSID");
            }
            if(wosRow.get("EDITORID") != null){
                editorId = wosRow.getLong("EDITORID");
            }
            if(wosRow.get("OWNERID") != null){
                technicianID = wosRow.getLong("OWNERID");
            }
            if(woQRow != null && woQRow.get("QUEUEID") != null){
                groupId = woQRow.getLong("QUEUEID");
            }
            if(wfRow != null){
                if(wfRow.get("FLOW_ID") != null){
                    flowID = wfRow.getLong("FLOW_ID");
                }
                if(wfRow.get("FLOW_INSTANCE_ID") != null){
                    flowInstanceID = wfRow.getLong("FLOW_INSTANCE_ID");
                }
            }
        }
        
    }
    
    public Long getRequestId() {
        return requestId;
    }

    public Long getRequesterId() {
        return requesterId;
    }

    public boolean isTrashed() {
        return isTrashed;
    }

    public boolean isServiceRequest() {
        return isServiceRequest;
    }

    public int getEditingStatus() {
        return editingStatus;
    }

    public String getTemplateRule() {
        return templateRule;
    }

    public boolean isAutoSendNotification() {
        return isAutoSendNotification;
    }

    public Long getOboId() {
        return oboId;
    }

    public Long getTemplateId() {
        return templateId;
    }

    public Long getSiteId() {
        return siteId;
    }

    public Long getStatusId() {
        return statusId;
    }

    public Long getEditorId() {
        return editorId;
    }

    public Long getGroupId() {
        return groupId;
    }

    public boolean isAllShouldApprove() {
        return allShouldApprove;
    }

    public Long getRequestApprStatusId() {
        return requestApprStatusId;
    }

    public void setRequestApprStatusId(Long reqApprStatusId) {
        this.requestApprStatusId = reqApprStatusId;
    }
    
     /**
      * Applies only the keys present on the bean, so calling it on an existing instance merges
      * changes and keeps earlier values for absent keys. It returns this, so a caller can update
      * the bean and use it in one expression.
      */
     public RequestDetailsBean updateRequestDetailsBean(WorkOrder woBean) throws Exception{
        if(woBean.has("id")) {
            this.requestId = woBean.getId();
        }
        if(woBean.has("requester")) {
            this.requesterId = woBean.getRequesterID();
        }
        if(woBean.has("is_active_request")) {
            // an active request is not trashed
            this.isTrashed = !woBean.getIsActiveRequest();
        }
        if(woBean.has("is_service_request")) {
            isServiceRequest = woBean.getIsServiceRequest();
        }
        if(woBean.has("editing_status")) {
            editingStatus = woBean.getEditingStatus();
        }
        // The template lookup uses the requestId field as it stands. That value comes from this
        // bean's id when sent, and otherwise from earlier state, possibly null.
        if(woBean.has("template")){
            templateId = woBean.getTemplateID();
            updateTemplateData(templateId, requestId);
        }
        if(woBean.has("status")) {
            statusId = woBean.getStatusID();
        }
        if(woBean.has("on_behalf_of")) {
            oboId = woBean.getOBOUserId();
        }
        if(woBean.has("site")){
            siteId = woBean.getSiteID();
        }
        if(woBean.has("approval_status")) {
            requestApprStatusId = woBean.getApprovalStatus();
        }
        if(woBean.has("editor")) {
            editorId = woBean.getEditorID();
        }
        if(woBean.has("group")){
            groupId = woBean.getGroupID();
        }
        if(woBean.has("technician")){
            technicianID = woBean.getTechnicianID();
        }
        if(woBean.has("sla")){
            slaID = woBean.getSLAId();
        }
        if(woBean.has("due_by_time")){
            dueByTime = woBean.getDueByTime();
        }
        if(woBean.has("first_response_due_by_time")){
            fr_dueByTime = woBean.getFRDueByTime();
        }
        if(woBean.has("workflow")){
            flowID = woBean.getFlowID();
        }
        if(woBean.has("flow_instance")){
            flowInstanceID = woBean.getFlowInstanceID();
        }
        return this;
    }
     
    /**
     * Reads the template row for the given template and request and sets isAutoSendNotification
     * from AUTOAPPROVAL, plus the first-response and all-approve flags, then derives templateRule
     * from them.
     */
    public void updateTemplateData(Long templateId, Long requestId) throws Exception {
        Row tempRow = ServiceCatalogUtil.getInstance().getTemplateRow(templateId, requestId);
        isAutoSendNotification = tempRow.getBoolean("AUTOAPPROVAL");
        firstResponse = tempRow.getBoolean("FIRSTRESPONSE");
        allShouldApprove = tempRow.getBoolean("ALLSHOULDAPPROVE");
        // First response wins over all-approve: a template with both FIRSTRESPONSE and
        // ALLSHOULDAPPROVE true gets first_response_action, while allShouldApprove still reports
        // true. With both false, the rule is anyone_approves.
        if(firstResponse) {
            templateRule = "first_response_action";
        } else if(allShouldApprove){
            templateRule = "everyone_approves";
        } else {
            templateRule = "anyone_approves";
        }
    }
    
}
