package com.calvodex.servicedesk.tools;

import com.zoho.versioning.Component;
import com.zoho.versioning.PatchType;

public class SDPComponent implements Component {
	@Override()
	public String name() {
		return "AdventNet CalvoDex ServiceDesk Plus";
	}

	@Override()
	public String version() {
		return "14870";
	}

	@Override()
	public PatchType getPatchType(String versionNo){
		// Only an exact text match returns SAME; non-numeric input throws NumberFormatException
		// below.
		if(versionNo.equalsIgnoreCase(version())) {
			return PatchType.SAME;
		}
		else if(Double.parseDouble(versionNo)/1000 > Double.parseDouble(version())/1000) {
			return PatchType.MAJOR;
			//difference between feature pack or even bigger
		}
		else if(Double.parseDouble(versionNo)%1000/100 > Double.parseDouble(version())%1000/100) {
			return PatchType.MINOR;
			//difference between cumulative releases
		}
		else if(Double.parseDouble(versionNo)%10 > Double.parseDouble(version())%10){
			return PatchType.MAINTENANCE;
			//difference between maintenances
		}
		else {
			return PatchType.LOWER;
			//the installed patch is newer!! 
		}
	}

	@Override()
	public int compare(String verisonNo1, String versionNo2){
		// Both strings must parse as int, or NumberFormatException is thrown.
		return new Integer(verisonNo1).compareTo(new Integer(versionNo2));		//Automatically it will return the result as int by calling compareTo
	}

	@Override()
	public String description(){
		return "ServiceDesk Plus";
	}

	@Override()
	public String[][] dependencies(){
		return new String[][] { {"Versioning", "1.0.0"} };			// Contains the dependency name, version.
	}

	@Override()
	public String[] componentType(){
		return new String[] { };		//Returns the component types; none for this component
	}
}
