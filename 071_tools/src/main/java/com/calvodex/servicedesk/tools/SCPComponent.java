/*
 * Overrides the three identity methods of MSPComponent, each returning a fixed string literal.
 */
package com.calvodex.servicedesk.tools;

public class SCPComponent extends MSPComponent {

	public String name() {
		return "AdventNet CalvoDex SupportCenter Plus";
	}

	public String version() {
		return "14504";
	}

	public String description() {
		return "SupportCenter Plus";
	}
}
