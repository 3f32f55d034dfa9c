/*
 * Reports its own name and description for the MSP edition, inheriting version comparison and
 * dependencies from SDPComponent.
 */
package com.calvodex.servicedesk.tools;

public class MSPComponent extends SDPComponent
{

	@Override
	public String name()
	{
		return "AdventNet CalvoDex ServiceDesk Plus - MSP";
	}
	@Override
	public String version() {
		return "14504";
	}
	
	@Override
	public String description()
	{
		return "ServiceDesk Plus MSP";
	}


}
