package com.calvodex.servicedesk.purchase.form;

/**
 * An approver's answer on a level of a purchase request: the request, the approver and the level,
 * his comments, and the mail that tells of it (subject, addresses, whether it is sent) with the
 * mode the answer came through.
 */
public class PurchaseApprovalForm
{
	private Long requestId;
	private Long approverId;
	private Long approvalLevel;
	private String description;
	private String subject;
	private String mailIds;
	private boolean enableMailNotify;
	private String approvalActionMode;

	public Long getRequestId()
	{
		return requestId;
	}

	public void setRequestId(Long requestId)
	{
		this.requestId = requestId;
	}

	public Long getApproverId()
	{
		return approverId;
	}

	public void setApproverId(Long approverId)
	{
		this.approverId = approverId;
	}

	public Long getApprovalLevel()
	{
		return approvalLevel;
	}

	public void setApprovalLevel(Long approvalLevel)
	{
		this.approvalLevel = approvalLevel;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public String getSubject()
	{
		return subject;
	}

	public void setSubject(String subject)
	{
		this.subject = subject;
	}

	public String getMailIds()
	{
		return mailIds;
	}

	public void setMailIds(String mailIds)
	{
		this.mailIds = mailIds;
	}

	public boolean isEnableMailNotify()
	{
		return enableMailNotify;
	}

	public void setEnableMailNotify(boolean enableMailNotify)
	{
		this.enableMailNotify = enableMailNotify;
	}

	public String getApprovalActionMode()
	{
		return approvalActionMode;
	}

	public void setApprovalActionMode(String approvalActionMode)
	{
		this.approvalActionMode = approvalActionMode;
	}
}
