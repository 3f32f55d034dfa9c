/*
 * Reuses SDPComponent's version comparison and dependencies, overriding name, version and
 * description; getPatchType then compares against "14900".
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
		return "14900";
	}

	@Override
	public String description() {
		return "ServiceDesk Plus MSP";
	}
	
}
