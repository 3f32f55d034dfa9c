/*
 * Struts ActionForm carrying the cloud migration setup input: target data center, portal name,
 * mode, and the OAuth client id and client secret. Struts fills each field through the setter
 * matching its property name, and each field is null until set.
 */
package com.calvodex.servicedesk.optood.form;

import org.apache.struts.action.ActionForm;

public class OpToOdMigrationForm extends ActionForm
{
	/**
	 * ActionForm is Serializable, so subclasses declare a fixed version id.
	 */
	private static final long serialVersionUID = 1L;

	private String sdpODDataCenter = null;
	private String oauthClientId = null;
	private String oauthClientSecret = null; 
	
	public void setSdpODDataCenter (String sdpODDataCenter)
	{
		this.sdpODDataCenter = sdpODDataCenter;
	}
	public String getSdpODDataCenter ()
	{
		return this.sdpODDataCenter;
	}
	private String mode = null;
	
	public void setMode (String mode)
	{
		this.mode = mode;
	}
	public String getMode ()
	{
		return this.mode;
	}
	
	private String sdpODPortalName = null;
	
	public void setSdpODPortalName (String sdpODPortalName)
	{
		this.sdpODPortalName = sdpODPortalName;
	}
	public String getSdpODPortalName ()
	{
		return this.sdpODPortalName;
	}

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
	
}
