/*
 * Gives the MSP edition its own name, version and description, inheriting the patch-type logic
 * from the ServiceDesk Plus component.
 */
package com.calvodex.servicedesk.tools;

public class MSPComponent extends SDPComponent {
	@Override
	public String name() {
		return "AdventNet CalvoDex ServiceDesk Plus - MSP";
	}

	@Override
	public String version() {
		// The inherited getPatchType parses this as a number, so it must stay numeric.
		return "14850";
	}

	@Override
	public String description() {
		return "ServiceDesk Plus MSP";
	}

}
