/*
 * Describes this product as a versioning component with a fixed name, build number and a single
 * dependency, and classifies an incoming version string against that build number.
 */
package com.calvodex.servicedesk.tools;

import com.zoho.versioning.Component;
import com.zoho.versioning.PatchType;

public class SDPComponent implements Component {
	@Override
	public String name(){
		return "AdventNet CalvoDex ServiceDesk Plus";
	}
	
	@Override
	public String version(){
		return "15260";
	}
	
	/**
	 * Division is floating point, so the MAJOR test compares whole values: "15261" gives 15.261 >
	 * 15.26, MAJOR. The later tests run only for values not above 15260. For example, "14999"
	 * gives 9.99 > 2.6, MINOR.
	 */
	@Override
	public PatchType getPatchType(String newVersion){
		if(newVersion.equalsIgnoreCase(version())){
			return PatchType.SAME;
		} else if(Double.parseDouble(newVersion)/1000 > Double.parseDouble(version())/1000){
			return PatchType.MAJOR;
		} else if((Double.parseDouble(newVersion)%1000)/100 > (Double.parseDouble(version())%1000)/100){
			return PatchType.MINOR;
		} else if(Double.parseDouble(newVersion)%10 > (Double.parseDouble(version())%10)){
			return PatchType.MAINTENANCE;
		} else {
			return PatchType.LOWER;
		}
	}

	/**
	 * Parses both strings as integers, so non-numeric input throws NumberFormatException.
	 */
	public int compare(String version1, String version2){
		return new Integer(version1).compareTo(new Integer(version2));
	}
	
	@Override
	public String description() {
		return "ServiceDesk Plus";
	}
	

	@Override
	public String[] componentType() {
		return new String[] {};
	}

	@Override
	public String[][] dependencies() {
		return new String[][] {{"Versioning", "1.0.0"}};
	}

}
