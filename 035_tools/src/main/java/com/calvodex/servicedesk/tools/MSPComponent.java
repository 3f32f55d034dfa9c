/*
 * Overrides name, version and description; inherited getPatchType then compares against 14940.
 */
package com.calvodex.servicedesk.tools;

public class MSPComponent extends SDPComponent{
	
	public String name() {
		return "AdventNet CalvoDex ServiceDesk Plus - MSP";
	}
	
	public String version() {
		return "14940";
	}
	
	@Override
	public String description() {
		return "ServiceDesk Plus MSP";
	}

}
