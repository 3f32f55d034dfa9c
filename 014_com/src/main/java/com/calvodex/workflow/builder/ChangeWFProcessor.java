/*
 * Supplies the change-module hooks a workflow engine calls through ModuleWFProcessor. These hooks
 * track the current workflow statement and approval for each change in ChangeWorkflowStatement,
 * resolve status ids, build and send notification mail, list CAB approvers and delete a stage's
 * approval levels. They also widen empty role XPath results to support-group technicians and
 * choose attachments for approval mails. One instance is built in the static block and returned by
 * getInstance. getCurrentStatementAndApprovalIdFromDB inserts an empty row for a change that has
 * none, and updateCurrentStatementAndApprovalId needs that row, because it only updates existing
 * rows.
 */
package com.calvodex.workflow.builder;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.change.ChangeManagementUtil;
import com.adventnet.servicedesk.helpdesk.util.NotificationUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.rule.RuleParser;
import com.calvodex.sdpod.v3api.utils.XPathEvaluator;
import com.calvodex.servicedesk.change.CMSubmission;
import com.calvodex.servicedesk.change.api.ChangeOldUIUtil;
import com.calvodex.servicedesk.change.auth.AccessTheChange;
import com.calvodex.servicedesk.changes.admin.ChangeAdminODAPIUtil;
import com.calvodex.servicedesk.changes.approvals.CMApprovalUtil;
import com.calvodex.servicedesk.changes.util.ChangeODAPIUtil;
import com.calvodex.servicedesk.sdpapi.v2.util.SDPAPIV2Util;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class ChangeWFProcessor implements ModuleWFProcessor
{
    /**
     * Created once in the static block, so getInstance always returns this same object.
     */
    private static ChangeWFProcessor changeWfProc = null;
    /**
     * Shared by all calls; set only in the static block and left null if getInstance throws there.
     */
    private static ChangeODAPIUtil chgODUtil;
    private final Logger logger = Logger.getLogger(ChangeWFProcessor.class.getName());

    static {
        changeWfProc = new ChangeWFProcessor();
        // A failure here is only logged, so the class still loads, and afterStatusUpdate is the
        // one method that uses this field.
        try {
            chgODUtil = ChangeODAPIUtil.getInstance();
        }
        catch (Exception ex) {
            Logger log = Logger.getLogger(ChangeWFProcessor.class.getName());
            log.log(Level.SEVERE, "Error getting instance of utils" + ex.getMessage());
        }
    }

    public static ModuleWFProcessor getInstance() {
        return ChangeWFProcessor.changeWfProc;
    }

    private ChangeWFProcessor() {
    }

    @Override
    public void afterStatusUpdate(final EntityBeanObject changeBean, final Long statusOfNextStage) throws Exception {
        this.logger.log(Level.INFO, "afterStatusUpdate(), change id:" + changeBean.getId());
        ChangeWFProcessor.chgODUtil.checkForClosureMandatoryRules(changeBean, statusOfNextStage, true);
    }
    
    @Override
    public void handleHistoryOnFailure(Long changeId, String message, String errorCode, String cause,
            String field) throws Exception
    {
         // Records the failure in the change's history under the fixed key WF_EXECUTION_FAILURE,
         // with the message as its only argument.
         ChangeOldUIUtil.getInstance().addHistoryEntryForFailure(changeId, "WF_EXECUTION_FAILURE", 
        		 new String[] {message}, "Error in workflow Execution", new String[] {"WF_Error"}, 
        		 errorCode, cause, field);
    }
    
    @Override
    public HashMap getCurrentStatementAndApprovalIdFromDB(final Long changeId, Long statementId, Long approvalId) throws Exception {
    	   
        DataObject stmtDO = this.getCurrentStatementDO(changeId);
        Row stmtRow = stmtDO.getRow("ChangeWorkflowStatement");
        HashMap changeWFDetails = null;
        if (stmtRow != null) {
        	statementId = (Long) stmtRow.getLong("STATEMENTID");
            approvalId = (Long) stmtRow.getLong("APPROVALID");
            changeWFDetails = new HashMap();
            changeWFDetails.put("stmt",statementId);
            changeWFDetails.put("approval",approvalId);	
            
        }
        else {
            // The new row has no STATEMENTID or APPROVALID until
            // updateCurrentStatementAndApprovalId fills them.
            this.addChangeStatementRow(changeId);
        }
        
        return changeWFDetails;
    }

    /**
     * Reads every column of the ChangeWorkflowStatement rows whose CHANGEID matches the given
     * change.
     */
    private DataObject getCurrentStatementDO(final Long changeId) throws Exception {
        Long statementId = null;
        SelectQueryImpl changeStmt = new SelectQueryImpl(Table.getTable("ChangeWorkflowStatement"));
        changeStmt.addSelectColumn(Column.getColumn("ChangeWorkflowStatement", "*"));
        final Criteria changeCrit = new Criteria(Column.getColumn("ChangeWorkflowStatement", "CHANGEID"), (Object)changeId, 0);
        changeStmt.setCriteria(changeCrit);
        final DataObject stmtDO = DataAccessUtil.getInstance().get(changeStmt);
        return stmtDO;
    }

    private void addChangeStatementRow(final Long changeId) throws Exception {
        final Row stmtRow = new Row("ChangeWorkflowStatement");
        stmtRow.set("CHANGEID", (Object)changeId);
        DataObject DO = DataAccessUtil.getInstance().constructDataObject();
        DO.addRow(stmtRow);
        DataAccessUtil.getInstance().add(DO);
    }
    
    @Override
    public void updateCurrentStatementAndApprovalId(final Long entityId, final Long statementId, final Long approvalId) throws Exception {
        this.logger.log(Level.INFO, "updateCurrentStatementAndApprovalId(), entityId:" + entityId + " statementId:" + statementId);
        // Sets both ids on the rows matching CHANGEID. Like any update it affects no row when none
        // matches, so the row must already exist.
        final UpdateQuery updateQuery = (UpdateQuery)new UpdateQueryImpl("ChangeWorkflowStatement");
        updateQuery.setUpdateColumn("STATEMENTID", (Object)statementId);
        updateQuery.setUpdateColumn("APPROVALID", (Object)approvalId);
        updateQuery.setCriteria(new Criteria(Column.getColumn("ChangeWorkflowStatement", "CHANGEID"), (Object)entityId, 0));
        DataAccessUtil.getInstance().update(updateQuery);   	
    }
    
    
    @Override
    public Long getStatusIdFromInternalName(final String statusInternalName, final Long stageId) throws Exception {
    	// Takes the id of the first entry of change_statuses; an empty array makes org.json throw
    	// instead of returning null.
    	return ChangeAdminODAPIUtil.getInstance().getChangeStatusJsonFromInternalName(statusInternalName,stageId).getJSONArray("change_statuses").getJSONObject(0).getLong("id");
     }
    
    
    
    @Override
    public JSONObject getDefaultStatusNotificationDetails(final Long statusId) throws Exception {
        // getJSONObject throws when the status has no notification_template, so callers get an
        // exception rather than null.
        final JSONObject changeStatus = ChangeAdminODAPIUtil.getInstance().getChangeStatus(statusId);
        final JSONObject result = changeStatus.getJSONObject("notification_template");
        return result;
    }
    
    @Override
    public void sendMail(final EntityBeanObject changeBean, final JSONObject notificationContent, final List<Long> users, final List<String> emails, final boolean isStatusNotification, final boolean isWfTriggeredStatusNotification) throws Exception {
    	
        String content = notificationContent.getString("content");
        String subject = notificationContent.getString("subject");
        
        ArrayList replaceList = NotificationUtil.getInstance().getReplaceListForChange();
        DataObject dObject = null;
        Long changeId = changeBean.getId();
        String comments = "";
        APIContext.getAPIRequest(); 
        Long user = null;
        dObject = CMSubmission.getInstance().getChangeDO(changeId);
        String notifyType = null;
        if(isStatusNotification)
        {
        	notifyType = "Change_Status";
            if(isWfTriggeredStatusNotification)	
            {
                user = ServiceDeskUtil.getInstance().getSystemUser();
                comments = SDPAPIUtil.getI18NString("sdp.changedetails.comment.byworkflow");
            }
            else
            {
            	user = MDHThreadLocal.getUserId();
            	comments = changeBean.optString("comment");
            }
        }
        else
        {
        	notifyType = notificationContent.getString("type");
        }
         // Placeholders in subject and content are filled from the change's DataObject; only the
         // content call passes true.
         subject = ChangeManagementUtil.getInstance().getReplacedString(notificationContent.getString("subject"), dObject, replaceList, comments, user, false);
         content = ChangeManagementUtil.getInstance().getReplacedString(notificationContent.getString("content"), dObject, replaceList, comments, user, true);
                
        // The path for the internal V3 call is the change itself, followed by its notifications
        // child collection.
        final LinkedList navInfo = new LinkedList();
        final HashMap parent = new HashMap();
        parent.put("entity", changeBean.getEntityOrRelationName());
        parent.put("id", changeId);
        navInfo.add(parent);
        final HashMap entityDetails = new HashMap();
        entityDetails.put("entity", "notifications");
        navInfo.add(entityDetails);
        final JSONObject input = new JSONObject();
        final JSONObject notification = new JSONObject();
        notification.put("type", notifyType);
        notification.put("attachments", new JSONArray());
        input.put("notification", notification);
        input.put("fromID", ServiceDeskUtil.getInstance().getSystemUser());
        JSONObject conv = null;
        // The list is joined with commas before the intelligent-notification filter. If the filter
        // returns null, no mail is sent and the method returns without error.
        String csvEmail = StringUtils.join(emails, ',');
        csvEmail = HdServiceDeskUtil.getInstance().checkForIntelligentNotification(csvEmail, notifyType, "E-Mail");
        if (csvEmail != null) {
            // Splitting on commas turns the filtered string back into the recipient array.
            final JSONArray to = new JSONArray(csvEmail.split(","));
            Hashtable replacedText = ChangeManagementUtil.getInstance().replaceLink(subject, content, ServiceDeskUtil.getInstance().getSystemUser(), changeId);
            // Links are replaced first, then both texts are URL-encoded as UTF-8 before they go
            // into title and description.
            subject = URLEncoder.encode((String)replacedText.get("subject"), "UTF-8");
            content = URLEncoder.encode((String)replacedText.get("content"), "UTF-8");
            notification.put("to", to);
            notification.put("description", content);
            notification.put("title", subject);
            this.logger.log(Level.INFO, "sendMail(),users:" + users);
            this.logger.log(Level.FINE, "sendMail(), entityId:" + changeBean.getId() + " email:" + csvEmail);
            conv = SDPAPIV2Util.getInstance().makeInternalAPIV3Call("add", navInfo, input);
        }
        // Only a response whose status is explicitly "failed" raises an error; a skipped send
        // (null conv) passes silently.
        if(conv != null && conv.has("response_status") && (conv.getJSONObject("response_status").getString("status").equals("failed"))) {
			throw new Exception("Notification sending failed.");		
		}
    }
    
    
    @Override
    public JSONArray getCABMembers(Long entityId) throws Exception {
        DataObject approvalsDO = CMApprovalUtil.getInstance().getApprovalsDOForEntity(entityId,"change");
        Iterator<Row> iter=approvalsDO.getRows("ApprovalDetails");
        JSONArray cabs = new JSONArray();
        while(iter.hasNext())
		{
            Row row = (Row)iter.next();
            JSONObject user = new JSONObject();
            user.put("id",row.get("APPROVERID"));
            user.put("email_id",row.get("EMAIL"));
            cabs.put(user);
		}
        this.logger.log(Level.FINE, "getCABMembers(), entityId:" + entityId + " cabs:" + cabs);
        
        return cabs;
    }
    
    @Override
    public void deleteApprovalLevelsOfAStage(Long changeId, Long stageId) throws Exception {
        JSONObject approvalLevelResult = CMApprovalUtil.getInstance().getApprovalsForAStage(changeId, stageId);
        JSONArray apprLevels = approvalLevelResult.optJSONArray("approval_levels");
        for (Object approvalLevel : apprLevels) {
            Long approvalId = ((JSONObject) approvalLevel).getLong("id");
            String url = Entity.getByName("change").getPath() + "/" + changeId + "/" + "approval_levels" + "/" + approvalId;
            SDPAPIUtil.invokeDeleteAPI("approval_level", approvalId, url, ServiceDeskUtil.getInstance().getSystemUser(), false, false, true, null);
        }
    }
    
    
    @Override
    public JSONArray evaluateXPath(EntityBeanObject moduleBean, String xpath) throws Exception {
        JSONArray result = ModuleWFProcessor.super.evaluateXPath(moduleBean, xpath);
        // No users for the role: fall back to the technicians of the role's support groups
        if(result.isEmpty() && xpath.startsWith("change.roles")) {
            // Every "user" in the path becomes "group", so a role path ending in ".user" selects
            // the role's groups instead.
            String groupXPath = xpath.replace("user","group");
            JSONArray groups = XPathEvaluator.evaluate(moduleBean,groupXPath);
            Long[] groupIds = new Long[groups.length()];
            for(int i=0; i<groups.length(); i++) {
          	   JSONObject group = groups.getJSONObject(i);
          	   groupIds[i] = group.getLong("id");
            }
          
            // The search criteria matches technicians whose support_group.id is among the
            // collected group ids.
            JSONObject groupRule = RuleParser.getCriteriaObject("support_group.id",groupIds, 8);
            JSONObject listInfo = new JSONObject().put("search_criteria", groupRule).put("row_count",100);
            Long systemUser = ServiceDeskUtil.getInstance().getSystemUser();
            // Pages of 100 start at index 1, 101 and so on up to 1001. The loop ends when
            // has_more_rows is false or startIndex passes 1001, so at most 11 pages (1100
            // technicians) are appended.
            int startIndex = 1;
            try {
	            boolean hasMoreRows;
	            do{
	          	  listInfo.put("start_index",startIndex);
	          	  APIRequest apiRequest = SDPAPIUtil.invokeListAPICall("technician", new JSONObject().put("list_info",listInfo), null, null, null, systemUser, true, false, null, null, null, true);
	          	  JSONObject resultJSON = apiRequest.er.getResultJSON(EntityOperation.GET);
	          	  JSONArray technicians = resultJSON.getJSONArray(apiRequest.entity.getPluralName());
	          	  // Technicians are appended to the same array the superclass returned, so the
	          	  // role's empty result is filled in place.
	          	  technicians.forEach(result::put);
	          	  hasMoreRows = resultJSON.getJSONObject("list_info").getBoolean("has_more_rows");
	          	  startIndex += 100;
		        }while(hasMoreRows && startIndex <= 1001);
            }catch( Exception e) {
            	this.logger.log(Level.SEVERE, "Exception while fetching users associated to support group.", e);
            }
        }
    	return result;
    }
    
	@Override
	public JSONArray getAttachmentsForNotification(final EntityBeanObject moduleBean, final String notificationType)throws Exception
	{
		JSONArray attachments = null;
		String stage = moduleBean.getJSONObject("stage").getString("internal_name");
		if ("approval".equals(notificationType) && stage.equals("Approval")) {
			attachments = new JSONArray();
			this.logger.log(Level.INFO, "getAttachmentsForNotification(), change id:" + moduleBean.getId());
			Long allowedSize = Long.valueOf(ServiceDeskUtil.getInstance().getFileAttachmentSize()) * 1024 * 1024;
			// Keys are id strings in a TreeMap, so they are ordered as text: "10" comes before
			// "9".
			TreeMap<String, HashMap> attchList = AccessTheChange.getInstance().getAllAttachments(moduleBean.getId());
			if (attchList != null) {
				Long totalSize = 0L;
				for (Map.Entry<String, HashMap> attachmentMap : attchList.entrySet()) {
					HashMap currentAttch = (HashMap) attachmentMap.getValue();
					totalSize += (Long) currentAttch.get("Size");
					// The attachment that pushes the total over the limit is dropped, and so is
					// every one after it. With a 10 MB limit and sizes of 4, 5 and 3 MB, the first
					// two are added (9 MB), and the third brings the total to 12 MB and stops the
					// loop.
					if (totalSize > allowedSize) {
						this.logger.log(Level.INFO, "getAttachmentsForNotification(), size exceeded");
						break;
					}
					JSONObject attachment = new JSONObject();
					attachment.put("id", Long.valueOf(attachmentMap.getKey()));
					attachments.put(attachment);
				}
			}
		}

		return attachments;
	}
	
	@Override
	public boolean sendAutomaticRecoMailOrNot() throws Exception
	{
		// Boolean.parseBoolean yields true only for "true" in any case; null or any other value
		// gives false.
		return Boolean.parseBoolean(ChangeODAPIUtil.getInstance().getChangeConfigParamValue("ChangeApprovals", "SendRecomailAutomatically"));
	}
}
