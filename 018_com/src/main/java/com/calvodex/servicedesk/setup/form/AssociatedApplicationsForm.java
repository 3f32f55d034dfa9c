/*
 * Holds the values a Struts form submits for an associated application: the server's name, port
 * and protocol, an API key and an application name, the values of the save, remove and operation
 * controls, and several menu-visibility flags. Struts fills the fields through the setters, and
 * the action or page reads them back through the getters. Every field starts as null, and only
 * clearAllFileds resets any of them as a group.
 */
package com.calvodex.servicedesk.setup.form;

import org.apache.struts.action.ActionForm;

public class AssociatedApplicationsForm extends ActionForm{

	/**
	 * Port and protocol are kept as raw strings, exactly as posted, so no number parsing or range
	 * check happens here.
	 */
	private String serverName = null;
	private String serverPort =null;
	private String serverProtocol =null;
	
	/**
	 * Save and remove hold whatever value the request posts for those controls, and stay null when
	 * the control is absent.
	 */
	private String save = null;
    private String remove = null;
    
    private String operation = null;
    
    private String showDCMenu = null;
    
    private String showDCMDMMenu = null;
    
    private String applicationName = null;
    
    private String apiKey = null;
    
    private String showADSSP_TECHMenu = null;
    
    private String showADSSP_REQMenu = null;
    
	public void setShowDCMDMMenu(String showDCMDMMenu) {
		this.showDCMDMMenu = showDCMDMMenu;
	}


	public String getShowDCMDMMenu() {
		return showDCMDMMenu;
	}


	public void setShowDCMenu(String showDCMenu) {
		this.showDCMenu = showDCMenu;
	}


	public String getShowDCMenu() {
		return showDCMenu;
	}
	public void setServerName(String serverName) {
		this.serverName = serverName;
	}


	public String getServerName() {
		return serverName;
	}


	public void setServerPort(String serverPort) {
		this.serverPort = serverPort;
	}


	public String getServerPort() {
		return serverPort;
	}


	public void setServerProtocol(String serverProtocol) {
		this.serverProtocol = serverProtocol;
	}


	public String getServerProtocol() {
		return serverProtocol;
	}


	public String getSave() {
		return save;
	}


	public void setSave(String save) {
		this.save = save;
	}


	public String getOperation() {
		return operation;
	}
	
    public String getApiKey() {
		return apiKey;
	}

	public void setOperation(String operation) {
		this.operation = operation;
	}
	public void setApiKey(String apiKey) {
		this.apiKey = apiKey;
	}


	public String getRemove() {
		return remove;
	}


	public void setRemove(String remove) {
		this.remove = remove;
	}
	
    public void setApplicationName(String applicationName) {
		this.applicationName = applicationName;
	}


	public String getApplicationName() {
		return applicationName;
	}


	public void setShowADSSP_TECHMenu(String showADSSP_TECHMenu) {
		this.showADSSP_TECHMenu = showADSSP_TECHMenu;
	}


	public String getShowADSSP_TECHMenu() {
		return showADSSP_TECHMenu;
	}


	public void setShowADSSP_REQMenu(String showADSSP_REQMenu) {
		this.showADSSP_REQMenu = showADSSP_REQMenu;
	}


	public String getShowADSSP_REQMenu() {
		return showADSSP_REQMenu;
	}


	/**
	 * Blanks only the connection settings and the API key, setting them to empty strings rather
	 * than null, so getters return "" afterwards. Passing false leaves everything unchanged. The
	 * application name, operation, save/remove and all menu flags are never touched here.
	 */
	public void clearAllFileds(boolean value)
    {
        if(value)
        {
        	serverName ="";
        	serverPort ="";
        	serverProtocol ="";
        	apiKey="";
        }
    }
}
