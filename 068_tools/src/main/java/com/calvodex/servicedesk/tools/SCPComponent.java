/*
 * Gives this MSPComponent subclass fixed name, version and description strings, returned unchanged
 * on every call.
 */
package com.calvodex.servicedesk.tools;

public class SCPComponent extends MSPComponent{

	public String name(){
		return "AdventNet CalvoDex SupportCenter Plus";
	}
	
	public String version(){
		return "14502";
	}

	public String description(){
		return "SupportCenter Plus";
	}
}
