/*
 * A mutable holder for one failed-login count, the time of the last failure and a captcha flag;
 * setters overwrite values without any checks.
 */
package com.calvodex.servicedesk.authentication;

public class InvalidUserBadLoginDTO {

	private int count = 0;
	/**
	 * The value may be null when no failure time is known. The constructor leaves the captcha flag
	 * false.
	 */
	private Long updatedTime = null;
	private boolean isCaptchaAuthEnabled = false;

	public InvalidUserBadLoginDTO(int count, Long updatedTime){
		this.count = count;
		this.updatedTime = updatedTime;
	}

	public void setFailedLoginCount(int count){
		this.count = count;
	}

	public int getFailedLoginCount() {
		return count;
	}

	public void setFailedLoginTime(Long updatedTime){
		this.updatedTime = updatedTime;
	}

	public Long getLastFailedLoginTime() {
		return updatedTime;
	}

	public boolean isCaptchaAuthEnabled(){
		return isCaptchaAuthEnabled;
	}

	public void setCaptchaAuthEnabled(boolean isCaptchaAuthEnabled){
		this.isCaptchaAuthEnabled = isCaptchaAuthEnabled;
	}

}
