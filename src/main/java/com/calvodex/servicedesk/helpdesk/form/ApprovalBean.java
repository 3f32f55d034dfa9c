/*
 * Struts form bean that carries one approval action: its id, key, comment, module and flags such
 * as mail, Zia or automated origin. Its setters take Object and cast, so a value of the wrong type
 * throws ClassCastException at set time. The entity id, approver id and approval DataObject load
 * lazily: the DataObject is fetched from the approval id, and the other two are read from it. Each
 * loaded value is cached in its field, and a later setApprovalId does not clear it.
 */
package com.calvodex.servicedesk.helpdesk.form;

import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.helpdesk.util.ApprovalUtil;

import java.util.HashMap;

import org.apache.struts.action.ActionForm;

public final class ApprovalBean extends ActionForm{
	
	private String approvalAction = null;
	
	private String aprovalKey = null; 
	
	private String approvalId = null;
	
	private String entityId = null;
	
	private String approvedBy = null;
	
	private String comment = null;
	
	/**
	 * Defaults to "Request" until a caller sets another module.
	 */
	private String module = "Request";
	
	/**
	 * Has no setter; callers fill the returned map in place.
	 */
	private HashMap attributeMap = new HashMap();

	private Long approverId = null;
	
	private DataObject approvalDob = null;
	
	private boolean isFromMail = false;
	
	private boolean isFromZia = false;
	
	private boolean isRqstrAppr = false;
	
	private boolean isApprovalAutomated = false;

	private boolean isBackupApprResolved = false;
	
	public String getApprovalAction() {
		return approvalAction;
	}

	public void setApprovalAction(Object approvalAction) {
		this.approvalAction = (String) approvalAction;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(Object comment) {
		this.comment = (String) comment;
	}

	public String getApprovalKey() {
		return aprovalKey;
	}

	public void setApprovalKey(Object key) {
		aprovalKey = (String) key;
	}

	public String getApprovalId() {
		return approvalId;
	}

	public void setApprovalId(Object approvalId) {
		this.approvalId =  (String) approvalId;
	}

	/**
	 * When the lookup throws, the field stays null and the next call tries again. A null result
	 * from the util is cached as the text "null", so it is never reloaded.
	 */
	public String getEntityId() {
		if(entityId == null){
			try{
				entityId = String.valueOf(ApprovalUtil.getInstance().getEntityId(getApprovalDob()));
			}
			catch(Exception e){
				e.printStackTrace();
			}
		}
		return entityId;
	}

	public void setEntityId(Object entityId) {
		this.entityId =  (String) entityId;
	}

	public String getApprovedBy() {
		return approvedBy;
	}

	public void setApprovedBy(Object approvedBy) {
		this.approvedBy =  (String) approvedBy;
	}

	public String getModule() {
		return module;
	}

	public void setModule(Object module) {
		this.module = (String) module;
	}
	
	public HashMap getAttributeMap() {
		return attributeMap;
	}

	public void setApproverId(Object approverId) {
		this.approverId = (Long) approverId;
	}
	
	/**
	 * Reads APPROVERID from the ApprovalDetails row of the lazily loaded DataObject; with no
	 * DataObject or no such table, it returns null.
	 */
	public Long getApproverId() {
		if(approverId == null) {
			DataObject approvalDo = getApprovalDob();
			try {
				if(approvalDo != null && approvalDo.containsTable("ApprovalDetails"))
					approverId = (Long) approvalDo.getRow("ApprovalDetails").get("APPROVERID");
			}catch(Exception e) {
				e.printStackTrace();
			}
		}
		return approverId;
	}

	public DataObject getApprovalDob() {
		if(approvalDob == null){
			// The approval id must already be set and numeric, because Long.valueOf runs outside
			// the try and throws on null or non-numeric text.
			Long approvalID = Long.valueOf(getApprovalId());
			try{
				approvalDob = ApprovalUtil.getInstance().getApprovalDetails(approvalID);
			}
			catch(Exception e){
				e.printStackTrace();
			}
		}
		return approvalDob;
	}

	/**
	 * A supplied DataObject skips the database lookup in getApprovalDob and feeds the later entity
	 * and approver reads.
	 */
	public void setApprovalDob(DataObject approvalDob) {
		this.approvalDob = approvalDob;
	}
	
	public boolean isFromMail() {
		return isFromMail;
	}

	public void setIsFromMail(boolean isFromMail) {
		this.isFromMail = isFromMail;
	}
	
	public boolean isFromZia() {
		return isFromZia;
	}

	public void setIsFromZia(boolean isFromZia) {
		this.isFromZia = isFromZia;
	}
	public boolean isApprovalAutomated() {
		return isApprovalAutomated;
	}

	public void setIsApprovalAutomated(boolean isApprovalAutomated) {
		this.isApprovalAutomated = isApprovalAutomated;
	}

	public boolean isRqstrAppr() {
		return isRqstrAppr;
	}

	public void setIsRqstrAppr(boolean isRqstrAppr) {
		this.isRqstrAppr = isRqstrAppr;
	}

	public boolean isBackupApprResolved() {
		return isBackupApprResolved;
	}

	public void setIsBackupApprResolved(boolean isBackupApprResolved) {
		this.isBackupApprResolved = isBackupApprResolved;
	}
}
