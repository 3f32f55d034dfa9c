/*
 * Extends MSPComponent and returns fixed name, version and description strings for SupportCenter
 * Plus.
 */
package com.calvodex.servicedesk.tools;

public class SCPComponent extends MSPComponent{

	public String name(){
		return "AdventNet CalvoDex SupportCenter Plus"; 
		
	}

	public String version(){
		
		return "14501";
	}
	
	public String description(){
		
		return "SupportCenter Plus";
	}
	
}
