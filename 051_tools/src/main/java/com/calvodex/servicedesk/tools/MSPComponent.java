/*
 * Reports its own name, description and version; the inherited getPatchType then compares against
 * this version instead.
 */
package com.calvodex.servicedesk.tools;

public class MSPComponent extends SDPComponent {

	@Override
	public String name() {
		return "AdventNet CalvoDex ServiceDesk Plus - MSP";
	}


	@Override
	public String version() {
		return "14730";
	}
	
	@Override
	public String description() {
		return "ServiceDesk Plus MSP";
	}
}
