/*
 * Variant of SDPComponent that reports an MSP name and description and inherits patch
 * classification and ordering.
 */
package com.calvodex.servicedesk.tools;

public class MSPComponent  extends SDPComponent
{
	public String name()
	{
		return "AdventNet CalvoDex ServiceDesk Plus - MSP";
	}
	
	public String version()
	{
		return "14505";
	}
	
	public String description()
	{
		return "ServiceDesk Plus MSP";
	}
}
