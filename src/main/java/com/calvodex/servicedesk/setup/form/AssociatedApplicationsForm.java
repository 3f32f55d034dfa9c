/*
 * Holds the values of a Struts form for an associated external application: the server name, port,
 * protocol and API key, along with save, remove and operation markers, several menu-visibility
 * flags and two sync flags. Struts fills every field through the setters, and all values are kept
 * as plain strings without parsing or validation. clearAllFileds is the only member with logic,
 * and it resets just the four connection fields.
 */
package com.calvodex.servicedesk.setup.form;

import org.apache.struts.action.ActionForm;

public class AssociatedApplicationsForm extends ActionForm {
    /**
     * Every field starts as null, so a parameter missing from the request reads back as null
     * rather than as an empty string.
     */
    private String serverName = null;
    private String serverPort = null;
    private String serverProtocol = null;
    /**
     * save, remove and operation are stored as given; nothing here checks or compares their
     * values.
     */
    private String save = null;
    private String remove = null;
    private String operation = null;
    private String showDCMenu = null;
    private String showDCMDMMenu = null;
    private String showMDMPMenu = null;
    private String applicationName = null;
    private String showADSSP_TECHMenu = null;
    private String showADSSP_REQMenu = null;
    private String apiKey = null;
    private String syncToDC = null;
    private String syncDataToDC = null;

    public void setSyncToDC(String syncToDC){
	this.syncToDC = syncToDC;
    }

    public String getSyncToDC(){
	return this.syncToDC;
    }

    public void setSyncDataToDC(String syncDataToDC){
	this.syncDataToDC = syncDataToDC;
    }

    public String getSyncDataToDC(){
	return this.syncDataToDC;
    }
    
    public void setShowDCMDMMenu(String showDCMDMMenu){
	this.showDCMDMMenu = showDCMDMMenu;
    }

    public String getShowDCMDMMenu(){
	return this.showDCMDMMenu;
    }
    
    /**
     * JavaBeans introspection keeps the text after "set" or "get" as written when it already
     * starts in lowercase, so this pair still maps to the property name showMDMPMenu.
     */
    public void setshowMDMPMenu(String showMDMPMenu){
	this.showMDMPMenu = showMDMPMenu;
    }

    public String getshowMDMPMenu(){
	return this.showMDMPMenu;
    }
    
    public void setShowDCMenu(String showDCMenu){
	this.showDCMenu = showDCMenu;
    }

    public String getShowDCMenu(){
	return this.showDCMenu;
    }
    public void setServerName(String serverName){
	this.serverName = serverName;
    }
    public String getServerName(){
	return this.serverName;
    }
    public void setServerPort(String serverPort){
	this.serverPort = serverPort;
    }
    public String getServerPort(){
	return this.serverPort;
    }
    public void setServerProtocol(String serverProtocol){
	this.serverProtocol = serverProtocol;
    }
    public String getServerProtocol(){
	return this.serverProtocol;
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
	 * Runs only when flag is true, and then sets serverName, serverPort, serverProtocol and apiKey
	 * to empty strings, not null. applicationName, the menu and sync flags and save, remove and
	 * operation keep their values. For example, clearAllFileds(false) changes nothing.
	 */
	public void clearAllFileds(boolean flag) {
		if (flag) {
			serverName = "";
			serverPort = "";
			serverProtocol = "";
			apiKey = "";
		}
	}
}
