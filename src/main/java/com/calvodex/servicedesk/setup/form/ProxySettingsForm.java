package com.calvodex.servicedesk.setup.form;

import com.calvodex.servicedesk.framework.form.SDPBaseForm;

/**
 * Form Bean for Proxy Settings
 */
public class ProxySettingsForm extends SDPBaseForm {

	/**
	 * Holds value of property proxyHost.
	 */
	private String proxyHost = "";

	/**
	 * Setter for property proxyHost.
	 * 
	 * @param proxyHost
	 *            New value of property proxyHost.
	 */
	public void setProxyHost(Object proxyHost) {
		// Null and non-String values are ignored, so the field keeps its last value ("" by
		// default). The getter never returns null.
		if (proxyHost != null && proxyHost instanceof String) {
			this.proxyHost = (String) proxyHost;
		}
	}

	/**
	 * Getter for property proxyHost.
	 * 
	 * @return Value of property proxyHost.
	 */
	public String getProxyHost() {
		return this.proxyHost;
	}
	
	/**
	 * Holds value of property proxyPort.
	 */
	private String proxyPort = "";

	/**
	 * Setter for property proxyPort.
	 * 
	 * @param proxyPort
	 *            New value of property proxyPort.
	 */
	public void setProxyPort(Object proxyPort) {
		// The port is kept as text and is not parsed, so any non-empty string is accepted here.
		if (proxyPort != null && proxyPort instanceof String) {
			this.proxyPort = (String) proxyPort;
		}
	}

	/**
	 * Getter for property proxyPort.
	 * 
	 * @return Value of property proxyPort.
	 */
	public String getProxyPort() {
		return this.proxyPort;
	}
	
	/**
	 * Holds value of property proxyUserName.
	 */
	private String proxyUserName = "";

	/**
	 * Setter for property proxyUserName.
	 * 
	 * @param proxyUserName
	 *            New value of property proxyUserName.
	 */
	public void setProxyUserName(Object proxyUserName) {
		if (proxyUserName != null && proxyUserName instanceof String) {
			this.proxyUserName = (String) proxyUserName;
		}
	}

	/**
	 * Getter for property proxyUserName.
	 * 
	 * @return Value of property proxyUserName.
	 */
	public String getProxyUserName() {
		return this.proxyUserName;
	}
	
	/**
	 * Holds value of property proxyPassword.
	 */
	private String proxyPassword = "";

	/**
	 * Setter for property proxyPassword.
	 * 
	 * @param proxyPassword
	 *            New value of property proxyPassword.
	 */
	public void setProxyPassword(Object proxyPassword) {
		// This holds the decoded password. getProxyDetails decodes the stored value before setting
		// it.
		if (proxyPassword != null && proxyPassword instanceof String) {
			this.proxyPassword = (String) proxyPassword;
		}
	}

	/**
	 * Getter for property proxyPassword.
	 * 
	 * @return Value of property proxyPassword.
	 */
	public String getProxyPassword() {
		return this.proxyPassword;
	}
	
	/**
	 * Holds value of proxyId.
	 */
	private Long proxyId = null;

	/**
	 * Getter for the ID of the Proxy Set.
	 * 
	 * @return the proxyId
	 */
	public Long getProxyId() {
		return proxyId;
	}

	/**
	 * Setter for the ID of the Proxy Set.
	 * 
	 * @param proxyId
	 *            the proxyId to set
	 */
	public void setProxyId(Long proxyId) {
		// This stays null until it is loaded from a stored row.
		this.proxyId = proxyId;
	}
	
	/**
	 * Check if Proxy Details are empty
	 * @return true/false
	 */
	public boolean isEmpty() {
		// Returns true only when all four text fields are exactly "". Whitespace counts as
		// content, and proxyId is not checked.
		if("".equals(this.getProxyHost()) && "".equals(this.getProxyPort()) && "".equals(this.getProxyUserName()) && "".equals(this.getProxyPassword())) {
			return true;
		}
		return false;
	}
}
