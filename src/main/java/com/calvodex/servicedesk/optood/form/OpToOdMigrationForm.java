/*
 * Struts form bean carrying the inputs of a migration request: target portal name and data center,
 * run mode, entity selection, OAuth client id and secret, and a start and end time. Struts fills
 * it through the setters by request parameter name; every field starts null and nothing here
 * validates or converts the values.
 */
package com.calvodex.servicedesk.optood.form;

import org.apache.struts.action.ActionForm;

public class OpToOdMigrationForm extends ActionForm
{
	/**
	 * ActionForm is Serializable, and this pins the serialization version of the form.
	 */
	private static final long serialVersionUID = 1L;
	
	private String sdpODDataCenter = null;
	private String oauthClientId = null;
	private String oauthClientSecret = null;
	private String entitySelection = null;
	/**
	 * Boxed Long, so a time that was never submitted stays null rather than 0.
	 */
	private Long startTime = null;
	private Long endTime = null;
	
	public void setSdpODDataCenter(String sdpODDataCenter)
	{
		this.sdpODDataCenter = sdpODDataCenter;
	}
	
	public String getSdpODDataCenter()
	{
		return this.sdpODDataCenter;
	}
	
	private String mode = null;
	
	public void setMode(String mode)
	{
		this.mode = mode;
	}
	
	public String getMode()
	{
		return this.mode;
	}
	
	private String sdpODPortalName = null;
	
	public void setSdpODPortalName(String sdpODPortalName)
	{
		this.sdpODPortalName = sdpODPortalName;
	}
	
	public void setStartTime(Long startTime)
	{
		this.startTime = startTime;
	}
	
	public void setEndTime(Long endTime)
	{
		this.endTime = endTime;
	}
	
	public String getSdpODPortalName()
	{
		return this.sdpODPortalName;
	}
	
	public Long getStartTime()
	{
		return this.startTime;
	}
	
	public Long getEndTime()
	{
		return this.endTime;
	}
	
	public void setEntitySelection(String entitySelection)
	{	
		this.entitySelection = entitySelection;
	}
	
	public String getEntitySelection()
	{
		return this.entitySelection;
	}

	/**
	 * Values come back exactly as set, with no default, so callers must handle null when the field
	 * was never submitted.
	 */
	public String getOauthClientId() {
		return oauthClientId;
	}

	public void setOauthClientId(String oauthClientId) {
		this.oauthClientId = oauthClientId;
	}

	public String getOauthClientSecret() {
		return oauthClientSecret;
	}

	public void setOauthClientSecret(String oauthClientSecret) {
		this.oauthClientSecret = oauthClientSecret;
	}


}//END OpToOdMigrationForm
