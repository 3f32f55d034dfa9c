/*
 * Plain holder for a change's closure details: an id, who closed it, when, comments and a user
 * name.
 */
package com.calvodex.servicedesk.change.form;

public class CloseForm {
	
	/**
	 * The three Long fields start at 0 rather than null, so an unset value reads as 0; a getter
	 * returns null only after a setter was given null.
	 */
	private Long closureId = 0L;
	
	private Long closedBy = 0L;
	
	private Long closeOn = 0L;
	
	private String comments = null;
	
	private String userName = null;

	public Long getClosureId() {
		return closureId;
	}

	public void setClosureId(Long closureId) {
		this.closureId = closureId;
	}

	public Long getClosedBy() {
		return closedBy;
	}

	public void setClosedBy(Long closedBy) {
		this.closedBy = closedBy;
	}

	public Long getCloseOn() {
		return closeOn;
	}

	public void setCloseOn(Long closeOn) {
		this.closeOn = closeOn;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}
	
	public String getComments() {
		return comments;
	}

	public void setComments(String comments) {
		this.comments = comments;
	}

}
