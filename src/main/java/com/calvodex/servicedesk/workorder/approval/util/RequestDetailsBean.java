/*
 * Loads a request's approval details once, in the constructor, and exposes them through getters;
 * only requestApprStatusId can change afterwards. The constructor fetches one DataObject through
 * RequestMLAUtil and reads each WorkOrder row together with its WorkOrderStates,
 * RequestTemplate_List and WorkOrder_Queue rows. Approval settings come from the template row. On
 * an MSP license for a service request, a ServiceTempAccMapping row, when present, replaces them.
 * Nullable ids are set only when their column holds a value, so an empty column leaves the field
 * null.
 */
package com.calvodex.servicedesk.workorder.approval.util;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Snapshot of a request's approval-related details, read once in the constructor. If the lookup is
 * empty, every field keeps its default (null, false or 0), including requestId. If it throws, the
 * error is logged and rethrown.
 */
public class RequestDetailsBean {
	
	private Long requestId;
	private Long requesterId;
	private boolean isTrashed;
	private boolean isServiceRequest;
	private int editingStatus;
	private String templateRule;
	private boolean isAutoSendNotification;
	private Long oboId;
	private Long templateId;
	private Long siteId;
	private Long statusId;
	private Long requestApprStatusId;
	private Long editorId;
	private Long groupId;
	private boolean allShouldApprove;
	private boolean firstResponse;
	
	private Logger logger = Logger.getLogger(RequestDetailsBean.class.getName());
	
	public RequestDetailsBean(Long requestId) throws Exception {
		try {
			DataObject requestApprovalDetailsDO = RequestMLAUtil.getInstance().getRequestDetailsDO(requestId);
			if(!requestApprovalDetailsDO.isEmpty()) {
				this.requestId                = requestId;
				
				// Each WorkOrder row overwrites every field, so if more than one row comes back
				// the last one wins.
				Iterator iter = requestApprovalDetailsDO.getRows("WorkOrder");
				while(iter.hasNext()) {	
					Row woRow             = (Row) iter.next();
					// wosRow and tempRow are used without a null check, so a missing related row
					// raises an exception that the catch below logs and rethrows; only woQRow is
					// checked before use.
					Row wosRow            = requestApprovalDetailsDO.getRow("WorkOrderStates", woRow);
					Row tempRow           = requestApprovalDetailsDO.getRow("RequestTemplate_List", woRow);
					Row woQRow            = requestApprovalDetailsDO.getRow("WorkOrder_Queue", woRow);
					
					
					this.requesterId      = (Long) woRow.getLong("REQUESTERID");
					// isTrashed is the inverse of ISPARENT: a row with ISPARENT false is reported
					// as trashed.
					this.isTrashed        = !woRow.getBoolean("ISPARENT");
					this.isServiceRequest = woRow.getBoolean("IS_CATALOG_TEMPLATE");
			        this.editingStatus    = (int) wosRow.getInt("EDITING_STATUS");
			        
			        this.isAutoSendNotification = (boolean) tempRow.getBoolean("AUTOAPPROVAL");
			        firstResponse = (boolean) tempRow.getBoolean("FIRSTRESPONSE");
			        this.allShouldApprove  = (boolean) tempRow.getBoolean("ALLSHOULDAPPROVE");
					
					// The override needs both the MSP license and a service request, plus a
					// mapping row; otherwise the template row's three flags stand.
					if(ServiceDeskUtil.isMSPLicense() && ServiceCatalogUtil.getInstance().isServiceRequest(requestId)) {
						Row servAccMappingRow = requestApprovalDetailsDO.getRow("ServiceTempAccMapping");
						if(servAccMappingRow != null) {
							isAutoSendNotification =  (boolean) servAccMappingRow.getBoolean("AUTOAPPROVAL");
							firstResponse = (boolean) servAccMappingRow.getBoolean("FIRSTRESPONSE");
							allShouldApprove =  (boolean) servAccMappingRow.getBoolean("ALLSHOULDAPPROVE");
						}
					
					}
			        
			        // First response takes precedence over the all/anyone choice. firstResponse
			        // true gives "first_response" whatever allShouldApprove is. firstResponse
			        // false with allShouldApprove true gives "all", and both false give "anyone".
			        if(firstResponse) {
			        	templateRule = "first_response";
			        }else {
			        	templateRule = allShouldApprove ? "all" : "anyone";
			        }
			        
			        if(woRow.get("OBOID")!=null) {
			        	this.oboId             = (Long) woRow.getLong("OBOID");
			        }
			        if(woRow.get("SITEID")!=null) {
			        	this.siteId            = (Long) woRow.getLong("SITEID");
			        }
			        if(woRow.get("TEMPLATEID")!=null) {
			        	this.templateId        = (Long) woRow.getLong("TEMPLATEID");
			        }
			        if(wosRow.get("STATUSID")!=null) {
			        	this.statusId          = (Long) wosRow.getLong("STATUSID");
			        }
			        if(wosRow.get("APPR_STATUSID")!=null) {
			        	this.requestApprStatusId = (Long) wosRow.getLong("APPR_STATUSID");
			        }
			        if(wosRow.get("EDITORID")!=null) {
			        	this.editorId          =  (Long) wosRow.getLong("EDITORID");
			        }
			        if(woQRow != null && woQRow.get("QUEUEID")!=null) {
			        	this.groupId           =  (Long) woQRow.getLong("QUEUEID");
			        }
				}
			}
		}catch(Exception e) {
			// Logged at INFO with only the message text, then rethrown unchanged, so callers see
			// the original exception.
			logger.log(Level.INFO,"Exception while getting RequestDetailsBean for request {0}, Exception:: {1}", new Object[] {requestId, e.getMessage()});
			throw e;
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

	public boolean isFirstResponse() {
		return firstResponse;
	}

	public Long getRequestApprStatusId() {
		return requestApprStatusId;
	}

	/**
	 * This is the only setter; it changes just this in-memory snapshot and does not write the
	 * value back anywhere.
	 */
	public void setRequestApprStatusId(Long reqApprStatusId) {

		this.requestApprStatusId = reqApprStatusId;
	}
	
	

}
