/*
 * Overrides name, version and description for the MSP edition while inheriting version comparison
 * and dependencies.
 */
package com.calvodex.servicedesk.tools;

public class MSPComponent extends SDPComponent{
	
	@Override
	public String name()
	{
		return "AdventNet CalvoDex ServiceDesk Plus - MSP";
	}

	@Override
	public String version()
	{
		return "14800";
	}
	
	@Override
	public String description()
	{
		return "ServiceDesk Plus MSP";
	}
	
}
